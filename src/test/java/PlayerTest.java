/*
 * Plays the player's moves on levels 0 and 1 with held keys. Each test restarts the level, places
 * the player beside one feature through Play.place, and then asserts position, speed, variant or
 * inputs bits after a fixed number of updates. Coordinates such as 610, 872 or 1530 depend on
 * where level 0 lays out its features.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The player's jobs, played on the shipped levels through Stage and Input.
 */
class PlayerTest
{
	@Test
	void walksTurnsJumpsWithAirControlAndLands()
	{
		Sprite player = Play.start(1);
		
		Play.hold(10, Play.RIGHT);
		assertEquals(102, player.x);
		assertEquals(1, player.variant);
		
		// Two updates after the key is let go, the speed is already back to zero.
		Play.run(2);
		assertEquals(0, player.velX);
		
		Play.hold(1, Play.LEFT);
		assertTrue(player.facingLeft);
		
		Play.hold(1, Play.UP);
		assertTrue(player.y < 528 && player.velY < 0);
		
		// Left is held while airborne, so a velX of -4 or below shows steering without ground.
		Play.hold(4, Play.LEFT);
		assertTrue(player.velX <= -4, "steered in the air");
		
		Play.run(30);
		assertEquals(528, player.y, "landed");
	}
	
	@Test
	void hangsFromLedgeAndClimbsUpOrDrops()
	{
		Sprite player = Play.start(0);
		
		Play.place(610, 480);
		Play.hold(8, Play.RIGHT, Play.UP);
		assertEquals(23, player.variant);
		
		// From the hang, up alone pulls the player onto the ledge, 80 above the floor at 480.
		Play.hold(8, Play.UP);
		assertEquals(400, player.y, "stands on the ledge");
		
		Play.place(610, 480);
		Play.hold(8, Play.RIGHT, Play.UP);
		// A single down from the same hang lets go, and 20 updates are enough to fall back to 480.
		Play.hold(1, Play.DOWN);
		Play.run(20);
		assertEquals(480, player.y, "dropped to the floor");
	}
	
	@Test
	void catchesBar()
	{
		Sprite player = Play.start(0);
		
		Play.place(960, 480);
		Play.hold(8, Play.RIGHT, Play.UP);
		
		assertEquals(23, player.variant);
		// The bar gives the same variant 23 as the ledge, and the test also requires bit 0x1000 of
		// inputs to be set.
		assertNotEquals(0, player.inputs & 0x1000);
	}
	
	@Test
	void clingsToRimWallAndJumpsOff()
	{
		Sprite player = Play.start(0);
		
		Play.place(790, 480);
		Play.hold(8, Play.RIGHT, Play.UP);
		assertEquals(20, player.variant);
		
		Play.hold(1, Play.UP);
		assertTrue(player.facingLeft);
		assertEquals(2, player.variant);
		assertTrue(player.velY < 0);
	}
	
	@Test
	void swingsOnHookAndLeavesIt()
	{
		Sprite player = Play.start(0);
		
		Play.place(872, 480);
		Play.hold(8, Play.RIGHT, Play.UP);
		assertEquals(10, player.variant);
		assertEquals(904, player.x);
		
		// Key codes 49 and 51 are each held for one update: the first turns the player left on the
		// hook, the second turns it back right.
		Play.hold(1, 49);
		assertTrue(player.facingLeft, "turned on the hook");
		Play.hold(1, 51);
		assertFalse(player.facingLeft);
		Play.hold(1, Play.UP, Play.LEFT);
		assertTrue(player.facingLeft, "up and back pressed together: the turn acts");
		Play.hold(1, 51);
		
		Play.hold(1, Play.UP);
		assertEquals(19, player.variant);
		Play.run(30);
		assertTrue(player.x > 960 && player.y == 480, "across the pit");
	}
	
	@Test
	void ridesCatapult()
	{
		Sprite player = Play.start(0);
		
		Play.place(1530, 480);
		Play.hold(5, Play.RIGHT);
		assertEquals(467, player.y, "held at the catapult's anchor");
		
		// Forty free updates carry the player past x 1616 and leave it at 384, above the floor at
		// 480.
		Play.run(40);
		assertTrue(player.x > 1616, "launched over the wall");
		assertEquals(384, player.y);
	}
	
	@Test
	void movesAlongBeam()
	{
		Sprite player = Play.start(0);
		
		Play.place(1050, 480);
		Play.hold(3, Play.RIGHT, Play.UP);
		Play.hold(20, Play.RIGHT);
		assertEquals(29, player.variant);
		assertEquals(434, player.y);
		assertTrue(player.x > 1110);
		
		// With no key held, two updates change the variant from 29 to 15 while y stays at 434.
		Play.run(2);
		assertEquals(15, player.variant, "waits on the beam");
		assertEquals(434, player.y);
	}
	
	@Test
	void climbsPoleAndJumpsOff()
	{
		Sprite player = Play.start(0);
		
		Play.place(1212, 480);
		Play.hold(6, Play.RIGHT, Play.UP);
		assertEquals(1232, player.x);
		
		int y = player.y;
		Play.hold(6, Play.UP);
		assertTrue(player.y < y);
		
		Play.run(1);
		Play.hold(1, Play.RIGHT);
		assertEquals(19, player.variant);
	}
	
	@Test
	void ridesSlideDownItsSlope()
	{
		Sprite player = Play.start(0);
		
		Play.place(1330, 480);
		Play.hold(5, Play.RIGHT, Play.UP);
		assertEquals(11, player.variant);
		
		Play.run(30);
		assertEquals(1440, player.x);
		assertEquals(469, player.y);
	}
	
	@Test
	void landsOnPlatform()
	{
		Sprite player = Play.start(0);
		
		Play.place(96, 480);
		Play.hold(1, Play.RIGHT, Play.UP);
		Play.run(20);
		
		assertEquals(432, player.y);
		assertSame(BaseSprite.findSprite(8), player.contactSprite);
	}
	
	@Test
	void attacksAndChainsComboThatHurts()
	{
		Sprite player = Play.start(0);
		Sprite chest = BaseSprite.findSprite(15);
		int coins = Sprite.collected[0];
		
		Play.place(760, 480);
		
		for(int anim : new int[]{5, 33, 34, 35})
		{
			// Before each action press, this waits up to 10 updates for variant 0, so each of 5,
			// 33, 34 and 35 starts from that state.
			for(int i = 0; i < 10 && player.variant != 0; i++)
				Play.run(1);
			
			Play.hold(1, Play.ACTION);
			assertEquals(anim, player.variant);
		}
		
		assertTrue(chest.health < 0, "every blow hit the chest");
		Play.run(60);
		assertTrue(chest.released);
		// The released chest has added 5 to collected[0].
		assertEquals(coins + 5, Sprite.collected[0]);
	}
	
	@Test
	void itemTakenCountsOnceAndVanishesAfterItsAnimation()
	{
		Sprite player = Play.start(0);
		Sprite coin = BaseSprite.findSprite(49);
		int coins = Sprite.collected[0];
		
		Play.place(96, 480);
		assertEquals(coins + 1, Sprite.collected[0]);
		assertFalse(coin.released, "its animation plays first");
		
		// The count stays one higher after the release, so the taken coin is not counted twice.
		Play.run(8);
		assertTrue(coin.released);
		assertEquals(coins + 1, Sprite.collected[0]);
		
		player.health = 5;
		Play.place(700, 480);
		assertEquals(10, player.health);
	}
}
