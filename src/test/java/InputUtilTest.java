/*
 * Checks the Input key latch and the Util geometry helpers with fixed numbers. The key test drives
 * Input directly, and the box, segment and angle tests need no level loaded.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InputUtilTest
{
	@Test
	void takenKeyReadsUpUntilPressedAgain()
	{
		// Releasing first clears any key state a previous test left, since Input is static.
		Input.release(Play.UP);
		Input.press(Play.UP);
		
		assertTrue(Input.takePress(Play.UP));
		assertFalse(Input.isDown(Play.UP));
		assertFalse(Input.takePress(Play.UP));
		
		// a repeat of the held key is not a fresh press
		Input.press(Play.UP);
		assertFalse(Input.isDown(Play.UP));
		
		Input.release(Play.UP);
		Input.press(Play.UP);
		assertTrue(Input.isDown(Play.UP));
		assertTrue(Input.anyPressed());
		
		Input.clear();
		assertFalse(Input.isDown(Play.UP));
		assertFalse(Input.anyPressed());
		Input.release(Play.UP);
	}
	
	@Test
	void boxesOverlapStrictlyAndTouchOnEdges()
	{
		short[] box = {0, 0, 10, 10};
		
		// Boxes sharing only the edge x = 10 touch but do not overlap, and a gap of one unit at 11
		// stops them touching as well.
		assertFalse(Util.overlaps(box, new short[]{10, 0, 20, 10}));
		assertTrue(Util.touches(box, new short[]{10, 0, 20, 10}));
		assertFalse(Util.touches(box, new short[]{11, 0, 20, 10}));
		assertTrue(Util.overlaps(box, new short[]{9, 9, 20, 20}));
		
		// a zero-size box overlaps only where its point lies strictly inside
		assertTrue(Util.overlaps(new short[]{5, 5, 5, 5}, box));
		assertFalse(Util.overlaps(new short[]{10, 5, 10, 5}, box));
		
		assertTrue(Util.contains(box, new short[]{0, 0, 10, 10}));
		assertFalse(Util.contains(box, new short[]{0, 0, 11, 10}));
		assertTrue(Util.containsPoint(box, 0, 9));
		// The right edge x = 10 counts as outside for containsPoint, while the left edge 0 counts
		// as inside.
		assertFalse(Util.containsPoint(box, 10, 5));
	}
	
	@Test
	void segmentsCrossOnTheirEndsAndSetCrossY()
	{
		assertTrue(Util.segmentsCross(0, 0, 10, 10, 0, 10, 10, 0));
		// The diagonals of the 10 by 10 square cross at (5, 5), so crossY is 5.
		assertEquals(5, Util.crossY);
		
		assertTrue(Util.segmentsCross(0, 4, 10, 4, 10, 0, 10, 10));
		assertEquals(4, Util.crossY);
		
		// A segment ending at x = 9 stops one short of the vertical one at x = 10, and the
		// parallel lines at y = 0 and y = 2 never meet.
		assertFalse(Util.segmentsCross(0, 4, 9, 4, 10, 0, 10, 10));
		assertFalse(Util.segmentsCross(0, 0, 10, 0, 0, 2, 10, 2));
	}
	
	@Test
	void anglePointsTowardTheVectorWithYDown()
	{
		int angle = Util.angle(0, 30, true);
		
		assertEquals(0, Util.componentX(256, angle));
		assertEquals(256, Util.componentY(256, angle));
		assertEquals(-256, Util.componentX(256, Util.angle(-5, 0, true)));
		assertEquals(5, Util.distance(3, 4));
	}
}
