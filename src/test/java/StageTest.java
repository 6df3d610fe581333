/*
 * Checks level loading, camera follow and pan, checkpoints, exits, the boss arena lock and script
 * triggers on levels 0 and 1. Each test restarts with Play.start and compares static Stage and
 * Sprite fields after set numbers of updates.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Levels, the camera, level changes and the scripts.
 */
class StageTest
{
	@Test
	void levelsLoadWithTilesAndSprites()
	{
		Sprite player = Play.start(0);
		
		assertEquals(10, Stage.tileAt(0, 8, 100));
		assertEquals(2, Stage.tileAt(0, 600, 485));
		assertEquals(3, Stage.tileAt(0, 640, 400));
		assertEquals(14, Stage.tileAt(0, 900, 500));
		// A negative x lies outside the level and reads as tile 0.
		assertEquals(0, Stage.tileAt(0, -1, 500));
		assertEquals(19, BaseSprite.findSprite(22).kind);
		assertSame(player, BaseSprite.findSprite(0));
		
		Play.start(1);
		assertEquals(10, Stage.tileAt(0, 100, 530));
		assertEquals(24, BaseSprite.findSprite(33).kind);
		assertEquals(20, BaseSprite.findSprite(32).kind);
	}
	
	@Test
	void cameraFollowsThePlayerInsideTheLevel()
	{
		Play.start(0);
		assertEquals(0, Stage.cameraX);
		assertEquals(272, Stage.cameraY);
		
		Play.place(1000, 480);
		// Standing at x 1000 gives cameraX 840, which is 160 to the left of the player.
		assertEquals(840, Stage.cameraX);
		
		Play.place(2390, 480);
		assertEquals(2400 - 320, Stage.cameraX);
	}
	
	@Test
	void panReachesItsPointAsTheTimerRunsOut()
	{
		Play.start(0);
		Stage.cameraX = 0;
		Stage.cameraY = 0;
		Stage.panTimer = 4;
		
		Stage.panTo(1000, 400);
		// Panning toward (1000, 400) ends at 840, 280, an offset of 160 and 120. The first of the
		// four timer steps leaves cameraX at 210.
		assertEquals(210, Stage.cameraX);
		
		for(int i = 0; i < 3; i++)
			Stage.panTo(1000, 400);
		
		assertEquals(0, Stage.panTimer);
		assertEquals(840, Stage.cameraX);
		assertEquals(280, Stage.cameraY);
	}
	
	@Test
	void deathRestartsAtTheLastCheckpointOrTheStart()
	{
		Sprite player = Play.start(0);
		
		Play.place(1005, 480);
		// Standing at 1005 sets targetId to 5, and the fall at 1100 then restarts at x 1000 with
		// full health.
		assertEquals(5, Sprite.targetId);
		
		player.placeAt(1100, 470, true);
		Play.run(30);
		player = Sprite.player;
		assertEquals(1000, player.x);
		assertEquals(10, player.health);
		assertFalse(Sprite.inCutscene, "the intro does not play again");
		
		// A fresh start clears that checkpoint, so the same fall restarts at x 40.
		player = Play.start(0);
		player.placeAt(1100, 470, true);
		Play.run(30);
		assertEquals(40, Sprite.player.x);
	}
	
	@Test
	void exitLeadsToTheNextLevelAndTheLastWrapsToTheFirst()
	{
		Play.start(0);
		Play.place(2250, 480);
		Play.hold(8, Play.RIGHT);
		Play.run(20);
		assertEquals(1, Stage.level);
		assertEquals(-1, Sprite.targetId);
		
		Play.start(1);
		Play.hold(20, Play.LEFT);
		Play.run(20);
		assertEquals(0, Stage.level);
	}
	
	@Test
	void bossArenaLocksTheCameraUntilTheBossFalls()
	{
		Sprite player = Play.start(0);
		Sprite boss = BaseSprite.findSprite(22);
		
		Play.place(1960, 480);
		assertEquals(1888, Stage.cameraX);
		
		for(int i = 0; i < 600 && !boss.released; i++)
		{
			// On every third update within 40 of the boss the player presses action, otherwise it
			// walks toward the boss. While the boss lives, cameraX must stay at 1888 on every
			// update.
			boolean near = Math.abs(boss.x - player.x) < 40;
			
			Play.hold(1, near && i % 3 == 0 ? Play.ACTION : player.x < boss.x ? Play.RIGHT : Play.LEFT);
			assertTrue(boss.released || Stage.cameraX == 1888);
		}
		
		assertTrue(boss.released);
		Play.hold(40, Play.RIGHT);
		assertTrue(Stage.cameraX > 1888);
	}
	
	@Test
	void scriptsRunToTheirEndWhenThePlayerWalksIn()
	{
		Play.start(0);
		Play.place(240, 480);
		Play.hold(4, Play.RIGHT);
		assertTrue(Sprite.inCutscene);
		
		Play.run(100);
		assertFalse(Sprite.inCutscene);
		assertNull(BaseSprite.findSprite(101));
		assertNull(BaseSprite.findSprite(-2));
		
		Play.start(1);
		Play.place(720, 528);
		assertTrue(Sprite.inCutscene);
		Play.run(60);
		assertEquals(0, Stage.level);
	}
}
