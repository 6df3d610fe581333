/*
 * Tests enemies, their projectiles and the bosses by starting a level through Play, finding
 * sprites by their level line's target number, running updates and checking position, facing,
 * health, variant and release. Two tests call Sprite methods through reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Enemies, their projectiles and the bosses.
 */
class EnemyTest
{
	@Test
	void walkingEnemyPatrolsItsRangeAndTurns()
	{
		Play.start(0);
		// findSprite walks spriteList and returns the first sprite whose targetArg is 10. That
		// value comes from the fifth number of its level line.
		Sprite enemy = BaseSprite.findSprite(10);
		boolean left = enemy.facingLeft;
		int turns = 0;
		
		for(int i = 0; i < 300; i++)
		{
			Play.run(1);
			assertTrue(enemy.x > 280 && enemy.x < 480);
			// Counts each update in which facingLeft flipped, so two turns show the enemy went
			// both ways.
			turns += enemy.facingLeft != left ? 1 : 0;
			left = enemy.facingLeft;
		}
		
		assertTrue(turns >= 2);
	}
	
	@Test
	void blowsInReachHurtAndKillTheEnemy()
	{
		Play.start(0);
		Sprite enemy = BaseSprite.findSprite(10);
		
		Play.place(300, 480);
		
		// The action code goes in on every third update (i = 0, 3, 6 and so on) and an empty set
		// on the rest. The loop ends early once the enemy is released.
		for(int i = 0; i < 200 && !enemy.released; i++)
			Play.hold(1, i % 3 == 0 ? new int[]{Play.ACTION} : new int[0]);
		
		assertTrue(enemy.released);
	}
	
	@Test
	void thrownProjectileFliesAndHits()
	{
		Sprite player = Play.start(1);
		
		Play.place(250, 528);
		Play.run(5);
		assertEquals(1, Play.count(21));
		
		Play.run(12);
		assertEquals(9, player.health);
	}
	
	@Test
	void shotProjectileFliesAndHits()
	{
		Sprite player = Play.start(0);
		
		Play.place(1960, 480);
		
		for(int i = 0; i < 20 && Play.count(22) == 0; i++)
			Play.run(1);
		
		for(int i = 0; i < 20 && player.health == 10; i++)
			Play.run(1);
		
		assertEquals(37, player.variant, "stunned by the shot");
		assertEquals(9, player.health);
	}
	
	@Test
	void minionsCountGivesActionElevenOnlyAfterAllFourAreHit() throws Exception
	{
		Sprite player = Play.start(1);
		Sprite boss = BaseSprite.findSprite(33);
		Method dispatch = Sprite.class.getDeclaredMethod("dispatchAction", int.class);
		Method hit = Sprite.class.getDeclaredMethod("onHit", Sprite.class);
		
		// setAccessible lets the reflected methods be invoked from the test whatever their
		// declared access.
		dispatch.setAccessible(true);
		hit.setAccessible(true);
		dispatch.invoke(boss, 3);
		Play.run(30);
		assertEquals(5, Play.count(6), "four beside the level's own");
		
		int hits = 0;
		
		for(BaseSprite minion = BaseSprite.spriteList; minion != null; minion = minion.nextSprite)
		{
			// Skips other kinds and the kind 6 sprite targeted as 31, leaving the four spawned
			// ones.
			if(minion.kind != 6 || minion == BaseSprite.findSprite(31))
				continue;
			
			// variant holds the anim last passed to playAnim. It must stay 4 until the fourth hit.
			assertEquals(4, boss.variant, "still summoning after " + hits + " hits");
			hit.invoke(minion, player);
			hits++;
		}
		
		assertEquals(0, boss.variant);
	}
	
	@Test
	void bossBeatenWhileItsFireColumnsStandStaysDown()
	{
		Play.start(1);
		Sprite boss = BaseSprite.findSprite(33);
		
		Play.place(600, 528);
		
		// First waits for the boss to enter variant 3, then for it to leave it.
		for(int i = 0; i < 100 && boss.variant != 3; i++)
			Play.run(1);
		
		for(int i = 0; i < 100 && boss.variant == 3; i++)
			Play.run(1);
		
		assertTrue(Play.count(24) > 2, "columns outlast the fire attack");
		// With health 1, one blow should finish the boss.
		boss.health = 1;
		Play.place(585, 528);
		Play.hold(1, Play.LEFT);
		Play.hold(1, Play.ACTION);
		Play.run(40);
		
		assertTrue(boss.released);
	}
	
	@Test
	void bossTwoHundredAwayMovesToThePlayer()
	{
		Play.start(1);
		Sprite boss = BaseSprite.findSprite(33);
		
		Play.place(500, 528);
		boss.placeAt(600, 500, true);
		Play.place(400, 528);
		Play.run(10);
		
		assertEquals(12, boss.variant);
	}
}
