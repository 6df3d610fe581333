/**
 * Runs every sprite kind as a state machine driven by short tables. reset() picks a frame table
 * and an entry table for the kind, dispatchAction() turns an action number into an entry, and
 * loadScriptEntry() copies that entry's state, animation, flags, delay and end-of-animation
 * command into the sprite. Each update() reads input or the player's position for the current
 * state and picks at most one next action, which it dispatches; if none is chosen, it runs the
 * pending command once the animation ends. probeHit() and mergeFlags() produce collision bits,
 * checkInteractions() and update() react to bits in inputs, and onHit() applies damage and chooses
 * a reaction. Kind 25 instead steps through a cutscene stream, and the static player, targetId,
 * inCutscene and counters are shared by all instances; every method returns early when its
 * stateKey field differs from the matching StateKeys.values entry.
 */
public final class Sprite extends BaseSprite
{
	/**
	 * Each guarded method compares one of these keys with the same index of StateKeys.values and
	 * returns at once on a mismatch, doing nothing or returning 0 or false. Keys 0, 2, 3, 4 and 7
	 * are the ones tested in this class, so changing one silences every method that tests it.
	 */
	public static int stateKey0 = 20611;
	public static int stateKey1 = 63195;
	public static int stateKey2 = 59425;
	public static int stateKey3 = 56241;
	public static int stateKey4 = 57195;
	public static int stateKey5 = 13717;
	public static int stateKey6 = 46525;
	public static int stateKey7 = 380;
	
	/**
	 * Player sprite
	 */
	static Sprite player;
	
	/**
	 * ID of the sprite the player is placed at on reset
	 */
	static int targetId;
	
	/**
	 * Item counters
	 */
	static int[] collected = new int[3];
	
	/**
	 * Recomputed on every player update as 60 minus Input.holdTime while the player is in state 8,
	 * and 30 minus it otherwise; cutscene opcode 21 copies it into stepTimer when its operand is
	 * 4095.
	 */
	static int timeLimit;
	
	/**
	 * Written only by cutscene opcode 21, which stores either its operand or, for 4095, the
	 * current timeLimit.
	 */
	static int stepTimer;
	
	/**
	 * Set while a cutscene script is running
	 */
	static boolean inCutscene;
    
    /**
     * Current state
     */
    private int subState;
    
    /**
     * Frames spent in the current state
     */
    private int counter;
    
    /**
     * Action dispatched at the end of the update
     */
    private int nextAction;
    
    /**
     * Flags for controlling how to process the current action.
     * 0x01 - invincible
     */
    private int actionFlags;
    
    /**
     * Behaviour flags checked by other sprites
     */
    private int spriteFlags;
    
    /**
     * Action to execute when this sprite's animation ends
     */
    private int pendingAction;
    
    /**
     * Animation frame and command sequences
     */
    private short[] actionTable;
    /**
     * Read in two ways: for most kinds as five-short entries (state, animation, end command,
     * action flags, delay) that loadScriptEntry() copies into fields, and for kind 25 as a
     * cutscene instruction stream that update() walks with animStep as the read position.
     */
    private short[] scriptCode;
    
    /**
     * Sprite linked to this one
     */
    private Sprite linkedSprite;
    
    /**
     * Per-kind scratch value: kind 6 marks with 1 that it has struck the player, kind 20 keeps the
     * player's x distance shifted left by 8, and the fire boss counts both its hits and the
     * chasers it waits on. The player sets 14 when leaving a slope, and checkInteractions() sets
     * it to -1 at the end of every call.
     */
    private int jumpCount;
    
    /**
     * Also per kind: kind 25 keeps the opcode just executed so a wait can tell whether it is
     * continuing, kind 20 keeps the player's y distance shifted left by 8, and the player keeps a
     * copy of savedAction taken in state 14.
     */
    private int prevAction;
    
    int health;
    
    /**
     * Player countdown: state 23 lowers it each frame, and outside state 23 a negative value
     * climbs back by one per update; a variant 0 pickup zeroes it.
     */
    private int waitTimer;
    
    /**
     * Script position
     */
    private int animStep;
    
    /**
     * Countdown for collision response
     */
    private int cooldown;
    
    /**
     * Grab point chosen by mergeFlags(); every use shifts it left by 4 before comparing it with
     * positions.
     */
    private int grabX, grabY;
    
    /**
     * Frame and entry tables shared by every instance whose kind reset() points at them, so
     * editing one changes all sprites of those kinds.
     */
    private static short[] mainFrames, mainScript;
    private static short[] idleFrames, idleScript;
    private static short[] jumpFrames, jumpScript;
    private static short[] runFrames, runScript;
    private static short[] flyFrames, flyScript;
    private static short[] bounceFrames, bounceScript;
    private static short[] guardFrames, guardScript;
    private static short[] fireBossFrames, fireBossScript;
    private static short[] doorFrames, doorScript;
    
    /**
     * Package-visible and final, unlike the other tables; each row holds a whole number of
     * three-short groups.
     */
    static final short[][] dialogPages;
    
    /**
     * Cutscene scripts, indexed by variant
     */
    private static short[][] cutscenes;
    
    static
    {
		// A frame code with 0x1000 set hands its low bits to resolveAction(). Any other code
		// selects a five-short entry by its low byte and passes the bits 0x400, 0x800, 0x2000 and
		// 0x4000 to loadScriptEntry() as mode: 0x2007 loads entry 7, at offset 35, and zeroes
		// counter.
		mainFrames = new short[]{0, 1, 2, 16387, 5, 4, 6, 8199, 8, 8201, 16388, 8202, 4096, 11, 12, 2, 13, 14, 15, 16, 17, 18,
				19, 20, 21, 8214, 23, 24, 25, 26, 27, 28, 30, 31, 33, 34, 35, 36, 37, 8230, 39, 40, 41, 25, 30, 31, 32,
				24};
		// In each five-short entry the third value is the end-of-animation command: -1 means none,
		// -2 to -5 hop or release, and a value such as 16388 (0x4004) loads entry 4 with mode
		// 0x4000.
		mainScript = new short[]{1, 1, -1, 0, 1, 0, 0, -1, 0, 1, 2, 2, 16388, 0, 0, 3, 4, 16388, 0, 0, 2, 26, -1, 0, 0, 4, 23,
				-1, 0, 0, 5, 24, 1, 0, 0, 6, 20, -1, 0, 0, 7, 22, 16388, 0, 0, 8, 10, -1, 0, 0, 9, 26, -1, 0, 0, 2, 12,
				16388, 0, 0, 2, 12, 16388, 0, 0, 10, 6, -1, 0, 0, 11, 32, -1, 0, 0, 12, 15, -1, 0, 0, 13, 15, -1, 0, 0,
				14, 29, -1, 0, 0, 15, 14, -1, 0, 0, 15, 16, -1, 0, 0, 16, 11, -1, 0, 0, 17, 8, 1, 1, 0, 18, 5, 8221, 0,
				0, 19, 28, 15, 0, 0, 27, 41, -1, 0, 0, 27, 1, -1, 0, 1, 18, 33, 8221, 0, 0, 18, 34, 8221, 0, 0, 18, 35,
				8221, 0, 0, 22, 0, -1, 0, 1, 27, 0, -1, 0, 0, 27, 40, -1, 0, 0, 27, 33, -1, 0, 0, 2, 31, 16388, 0, 0, 2,
				19, 16388, 0, 0, 2, 27, -1, 0, 0, 24, 9, 4, 0, 0, 19, 28, 16, 0, 0, 25, 37, -1, 0, 1, 0, 39, 1, 1, 1,
				25, 38, -1, 0, 1, 26, 7, -1, 1, 0};
		idleFrames = new short[]{0, 1, 2, 3, 14, 8210, 20, 22, 23, 26};
		idleScript = new short[]{1, 16, 1, 0, 0, 0, 15, -1, 0, 0, 0, -1, -1, 0, 0, 0, -1, -1, 0, 0, 0, 31, -1, 0, 0, 0, 32, 6,
				0, 0, 0, 33, 7, 0, 0, 0, 34, 8, 0, 0, 0, 35, 5, 0, 0, 0, 17, 10, 0, 0, 3, 18, 11, 0, 0, 3, 19, 12, 0, 0,
				3, 20, 9, 0, 0, 0, 9, -1, 0, 0, 0, 10, -4, 0, 0, 0, 1, -1, 0, 0, 0, 0, -1, 0, 0, 0, 3, -1, 0, 0, 7, 5,
				-1, 0, 0, 4, 0, -1, 0, 0, 6, 1, -1, 0, 0, 0, 6, -1, 0, 0, 0, 7, 23, 0, 0, 0, 8, -1, 0, 0, 0, 0, 0, 0, 0,
				0, 4, -1, 0, 0, 0, 2, -4, 0, 0};
		jumpFrames = new short[]{0, 8193, 2, 3, 5};
		jumpScript = new short[]{1, 2, -1, 0, 0, 2, 3, -1, 0, 0, 3, 7, -1, 0, 0, 4, 4, 4, 1, 0, 5, 5, -1, 1, 0, 4, 6, -4, 1, 0};
		runFrames = new short[]{2048, 8193, 2, 3, 1028, 5, 6, 9, 10, 11, 12, 13};
		runScript = new short[]{0, 1, -1, 0, 1, 0, 0, -1, 0, 0, 1, 1, -1, 0, 1, 2, 2, 2, 0, 0, 3, 3, 4097, 0, 0, 4, 7, -4, 1,
				0, 5, 8, 7, 0, 0, 5, 12, 6, 0, 0, 5, 0, 9, 0, 0, 5, 2, 8, 0, 0, 5, 9, -1, 0, 0, 5, 1, -1, 0, 0, 5, 8,
				-1, 0, 0, 5, 0, -1, 0, 0};
		flyFrames = new short[]{3, 1, 2, 8197, 4, 5, 7, 0, 6, 7, 2049, 8, 9};
		flyScript = new short[]{2, 1, -1, 0, 0, 0, 1, -1, 0, 0, 1, 1, -1, 0, 0, 7, 3, -1, 0, 0, 5, 8, -4, 1, 0, 3, 4, -1, 1, 0,
				6, 5, 0, 3, 0, 3, 2, 5, 1, 0, 0, 0, -1, 0, 0, 4, 6, 0, 0, 0};
		bounceFrames = new short[]{0, 2, 3, 4, 0, 5};
		bounceScript = new short[]{1, 1, 8193, 0, 0, 2, 0, 2, 0, 0, 0, 0, -1, 0, 0, 3, 2, 0, 0, 0, 4, 4, 6, 1, 0, 4, 6, -4, 0, 0,
				4, 7, -5, 1, 0};
		guardFrames = new short[]{0, 1, 2, 3, 4, 5, 6, 1031, 10};
		guardScript = new short[]{1, 1, -1, 0, 1, 5, 1, -1, 0, 1, 0, 0, -1, 0, 0, 2, 6, 0, 0, 0, 3, 7, 0, 0, 0, 6, 2, 8, 0, 0, 4,
				9, 9, 1, 0, 6, 4, 8, 0, 0, 6, 3, 0, 0, 0, 4, 10, -4, 1, 0, 2, 6, 0, 1, 0};
		fireBossFrames = new short[]{1, 7, 8194, 5, 3, 8, 11, 14, 1039, 16, 8193, 0, 17, 18, 19};
		fireBossScript = new short[]{0, 0, 8193, 0, 0, 1, 1, 4, 0, 0, 2, 2, -1, 0, 0, 5, 10, -4, 0, 0, 1, 0, -1, 0, 0, 7, 4, 8198,
				0, 0, 6, 4, -1, 0, 0, 5, 10, -4, 0, 0, 8, 12, 9, 1, 0, 9, 13, 8203, 0, 0, 10, 10, 11, 0, 0, 10, 0, 12,
				0, 0, 10, 0, 10, 0, 0, 10, 0, 14, 0, 0, 12, 12, 1, 1, 0, 13, 5, 0, 0, 0, 15, 6, -4, 1, 0, 16, 4, -1, 0,
				0, 16, 0, -1, 0, 0, 16, 1, -1, 0, 0};
		doorFrames = new short[]{0, 1, 2, 3};
		doorScript = new short[]{0, 0, -1, 0, 0, 0, 1, -1, 0, 0, 0, 2, -1, 0, 0, 0, 3, 4, 0, 0, 0, 4, -1, 0, 0};
		dialogPages = new short[][]{{0, 24, 52}, {1024, 24, 53, -1, 24, 54, 1024, 24, 55, -1, 24, 56, 1024, 24, 57},
				{1024, 25, 58, 0, 24, 59, 1024, 25, 60, 0, 24, 61, 1024, 25, 62}, {0, 24, 63},
				{0, 24, 64, 1024, 25, 65}, {0, 24, 66}, {1024, 25, 67},
				{1024, 25, 68, 0, 24, 69, 1024, 25, 70, 0, 24, 71},
				{1024, 27, 72, 0, 24, 73, 1024, 27, 74, 0, 24, 75, 1024, 27, 76, 0, 24, 77, 1024, 27, 78, 0, 24, 79,
				1024, 27, 80, 0, 24, 81, 1024, 27, 82}, {1024, 26, 83, 0, 24, 84, 1024, 26, 85, 0, 24, 86},
				{0, 24, 87, 1024, 25, 88, 0, 24, 89}, {0, 25, 90, 1024, 24, 91, 1024, 24, 92},
				{0, 24, 93, 1024, 26, 94, 1024, 26, 95, 1024, 26, 96},
				{1024, 26, 97, -1, 24, 98, 0, 24, 99, 1024, 26, 100},
				{0, 24, 101, -1, 24, 102, -1, 24, 103, -1, 24, 104, -1, 24, 105, -1, 24, 106, -1, 24, 107, 0, 24, 108,
				0, 24, 109}};
		// One stream per cutscene variant, interpreted by kind 25; each opcode is followed by a
		// fixed number of operands, and -1 releases the cutscene sprite.
		cutscenes = new short[][]{{23, 49, 0, 23, 8, 0, 12, 1, 13, 120, 420, 2, -4, 24, -1, 176, 456, 0, -4, 13, 0, 1, 15, 5,
				12, 0, -4, 12, 0, 1, 20, 0, -4, 13, 0, 2, -2, 7, -1, 199, 457, 0, -2, 7, 0, 2, -3, 7, -1, 219, 467, 0,
				-3, 7, 0, 1, 20, 0, -2, 11, 0, 0, -3, 11, 0, 5, 13, 0, -4, 12, 0, 1, 15, 4, -4, 0, 0, 46, 1, 1, 10, 0,
				0, 44, 1, 5, 14, 0, -2, 9, 1, 1, 15, 0, -3, 9, 1, 1, 5, 4, -2, 4, -3, 12, 10, 21, 0, 4095, 14, 0, 0, 0,
				1, 1, 23, 49, 1, 23, 8, 1, -1},
				{3, 0, 2380, 475, 0, 0, 44, 0, 2, -2, 7, -1, 2295, 475, 0, -2, 11, 1, 1, 10, 5, 1, 0, -2, 11, 0, 0, -2,
				9, 0, 1, 20, 4, -2, 0, 0, 1, 1, 19, -1, -1},
				{3, 0, 3433, 394, 0, 0, 43, 1, 2, -2, 7, -1, 3433, 394, 0, -2, 11, 1, 2, -3, 7, -1, 3543, 394, 0, -3,
				10, 0, 1, 10, 0, 0, 44, 1, 0, -3, 6, 0, 1, 10, 0, -3, 10, 0, 5, 2, 0, 0, 44, 0, 5, 3, 0, -2, 9, 0, 1,
				20, 0, 0, 44, 1, 4, -2, 5, 4, 0, 0, 1, 1, 19, -1, -1},
				{3, 0, 1159, 219, 0, 0, 43, 0, 2, -2, 26, -1, 982, 219, 24, -2, 1, 1, 20, 0, 0, 44, 0, 5, 5, 0, 0, 1, 1,
				19, -1, -1},
				{3, 0, 3430, 299, 0, 0, 43, 0, 2, -2, 7, -1, 3170, 299, 0, -2, 10, 1, 1, 30, 0, 0, 44, 0, 5, 6, 2, -3,
				26, -1, 3200, 299, 24, -3, 0, 1, 10, 5, 7, 0, -2, 8, 0, 4, -3, 1, 5, 4, -2, 0, 0, 43, 0, 1, 10, 0, 0,
				44, 0, 1, 5, 2, -4, 24, -1, 3260, 299, 0, -4, 13, 0, 1, 5, 0, 0, 44, 1, 5, 8, 0, 0, 1, 1, 19, -1, -1},
				{3, 0, 40, 363, 0, 0, 44, 1, 2, -2, 24, -1, 136, 363, 0, -2, 13, 0, 1, 10, 5, 9, 0, -2, 14, 0, 1, 10, 4,
				-2, 0, 0, 43, 1, 1, 5, 0, 0, 46, 1, 1, 10, 0, 0, 1, 1, 19, -1, -1},
				{0, 0, 44, 1, 2, -2, 2, -1, 838, 471, 0, -2, 3, 0, 2, -3, 7, -1, 150, 480, 0, -3, 10, 0, 1, 5, 12, 20,
				21, -2, 4095, 12, 10, 21, 0, 4095, 14, 0, 1, 10, 5, 10, 0, -3, 8, 1, 1, 30, 4, -2, 4, -3, 1, 5, 0, 0, 1,
				1, -1},
				{0, 0, 43, 1, 2, -2, 2, -1, 838, 471, 0, -2, 3, 0, 2, -4, 26, -1, 887, 470, 24, -4, 0, 1, 10, 0, 0, 44,
				1, 2, -3, 7, -1, 630, 520, 0, -3, 8, 1, 1, 20, 0, -3, 10, 1, 12, 10, 21, 0, 4095, 5, 11, 4, -3, 12, 10,
				21, 0, 4095, 14, 0, 0, 0, 1, 1, 19, -1, -1}};
    }
    
	/**
	 * Returns the sprite to the starting state for its kind. It clears the shared motion and state
	 * fields, then sets tables, health, hit flags, a starting state and for some kinds a first
	 * action, which is dispatched last; kinds without a case only clear paused.
	 */
	public final void reset()
	{
		if(stateKey7 != StateKeys.values[7])
            return;
        
        delay = 0;
        inputs = 0;
        
        flying = inPlay = visible = false;
        grounded = locked = false;
        subState = counter = actionFlags = health = 0;
        // -1 means no end-of-animation command, so update() cannot run one left over from before
        // the reset.
        pendingAction = -1;
        
        spriteFlags = 0;
        
        linkedSprite = null;
        
        // Stays -1 for kinds that set their state directly, and dispatchAction(-1) returns without
        // doing anything.
        int action = -1;
        
        switch(kind)
		{
		case 0:
			// Other kinds read the static player in update(), so nothing tracks the player until
			// this reset has run.
			player = this;
            Stage.cameraTarget = this;
            
            flying = inPlay = visible = locked = true;
            
            animStep = 0;
            health = 10;
            waitTimer = 0;
            
            // A non-negative targetId, stored when the player touches a kind 16 sprite, places the
            // player at the sprite carrying that id instead of at its own position.
            if(targetId >= 0)
            {
                BaseSprite target = findSprite(targetId);
                
                placeAt(target.x, target.y, true);
            }
            
            actionTable = mainFrames;
            scriptCode = mainScript;
            
            action = 1;
            break;
		case 19:
			health = 14;
			
			spriteFlags |= 0x20000; // can be struck
			
			actionTable = flyFrames;
			scriptCode = flyScript;
			
			break;
		case 22:
			actionTable = flyFrames;
			scriptCode = flyScript;
			
			// Kind 22 is the shot that kind 19 spawns in state 7; it starts directly in state 8,
			// which releases it when it leaves the screen or hits the player.
			subState = 8;
			
			break;
		// Kind 20 deliberately falls into 21. Only 20 gets health and the strike flag, and only
		// 21 starts flying in subState 5.
		case 20:
			health = 2;
			
			spriteFlags |= 0x20000; // can be struck
		case 21:			
			actionTable = bounceFrames;
			scriptCode = bounceScript;
            
            if(kind == 21)
            {
                subState = 5;
                flying = inPlay = true;
            }
			
			break;
		case 1:
			health = 10;
			animStep = 0;
            
			flying = inPlay = true;
            // Both bits: 0x20000 lets the player's strikes reach it, and 0x10000 makes
            // checkInteractions() hurt a player riding or touching it.
            spriteFlags |= 0x30000;
            
			actionTable = guardFrames;
			scriptCode = guardScript;
			
			break;
		case 2:
			actionTable = doorFrames;
			scriptCode = doorScript;
			
			break;
		case 7:
			health = 3;
			flying = inPlay = true;
			
			spriteFlags |= 0x20000;
			
			actionTable = runFrames;
			scriptCode = runScript;
			break;
		case 6:
			spriteFlags |= 0x20000;
			
			// Chasers start unmarked, so they keep steering until one strikes the player and sets
			// jumpCount to 1.
			jumpCount = 0;
			
			actionTable = jumpFrames;
			scriptCode = jumpScript;
			break;
		case 23:			
			actionTable = fireBossFrames;
			scriptCode = fireBossScript;
			
			// Kind 23 bullets start in state 4, which moves them until they hit the player or
			// leave the screen heading away.
			subState = 4;
			
			break;
		case 24:
			actionTable = fireBossFrames;
			scriptCode = fireBossScript;
			
			// Variant 8 is the fire column the boss spawns in state 2, and it waits in state 3;
			// any other variant is the boss itself, with 20 health, the strike flag and flight.
			if(variant == 8)
				subState = 3;
			else
			{
				health = 20;
				animStep = 0;
				
				spriteFlags |= 0x20000;
				flying = true;
			}
			
			break;
		// Kind 13 falls into the shared idle group after it sets the strike flag.
		case 13:
			spriteFlags |= 0x20000;
		case 4:
        case 8:
		case 10:
		case 12:
		case 15:
		case 16:
			actionTable = idleFrames;
            scriptCode = idleScript;
			
			if(kind == 15)
			{
                subState = 4;
			}
            else if(kind == 16)
            {
                // A kind 16 sprite whose targetArg equals the saved targetId is the one the player
                // was placed at, so it starts with action 8 and skips the entry search.
                if(targetId == targetArg)
                {
                    action = 8;
                    break;
                }
            }
			
			// find the entry for the current state and variant
            
            // The search takes the first entry whose state equals subState and whose animation
            // equals variant. If no entry matches, nothing is loaded and the sprite keeps no
            // pending action.
            for(int index = 0; index < scriptCode.length; index += 5)
			{
				if(scriptCode[index] == subState && scriptCode[index + 1] == variant)
				{
					loadScriptEntry(index, 0);
					break;
				}
			}
			
			break;
		case 25:
			// When ready() holds, a saved targetId skips the cutscene by releasing it; otherwise
			// the scene starts at once in state 1 and blocks player input through inCutscene. When
			// ready() fails it waits in state 0 until update() sees the player in range.
			if(ready())
			{
				if(targetId >= 0)
				{
					release(false);
					break;
				}
				
				subState = 1;
				
				inCutscene = true;
			}
			
			// From here scriptCode is the cutscene stream and animStep its read position, starting
			// at the first opcode.
			scriptCode = cutscenes[variant];
            
            animStep = 0;
			active = false;
			
			break;
		case 9:
            // Assigned rather than ORed, so kind 9 carries only the bit that makes it hurt the
            // player on contact.
            spriteFlags = 0x10000;
            break;
		default:
			paused = false;
			break;
		}
		
		dispatchAction(action);
	}
	
	/**
	 * Advances one frame. The kind's branch may set nextAction, and a later assignment overrides
	 * an earlier one, so the order of checks decides priority. Afterwards counter rises and
	 * cooldown falls by one; a chosen action is dispatched at once, and only when none was chosen
	 * does a finished animation run its pendingAction.
	 */
	public final void update()
	{
		if(stateKey0 != StateKeys.values[0])
            return;
        
        // Cleared on every frame, so an action chosen in an earlier frame never carries over.
        nextAction = -1;
        
        kindSwitch:
        switch(kind)
		{
		case 0:
		{
			Sprite self = this;
			
			boolean forward, turn, up, action, down;
			
			// During a cutscene every intent is false, so the script and collisions alone move the
			// player.
			if(inCutscene)
			{
				turn = false;
				forward = false;
				up = false;
				action = false;
				down = false;
			}
			else
			{
				// Keys become intents relative to facing. Holding 0x8002 while facing left gives
				// forward; holding it while facing right gives turn.
				if(Input.isDown(0x8002))
				{
					forward = self.facingLeft;
					turn = !forward;
				}
				else if(Input.isDown(0x8003))
				{
					forward = !self.facingLeft;
					turn = !forward;
				}
				else
				{
					turn = false;
					forward = false;
				}
				
				down = Input.isDown(0x8001);
				up = Input.isDown(0x8000);
				// takePress consumes the press, so action fires once per press, while the other
				// intents follow held keys.
				action = Input.takePress(0x8004);
				
				// The pointer is read only when no key intent is present, so keys always take
				// precedence over it.
				if(!forward && !turn && !down && !up && !action && Input.isDown(63))
				{
					// pointer position relative to the player
					int pointX = Input.pointerX + Stage.cameraX;
					int pointY = Input.pointerY + Stage.cameraY;
					
					if(Util.containsPoint(player.bounds, pointX, pointY))
						action = true;
					else
					{
						// The comparison binds before ^, so forward is true when the pointer lies
						// on the side the player faces: facing right (false) with the pointer to
						// the right gives true ^ false, which is true.
						forward = pointX > player.x ^ self.facingLeft;
						turn = !forward;
						
						// A point below the player's y asks for down, a point more than 30 above
						// the top edge asks for up, and between them neither is set.
						if(pointY > player.y)
							down = true;
						else if(pointY < player.bounds[1] - 30)
							up = true;
					}
				}
			}
			
			// States that leave with break stateCheck skip the shared fallback after this switch;
			// state 0, and state 22 when no action is pressed, use a plain break and reach it.
			stateCheck:
			{
				switch(self.subState)
				{
				case 0:
					break;
				case 1:
					// Releasing forward asks for action 1, but a grab or action request further
					// down in this state replaces it.
					if(!forward)
						self.nextAction = 1;
					
					// Bit 0x100 is one of the collision bits for which mergeFlags() recorded grabX
					// and grabY.
					if((self.inputs & 0x100) != 0)
					{
						self.turnToward(self.grabX << 4);
						self.nextAction = 7;
						break stateCheck;
					}
					
					if(action)
						self.nextAction = 25;
					
					break stateCheck;
				case 2:
					// The sprite turns toward the grab point only when its horizontal speed is
					// above 1 in either direction, and the action it picks here can still be
					// replaced below.
					if((self.inputs & 0x100) != 0 && Math.abs(self.velX) > 1)
					{
						self.turnToward(self.grabX << 4);
						self.nextAction = 7;
					}
					
					// Bit 0x10 or 0x400 ends this state with action 1 before action, turn or
					// acceleration are considered.
					if((self.inputs & 0x410) != 0)
					{
						self.nextAction = 1;
						break stateCheck;
					}
					
					if(action)
					{
						self.nextAction = 3;
						break stateCheck;
					}
					
					if(turn)
					{
						self.turnTo(!self.facingLeft, 12);
						break stateCheck;
					}
					
					if(forward)
					{
						// Forward adds 1 per frame in the facing direction, capped at 8 either
						// way: velX 7 facing right becomes 8, and at 8 it stays at 8.
						int speed = self.velX + (self.facingLeft ? -1 : 1);
						
						if(speed > 8)
							speed = 8;
						else if(speed < -8)
							speed = -8;
						
						self.setVelX(speed);
					}
					
					break stateCheck;
				case 3:
					// Bit 0x10 ends this state with action 10; otherwise every frame strikes
					// whatever the anchor box touches.
					if((self.inputs & 0x10) != 0)
					{
						self.nextAction = 10;
						break stateCheck;
					}
					
					self.strikeTargets();
					
					break stateCheck;
				case 4:
					if(down)
					{
						self.placeAt(self.x, self.y + 1, false);
						self.nextAction = 5;
						break stateCheck;
					}
					
					if(up)
					{
						self.placeAt(self.x, self.y - 1, false);
						// checkInteractions() starts counter at 0 for a 0x80 grab and at -0xffffff
						// for a 0x1000 grab, and counter grows by one per update. So only a 0x80
						// grab turns positive and chooses action 6 after its first frame; the
						// other chooses 15.
						self.nextAction = self.counter > 0 ? 6 : 15;
						break stateCheck;
					}
					
					if(turn)
					{
						self.facingLeft = !self.facingLeft;
						self.nextAction = 2;
					}
					
					break stateCheck;
				case 5:
					// When the animation ends the sprite is re-placed at the bottom centre of its
					// box: bounds from 10 to 30 wide with bottom 80 give x 20 and y 80.
					if(self.animDone)
						self.placeAt((self.bounds[2] + self.bounds[0]) >> 1, self.bounds[3], false);
					
					break stateCheck;
				case 6:
					if(!up && !turn)
					{
						// The state holds while a 0x100 collision lasts without 0x10, for at most
						// 50 frames of counter; after that action 8 follows.
						if((self.inputs & 0x100) != 0 && (self.inputs & 0x10) == 0 && self.counter <= 50)
							break stateCheck;
						
						self.nextAction = 8;
						break stateCheck;
					}
					
					self.facingLeft = !self.facingLeft;
					self.nextAction = 2;
					
					break stateCheck;
				case 7:
					if((self.inputs & 0x10) != 0 && self.velY > 0)
					{
						self.nextAction = 1;
						break stateCheck;
					}
					
					if((self.inputs & 8) != 0)
						self.nextAction = 10;
					
					break stateCheck;
				case 8:
					// collect requested directions in the top bits of the counter
					if(up)
						self.counter |= 0x4000000;
					
					if(down)
						self.counter |= 0x1000000;
					
					if(turn)
						self.counter |= 0x2000000;
					
					// takePress(49) adds the turn request when facing right and the up request
					// when facing left; takePress(51) does the reverse.
					if(Input.takePress(49))
					{
						if(!self.facingLeft)
							self.counter |= 0x2000000;
						else
							self.counter |= 0x4000000;
					}
					else if(Input.takePress(51))
					{
						if(self.facingLeft)
							self.counter |= 0x2000000;
						else
							self.counter |= 0x4000000;
					}
					
					// Precedence makes this (anchor[2] - x) & (counter >> 24), so only requests
					// whose bit is also set in the anchor offset count. Of several, the lowest
					// bit acts: an offset of 5 with up and down both requested drops.
					switch(Integer.lowestOneBit(self.anchor[2] - self.x & self.counter >> 24))
					{
					case 1:
						// Result 1 is the down request: the link is dropped, the sprite moves 20
						// below its box bottom, and action 5 follows.
						self.linkedSprite = null;
						self.placeAt(self.x, self.bounds[3] + 20, false);
						self.nextAction = 5;
						break;
					case 2:
						self.turnTo(!self.facingLeft, 12);
						// Zeroing counter clears every collected request bit, and Input.clear()
						// drops pending presses, so one turn request is not acted on twice.
						self.counter = 0;
						Input.clear();
						break;
					case 4:
						// Result 4 moves the sprite to the linked sprite's anchor edge for its
						// facing before the link is cleared, so linkedSprite must still be set
						// here.
						self.placeAt(self.linkedSprite.anchor[self.facingLeft ? 0 : 2], self.y, false);
						self.linkedSprite = null;
						self.nextAction = 35;
						break;
					}
					
					break stateCheck;
				case 9:
					// resolveAction(0) picks action 13 for a positive counter and 14 otherwise.
					// Holding still pins counter far below zero, keeping the choice at 14, and any
					// turn or forward request sets it to 10, switching it to 13.
					if(self.counter <= 1)
						self.counter = -0xffffff;
					
					if(turn)
						self.turnTo(!self.facingLeft, 12);
					
					if(!turn && !forward)
						break stateCheck;
					
					self.counter = 10;
					
					break stateCheck;
				case 10:
					// Holding forward keeps hold of the linked sprite while collision bit 8 stays
					// clear; otherwise it is released with action 3, the player returns to action
					// 1, and the link is cleared.
					if(forward && (self.inputs & 8) == 0)
						break stateCheck;
					
					self.nextAction = 1;
					self.linkedSprite.dispatchAction(3);
					self.linkedSprite = null;
					
					break stateCheck;
				case 11:
					// Staying needs down released and the top edge no lower than the linked
					// sprite's bottom; up then flips facing, steps 10 units that way and leaves
					// with action 2.
					if(!down && self.bounds[1] <= self.linkedSprite.bounds[3])
					{
						if(up)
						{
							self.facingLeft = !self.facingLeft;
							self.placeAt(self.x + (self.facingLeft ? -10 : 10), self.y, false);
							self.nextAction = 2;
							self.linkedSprite = null;
						}
						
						break stateCheck;
					}
					
					// Leaving downward flips facing first, so action 36 starts turned around.
					if(down)
						self.facingLeft = !self.facingLeft;
					
					self.nextAction = 36;
					self.linkedSprite = null;
					
					break stateCheck;
				case 12:
					// Turn and forward exclude each other here, but up, down and action below
					// still replace the action they chose.
					if(turn)
						self.turnAround();
					else if(forward)
						self.nextAction = 20;
					
					if(up)
					{
						self.placeAt(self.x, self.y - 10, false);
						self.nextAction = 34;
						self.linkedSprite = null;
						break stateCheck;
					}
					
					if(down)
					{
						self.placeAt(self.x, self.y + 1, false);
						self.nextAction = 5;
						self.linkedSprite = null;
						break stateCheck;
					}
					
					if(action)
						self.nextAction = 26;
					
					break stateCheck;
				case 13:
					if(turn)
						self.turnAround();
					
					if(up)
					{
						self.nextAction = 21;
						break stateCheck;
					}
					
					if(down)
					{
						self.nextAction = 22;
						break stateCheck;
					}
					
					if(action)
					{
						self.nextAction = 38;
						break stateCheck;
					}
					
					if(!forward && !turn)
						break stateCheck;
					
					// Stepping off sideways puts the sprite at the linked sprite's left edge when
					// facing left and its right edge otherwise.
					self.placeAt(self.facingLeft ? self.linkedSprite.bounds[0] : self.linkedSprite.bounds[2], self.y, false);
					self.nextAction = 35;
					self.linkedSprite = null;
					
					break stateCheck;
				case 14:
					// Inside the linked sprite's horizontal span the state continues, and
					// releasing forward gives action 18. Past either end the sprite lifts by one,
					// copies savedAction and falls with action 5.
					if(self.x <= self.linkedSprite.bounds[2] && self.x >= self.linkedSprite.bounds[0])
					{
						if(!forward)
							self.nextAction = 18;
						
						break stateCheck;
					}
					
					self.placeAt(self.x, self.y - 1, false);
					self.prevAction = self.savedAction;
					// checkInteractions() resets jumpCount to -1 at the end of every call, so only
					// the next call sees 14 and can copy prevAction back into savedAction.
					self.jumpCount = 14;
					self.nextAction = 5;
					self.linkedSprite = null;
					
					break stateCheck;
				case 15:
					// While moving up, the top edge is kept from rising above the linked sprite's
					// top, and releasing up gives action 19.
					if(self.velY < 0)
					{
						if(self.bounds[1] < self.linkedSprite.bounds[1])
							self.placeAt(self.x, self.y - self.bounds[1] + self.linkedSprite.bounds[1], false);
						
						if(!up)
							self.nextAction = 19;
						
						break stateCheck;
					}
					
					// While still or moving down, a top edge below the linked sprite's bottom
					// drops the sprite off with action 5; otherwise releasing down gives action
					// 19.
					if(self.bounds[1] > self.linkedSprite.bounds[3])
					{
						self.placeAt(self.x, self.y + 1, false);
						self.nextAction = 5;
						self.linkedSprite = null;
						break stateCheck;
					}
					
					if(!down)
						self.nextAction = 19;
					
					break stateCheck;
				case 16:
				{
					// The vertical speed follows the linked box's height-to-width ratio: a box 40
					// wide and 20 tall with velX 6 gives velY 6 * 20 / 40 = 3, with integer
					// division rounding toward zero.
					if(self.x <= self.linkedSprite.bounds[2] && self.x >= self.linkedSprite.bounds[0] && !down)
					{
						if(up)
						{
							self.nextAction = 2;
							self.placeAt(self.x, self.y - 10, false);
							self.linkedSprite = null;
							break stateCheck;
						}
						
						// follow the slope of the linked sprite
						self.setVelY(Math.abs(self.velX) * (self.linkedSprite.bounds[3] - self.linkedSprite.bounds[1]) / (self.linkedSprite.bounds[2] - self.linkedSprite.bounds[0]));
						break stateCheck;
					}
					
					// The top edge is saved before dispatchAction(10) because the new animation
					// can change bounds; without down, the sprite is then re-placed with its top 5
					// above the saved top.
					short startTop = self.bounds[1];
					
					self.dispatchAction(10);
					self.setVelY(self.velY + 3);
					
					if(down)
						self.setVelX(self.facingLeft ? -2 : 2);
					else
						self.placeAt(self.x, self.y - self.bounds[1] + startTop - 5, false);
					
					self.linkedSprite = null;
					
					break stateCheck;
				}
				case 18:
					// Each strike that a target accepts adds 1000 to counter, and each completed
					// animation adds one to animStep, which state 22 reads.
					if(self.strikeTargets())
						self.counter += 1000;
					
					if(self.animDone)
						self.animStep++;
					
					break stateCheck;
				case 19:
					self.strikeTargets();
					
					break stateCheck;
				case 20:
					if(forward)
					{
						Input.takePress(self.facingLeft ? 0x8002 : 0x8003);
						self.nextAction = 28;
					}
					else if(turn)
						self.turnAround();
					
					if(up)
					{
						self.setVelY(-10);
						self.planMove();
						
						if((self.inputs & 0x10) == 0)
						{
							Input.takePress(0x8000);
							self.nextAction = 1;
						}
						else
							self.setVelY(0);
					}
					
					break stateCheck;
				case 21:
					if((self.inputs & 0x100) != 0)
					{
						self.turnToward(self.grabX << 4);
						self.nextAction = 7;
					}
					
					break stateCheck;
				case 22:
					if(action)
					{
						// animStep picks one of three follow-ups in turn: 1 gives 29, 2 gives 30,
						// 3 gives 31, and 4 wraps back to 29.
						self.nextAction = 29 + (self.animStep - 1) % 3;
						break stateCheck;
					}
					
					// With nothing pressed the state holds for up to 10 frames; after that, or on
					// any press, the player returns to state 0 with animStep cleared, and the
					// fallback then applies the current input.
					if(self.counter <= 10 && !Input.anyPressed())
						break;
					
					self.subState = 0;
					self.animStep = 0;
					
					break;
				case 23:
					// waitTimer drops by one per frame, and the state holds only while it stays
					// positive and down is held; otherwise action 1 follows.
					if(--self.waitTimer > 0 && down)
						break stateCheck;
					
					self.nextAction = 1;
					
					break stateCheck;
				case 25:
					if(self.counter > 60)
					{
						self.nextAction = 40;
						break stateCheck;
					}
					
					// In variant 38 every press adds one to animStep, and the press that takes it
					// past 6 leaves early with action 40.
					if(self.variant == 38 && action && ++self.animStep > 6)
						self.nextAction = 40;
					
					break stateCheck;
				case 26:
					if(self.animDone)
					{
						Game.stopMusic();
						Stage.changeLevel(-2);
					}
					
					break stateCheck;
				default:
					break stateCheck;
				}
				
				// Fallback for the states that reach it: forward gives action 0 and turn flips in
				// place, then up or action replaces that with action 2 or 25.
				if(forward)
					self.nextAction = 0;
				else if(turn)
					self.turnAround();
				
				if(up)
					self.nextAction = 2;
				else if(action)
					self.nextAction = 25;
			}
			
			// An up press that led to action 2, 6 or 15 is consumed through takePress, and so is a
			// down press that led to action 5.
			if(up)
			{
				switch(self.nextAction)
				{
				case 2:
				case 6:
				case 15:
					Input.takePress(0x8000);
					break;
				}
			}
			
			if(down && self.nextAction == 5)
				Input.takePress(0x8001);
			
			if(self.subState != 23 && self.waitTimer < 0)
				self.waitTimer++;
			
			timeLimit = (self.subState == 8 ? 60 : 30) - Input.holdTime;
			
			break;
		}
		// States 0 and 5 end with a plain break and reach the range check after this switch, which
		// restarts the approach whenever the player is in range; the other states leave the kind
		// switch directly.
		case 1:
            Sprite self = this;
            
			switch(subState)
			{
			case 0:
                break;
			case 1:
				if(!Util.overlaps(self.range, player.bounds))
				{
					self.nextAction = 1;
					break kindSwitch;
				}
				
				if(!self.isFacing(player.x))
					self.turnAround();
				
				if(Util.overlaps(self.anchor, player.bounds))
					self.nextAction = 3;
				
				break kindSwitch;
			case 2:
				if(Util.overlaps(self.anchor, player.bounds))
					player.onHit(self);
				
				break kindSwitch;
			case 5:
                // sample(2) supplies a target x. Within 4 units of it the sprite takes its facing
                // from sample(65792) and switches to action 2.
                int newX = self.sample(2);
                
                self.turnToward(newX);
                
                if(Math.abs(self.x - newX) < 4)
				{
					self.facingLeft = self.sample(65792) != 0;
					self.nextAction = 2;
				}
				
				break;
			case 6:
				if(self.animDone && self.variant == 3 && Util.overlaps(self.bounds, player.bounds))
					self.nextAction = 8;
				
				break kindSwitch;
			default:
				break kindSwitch;
			}
			
			if(Util.overlaps(self.range, player.bounds))
			{
				self.turnToward(player.x);
				self.nextAction = 0;
			}
			
			break;
		case 4:
		case 10:
		case 13:
		case 15:
            self = this;
            
			switch(subState)
			{
			case 1:
				// The carried sprite is placed at this sprite's anchor every frame and receives
				// action 12 when the animation ends; checkInteractions() sets this link for kind
				// 4.
				self.linkedSprite.placeAt(self.anchor[0], self.anchor[1], true);
				
				if(self.animDone)
					self.linkedSprite.dispatchAction(12);
				
				break;
			case 3:
				if(Util.touches(self.anchor, player.bounds))
					player.onHit(self);
				
				break;
			case 4:
				// Only a player that is not moving vertically, within 20 units and touching this
				// box triggers it: the player gets action 1 and is unpaused, and this sprite moves
				// to action 6, whose end changes level.
				if(player.velY == 0 && Math.abs(self.x - player.x) < 20 && Util.touches(self.bounds, player.bounds))
				{
					player.dispatchAction(1);
					player.paused = false;
					self.nextAction = 6;
				}
				
				break;
			case 6:
				if(self.animDone)
					Stage.changeLevel(-1);
				
				break;
			case 7:
				// Trace: at counter 0 animStep becomes 5 and the sprite stops. Each time counter
				// reads 10 one drop spawns, collected[0] rises, animStep falls and counter
				// restarts at 1, so with the end-of-update increment the drops come nine updates
				// apart, five in all, before release.
				if(self.counter == 0)
				{
					self.animStep = 5;
					self.stop();
				}
				
				if(self.counter == 10)
				{
					if(self.animStep > 0)
					{
						spawn(12, 10, self.x, self.anchor[1]);
						
						Game.playSound(1, 1);
						
						collected[0]++;
						
						self.animStep--;
						
						self.counter = 1;
					}
					else
						self.release(false);
				}
				
				break;
			}
			
			break;
		case 6:
            self = this;
            
			switch(subState)
			{
			case 0:
				if(Util.overlaps(player.bounds, self.range))
				{
					self.stop();
					self.startChase();
				}
				
				break;
			case 1:
				// Keeps steering while on screen, while linked, or until it has struck; only an
				// off-screen, unlinked chaser that has already struck hops away.
				if(Stage.isVisible(self.bounds, 0) || self.linkedSprite != null || self.jumpCount != 1)
				{
					self.turnToward(player.x);
					
					// Within 40 units the chaser switches to action 1 and clears its strike mark;
					// otherwise it re-aims every fourth frame, when the low two bits of counter
					// are zero.
					if(Util.distance(self.x - player.x, self.y - player.y) < 40)
					{
						self.nextAction = 1;
						self.jumpCount = 0;
					}
					else if((self.counter & 3) == 0)
						self.steer();
					
					break;
				}
				
				self.hop(false);
				
				break;
			case 2:
				// A touch hurts the player and sets the strike mark; when the animation ends, the
				// mark chooses action 2, and without it the chase restarts.
				if(Util.overlaps(self.anchor, player.bounds))
				{
					player.onHit(self);
					self.jumpCount = 1;
				}
				
				if(self.animDone)
				{
					if(self.jumpCount == 1)
						self.nextAction = 2;
					else
						self.startChase();
				}
				
				break;
			case 3:
				if(self.animDone)
					self.startChase();
				
				break;
			case 5:
				// Any collision bit dispatches action 4 at once, bypassing nextAction.
				if(self.inputs != 0)
					self.dispatchAction(4);
				
				break;
			}
			
			break;
		case 7:
            self = this;
            
			switch(subState)
			{
			case 0:
				// After more than 30 still frames it starts action 0. While moving, collision bit
				// 8, or passing range[2] heading right or range[0] heading left, gives action 1,
				// and a player inside the range ahead replaces either with action 2.
				if(self.velX == 0)
				{
					if(self.counter > 30)
						self.nextAction = 0;
				}
				else
				{
					if((self.inputs & 8) != 0 || (self.x > self.range[2] && self.velX > 0) || (self.x < self.range[0] && self.velX < 0))
						self.nextAction = 1;
				}
				
				if(self.isFacing(player.x) && Util.overlaps(player.bounds, self.range))
					self.nextAction = 2;
				
				break;
			case 1:
				// Outside its range it returns to action 0; otherwise it turns toward the player,
				// or on an anchor touch hurts the player and takes action 3.
				if(self.x > self.range[2] || self.x < self.range[0])
					self.nextAction = 0;
				else
				{
					if(!self.isFacing(player.x))
					{
						self.facingLeft = !self.facingLeft;
						
						self.nextAction = 1;
					}
					else if(Util.overlaps(self.anchor, player.bounds))
					{
						self.nextAction = 3;
						player.onHit(self);
					}
				}
				
				break;
			}
			
			break;
		case 19:
		case 22:
            self = this;
            
			switch(subState)
			{
			case 0:
				// After 30 still frames it takes action 10; moving within 80 of the range edge it
				// heads for, it takes action 11.
				if(self.velX == 0)
				{
					if(self.counter > 30)
						self.nextAction = 10;
				}
				else if(self.x > self.range[2] - 80 && self.velX > 0)
					self.nextAction = 11;
				else if(self.x < self.range[0] + 80 && self.velX < 0)
					self.nextAction = 11;
				
				// Once the player is wholly inside the range, the player is confined to it, the
				// camera is locked to its horizontal span, and action 0 starts.
				if(Util.contains(self.range, player.bounds))
				{
					player.setRegion(self.range[0], self.range[1], self.range[2], self.range[3]);
					Stage.lockCamera(self.range[0], 0, self.range[2], 0xffffff, 0);
					
					self.turnToward(player.x);
					self.nextAction = 0;
				}
				
				break;
			case 2:
				if(!Util.overlaps(player.bounds, self.range))
				{
					self.nextAction = 11;
					break;
				}
				
				if(Util.overlaps(self.anchor, player.bounds))
				{
					self.nextAction = 3;
					break;
				}
				
				if(Math.abs(self.x - player.x) > 100)
				{
					self.nextAction = 0;
					break;
				}
				
				if(!self.isFacing(player.x) && self.counter > 8)
				{
					self.counter = 0;
					self.turnAround();
				}

				break;
			case 3:
				if(self.variant == 2)
					break;
				
				// While the player stays in state 25, it is hit whenever counter is a multiple of
				// 16, at most six times (0, 16, 32, 48, 64, 80), though onHit()'s cooldown can
				// still refuse a hit; otherwise action 8 follows.
				if(player.subState == 25 && self.counter <= 80)
				{
					if((self.counter & 15) == 0)
						player.onHit(self);
				}
				else
				{
					self.nextAction = 8;
				}
				
				break;
			case 4:
				if(self.health == 9)
					self.nextAction = 9;
				
				break;
			case 5:
				if(self.animDone)
				{
					// When the animation ends, the player's region is set to all zeros and the
					// camera unlocked, undoing what state 0 set up.
					player.setRegion(0, 0, 0, 0);
					Stage.unlockCamera();
				}
				
				break;
			case 7:
				if(!Util.overlaps(player.bounds, self.range))
				{
					self.turnToward(self.sample(2));
					self.nextAction = 11;
					break;
				}
				
				if(player.subState == 25)
				{
					self.nextAction = 7;
					break;
				}
				
				// A shot needs the anchor offset from x and the player in front. Each shot is a
				// new kind 22 sprite at the anchor, aimed 20 above the player, with the speed
				// turnTo gave it as magnitude; linkedSprite serves only as a temporary handle.
				if(self.anchor[0] - self.x == 0 || !self.isFacing(player.x))
					break;
				
				self.linkedSprite = spawn(22, -1, 0, 0);
				self.linkedSprite.turnTo(self.facingLeft, 15);
				self.linkedSprite.placeAt(self.anchor[0], self.anchor[1], true);
				self.linkedSprite.applyVelocity(self.linkedSprite.velX, Util.angle(player.x - self.linkedSprite.x, player.y - 20 - self.linkedSprite.y, true));
				
				self.linkedSprite.jumpCount = 0;
				self.linkedSprite = null;
				
				break;
			case 8:
				// Shots start with jumpCount 0, so they are never released as off screen on their
				// first frame; from then on, leaving the screen releases them.
				if(!Stage.isVisible(self.bounds, 0) && self.jumpCount == 1)
				{
					self.release(false);
					break;
				}
				
				self.jumpCount = 1;
				
				if(Util.overlaps(self.anchor, player.bounds))
				{
					player.onHit(self);
					self.release(false);
				}
				
				break;
			}
			
			break;
		case 20:
		case 21:
            self = this;
            
			switch(subState)
			{
			case 0:
				// Action 0 starts only when the sprite is on screen, facing the player and more
				// than 50 units away, and any overlap hurts the player.
				if(Stage.isVisible(self.bounds, 0) && self.isFacing(player.x) && Math.abs(player.x - self.x) > 50)
					self.nextAction = 0;
				
				if(Util.overlaps(self.bounds, player.bounds))
					player.onHit(self);
				
				break;
			case 1:
				if(self.anchor[0] - self.x != 0)
				{
					// On every frame when the anchor differs from x, one kind 21 shot spawns at
					// the anchor with the shooter's facing.
					self.linkedSprite = spawn(21, -1, 0, 0);
					self.linkedSprite.placeAt(self.anchor[0], self.anchor[1], false);
					self.linkedSprite.turnTo(self.facingLeft, 15);
					
					// Distances are kept shifted left by 8: a player 130 units to the right gives
					// 33280, and 33280 / 13 = 2560 per frame, which is 10 units.
					self.jumpCount = (player.x - self.linkedSprite.x) << 8;
					self.prevAction = (player.y - self.linkedSprite.y) << 8;
					
					// aim to reach the player in 13 frames
					self.linkedSprite.setDx(self.jumpCount / 13);
					// The y step subtracts (169 * height) >> 1 before dividing by 13, with 169
					// being 13 squared; with height 2 that takes 13 off the per-frame step.
					self.linkedSprite.setDy((self.prevAction - (169 * self.linkedSprite.height >> 1)) / 13);
					self.linkedSprite = null;
				}
				
				if(Util.overlaps(self.bounds, player.bounds))
					player.onHit(self);
				
				break;
			case 5:
				// Shots released by leaving the screen are gone at once; hitting the player or any
				// collision bit ends flight with action 5 instead.
				if(!Stage.isVisible(self.bounds, 0))
				{
					self.release(false);
					break;
				}
				
				if(Util.overlaps(self.anchor, player.bounds))
				{
					player.onHit(self);
					self.nextAction = 5;
					self.flying = false;
				}
				else if(self.inputs != 0)
				{
					self.nextAction = 5;
					
					self.inputs = 0;
					self.flying = false;
				}
				
				break;
			}
			
			break;
		case 23:
		case 24:
            self = this;
            
			switch(subState)
			{
			case 0:
				// Engaging needs the player in range and within 200 units. The boss and player are
				// then confined, the player's region starting 50 higher, and the camera is locked.
				if(Util.overlaps(self.range, player.bounds) && Math.abs(self.x - player.x) < 200)
				{
					self.setRegion(self.range[0], self.range[1], self.range[2], self.range[3]);
					player.setRegion(self.range[0], self.range[1] - 50, self.range[2], self.range[3]);
					
					Stage.lockCamera(self.range[0], 0, self.range[2], 0xfffff, 0);
					
					if(!self.active)
						self.active = true;
					
					self.turnToward(player.x);
					self.nextAction = 0;
				}
				
				break;
			case 1:
				if(self.animDone && self.variant == 1)
				{
					self.turnToward(player.x);
					self.animStep++;
					
					int distance;
					
					// 200 or more away moves to action 5. A distance from 1 to 199 moves to action
					// 2, and exactly 0 changes nothing.
					if((distance = player.x - self.x > 0 ? player.x - self.x : self.x - player.x) >= 200)
					{
						self.nextAction = 5;
						self.animStep = 0;
					}
					else if(distance > 0 && distance < 200)
						self.nextAction = 2;
				}
				
				break;
			case 2:
				
				// Fire columns spawn on the player's side at counters 0, 3, 6, 8 and 10, at 60,
				// 90, 120, 150 and 180 from x. inPlay is set only around each warpTo call.
				if(self.x - player.x > 0)
				{
					if (self.counter == 0) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x - 60, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 3) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x - 90, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 6) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x - 120, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 8) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x - 150, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 10) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x - 180, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					
				} else if(self.x - player.x < 0)
				{
					if (self.counter == 0) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x + 60, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 3) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x + 90, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 6) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x + 120, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 8) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x + 150, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					if (self.counter == 10) {
						Sprite fire = spawn(24, 8, 0,0);
						fire.inPlay = true;
						fire.warpTo(self.x + 180, self.y, 0, 50, null);
						fire.inPlay = false;
						fire.linkedSprite = self;
					}
					
				}
				// The body hit box is 40 wide around x and covers everything lower than 45 above
				// y, checked every frame in state 2.
				if (player.x > (self.x - 20) && player.x < (self.x + 20) && player.y > (self.y - 45)) {
					player.onHit(self);
				}
				
				if(self.animDone && self.variant == 2)
					self.playAnim(3, 15);
				
				break;
			case 3:
				if(self.variant == 9)
				{
					if(Util.overlaps(self.anchor, player.bounds))
						player.onHit(self);
					
					if(self.animDone)
					{
						// a column that outlasts the boss leaves its fall alone
						if(self.linkedSprite.health > 0)
							self.linkedSprite.dispatchAction(10);
						
						self.release(false);
					}
					
					break;
				}
				
				// Until variant is 9, every frame after counter passes 15 calls playAnim(9, 15).
				if(self.counter > 15)
					self.playAnim(9, 15);
				
				break;
			case 4:
				if(Util.overlaps(self.bounds, player.bounds))
				{
					player.onHit(self);
					self.release(false);
				}
				
				// Off screen, a bullet is released only on the side it heads to: facing right and
				// right of the camera's left edge, or facing left and at or left of it.
				if(!Stage.isVisible(self.bounds, 0) && (self.x - Stage.cameraX > 0) != self.facingLeft)
					self.release(false);
				
				break;
			case 6:
				if(self.counter == 15)
				{
					// Four projectiles are spawned and counted. Each projectile hit decrements the
					// count, and action 11 fires when it reaches 0, once all four are down.
					self.jumpCount = 4;
					
					// The four chasers start 50 and 100 to either side of the boss and 20 below
					// its y, each linked back so that its hit lowers jumpCount.
					Sprite projectile = spawn(6, 0, self.x + 50, self.y + 20);
					projectile.startChase();
					projectile.linkedSprite = self;
					
					projectile = spawn(6, 0, self.x - 50, self.y + 20);
					projectile.startChase();
					projectile.linkedSprite = self;
					
					projectile = spawn(6, 0, self.x - 100, self.y + 20);
					projectile.startChase();
					projectile.linkedSprite = self;
					
					projectile = spawn(6, 0, self.x + 100, self.y + 20);
					projectile.startChase();
					projectile.linkedSprite = self;
				}
				
				break;
			case 8:
				if(self.animDone)
				{
					// The boss warps 150 to the right of the player when player.x - cameraX is
					// below Input.viewWidth, and 150 to the left otherwise; inPlay is raised only
					// around warpTo, as in state 2.
					int offset = player.x - Stage.cameraX - Input.viewWidth < 0 ? 150 : -150;
				
					self.inPlay = true;
					self.warpTo(offset + player.x, player.y, 0, 300, null);
					self.inPlay = false;
					
					self.turnToward(player.x);
				}
				
				break;
			case 10:
				// On every frame when the anchor differs from x, a kind 23 variant 11 bullet
				// spawns there, and one left of x is turned to the boss's facing.
				if(self.anchor[0] != self.x)
				{
					Sprite bullet = spawn(23, 11, self.anchor[0], self.anchor[1]);
					
					if(self.anchor[0] < self.x)
						bullet.turnTo(self.facingLeft, 15);
				}
				
				if(self.animDone)
				{
					self.turnToward(player.x);
					
					// At each animation end the boss faces the player again, and after 80 frames
					// in variant 10 it moves on with action 7.
					if(self.counter > 80 && self.variant == 10)
						self.nextAction = 7;
				}
				
				break;
			case 12:
				if(self.animDone)
				{
					self.placeAt(Stage.cameraX + Input.viewWidth - 100, self.sample(3), false);
				}
				System.out.println(Input.viewWidth);
				
				break;
			case 15:
				if(self.animDone)
				{
					player.setRegion(0, 0, 0, 0);
					Stage.unlockCamera();
				}
				
				break;
			}
			
			break;
		case 25:
            self = this;
            
			if(subState == 0)
			{
				// The script waits in state 0 until the player is in range and in state 0 or 1;
				// starting clears prevAction, so the first wait zeroes counter.
				if(!Util.overlaps(self.range, player.bounds) || (player.subState != 0 && player.subState != 1))
					break;
				
				// start script
				
				subState = 1;
				prevAction = -1;
				
				inCutscene = true;
				
				self.stop();
			}
			
            // Several opcodes can run in one frame. The loop stops when an opcode blocks (advance
            // false), or when one yields after stepping past itself (interpreting false with
            // advance true).
            boolean interpreting = true;
            // Size of the opcode just run, operands included, added to animStep once the opcode
            // completes.
            int scanLength = 1;
            
			while(interpreting)
			{
                boolean advance = true;
				
				switch(self.scriptCode[self.animStep])
				{
				// -1 ends the script: the sprite is released, player input returns, and animStep
				// stays on -1.
				case -1:
					self.release(false);
                    
					inCutscene = false;
                    advance = false;
					break;
				case 0:
					{
						// Opcode 0 (four shorts) takes an actor id, an action and a facing value,
						// where 0 turns the actor to face left; an actor that is not found is
						// skipped.
						Sprite actor = findSprite(self.scriptCode[self.animStep + 1]);
						
						if(actor != null)
						{
							actor.turnTo(self.scriptCode[self.animStep + 3] == 0, 0);
							actor.dispatchAction(self.scriptCode[self.animStep + 2]);
						}
						
						scanLength = 4;
						
						break;
					}
				case 1:
					// Opcode 1 (two shorts) waits until counter reaches its operand. counter is
					// zeroed only when the previous opcode was not a wait and rises once per
					// update, so with operand 20 the script resumes 20 updates after the wait
					// began; a wait right after another keeps the first one's count.
					if(self.prevAction != 1)
                        self.counter = 0;
					
					if(self.counter < self.scriptCode[self.animStep + 1])
                        advance = false;
					
					scanLength = 2;
					
					break;
				case 2:
					// Opcode 2 (six shorts) takes the id given to the new sprite's targetArg, then
					// the kind, variant, x and y for spawn().
					Sprite actor = spawn(self.scriptCode[self.animStep + 2], self.scriptCode[self.animStep + 3], self.scriptCode[self.animStep + 4], self.scriptCode[self.animStep + 5]);
					actor.targetArg = self.scriptCode[self.animStep + 1];
					
					scanLength = 6;
					
					break;
				case 3:
					// Opcodes 3 and 4 look the actor up by id and then place it at x, y or release
					// it; both skip an actor that is not found.
					if((actor = findSprite(self.scriptCode[self.animStep + 1])) != null)
						actor.placeAt(self.scriptCode[self.animStep + 2], self.scriptCode[self.animStep + 3], true);
					
					scanLength = 4;
					
					break;
				case 4:
					if((actor = findSprite(self.scriptCode[self.animStep + 1])) != null)
						actor.release(false);
					
					scanLength = 2;
					
					break;
				case 5:
					// Opcode 5 shows its dialog page and ends this frame's run after stepping past
					// itself, so a later update resumes at the next opcode.
					Game.showDialog(self.scriptCode[self.animStep + 1], self);
					
					interpreting = false;
					scanLength = 2;
					
					break;
				case 10:
					// Opcode 10 (three shorts) walks an actor to x. Within one frame's velX of it,
					// the actor snaps there and gets action 44; otherwise a stopped actor is
					// turned toward x and given action 43, and the script blocks.
					if((actor = findSprite(self.scriptCode[self.animStep + 1])) != null)
					{
						// walk sprite to point and face them
						
						if(Math.abs(actor.x - self.scriptCode[self.animStep + 2]) <= Math.abs(actor.velX))
						{
							actor.placeAt(self.scriptCode[self.animStep + 2], actor.y, true);
							actor.dispatchAction(44);
						}
						else
						{
							if(actor.velX == 0)
							{
								actor.turnTo(actor.x > self.scriptCode[self.animStep + 2], 0);
								actor.dispatchAction(43);
							}
							
							advance = false;
						}
					}
					
					scanLength = 3;
					
					break;
				case 12:
					Stage.cameraTarget = null;
					// Opcode 12 detaches the camera and sets both pan duration and timer from its
					// operand; opcode 13 then pans toward x, y and blocks until panTimer reaches
					// 0.
					Stage.panDuration = Stage.panTimer = self.scriptCode[self.animStep + 1];
					
					scanLength = 2;
					
					break;
				case 13:
					Stage.panTo(self.scriptCode[self.animStep + 1], self.scriptCode[self.animStep + 2]);
					
					if(Stage.panTimer > 0)
                        advance = false;
					
					scanLength = 3;
					
					break;
				case 14:
					Stage.cameraTarget = findSprite(self.scriptCode[self.animStep + 1]);
					
					scanLength = 2;
					
					break;
				case 19:
					Stage.changeLevel(self.scriptCode[self.animStep + 1]);
					
					scanLength = 2;
					break;
				case 20:
					// Opcode 20 yields for the rest of this frame and skips two operands.
					interpreting = false;
					
					scanLength = 3;
					break;
				case 21:
					if((actor = findSprite(self.scriptCode[self.animStep + 1])) != null)
					{
						// Opcode 21 (three shorts) takes timeLimit in place of an operand of 4095,
						// makes the camera follow the actor while panTimer runs, and detaches it
						// again once the timer has run out.
						stepTimer = self.scriptCode[self.animStep + 2] == 4095 ? timeLimit : self.scriptCode[self.animStep + 2];
						
						Stage.cameraTarget = actor;
						
						if(Stage.panTimer > 0)
							advance = false;
						else
							Stage.cameraTarget = null;
					}
					
					scanLength = 3;
					break;
				case 23:
					// Opcode 23 sets the actor's active flag according to whether its operand is
					// positive.
					if((actor = findSprite(self.scriptCode[self.animStep + 1])) != null)
						actor.active = self.scriptCode[self.animStep + 2] > 0;
					
					scanLength = 3;
					break;
				case 24:
					if((actor = findSprite(self.scriptCode[self.animStep + 1])) != null)
						actor.playAnim(self.scriptCode[self.animStep + 2], 15);
					
					scanLength = 3;
					break;
				}
				
				// Recorded after every opcode, blocked or not; this is what lets opcode 1 tell a
				// new wait from a continuing one.
				self.prevAction = self.scriptCode[self.animStep];
				
				if(advance)
                    self.animStep += scanLength;
				else
                    interpreting = false;
			}
			
			break;
		}
		
		counter++;
        
		// cooldown keeps falling below zero, and onHit() accepts a hit at any value of 0 or less,
		// so after a hit sets 4 the next can land four updates later.
		cooldown--;
        
		// An action chosen this frame wins, and the end-of-animation command waits for a later
		// frame.
		if(nextAction != -1)
		{
			dispatchAction(nextAction);
			return;
		}
		
		if(pendingAction != -1 && animDone)
		{
			// The >= 0 test keeps negative commands out of resolveAction(): -4 has bit 0x1000 set
			// in two's complement, yet it must reach handleCommand() as a release.
			if((pendingAction & 0x1000) != 0 && pendingAction >= 0)
				dispatchAction(resolveAction(pendingAction & ~0x1000));
			else
				handleCommand(pendingAction);
		}
	}
	
	/**
	 * Looks up the action's code in actionTable: a code with 0x1000 becomes another action through
	 * resolveAction() and is dispatched again, and any other goes to handleCommand(). For example,
	 * code 0x1001 with health 3 resolves to action 2, whose code is then looked up the same way.
	 */
	private void dispatchAction(int action)
	{
		if(stateKey4 != StateKeys.values[4])
            return;
        
        // -1 is ignored, and this includes what resolveAction() returns for a flag it does not
        // know.
        if(action == -1)
            return;
        
        int code;
        
        if(((code = actionTable[action]) & 0x1000) != 0)
            dispatchAction(resolveAction(code & ~0x1000));
        else
            handleCommand(code);
	}
	
	/**
	 * Negative commands act at once: -2 and -3 hop, -4 and -5 release, and any other does nothing.
	 * Non-negative ones load a script entry, with the low byte as the entry number and the next
	 * byte as mode bits.
	 */
	private void handleCommand(int command)
	{
		if(stateKey4 != StateKeys.values[4])
            return;
		
		if(command < 0)
		{
			switch(command)
			{
			case -2:
				hop(false);
				break;
			case -3:
				hop(true);
				break;
			case -4:
				release(false);
				break;
			case -5:
				release(true);
				break;
			}
			
			return;
		}
		
        // For example, 0x4003 loads entry 3, which starts at index 15, with mode 0x4000.
        loadScriptEntry((command & 0xff) * 5, command & 0xff00);
	}
	
	/**
	 * Copies the five-short entry at index into subState, the animation, pendingAction,
	 * actionFlags and delay. Mode bit 0x800 asks for a flip, 0x400 forces a restart, 0x4000 passes
	 * 12 instead of 15 to playAnim(), and 0x2000 zeroes counter after loading.
	 */
	private void loadScriptEntry(int index, int mode)
	{
		if(stateKey3 != StateKeys.values[3])
            return;
        
        boolean rotating = (mode & 0x800) != 0;
		
		// Only the low byte is the state, so any higher bits of the entry's first value are
		// ignored.
		int state = scriptCode[index] & 0xff;
		
		short animation = scriptCode[index + 1];
		
		// pendingAction is replaced even when the animation keeps playing, so an earlier end
		// command is dropped.
		pendingAction = scriptCode[index + 2];
        
		delay = scriptCode[index + 4];
        
		actionFlags = scriptCode[index + 3];
		
		// Only a state or animation change, or a forced restart, replays the animation. Otherwise
		// a flip request goes through turnAround() without restarting.
		if(state != subState || animation != variant || (mode & 0x400) != 0)
		{
			// Facing flips before playAnim(), so the restarted animation already has the new
			// facing.
			if(rotating)
                facingLeft = !facingLeft;
			
			subState = state;
			
			playAnim(animation, (mode & 0x4000) == 0 ? 15 : 12);
		}
		else if(rotating)
			turnAround();
		
		// Zeroing counter last starts the state's frame count at 0 whether or not the animation
		// restarted.
		if((mode & 0x2000) != 0)
            counter = 0;
	}
	
	/**
	 * Maps a 0x1000 flag to an action. Flag 0 gives 13 when counter is positive and 14 otherwise,
	 * flag 1 gives 2 while health is above 0 and 5 after, and any other flag gives -1, which
	 * dispatchAction() ignores.
	 */
	private int resolveAction(int flag)
	{
		if(stateKey4 != StateKeys.values[4])
            return 0;
        
        int action = -1;
		
		switch(flag)
		{
		case 0:
			action = counter > 0 ? 13 : 14;
			break;
		case 1:
			action = health > 0 ? 2 : 5;
			break;
		}
		
		return action;
	}
	
	/**
	 * Probes the terrain at the given point.
	 * @param x
	 * @param y
	 * @return Collision flags for the tile at the point
	 */
	public final int probeHit(int x, int y)
	{
		if(stateKey3 != StateKeys.values[3])
            return 0;
        
        // Reads layer 0 at the point; tile codes without a case give 0, so they carry no collision
        // bits.
        int flags = 0, tile = Stage.tileAt(0, x, y);
		
		switch(tile)
		{
		case 1:
            flags = 0x118;
			break;
		case 2:
            flags = 0x4018;
			break;
		case 3:
            flags = 0x98;
			break;
		case 7:
			flags = 0x10;
			break;
		case 10:
			flags = 0x18;
			break;
		case 11:
            flags = 0x1018;
			break;
		case 14:
            flags = 0x8018;
			break;
		}

		return flags;
	}
	
	/**
	 * Merges the flags of a collision into the given flags. Returns the resulting flags.
	 * @param collisionX
	 * @param collisionY
	 * @param collisionKind
	 * @param kind
	 * @param flags
	 */
	public final int mergeFlags(int collisionX, int collisionY, int collisionKind, int kind, int flags)
	{
		if(stateKey7 != StateKeys.values[7])
            return 0;
        
		// The parameter kind, not the field, picks the rule and is ORed into the result. For 8, a
		// 0x80 collision always wins and records its point. While no 0x80 is held, a 0x1000
		// collision replaces an earlier one only when its y is smaller, and 0x100 is taken only if
		// neither 0x80 nor 0x1000 is held.
		int merged = flags | kind;
		
		switch(kind)
		{
		case 8:
			if((collisionKind & (0x1100 | 0x80)) == 0)
				break;
			
			if((collisionKind & 0x80) != 0)
			{
				merged |= 0x80;
				
				grabY = collisionY;
                grabX = collisionX;
			}
			else if((flags & 0x80) == 0)
			{
				if((collisionKind & 0x1000) != 0)
				{
					if((flags & 0x1000) == 0 || collisionY < grabY)
					{
						merged |= 0x1000;
						
						grabY = collisionY;
                        grabX = collisionX;
					}
				}
				else if((flags & 0x1000) == 0 && (collisionKind & 0x100) != 0)
				{
					merged |= 0x100;
					
					grabY = collisionY;
                    grabX = collisionX;
				}
			}
			
			break;
		case 16:
			// For 16, the first merge (flags without 0x10) copies 0x4000 and 0x8000 from the
			// collision, and later merges keep each bit only if this collision has it too: a first
			// collision with 0x4000 sets it, and a second without it clears it.
			if((flags & 0x10) == 0)
			{
				if((collisionKind & 0x4000) != 0)
                    merged |= 0x4000;
				
				if((collisionKind & 0x8000) != 0)
                    merged |= 0x8000;
				
				break;
			}
			
            boolean collisionHurts = (collisionKind & 0x4000) != 0;
            boolean flagsHurt = (flags & 0x4000) != 0;
			
			if(collisionHurts ^ flagsHurt)
				merged &= ~0x4000;
			
            boolean collisionLethal = (collisionKind & 0x8000) != 0;
            boolean flagsLethal = (flags & 0x8000) != 0;
			
			if(collisionLethal ^ flagsLethal)
				merged &= ~0x8000;
			
			break;
		}
		
		return merged;
	}
	
	/**
	 * Registers a priority for the given sprite when this Sprite issues a collision.
	 * @param other
	 * @return Collision priority flags
	 */
	public final int collisionWeight(BaseSprite other)
	{
		if(stateKey3 != StateKeys.values[3])
            return 0;
        
        // The linked sprite always weighs 0.
        if(other == linkedSprite)
            return 0;
		
		int priority = 0;
		
		// Only the player gives nonzero weights, chosen by the other sprite's kind and, for kinds
		// 3 and 4, by its variant.
		switch(kind)
		{
		case 0:
			switch(other.kind)
			{
			case 3:
				if(other.variant == 14)
					priority = 0x800;
				
				break;
			case 4:
				if(other.variant == 15)
					priority = 0x800;
				
				break;
			case 5:
				priority = 0x800;
				
				break;
			case 9:
				priority = 0x600;
				
				break;
			case 8:
				// Kind 8 weighs 0x400 only while velY is 0 or more, and 0 while the player rises.
				if(velY >= 0)
				{
					priority = 0x400;
					break;
				}
				
				priority = 0;
				
				break;
			case 12:
			case 16:
				priority = 0x800;
				break;
			}
			
			// With health 0 the 0x800 weight is removed, while 0x600 and 0x400 are left as they
			// are.
			if(health == 0)
                priority &= ~0x800;
			
			break;
		}
		
		return priority;
	}
	
	/**
	 * Handles the player's responses to its current collisions.
	 */
	public final void checkInteractions()
	{
		if(stateKey7 != StateKeys.values[7])
            return;
        
        // Only the player reacts here, with checks tried in a fixed order: hazards, carrying,
        // landing, grabbing, the 0x4000 and 0x8000 hits, then neighbours. Most checks end the call
        // with break; the landing check, and a grab that does not cross, fall through to the next.
        switch(kind)
		{
		case 0:
			// Bit 0x200 pairs with ridingSprite and 0x400 with contactSprite; a sprite with flag
			// 0x10000 there hurts the player, who first faces by the sign of velX.
			if((inputs & 0x200) != 0 && (ridingSprite.spriteFlags & 0x10000) != 0)
			{
				facingLeft = velX < 0;
				
				onHit(ridingSprite);
                
                break;
			}
			
			if((inputs & 0x400) != 0 && (contactSprite.spriteFlags & 0x10000) != 0)
			{
				facingLeft = velX < 0;
				
				onHit(contactSprite);
                
                break;
			}
			
			// In state 1 the player first steps by moveDx and takes action 16. ridingSprite is
			// then linked, given the player's velX for one planMove() and moveBy(), and stopped
			// again.
			if((inputs & 0x2000) != 0 && (subState == 1 || subState == 10))
			{
                if(subState == 1)
				{
					moveBy(moveDx, 0, false);
					dispatchAction(16);
				}
				
				Sprite carried = ridingSprite;
				
				linkedSprite = carried;
				
				if(carried.subState != 2)
				{
					carried.turnTo(facingLeft, 0);
					carried.dispatchAction(2);
				}
				
				carried.setVelX(velX);
				carried.planMove();
				carried.moveBy(carried.moveDx, 0, true);
				carried.setVelX(0);
				
				// Taking over carried.moveDx moves the player only as far as the carried sprite
				// actually got.
				moveDx = carried.moveDx;
				carried.moveDx = 0;
				
				inputs = 0;
                break;
			}
			
			if((inputs & 1) != 0)
			{
				if(subState == 25)
					break;
				
				// A landing with moveDy of at least 16 * 256 (4096) gives action 5 and cancels the
				// rest of the move; in state 25 landings are ignored and the call ends.
				if(moveDy >= 16 * 256)
				{
                    dispatchAction(5);
					moveDx = moveDy = 0;
				}
			}
			
			if(((inputs & (0x80 | 0x1000)) != 0) && (subState == 2 || subState == 6))
			{
				int cx = grabX << 4, cy = grabY << 4;
				
				// The product is zero or negative only when the top edge before and after this
				// frame's moveDy lies on opposite sides of cy, or on it: top 100, moveDy 8 and cy
				// 104 give 4 * -4 = -16, which grabs.
				if((bounds[1] + moveDy - cy) * (bounds[1] - cy) <= 0)
				{
					// the top edge crosses the grab line this frame
					
                    boolean ledge = (inputs & 0x80) != 0;
                    
					counter = ledge ? 0 : -0xffffff;
					
					dispatchAction(4);
					
					// correct position
				    turnToward(cx);
					// Lines up the leading edge of bounds with the grab column, at cx facing right
					// or cx + Stage.TILE facing left, and the top edge with cy.
					placeAt(x - bounds[facingLeft ? 0 : 2] + (facingLeft ? cx + Stage.TILE : cx), y - bounds[1] + cy, false);
					
					moveDx = moveDy = 0;
					break;
				}
			}
			
			if((inputs & 0x4000) != 0)
			{
				player.onHit(null);
				break;
			}
			
			if((inputs & 0x8000) != 0)
			{
				// With health set to 1, a hit that onHit() accepts drops it to 0 and leads to
				// action 42.
				player.health = 1;
				
				player.onHit(null);
				break;
			}
			
			if((inputs & 0x800) != 0)
			{
				// Start x and top edge are saved before the move so the kind 5 tests below can
				// check what was crossed during it.
				int startX = x;
				short startTop = bounds[1];
				
				moveBy(moveDx, moveDy, true);
				moveDx = moveDy = 0;
				
				// Every overlapping neighbour is handled in turn, so several pickups or links can
				// act in one frame, and a later link replaces an earlier linkedSprite.
				for(int i = 0; i < neighbourCount; i++)
				{
					Sprite other = neighbours[i];
					
					if(!Util.overlaps(bounds, other.bounds))
						continue;
					
					switch(other.kind)
					{
					case 3:
						placeAt(other.x, other.y, false);
						
						dispatchAction(9);
						
						linkedSprite = other;
						
						Input.clear();
						
						continue;
					case 4:
						placeAt(other.anchor[0], other.anchor[1], false);
						dispatchAction(11);
						
						other.dispatchAction(0);
						other.linkedSprite = this;
						
						Input.clear();
						
						continue;
					case 12:
						switch(other.variant)
						{
						case 0:
							// Variant 0 clears waitTimer, 1 refills health to 10 and 9 adds to
							// collected[0]; every kind 12 touch plays the sound, including
							// variants without a case.
							waitTimer = 0;
							
							other.dispatchAction(9);
							
							break;
						case 1:
							health = 10;
							
							other.dispatchAction(9);
							
							break;
						case 9:
							collected[0]++;
							
							other.dispatchAction(4);
							
							break;
						}
						
						Game.playSound(1, 1);
						
						continue;
					case 16:
						// Stores the id that reset() later uses to place the player, and to start
						// the matching kind 16 sprite with action 8.
						targetId = other.targetArg;
						
						other.dispatchAction(7);
						
						continue;
					case 5:
						switch(other.variant)
						{
						case 2:
							if(subState == 12 || subState == 19)
                                continue;
							
                            int currentY = bounds[1];
                            // nextY is the top edge moved down by |velY|, so the other sprite's
                            // top is caught when the top edge is on it or would pass it within one
                            // frame's speed; otherwise both lie on one side and the neighbour is
                            // skipped.
                            int nextY = bounds[1] + (velY < 0 ? -velY : velY);
                            
							if((currentY - other.bounds[1]) * (nextY - other.bounds[1]) > 0)
								continue;
							
							if(!(x <= other.bounds[2] && x >= other.bounds[0]))
								continue;
							
							dispatchAction(20);
							
							// jumpCount is still 14 only when state 14 ran just before this call,
							// and then savedAction gets back the copy taken there, after
							// dispatchAction(20) has run.
							if(jumpCount == 14)
                                savedAction = prevAction;
							
							placeAt(x, y - bounds[1] + other.bounds[1], false);
							
							linkedSprite = other;
							
							Input.takePress(0x8000);
							Input.takePress(0x8001);
							
							break;
						case 4:
							// The top edge must lie within the other's vertical span, and unless
							// the sprite is already in state 15, (x - other.x) and (startX -
							// other.x) must differ in sign or be zero, meaning this move crossed
							// other.x.
							if(subState == 13 || subState == 19)
								continue;
							
                            boolean sideClear = bounds[1] >= other.bounds[1] && bounds[1] <= other.bounds[3];
                            
							if(!sideClear)
								continue;
							
                            boolean front = subState == 15 || (x - other.x) * (startX - other.x) <= 0;
							
							if(!front)
								continue;
							
							placeAt(other.x, y, false);
							dispatchAction(velY > 0 ? 22 : 21);
							
							linkedSprite = other;
							
							Input.takePress(0x8002);
							Input.takePress(0x8003);
							
							break;
						case 8:
							// The path of the top edge from its start is tested against the other
							// box's diagonal, which rises or falls with the other's facing. On a
							// crossing the sprite copies that facing, links the other and puts its
							// top at Util.crossY, read right after the test.
							if(subState == 16)
                                continue;
							
                            boolean touched = other.facingLeft
								? Util.segmentsCross(x, bounds[1], startX, startTop, other.bounds[0], other.bounds[3], other.bounds[2], other.bounds[1])
								: Util.segmentsCross(x, bounds[1], startX, startTop, other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3]);
							
							if(!touched)
								continue;

							facingLeft = other.facingLeft;
							
							dispatchAction(23);
							
							linkedSprite = other;
							
                            placeAt(x, y - bounds[1] + Util.crossY, true);
							Input.clear();
							
							break;
						}
						
						break;
					}
				}
			}
			
            break;
		}
        
        // Runs at the end of every call, so a jumpCount of 14 from state 14 lasts for exactly one
        // call.
        jumpCount = -1;
	}
	
	/**
	 * Strikes the sprites that this sprite's anchor touches
	 * @return True if one of them took the hit
	 */
	private boolean strikeTargets()
	{
		if(stateKey7 != StateKeys.values[7])
            return false;
        
        boolean struck = false;
		
		// Walks the whole spriteList through nextSprite. Only sprites with 0x20000 are candidates,
		// and a target that accepts the hit does not end the walk, so one strike can hurt several.
		Sprite target = spriteList;
		
		while(target != null)
		{
			if((target.spriteFlags & 0x20000) != 0)
			{
				if(Util.touches(anchor, target.bounds) && target.onHit(this))
					struck = true;
			}
			
			target = target.nextSprite;
		}
		
		return struck;
	}
	
	/**
	 * Applies a hit to this Sprite
	 * @param other Sprite that caused the hit
	 * @return True if the hit was taken
	 */
	private boolean onHit(Sprite other)
	{
		if(stateKey4 != StateKeys.values[4])
			return false;
        
        // A hit counts only when cooldown has run out and action flag 1 is clear; health then
        // drops by one and cooldown is set to 4, which update() lowers once per frame.
        if(cooldown <= 0 && (actionFlags & 1) == 0)
		{
			health--;
			cooldown = 4;
			
			switch(kind)
			{
			case 0:
				linkedSprite = null;
				
				if(other != null)
				{
					// While the player survives, hits from kind 22 (action 39, with animStep
					// cleared) and kind 19 (action 41 unless variant is 38) return early with
					// their own reactions.
					turnToward(other.x);
					
					if(health > 0)
					{
						if(other.kind == 22)
						{
							animStep = 0;
							
							dispatchAction(39);
							
							return true;
						}
						else if(other.kind == 19)
						{
							if(variant != 38)
								dispatchAction(41);
							
							return true;
						}
					}
				}
				
				// Otherwise, health at 0 or below gives action 42 and music 3, and a surviving
				// player takes action 37 in states 2 and 3 and action 24 elsewhere.
				if(health <= 0) {
					dispatchAction(42);
					Game.playMusic(3, 1);
				} else
					dispatchAction(subState == 2 || subState == 3 ? 37 : 24);
				
				break;
			case 1:
				// Kind 1 checks in order: no health left gives 6, and in state 6 the hit is
				// refunded and gives 7. Otherwise animStep counts hits: 1 and 2 give action 4, and
				// 3 gives 5 and restarts the count.
				if(health == 0)
				{
					dispatchAction(6);
					break;
				}
				
				if(subState == 6)
				{
					health++;
					
					dispatchAction(7);
					return true;
				}
				
				animStep++;
				
				if(animStep == 3)
				{
					animStep = 0;
					
					dispatchAction(5);
					
					break;
				}
				
				dispatchAction(4);
				
				break;
			case 6:
				// A chaser with a link lowers its owner's count and sends it action 11 when the
				// count reaches 0; it then takes action 3 and flies.
				if(linkedSprite != null && --linkedSprite.jumpCount == 0)
					linkedSprite.dispatchAction(11);
				
				dispatchAction(3);
				
				flying = true;
				inPlay = true;
				
				break;
			case 7:
				// turnToward(other.x) dereferences other, so a kind 7 hit needs a non-null
				// attacker.
				turnToward(other.x);
				
				dispatchAction(health == 0 ? 5 : 4);
				
				break;
			case 13:
				dispatchAction(5);
				
				break;
			case 19:
				dispatchAction(health == 0 ? 4 : 12);
				
				break;
			case 20:
				dispatchAction(health == 0 ? 3 : 2);
				
				break;
			case 24:
				turnToward(other.x);
				
				// Nested ternary: health 0 gives 9; otherwise jumpCount is pre-incremented, so
				// every fifth hit (5, 10, ...) gives 7 and the rest give 8.
				nextAction = health == 0 ? 9 : ++jumpCount % 5 == 0 ? 7 : 8;
				
				System.out.println(health + "," + jumpCount);
				
				dispatchAction(nextAction);
				
				break;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Begins pursuing the Player
	 */
	private void startChase()
	{
		if(stateKey4 != StateKeys.values[4])
            return;
        
        turnToward(player.x);
        
		dispatchAction(0);
		// animStep keeps velX as it stands after action 0, and steer() uses it as the magnitude
		// for every later re-aim.
		animStep = velX;
		
		steer();
	}
	
	/**
	 * Changes this Sprite's speed and direction
	 */
	private void steer()
	{
		if(stateKey7 != StateKeys.values[7])
            return;
        
		// Aims 10 outside the player's box at the player's y: past the right edge when facing
		// left, and before the left edge when facing right.
		int targetX = facingLeft ? player.bounds[2] + 10 : player.bounds[0] - 10;
		
		applyVelocity(animStep, Util.angle(targetX - x, player.y - y, true));
	}
	
	/**
	 * Makes this Sprite fly at the given magnitude and direction.
	 * @param magnitude
	 * @param direction Angle from Util.angle
	 */
	private void applyVelocity(int magnitude, int direction)
	{
		if(stateKey2 != StateKeys.values[2])
            return;
        
        // The sign is dropped because the direction alone sets the heading; the magnitude is
        // shifted left by 8 before Util.componentX and componentY split it, so 4 becomes 1024.
        if(magnitude < 0)
            magnitude = -magnitude;
		
		setDx(Util.componentX(magnitude << 8, direction));
		setDy(Util.componentY(magnitude << 8, direction));
	}
}
