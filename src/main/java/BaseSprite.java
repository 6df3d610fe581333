import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine under every sprite: the sprite list, spawning and release, the animation data, the
 * terrain probe, sprite contacts and the step that Stage runs for each sprite.
 */
public abstract class BaseSprite
{
	/**
	 * Fields of an animation line in sprites.txt, after kind and anim
	 */
	private static final int FRAMES = 0, GRAVITY = 1, SPEED_X = 2, SPEED_Y = 3, BOX = 4, FIRST = 8, LAST = 9, ANCHOR = 10;
	
	/**
	 * Animation lines by kind << 16 | anim
	 */
	private static final Map<Integer, short[]> animations = new HashMap<>();
	
	/**
	 * Used when a kind has no animation line: one frame, no gravity or speed, a 16 by 16 box from
	 * (x - 8, y - 16) to (x + 8, y), and too short to hold an anchor.
	 */
	private static final short[] plainAnimation = {1, 0, 0, 0, -8, -16, 8, 0};
	
	/**
	 * The stage's sprites, level order then spawn order
	 */
	static Sprite spriteList;
	
	Sprite nextSprite;
	
	int kind, variant, targetArg;
	
	/**
	 * Bottom centre, in pixels
	 */
	int x, y;
	
	boolean facingLeft;
	
	short[] bounds = new short[4], anchor = new short[4], range = new short[4];
	
	/**
	 * Speed in whole pixels, as the 8-bit fixed point speed reads
	 */
	int velX, velY;
	
	/**
	 * Gravity added to the vertical speed each update while flying, 8 fractional bits
	 */
	int height;
	
	/**
	 * The move planned for this update
	 */
	int moveDx, moveDy;
	
	/**
	 * Terrain flags and sprite weights of the last move
	 */
	int inputs;
	
	Sprite ridingSprite, contactSprite;
	
	Sprite[] neighbours = new Sprite[16];
	
	int neighbourCount;
	
	boolean flying, inPlay, active = true, paused, visible, grounded, locked;
	
	int savedAction;
	
	boolean animDone;
	
	/**
	 * Extra updates each frame is held
	 */
	int delay;
	
	/**
	 * Level line, or kind, variant, x and y for a spawned sprite
	 */
	int[] line;
	
	/**
	 * Set once the sprite has been taken off the stage
	 */
	boolean released;
	
	/**
	 * Index of the level line, -1 for a spawned sprite
	 */
	int lineIndex = -1;
	
	private short[] animation = plainAnimation;
	
	private int frame, frameTime;
	
	/**
	 * Set when an animation starts, so that its first frame is shown for a whole update
	 */
	private boolean started;
	
	/**
	 * Speed and position fractions, 8 fractional bits
	 */
	private int speedX, speedY, fractionX, fractionY;
	
	/**
	 * Box the sprite is kept inside, or null
	 */
	private short[] region;
	
	/**
	 * Runs once when the class loads. A word that is not a number, or a number outside the short
	 * range, makes class loading fail.
	 */
	static
	{
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(BaseSprite.class.getResourceAsStream("/sprites.txt"))))
		{
			String text;
			
			while((text = reader.readLine()) != null)
			{
				text = text.trim();
				
				if(text.isEmpty() || text.startsWith("#"))
					continue;
				
				String[] words = text.split("\\s+");
				// The first two words are kind and anim. The rest are indexed by FRAMES to ANCHOR.
				short[] numbers = new short[words.length - 2];
				
				for(int i = 0; i < numbers.length; i++)
					numbers[i] = Short.parseShort(words[i + 2]);
				
				// & binds before |, so only anim is masked. Kind 6, anim 3 gives 0x60003, and anim
				// -1 gives 0x6ffff, the kind's fallback line read by playAnim.
				animations.put(Integer.parseInt(words[0]) << 16 | Integer.parseInt(words[1]) & 0xffff, numbers);
			}
		}
		catch(IOException e)
		{
			throw new IllegalStateException("sprites.txt", e);
		}
	}
	
	public abstract void reset();
	
	public abstract void update();
	
	public abstract int probeHit(int x, int y);
	
	public abstract int mergeFlags(int collisionX, int collisionY, int collisionKind, int kind, int flags);
	
	public abstract int collisionWeight(BaseSprite other);
	
	public abstract void checkInteractions();
	
	/**
	 * Creates a sprite, places and links it, without reset
	 */
	static Sprite create(int kind, int variant, int x, int y, boolean facingLeft)
	{
		Sprite sprite = new Sprite();
		
		sprite.kind = kind;
		// Stage.load replaces this with the full level line. sample() reads anything past these
		// four as 0.
		sprite.line = new int[]{kind, variant, x, y};
		sprite.facingLeft = facingLeft;
		sprite.x = x;
		sprite.y = y;
		// Mask 15 takes both speeds from the animation. The facing is already set, so the
		// horizontal speed points the right way.
		sprite.playAnim(variant, 15);
		
		// Appending at the tail keeps level order then spawn order. A sprite spawned during
		// Stage.update is stepped in that same update.
		if(spriteList == null)
			spriteList = sprite;
		else
		{
			Sprite last = spriteList;
			
			while(last.nextSprite != null)
				last = last.nextSprite;
			
			last.nextSprite = sprite;
		}
		
		return sprite;
	}
	
	/**
	 * A new sprite, placed, linked and reset
	 */
	static Sprite spawn(int kind, int variant, int x, int y)
	{
		Sprite sprite = create(kind, variant, x, y, false);
		
		// Unlike Stage.load, which resets only after the tiles and every level sprite exist.
		sprite.reset();
		
		return sprite;
	}
	
	/**
	 * The first sprite on the stage whose targetArg is id, else null
	 */
	static Sprite findSprite(int id)
	{
		// create leaves targetArg 0, so findSprite(0) may also match a spawned sprite.
		for(Sprite sprite = spriteList; sprite != null; sprite = sprite.nextSprite)
			if(sprite.targetArg == id)
				return sprite;
		
		return null;
	}
	
	/**
	 * Takes the sprite off the stage. Its own link is kept, so a walk of the list that stands on
	 * it goes on.
	 * @param forever it also stays away when the level is reloaded after a death
	 */
	void release(boolean forever)
	{
		// Repeat calls return here, so keepAway runs once and the list is not walked again.
		if(released)
			return;
		
		released = true;
		
		if(forever)
			Stage.keepAway(this);
		
		if(spriteList == this)
		{
			spriteList = nextSprite;
			return;
		}
		
		// Finds nothing when a level load has replaced the list. The sprite is then only marked.
		for(BaseSprite sprite = spriteList; sprite != null; sprite = sprite.nextSprite)
		{
			if(sprite.nextSprite == this)
			{
				sprite.nextSprite = nextSprite;
				return;
			}
		}
	}
	
	/**
	 * Moves the sprite there.
	 * @param cancel also cancels the planned move
	 */
	void placeAt(int x, int y, boolean cancel)
	{
		this.x = x;
		this.y = y;
		
		if(cancel)
			moveDx = moveDy = 0;
		
		// bounds and anchor derive from x and y, so every change of position must refresh them.
		refreshBoxes();
	}
	
	/**
	 * Moves the sprite by whole pixels.
	 * @param blocked stops the move where the terrain blocks it
	 */
	void moveBy(int dx, int dy, boolean blocked)
	{
		if(blocked && inPlay)
		{
			// With record off, the cut leaves the speed, inputs and grounded untouched.
			int[] move = probe(dx, dy, false);
			
			dx = move[0];
			dy = move[1];
		}
		
		placeAt(x + dx, y + dy, false);
	}
	
	/**
	 * Plans this update's move: gravity, the move from the speed and, in play, the terrain probe.
	 */
	void planMove()
	{
		// Gravity is added before the move, so a fall speeds up in the same update.
		if(flying)
			setDy(speedY + height);
		
		// The shift floors and the mask keeps a non-negative fraction, so no motion is lost. Speed
		// 0x180 moves 1, then 2 pixels. Speed -0x80 moves -1, then 0.
		fractionX += speedX;
		fractionY += speedY;
		moveDx = fractionX >> 8;
		moveDy = fractionY >> 8;
		fractionX &= 0xff;
		fractionY &= 0xff;
		
		// Cleared here because probe and touchSprites only add to them.
		inputs = 0;
		grounded = false;
		
		if(inPlay)
		{
			int[] move = probe(moveDx, moveDy, true);
			
			moveDx = move[0];
			moveDy = move[1];
		}
	}
	
	/**
	 * Cuts a move where the terrain blocks it. With record, the flags of the points met are merged
	 * into inputs and a blocked speed stops.
	 * @return the move that is left, {dx, dy}
	 */
	private int[] probe(int dx, int dy, boolean record)
	{
		int left = bounds[0], top = bounds[1], right = bounds[2], bottom = bounds[3];
		// With no sideways move, the side faced is still probed, so walls touched there are
		// recorded.
		int side = dx > 0 || dx == 0 && !facingLeft ? 1 : -1;
		// Rows sampled on the leading edge: the top, the top moved by dy, the middle and the last
		// row inside the box.
		int[] rows = {top, top + dy, (top + bottom) >> 1, bottom - 1};
		
		// sideways: the first column on the leading side that holds a wall; a sprite already
		// against it stops
		for(int step = 0; step <= Math.abs(dx); step++)
		{
			// bounds[2] is exclusive, so step 0 is the column just outside the box. A wall at step
			// s leaves a move of s pixels.
			int column = side > 0 ? right + step : left - 1 - step;
			boolean wall = false;
			
			for(int row : rows)
				wall |= probePoint(column, row, 8, record);
			
			if(wall)
			{
				if(record && step == 0 && dx != 0)
					setDx(0);
				
				dx = side * step;
				break;
			}
		}
		
		left += dx;
		right += dx;
		
		int[] columns = {left, (left + right) >> 1, right - 1};
		
		if(dy >= 0)
		{
			// falling or resting: the first tile top line under the feet that holds a floor
			for(int row = bottom; row <= bottom + dy; row++)
			{
				// Floors only catch on tile top lines. For example, bottom 30 with dy 5 tests only
				// row 32, and a floor there cuts dy to 2.
				if(row % Stage.TILE != 0)
					continue;
				
				boolean floor = false;
				
				for(int column : columns)
					floor |= probePoint(column, row, 16, record);
				
				if(floor)
				{
					if(record)
					{
						setDy(0);
						grounded = true;
					}
					
					dy = row - bottom;
					break;
				}
			}
		}
		else
		{
			// rising: the first row above the head that holds a wall
			for(int row = top - 1; row >= top + dy; row--)
			{
				boolean wall = false;
				
				// Only the outer columns are tested. Floor-only tiles (16) never stop a rise.
				for(int column = 0; column < columns.length; column += 2)
					wall |= probePoint(columns[column], row, 8, record);
				
				if(wall)
				{
					if(record)
						setDy(0);
					
					// The new top becomes row + 1, just under the wall.
					dy = row + 1 - top;
					break;
				}
			}
		}
		
		return new int[]{dx, dy};
	}
	
	/**
	 * Reads one point of the terrain. A point with the flag of the given kind (16 floor, 8 wall) is
	 * merged into inputs when record is set.
	 */
	private boolean probePoint(int px, int py, int probeKind, boolean record)
	{
		int flags = probeHit(px, py);
		
		if((flags & probeKind) == 0)
			return false;
		
		if(record)
			inputs = mergeFlags(Math.floorDiv(px, Stage.TILE), Math.floorDiv(py, Stage.TILE), flags, probeKind, inputs);
		
		return true;
	}
	
	/**
	 * Weighs the active sprites that the planned box touches. A 0x400 sprite below stops a fall on
	 * its top.
	 */
	private void touchSprites()
	{
		// Cleared even for an inactive sprite. The test uses the box from before the move, shifted
		// by the planned move.
		ridingSprite = contactSprite = null;
		neighbourCount = 0;
		
		if(!active)
			return;
		
		short[] planned = {(short)(bounds[0] + moveDx), (short)(bounds[1] + moveDy), (short)(bounds[2] + moveDx), (short)(bounds[3] + moveDy)};
		
		for(Sprite other = spriteList; other != null; other = other.nextSprite)
		{
			if(other == this || other.released || !other.active || other.bounds[0] == other.bounds[2] || !Util.touches(other.bounds, planned))
				continue;
			
			int weight = collisionWeight(other);
			
			inputs |= weight;
			
			// With several matches, ridingSprite and contactSprite end as the last one in list
			// order.
			if((weight & 0x200) != 0)
				ridingSprite = other;
			
			if((weight & 0x400) != 0)
			{
				contactSprite = other;
				
				// Lands only when moving down or still, from at or above the other's top. For
				// example, bottom 100, other top 104 and moveDy 6 become moveDy 4.
				if(moveDy >= 0 && bounds[3] <= other.bounds[1] && bounds[3] + moveDy >= other.bounds[1])
				{
					moveDy = other.bounds[1] - bounds[3];
					setDy(0);
				}
			}
			
			// Neighbours past 16 are dropped.
			if((weight & 0x800) != 0 && neighbourCount < neighbours.length)
				neighbours[neighbourCount++] = other;
		}
	}
	
	/**
	 * One update of this sprite, run by the stage.
	 */
	final void step()
	{
		// update may release the sprite. Nothing else runs for it then.
		update();
		
		if(released)
			return;
		
		planMove();
		// Must follow planMove: it needs the planned move and adds to the inputs that planMove
		// cleared.
		touchSprites();
		
		if(inPlay)
			checkInteractions();
		
		// Not blocked again, because planMove already cut the move against the terrain.
		moveBy(moveDx, moveDy, false);
		clamp();
		
		// The first update after playAnim keeps frame 0, so every frame is shown for delay + 1
		// updates. Delay 0 advances each update.
		if(started)
			started = false;
		else if(++frameTime > delay)
		{
			frameTime = 0;
			
			if(++frame >= animation[FRAMES])
			{
				frame = 0;
				// animDone stays set while the animation loops, until the next playAnim.
				animDone = true;
			}
			
			// The anchor depends on the frame, so the boxes follow each frame change.
			refreshBoxes();
		}
	}
	
	/**
	 * Keeps the sprite inside its region, and a locked sprite inside the level.
	 */
	private void clamp()
	{
		// When locked, x is kept between 0 and the level width, and y is unbounded.
		short[] box = region != null ? region : locked ? new short[]{0, Short.MIN_VALUE, (short)Stage.width(), Short.MAX_VALUE} : null;
		
		if(box == null)
			return;
		
		int dx = bounds[0] < box[0] ? box[0] - bounds[0] : bounds[2] > box[2] ? box[2] - bounds[2] : 0;
		// Vertically, the top edge and the feet y are kept inside, not bounds[3]. When the box is
		// narrower than the sprite, the left edge wins.
		int dy = bounds[1] < box[1] ? box[1] - bounds[1] : y > box[3] ? box[3] - y : 0;
		
		if(dx != 0 || dy != 0)
			placeAt(x + dx, y + dy, false);
	}
	
	/**
	 * Faces x, turning as turnAround() does when x is behind.
	 */
	void turnToward(int x)
	{
		if(!isFacing(x))
			turnAround();
	}
	
	boolean isFacing(int x)
	{
		// An x level with the sprite counts as faced either way, so turnToward leaves it.
		return facingLeft ? x <= this.x : x >= this.x;
	}
	
	/**
	 * Turns round, keeping the animation. The horizontal speed turns with it.
	 */
	void turnAround()
	{
		facingLeft = !facingLeft;
		// The position fraction is kept.
		setDx(-speedX);
		refreshBoxes();
	}
	
	/**
	 * A small upward hop.
	 * @param turn turns round first
	 */
	void hop(boolean turn)
	{
		if(turn)
			turnAround();
		
		// -3 pixels, -768 in fixed point, upward each update until gravity changes it.
		setVelY(-3);
	}
	
	/**
	 * Faces left or right. Mask bit 1 takes the animation's horizontal speed, bit 2 its vertical
	 * speed; without them the speed is kept.
	 */
	void turnTo(boolean left, int mask)
	{
		facingLeft = left;
		
		if((mask & 1) != 0)
			setDx(left ? -animation[SPEED_X] : animation[SPEED_X]);
		
		if((mask & 2) != 0)
			setDy(animation[SPEED_Y]);
		
		refreshBoxes();
	}
	
	/**
	 * Starts an animation at its first frame. The mask is turnTo's.
	 */
	void playAnim(int anim, int mask)
	{
		variant = anim;
		// variant keeps the requested anim even when a fallback line is used.
		animation = animations.get(kind << 16 | anim & 0xffff);
		
		if(animation == null)
			animation = animations.getOrDefault(kind << 16 | 0xffff, plainAnimation);
		
		frame = frameTime = 0;
		animDone = false;
		started = true;
		height = animation[GRAVITY];
		
		// Keeps the facing, applies the speed mask and refreshes the boxes.
		turnTo(facingLeft, mask);
	}
	
	/**
	 * Sets bounds and anchor from the current frame.
	 */
	private void refreshBoxes()
	{
		// Anchored only on frames FIRST to LAST inclusive. Otherwise the anchor is the point (x,
		// y) with zero width, which Game.draw skips.
		boolean anchored = animation.length > ANCHOR && frame >= animation[FIRST] && frame <= animation[LAST];
		
		setBox(bounds, BOX);
		
		if(anchored)
			setBox(anchor, ANCHOR);
		else
		{
			anchor[0] = anchor[2] = (short)x;
			anchor[1] = anchor[3] = (short)y;
		}
	}
	
	private void setBox(short[] box, int at)
	{
		// Facing left mirrors the offsets. Box {-4, -16, 12, 0} at x = 100 spans 96 to 112 facing
		// right and 88 to 104 facing left.
		box[0] = (short)(x + (facingLeft ? -animation[at + 2] : animation[at]));
		box[1] = (short)(y + animation[at + 1]);
		box[2] = (short)(x + (facingLeft ? -animation[at] : animation[at + 2]));
		box[3] = (short)(y + animation[at + 3]);
	}
	
	void setVelX(int pixels)
	{
		setDx(pixels << 8);
	}
	
	void setVelY(int pixels)
	{
		setDy(pixels << 8);
	}
	
	/**
	 * Sets the horizontal speed, 8 fractional bits.
	 */
	void setDx(int speed)
	{
		speedX = speed;
		// Division truncates toward zero while planMove floors. Speed -128 gives velX 0 but moves
		// -1 every other update.
		velX = speed / 256;
	}
	
	/**
	 * Sets the vertical speed, 8 fractional bits.
	 */
	void setDy(int speed)
	{
		speedY = speed;
		velY = speed / 256;
	}
	
	void stop()
	{
		setDx(0);
		setDy(0);
	}
	
	/**
	 * Keeps the sprite inside that box; (0, 0, 0, 0) frees it.
	 */
	void setRegion(int left, int top, int right, int bottom)
	{
		// All zeros means free, so a region of exactly (0, 0, 0, 0) cannot be set.
		region = left == 0 && top == 0 && right == 0 && bottom == 0 ? null : new short[]{(short)left, (short)top, (short)right, (short)bottom};
	}
	
	/**
	 * Places the sprite at x and, in play, on the first floor from y - above to y + below, else at y.
	 * @param last unused by every caller
	 */
	void warpTo(int x, int y, int above, int below, Object last)
	{
		// Placed first, so without a floor in reach the sprite stays at (x, y). The move is
		// cancelled either way.
		placeAt(x, y, true);
		
		if(!inPlay)
			return;
		
		// Scans top down at x alone and takes the first tile top line with the floor flag.
		for(int row = y - above; row <= y + below; row++)
		{
			if(row % Stage.TILE == 0 && (probeHit(x, row) & 0x10) != 0)
			{
				placeAt(x, row, true);
				return;
			}
		}
	}
	
	/**
	 * The i-th number of the sprite's level line, 0 past its end
	 */
	int sample(int i)
	{
		return i < line.length ? line[i] : 0;
	}
	
	/**
	 * True when the range is empty, so a script with no trigger area starts with the level
	 */
	boolean ready()
	{
		// create leaves the range all zero, which reads as ready.
		return range[2] <= range[0] || range[3] <= range[1];
	}
}
