import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * The program: the window, 20 updates a second, and the stand-ins for the renderer, the dialogs
 * and the sound device. The art, the dialog text and the sounds are not in the project: sprites are
 * drawn as their boxes, a dialog page as a blank portrait box and its text number, and each sound
 * or music call is one line on standard output.
 */
public final class Game
{
	/**
	 * Tile colours by type
	 */
	private static final Color[] tileColours = {null, new Color(0xc08040), new Color(0xe0e0e0), new Color(0x40c040),
		null, null, null, new Color(0x806040), null, null, new Color(0x808080), new Color(0xc0c000), null, null,
		new Color(0xff4000), null};
	
	/**
	 * Pages of the open dialog, three numbers a page, or null
	 */
	static short[] dialog;
	
	/**
	 * The page shown. tick closes the dialog once it passes the last page.
	 */
	static int dialogPage;
	
	private Game()
	{
	}
	
	public static void main(String[] args) throws InterruptedException
	{
		// Each update draws into this image, and the canvas only copies it.
		BufferedImage image = new BufferedImage(Input.viewWidth, Input.viewHeight, BufferedImage.TYPE_INT_RGB);
		Canvas canvas = new Canvas()
		{
			@Override
			public void paint(Graphics g)
			{
				g.drawImage(image, 0, 0, null);
			}
			
			// AWT's default update clears the canvas before paint. Skipping that avoids flicker.
			@Override
			public void update(Graphics g)
			{
				paint(g);
			}
		};
		
		canvas.setPreferredSize(new Dimension(Input.viewWidth, Input.viewHeight));
		canvas.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				int code = keyCode(e);
				
				if(code >= 0)
					Input.press(code);
			}
			
			@Override
			public void keyReleased(KeyEvent e)
			{
				int code = keyCode(e);
				
				if(code >= 0)
					Input.release(code);
			}
		});
		
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The pointer is set before the press, so code 63 is never seen with an old
				// position.
				mouseDragged(e);
				Input.press(63);
			}
			
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Drag events come only while a button is held, so the pointer is tracked only
				// then.
				Input.pointerX = e.getX();
				Input.pointerY = e.getY();
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				Input.release(63);
			}
		};
		
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		
		Frame frame = new Frame("Game");
		
		frame.add(canvas);
		frame.setResizable(false);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.setVisible(true);
		// Focus lets the key listener receive the keys.
		canvas.requestFocus();
		
		// Only queued. The level is loaded at the start of the first update.
		Stage.changeLevel(0);
		
		while(true)
		{
			long start = System.currentTimeMillis();
			
			tick();
			
			Graphics g = image.getGraphics();
			
			draw(g);
			g.dispose();
			canvas.repaint();
			
			// One update per 50 ms, 20 a second. A late update still sleeps 1 ms, and missed time
			// is not caught up.
			Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
		}
	}
	
	/**
	 * Input code of a key, or -1 for a key the game does not use
	 */
	private static int keyCode(KeyEvent e)
	{
		switch(e.getKeyCode())
		{
		// Codes 0x8000 to 0x8004 lie past the character codes. Input's arrays end at 0x8004.
		case KeyEvent.VK_UP:
			return 0x8000;
		case KeyEvent.VK_DOWN:
			return 0x8001;
		case KeyEvent.VK_LEFT:
			return 0x8002;
		case KeyEvent.VK_RIGHT:
			return 0x8003;
		case KeyEvent.VK_SPACE:
		case KeyEvent.VK_ENTER:
			return 0x8004;
		case KeyEvent.VK_1:
			// 49 and 51 are the character codes of '1' and '3'.
			return 49;
		case KeyEvent.VK_3:
			return 51;
		default:
			return -1;
		}
	}
	
	/**
	 * One update: the open dialog waits for the action key or a tap to turn its page, else the stage
	 * runs.
	 */
	static void tick()
	{
		// While a dialog is open, Stage.update does not run, so sprites and Input.holdTime stand
		// still.
		if(dialog == null)
		{
			Stage.update();
			return;
		}
		
		// takePress turns one page per press, so a held key must be released first. When the key
		// turns a page, a tap is left for the next update.
		if(!Input.takePress(0x8004) && !Input.takePress(63))
			return;
		
		// Pages have three numbers each, so a six-number dialog closes when dialogPage reaches 2.
		if(++dialogPage * 3 >= dialog.length)
			dialog = null;
	}
	
	/**
	 * Shows the pages of Sprite.dialogPages[id]; play waits until the last one is turned.
	 */
	static void showDialog(int id, Sprite speaker)
	{
		dialog = Sprite.dialogPages[id];
		dialogPage = 0;
	}
	
	/**
	 * Sound device stand-in
	 */
	static void playSound(int id, int arg)
	{
		System.out.println("sound " + id + " " + arg);
	}
	
	static void playMusic(int id, int arg)
	{
		System.out.println("music " + id + " " + arg);
	}
	
	static void stopMusic()
	{
		System.out.println("music stop");
	}
	
	/**
	 * Renderer stand-in: tiles as squares coloured by type, each active sprite as its box and anchor
	 * box, the HUD and the open dialog page.
	 */
	private static void draw(Graphics g)
	{
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, Input.viewWidth, Input.viewHeight);
		
		// & -TILE rounds down to a tile line, also for negative values: 37 becomes 32, and -5
		// becomes -16.
		for(int y = Stage.cameraY & -Stage.TILE; y < Stage.cameraY + Input.viewHeight; y += Stage.TILE)
		{
			for(int x = Stage.cameraX & -Stage.TILE; x < Stage.cameraX + Input.viewWidth; x += Stage.TILE)
			{
				// Tile types are one hex digit, 0 to 15, so each indexes one of the 16 colours.
				Color colour = tileColours[Stage.tileAt(0, x, y)];
				
				if(colour != null)
				{
					g.setColor(colour);
					g.fillRect(x - Stage.cameraX, y - Stage.cameraY, Stage.TILE, Stage.TILE);
				}
			}
		}
		
		for(BaseSprite sprite = BaseSprite.spriteList; sprite != null; sprite = sprite.nextSprite)
		{
			if(!sprite.active)
				continue;
			
			// Hue by kind, so kinds 27 apart share a colour.
			g.setColor(Color.getHSBColor(sprite.kind / 27f, 0.8f, 1f));
			drawBox(g, sprite.bounds);
			
			if(sprite.anchor[0] != sprite.anchor[2])
			{
				g.setColor(Color.RED);
				drawBox(g, sprite.anchor);
			}
		}
		
		g.setColor(Color.WHITE);
		
		if(Sprite.player != null)
			g.drawString("HP " + Sprite.player.health + "   coins " + Sprite.collected[0], 4, 12);
		
		if(dialog != null)
		{
			// Portrait side: negative means none, 0 means left, and any other value means right.
			int side = dialog[dialogPage * 3];
			
			g.setColor(Color.DARK_GRAY);
			g.fillRect(8, Input.viewHeight - 72, Input.viewWidth - 16, 64);
			g.setColor(Color.WHITE);
			
			if(side >= 0)
				g.drawRect(side == 0 ? 16 : Input.viewWidth - 64, Input.viewHeight - 64, 48, 48);
			
			g.drawString("text " + dialog[dialogPage * 3 + 2], 80, Input.viewHeight - 36);
		}
	}
	
	private static void drawBox(Graphics g, short[] box)
	{
		// drawRect covers width + 1 pixels, hence the -1. An empty box draws as a point.
		g.drawRect(box[0] - Stage.cameraX, box[1] - Stage.cameraY, Math.max(box[2] - box[0] - 1, 0), Math.max(box[3] - box[1] - 1, 0));
	}
}
