import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The level's tiles, the camera, level changes and the update loop.
 */
public final class Stage
{
	static final int TILE = 16;
	
	/**
	 * No level change is waiting
	 */
	private static final int NO_CHANGE = Integer.MIN_VALUE;
	
	/**
	 * View's top left, in level pixels
	 */
	static int cameraX, cameraY;
	
	static Sprite cameraTarget;
	
	static int panDuration, panTimer;
	
	/**
	 * Current level number, -1 before the first load
	 */
	static int level = -1;
	
	/**
	 * NO_CHANGE is Integer.MIN_VALUE because -2, -1 and level numbers are all valid requests.
	 */
	private static int pendingLevel = NO_CHANGE;
	
	/**
	 * Empty until the first load, so tileAt gives 0 and width() gives 0.
	 */
	private static byte[][] tiles = new byte[0][0];
	
	/**
	 * Box that keeps the view, or null for the level
	 */
	private static int[] cameraLock;
	
	/**
	 * Level lines of the sprites released for good, kept away on a reload after a death
	 */
	private static final Set<Integer> keptAway = new HashSet<>();
	
	private Stage()
	{
	}
	
	/**
	 * Asks for a level: n, -1 the next (after the last, the first) or -2 the same again. It takes
	 * effect at the start of the next update.
	 */
	static void changeLevel(int n)
	{
		pendingLevel = n;
	}
	
	/**
	 * Runs the pending level change, each sprite's step and the camera.
	 */
	static void update()
	{
		if(pendingLevel != NO_CHANGE)
		{
			int n = pendingLevel;
			
			pendingLevel = NO_CHANGE;
			// Loads before Input.tick and the steps, so the new sprites run in this same update.
			load(n);
		}
		
		Input.tick();
		
		// Sprites appended during the loop are stepped this update. Released ones keep their link
		// and are skipped.
		for(BaseSprite sprite = BaseSprite.spriteList; sprite != null; sprite = sprite.nextSprite)
			if(!sprite.released && !sprite.paused)
				sprite.step();
		
		if(cameraTarget != null)
		{
			if(panTimer > 0)
				panTo(cameraTarget.x, cameraTarget.y);
			else
			{
				// Without a pan, the view snaps to centre the target.
				cameraX = cameraTarget.x - Input.viewWidth / 2;
				cameraY = cameraTarget.y - Input.viewHeight / 2;
			}
		}
		
		// Runs even with no target.
		clampCamera();
	}
	
	/**
	 * Loads level n: the tiles, then every sprite created and linked, then each reset.
	 */
	private static void load(int n)
	{
		// A reload (-2) keeps keptAway and Sprite.targetId, and any other request clears them.
		// Before the first load level is -1, so -1 gives level 0.
		if(n == -2)
			n = level;
		else
		{
			Sprite.targetId = -1;
			keptAway.clear();
			
			if(n == -1)
				n = Stage.class.getResource("/level" + (level + 1) + ".txt") != null ? level + 1 : 0;
		}
		
		level = n;
		// Cleared before reading, so create appends to an empty list.
		BaseSprite.spriteList = null;
		cameraTarget = null;
		panTimer = 0;
		unlockCamera();
		Sprite.inCutscene = false;
		
		List<String> rows = new ArrayList<>();
		List<Sprite> created = new ArrayList<>();
		
		try(InputStream stream = Stage.class.getResourceAsStream("/level" + n + ".txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
		{
			String text;
			int lineIndex = 0;
			
			while((text = reader.readLine()) != null)
			{
				text = text.trim();
				
				if(text.isEmpty() || text.startsWith("#"))
					continue;
				
				// a tile row is one word, a sprite line several numbers
				String[] words = text.split("\\s+");
				
				// Sprite words: kind, variant, x, y, targetArg, facing (1 = left), then range
				// left, top, right and bottom. At least ten are needed.
				if(words.length == 1)
				{
					rows.add(text);
					continue;
				}
				
				int[] numbers = new int[words.length];
				
				for(int i = 0; i < words.length; i++)
					numbers[i] = Integer.parseInt(words[i]);
				
				// Counts every sprite line, kept away or not, so indices match across reloads.
				if(keptAway.contains(lineIndex++))
					continue;
				
				Sprite sprite = BaseSprite.create(numbers[0], numbers[1], numbers[2], numbers[3], numbers[5] == 1);
				
				sprite.targetArg = numbers[4];
				sprite.line = numbers;
				sprite.lineIndex = lineIndex - 1;
				
				for(int i = 0; i < 4; i++)
					sprite.range[i] = (short)numbers[6 + i];
				
				created.add(sprite);
			}
		}
		catch(IOException e)
		{
			throw new IllegalStateException("level" + n, e);
		}
		
		tiles = new byte[rows.size()][];
		
		for(int row = 0; row < tiles.length; row++)
		{
			tiles[row] = new byte[rows.get(row).length()];
			
			for(int column = 0; column < tiles[row].length; column++)
				tiles[row][column] = (byte)Math.max(Character.digit(rows.get(row).charAt(column), 16), 0);
		}
		
		// Resets run after the tiles and every level sprite exist.
		for(Sprite sprite : created)
			sprite.reset();
	}
	
	/**
	 * Remembers a sprite of the level that was released for good.
	 */
	static void keepAway(BaseSprite sprite)
	{
		if(sprite.lineIndex >= 0)
			keptAway.add(sprite.lineIndex);
	}
	
	/**
	 * Tile type at a pixel; layer 0 is the level grid. Outside it, 0.
	 */
	static int tileAt(int layer, int x, int y)
	{
		int row = Math.floorDiv(y, TILE), column = Math.floorDiv(x, TILE);
		
		// floorDiv makes negative pixels fall outside the grid instead of into row or column 0.
		if(layer != 0 || row < 0 || row >= tiles.length || column < 0 || column >= tiles[row].length)
			return 0;
		
		return tiles[row][column];
	}
	
	/**
	 * Level width in pixels
	 */
	static int width()
	{
		// The width comes from the first row.
		return tiles.length == 0 ? 0 : tiles[0].length * TILE;
	}
	
	static int height()
	{
		return tiles.length * TILE;
	}
	
	/**
	 * True when the box overlaps the view grown by margin.
	 */
	static boolean isVisible(short[] box, int margin)
	{
		// The comparisons are strict, so a box whose edge only meets the grown view is not
		// visible.
		return box[0] < cameraX + Input.viewWidth + margin && box[2] > cameraX - margin
			&& box[1] < cameraY + Input.viewHeight + margin && box[3] > cameraY - margin;
	}
	
	/**
	 * Keeps the view inside that box.
	 */
	static void lockCamera(int left, int top, int right, int bottom, int margin)
	{
		cameraLock = new int[]{left - margin, top - margin, right + margin, bottom + margin};
	}
	
	/**
	 * Lets the view go anywhere in the level again.
	 */
	static void unlockCamera()
	{
		cameraLock = null;
	}
	
	/**
	 * One step of a pan that centres the view on (x, y): 1 / panTimer of the way, then panTimer
	 * counts down.
	 */
	static void panTo(int x, int y)
	{
		// For example, a gap of 100 with panTimer 4 moves 25, then 25 of the remaining 75 with 3.
		// At 1 or 0 the remaining gap closes.
		int steps = Math.max(panTimer, 1);
		
		cameraX += (x - Input.viewWidth / 2 - cameraX) / steps;
		cameraY += (y - Input.viewHeight / 2 - cameraY) / steps;
		
		if(panTimer > 0)
			panTimer--;
	}
	
	/**
	 * Keeps the view inside the camera lock and the level.
	 */
	private static void clampCamera()
	{
		if(cameraLock != null)
		{
			cameraX = Math.max(Math.min(cameraX, cameraLock[2] - Input.viewWidth), cameraLock[0]);
			cameraY = Math.max(Math.min(cameraY, cameraLock[3] - Input.viewHeight), cameraLock[1]);
		}
		
		// The level clamp runs last and wins over the lock. A level smaller than the view pins the
		// camera to 0.
		cameraX = Math.max(Math.min(cameraX, width() - Input.viewWidth), 0);
		cameraY = Math.max(Math.min(cameraY, height() - Input.viewHeight), 0);
	}
}
