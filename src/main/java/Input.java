/**
 * The keys and the pointer, fed by the window's listeners. A key that is taken reads as up until it
 * is released and pressed again.
 */
public final class Input
{
	/**
	 * The view's size in pixels
	 */
	static final int viewWidth = 320, viewHeight = 240;
	
	/**
	 * Pointer position in view pixels, while code 63 is down
	 */
	static int pointerX, pointerY;
	
	/**
	 * Updates for which the keys now down have been held, 0 when none is
	 */
	static int holdTime;
	
	/**
	 * Codes run up to 0x8004. A higher code throws.
	 */
	private static final boolean[] down = new boolean[0x8005];
	private static final boolean[] taken = new boolean[0x8005];
	
	private Input()
	{
	}
	
	static void press(int code)
	{
		// Repeats while the key is held leave taken alone, so key auto-repeat cannot undo a
		// takePress.
		if(!down[code])
		{
			down[code] = true;
			taken[code] = false;
		}
	}
	
	static void release(int code)
	{
		down[code] = false;
		taken[code] = false;
	}
	
	/**
	 * True when the key is held and not taken
	 */
	static boolean isDown(int code)
	{
		return down[code] && !taken[code];
	}
	
	/**
	 * Takes the key when it is down and not taken, and returns whether it did.
	 */
	static boolean takePress(int code)
	{
		if(!isDown(code))
			return false;
		
		taken[code] = true;
		
		return true;
	}
	
	/**
	 * Every key reads up until it is pressed again.
	 */
	static void clear()
	{
		// Held keys read as taken. Keys already up stay up.
		System.arraycopy(down, 0, taken, 0, down.length);
	}
	
	static boolean anyPressed()
	{
		for(int code = 0; code < down.length; code++)
			if(isDown(code))
				return true;
		
		return false;
	}
	
	/**
	 * Counts one update of holdTime.
	 */
	static void tick()
	{
		boolean held = false;
		
		// Counts keys that are held even when taken.
		for(boolean key : down)
			held |= key;
		
		holdTime = held ? holdTime + 1 : 0;
	}
}
