/*
 * Checks that an open dialog freezes updates. Game.tick runs until level 0 opens a page, then for
 * each of four pages the sprite with id 10 stays put until the action key turns it, and the next
 * tick moves it again.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameTest
{
	@Test
	void dialogHoldsPlayUntilItsLastPageIsTurned()
	{
		Play.start(0);
		Game.dialog = null;
		Stage.changeLevel(0);
		
		for(int i = 0; i < 100 && Game.dialog == null; i++)
			Game.tick();
		
		assertSame(Sprite.dialogPages[12], Game.dialog);
		
		Sprite enemy = BaseSprite.findSprite(10);
		int x = enemy.x;
		
		for(int page = 0; page < 4; page++)
		{
			for(int i = 0; i < 5; i++)
				Game.tick();
			
			assertEquals(x, enemy.x, "nothing updates while page " + page + " is open");
			Input.press(Play.ACTION);
			Game.tick();
			Input.release(Play.ACTION);
		}
		
		assertNull(Game.dialog);
		Game.tick();
		assertNotEquals(x, enemy.x);
	}
}
