/*
 * Drives a full-screen canvas game loop in which a background thread repaints at a fixed delay and
 * forwards key events to whichever screen is active. On first paint it reads the canvas size,
 * loads the border images, creates the starting screen and centres a 176 by 208 play area. Each
 * later paint asks the active GameScreen or BonusStage for its next state and swaps screens
 * through setState. It then optionally clears the canvas and draws the border before painting the
 * active screen. The static constants come from a resource byte array that is loaded on first
 * access.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas  extends Canvas  implements Runnable {
	/**
	 * These run at class load through lookupByte, so the resource array is loaded here, and each
	 * byte is sign-extended to int.
	 */
	public static final int frameBufferSize = lookupByte(30);
	public static final int keyCodeA = lookupByte(20);
	public static final int keyCodeB = lookupByte(21);
	public static final int backgroundNumber = lookupByte(29);
	
	private int backgroundColor;
	public int clearFrames;
	
	private BonusStage bonusStage;
	public int offsetX;
	public int offsetY;
	public boolean separateBorders;
	public GameImage bottomLeftBorder;
	public GameImage bottomRightBorder;
	public GameImage topLeftBorder;
	public GameImage topRightBorder;
	private GameScreen gameScreen;
	private int state;
	private int canvasHeight;
	private int canvasWidth;
	private long currentFrameTime;
	/**
	 * Target milliseconds per frame used by run; setState resets it to 25.
	 */
	private static int frameDelay = 25;
	private long previousFrameTime;
	private boolean needsLayout;
	private volatile Thread thread;
	public static byte[] resourceData;
	
	public GameCanvas(int theState)  {
		backgroundColor = 0;
		gameScreen = null;
		bonusStage = null;
		thread = null;
		currentFrameTime = 0L;
		previousFrameTime = 0L;
		needsLayout = true;
		canvasWidth = 0;
		canvasHeight = 0;
		clearFrames = 1;
		offsetX = 0;
		offsetY = 0;
		state = theState;
		setFullScreenMode( true );
	}
	
	public static final int getFrameDelay()  {
		return frameDelay;
	}
	
	/**
	 * Loads the array only while it is still null and reuses it afterwards; an index past its end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int lookupByte(final int i) {
		if (resourceData == null) {
			resourceData = GameController.loadResourceData();
		}
		return resourceData[i];
	}
	
	/**
	 * If getGameAction throws for an unmapped code, gameAction stays 0 and the key is still
	 * delivered.
	 */
	private void dispatchKey(final boolean pressed, final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e)  {}
		if (bonusStage != null) {
			if (pressed) {
				bonusStage.keyPressed(keyCode, gameAction);
			} else {
				bonusStage.keyReleased(keyCode, gameAction);
			}
		}
		if (gameScreen != null) {
			if (pressed) {
				gameScreen.handleKey(keyCode, gameAction);
			} else {
				gameScreen.handleKeyReleased(keyCode, gameAction);
			}
		}
	}
	
	/**
	 * Each corner draws two frames at one position; with separate images each uses its own frames
	 * 0 and 1, otherwise all four share frames 0 to 7 of one image.
	 */
	public final void drawBorder(final Graphics g) {
		if (topLeftBorder.data != null) {
			topLeftBorder.drawFrame(g, 0, -32, -56);
			topLeftBorder.drawFrame(g, 1, -32, -56);
			topRightBorder.drawFrame(g, separateBorders ? 0 : 2, 88, -56);
			topRightBorder.drawFrame(g, separateBorders ? 1 : 3, 88, -56);
			bottomLeftBorder.drawFrame(g, separateBorders ? 0 : 4, -32, 104);
			bottomLeftBorder.drawFrame(g, separateBorders ? 1 : 5, -32, 104);
			bottomRightBorder.drawFrame(g, separateBorders ? 0 : 6, 88, 104);
			bottomRightBorder.drawFrame(g, separateBorders ? 1 : 7, 88, 104);
		}
	}
	
	public static final void setFrameDelay(final int i) {
		frameDelay = i;
	}
	
	/**
	 * State 0 means no change, so paint can pass getNextState() every frame; old screens are
	 * dropped before gc so the new one is built after their memory can be reclaimed.
	 */
	protected final void setState(final int theState) {
		if (theState == 0) {
			return;
		}
		GameController.releaseResources();
		bonusStage = null;
		gameScreen = null;
		System.gc();
		setFrameDelay(25);
		state = theState;
		// State 5 selects BonusStage; any other nonzero state builds a GameScreen with it.
		if (state == 5) {
			bonusStage = new BonusStage();
		} else {
			gameScreen = new GameScreen(state);
		}
		currentFrameTime = System.currentTimeMillis();
	}
	
	protected final void hideNotify()  {
		GameController.pause();
	}
	
	protected final void keyPressed(final int keyCode)  {
		dispatchKey(true, keyCode);
	}
	
	protected final void keyReleased(final int keyCode)  {
		dispatchKey(false, keyCode);
	}
	
	protected final void paint(final Graphics g)  {
		if (needsLayout) {
			needsLayout = false;
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			topLeftBorder = new GameImage(0, "/k81.hex");
			// A border image shorter than 3 bytes sets separateBorders and selects other offsets into
			// the same file for the remaining pieces.
			separateBorders = topLeftBorder.data.length < 3;
			topRightBorder = new GameImage(separateBorders ? 32 : 0, "/k81.hex");
			bottomLeftBorder = new GameImage(separateBorders ? 1024 : 0, "/k81.hex");
			bottomRightBorder = new GameImage(separateBorders ? 1056 : 0, "/k81.hex");
			setState(state);
			// Subtraction binds before the shift, e.g. a width of 240 gives (240 - 176) >> 1 = 32;
			// narrower screens give negative offsets.
			offsetX = canvasWidth - 176 >> 1;
			offsetY = canvasHeight - 208 >> 1;
		}
		g.translate(offsetX, offsetY);
		try {
			int theState = 0;
			if (gameScreen != null) {
				gameScreen.loopCounter++;
			}
			if (gameScreen != null) {
				theState = gameScreen.getNextState();
			}
			if (bonusStage != null) {
				theState = bonusStage.getNextState();
			}
			setState(theState);
			// While clearFrames is positive, each frame repaints the whole canvas background and
			// border, counting down by one per frame.
			if (clearFrames > 0) {
				clearFrames--;
				g.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
				g.setColor(backgroundColor);
				g.fillRect(-offsetX, -offsetY, canvasWidth + 128, canvasHeight + 128);
				drawBorder(g);
			}
			// Coordinates are translated, so this clip is exactly the 176 by 208 play area.
			g.setClip(0, 0, 176, 208);
			if (gameScreen != null) {
				gameScreen.paint(g);
			}
			if (bonusStage != null) {
				bonusStage.paint(g);
			}
		} catch (Exception ex) {}
		g.translate(-offsetX, -offsetY);
	}
	
	/**
	 * The loop ends once stopThread or startThread changes thread; exit is true only if at least
	 * one frame ran.
	 */
	public final void run() {
		boolean exit = false;
		try {
			while (Thread.currentThread() == thread) {
				exit = true;
				currentFrameTime = System.currentTimeMillis();
				// a gap of more than 2.5 s between frames pauses the game
				if (previousFrameTime != 0L && currentFrameTime - previousFrameTime > 2500L) {
					GameController.pause();
				}
				previousFrameTime = currentFrameTime;
				if (thread != null) {
					repaint();
					serviceRepaints();
				}
				// With a delay of 25, a frame that took 10 ms waits 15 ms, while one that took 30
				// ms gets -5, clamped to a 2 ms wait.
				long timeLeft = currentFrameTime + frameDelay - System.currentTimeMillis();
				if (timeLeft <= 0L) {
					timeLeft = 2;
				}
				synchronized (this) {
					wait(timeLeft);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (exit) {
			GameController.exit();
		}
	}
	
	public final synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	
	public final synchronized void stopThread() {
		thread = null;
	}
}
