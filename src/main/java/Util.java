/**
 * Box, distance, angle and segment helpers. Boxes are short[] {left, top, right, bottom}.
 */
public final class Util
{
	/**
	 * The y of the last crossing that segmentsCross found
	 */
	static int crossY;
	
	private Util()
	{
	}
	
	/**
	 * True when the boxes share area. A zero-size box overlaps a box that holds its point strictly
	 * inside.
	 */
	static boolean overlaps(short[] a, short[] b)
	{
		// Strict, so boxes that only share an edge do not overlap. touches counts them.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}
	
	/**
	 * True when the boxes overlap or share an edge.
	 */
	static boolean touches(short[] a, short[] b)
	{
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}
	
	/**
	 * True when inner lies wholly inside outer.
	 */
	static boolean contains(short[] outer, short[] inner)
	{
		return inner[0] >= outer[0] && inner[2] <= outer[2] && inner[1] >= outer[1] && inner[3] <= outer[3];
	}
	
	static boolean containsPoint(short[] box, int x, int y)
	{
		// Half-open: the right and bottom edges are outside the box.
		return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}
	
	/**
	 * Whole-pixel length of the vector
	 */
	static int distance(int dx, int dy)
	{
		// Truncated: (3, 4) gives 5 and (1, 1) gives 1.
		return (int)Math.hypot(dx, dy);
	}
	
	/**
	 * Angle of the vector in degrees, 0 to the right and 90 down, as on screen.
	 * @param toward every caller passes true: the way toward (dx, dy)
	 */
	static int angle(int dx, int dy, boolean toward)
	{
		// y grows downward, so (0, -5) gives 270. Adding 360 maps negative angles into 0 to 359.
		return ((int)Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
	}
	
	static int componentX(int magnitude, int angle)
	{
		// Rounded, so near-zero results come out exact: componentX(10, 90) is 0.
		return (int)Math.round(magnitude * Math.cos(Math.toRadians(angle)));
	}
	
	static int componentY(int magnitude, int angle)
	{
		return (int)Math.round(magnitude * Math.sin(Math.toRadians(angle)));
	}
	
	/**
	 * True when segment (x1, y1)-(x2, y2) crosses segment (x3, y3)-(x4, y4), ends included. On a
	 * crossing, crossY is set to its y.
	 */
	static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// Products are taken in long, so large coordinates cannot overflow.
		long denominator = (long)(x2 - x1) * (y4 - y3) - (long)(y2 - y1) * (x4 - x3);
		
		// Parallel and collinear segments count as not crossing, even when they overlap.
		if(denominator == 0)
			return false;
		
		long t = (long)(x3 - x1) * (y4 - y3) - (long)(y3 - y1) * (x4 - x3);
		long u = (long)(x3 - x1) * (y2 - y1) - (long)(y3 - y1) * (x2 - x1);
		
		// Signs are normalised so t and u are checked against 0 and denominator the same way.
		if(denominator < 0)
		{
			denominator = -denominator;
			t = -t;
			u = -u;
		}
		
		if(t < 0 || t > denominator || u < 0 || u > denominator)
			return false;
		
		// t / denominator is the position along the first segment. crossY keeps its old value when
		// nothing crosses.
		crossY = y1 + (int)Math.round((double)t * (y2 - y1) / denominator);
		
		return true;
	}
}
