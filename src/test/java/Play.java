/**
 * Test helper: starts a level, runs updates and holds keys, as the game loop and the window do.
 */
final class Play
{
	static final int UP = 0x8000, DOWN = 0x8001, LEFT = 0x8002, RIGHT = 0x8003, ACTION = 0x8004;
	
	private Play()
	{
	}
	
	/**
	 * Loads a level with every key up, and runs it until its opening cutscene is over.
	 */
	static Sprite start(int level)
	{
		// Codes 49, 51 and 63 are released along with the named keys, as tests press them too.
		for(int code : new int[]{UP, DOWN, LEFT, RIGHT, ACTION, 49, 51, 63})
			Input.release(code);
		
		Game.dialog = null;
		Stage.changeLevel(level);
		Stage.update();
		
		// This gives up after 400 updates, so a cutscene that never ends cannot hang the test.
		for(int i = 0; i < 400 && Sprite.inCutscene; i++)
			Stage.update();
		
		return Sprite.player;
	}
	
	static void run(int updates)
	{
		for(int i = 0; i < updates; i++)
			Stage.update();
	}
	
	/**
	 * Holds the keys for the updates, then lets them go.
	 */
	static void hold(int updates, int... codes)
	{
		for(int code : codes)
			Input.press(code);
		
		run(updates);
		
		for(int code : codes)
			Input.release(code);
	}
	
	/**
	 * Places the player, standing, and lets it settle.
	 */
	static Sprite place(int x, int y)
	{
		Sprite.player.placeAt(x, y, true);
		// The two updates let contacts, pickups and the camera react before the caller asserts.
		run(2);
		
		return Sprite.player;
	}
	
	static int count(int kind)
	{
		int count = 0;
		
		// This counts every sprite in spriteList, released or not, by walking nextSprite.
		for(BaseSprite sprite = BaseSprite.spriteList; sprite != null; sprite = sprite.nextSprite)
			if(sprite.kind == kind)
				count++;
		
		return count;
	}
}
