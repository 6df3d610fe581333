/*
 * Checks single-sprite step rules on the shipped levels. Each test loads a level through
 * Play.start, which releases the keys and runs out the intro, then advances Stage.update and reads
 * the sprite's fields. Level, input and sprite list are static, so every test begins with
 * Play.start.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rules of one sprite's step.
 */
class EngineTest
{
	@Test
	void landingStopsTheFallOnTheFloorAndSetsFloorFlag()
	{
		Sprite player = Play.start(1);
		
		player.placeAt(100, 470, true);
		Play.run(1);
		assertTrue(player.velY > 0);
		// Bit 0x10 of inputs is still clear one update after being placed in the air, and is set
		// once landed at y 528.
		assertEquals(0, player.inputs & 0x10);
		
		Play.run(10);
		assertEquals(528, player.y);
		assertEquals(0, player.velY);
		assertEquals(0x10, player.inputs & 0x10);
	}
	
	@Test
	void wallStopsTheMoveAndZeroesSpeed()
	{
		Sprite player = Play.start(1);
		
		Play.hold(20, Play.LEFT);
		
		assertEquals(16, player.bounds[0]);
		assertEquals(8, player.inputs & 8);
	}
	
	@Test
	void oneWayFloorLetsJumpThroughAndHoldsTheFall()
	{
		Sprite player = Play.start(0);
		
		Play.place(752, 480);
		Play.hold(1, Play.UP);
		Play.run(30);
		
		assertEquals(432, player.y);
	}
	
	@Test
	void releaseWhileTheListIsWalkedKeepsTheWalkGoing()
	{
		Play.start(0);
		Sprite coin = BaseSprite.findSprite(49);
		Sprite enemy = BaseSprite.findSprite(10);
		
		Play.place(96, 480);
		
		// Each pass checks that the sprite with id 10 moved in the same update that released the
		// coin, so a release during the walk must not cut the list short.
		while(!coin.released)
		{
			int x = enemy.x;
			
			Play.run(1);
			assertNotEquals(x, enemy.x, "the sprite after the released one still moved");
		}
		
		assertNull(BaseSprite.findSprite(49));
	}
	
	@Test
	void playAnimMaskKeepsOrTakesTheSpeed()
	{
		Sprite player = Play.start(1);
		
		player.setVelX(5);
		player.playAnim(26, 12);
		assertEquals(5, player.velX);
		
		player.playAnim(1, 15);
		assertEquals(3, player.velX);
		
		player.facingLeft = true;
		player.playAnim(2, 15);
		assertEquals(-2, player.velX);
		assertEquals(-12, player.velY);
	}
}
