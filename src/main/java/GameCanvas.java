import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas  extends Canvas  implements Runnable {
	/**
	 * These read resourceData at class load, so it is loaded before any instance exists.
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
	public boolean paused;
	public GameImage actionButton;
	public GameImage bottomRightButton;
	public GameImage topLeftButton;
	public GameImage topRightButton;
	private GameScreen gameScreen;
	private int state;
	private int canvasHeight;
	private int canvasWidth;
	private long currentFrameTime;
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
	
	public static final int lookupByte(final int i) {
		if (resourceData == null) {
			resourceData = GameController.loadResourceData();
		}
		return resourceData[i];
	}
	
	private void dispatchKey(final boolean pressed, final int i) {
		int gamekey = 0;
		try {
			gamekey = getGameAction(i);
		} catch (Exception e)  {}
		if (bonusStage != null) {
			if (pressed) {
				bonusStage.keyPressed(i, gamekey);
			} else {
				bonusStage.keyReleased(i, gamekey);
			}
		}
		if (gameScreen != null) {
			if (pressed) {
				gameScreen.handleKey(i, gamekey);
			} else {
				gameScreen.handleKeyReleased(i, gamekey);
			}
		}
	}
	
	public final void drawPauseButtons(final Graphics g) {
		if (topLeftButton.data != null) {
			topLeftButton.drawFrame(g, 0, -32, -56);
			topLeftButton.drawFrame(g, 1, -32, -56);
			topRightButton.drawFrame(g, paused ? 0 : 2, 88, -56);
			topRightButton.drawFrame(g, paused ? 1 : 3, 88, -56);
			actionButton.drawFrame(g, paused ? 0 : 4, -32, 104);
			actionButton.drawFrame(g, paused ? 1 : 5, -32, 104);
			bottomRightButton.drawFrame(g, paused ? 0 : 6, 88, 104);
			bottomRightButton.drawFrame(g, paused ? 1 : 7, 88, 104);
		}
	}
	
	public static final void setFrameDelay(final int i) {
		frameDelay = i;
	}
	
	/**
	 * Zero means stay in the current state, so each frame can pass getNextState through unchanged.
	 */
	protected final void setState(final int theState) {
		if (theState == 0) {
			return;
		}
		// Old screens are dropped and collected before the new one loads, keeping peak memory to a
		// single screen.
		GameController.releaseResources();
		bonusStage = null;
		gameScreen = null;
		System.gc();
		setFrameDelay(25);
		state = theState;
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
	
	protected final void keyPressed(final int i)  {
		dispatchKey(true, i);
	}
	
	protected final void keyReleased(final int i)  {
		dispatchKey(false, i);
	}
	
	protected final void paint(final Graphics g)  {
		if (needsLayout) {
			needsLayout = false;
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			topLeftButton = new GameImage(0, "/k81.hex");
			// A button image shorter than 3 bytes sets paused and selects other offsets into the
			// same file for the remaining buttons.
			paused = topLeftButton.data.length < 3;
			topRightButton = new GameImage(paused ? 32 : 0, "/k81.hex");
			actionButton = new GameImage(paused ? 1024 : 0, "/k81.hex");
			bottomRightButton = new GameImage(paused ? 1056 : 0, "/k81.hex");
			// Needs the canvas size known first, so the first state is built here on the first
			// paint, not in the constructor.
			setState(state);
			// Centres the fixed 176x208 play area; on a 240x320 screen the offsets are 32 and 56.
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
			// The full screen, outside the play area, is cleared only while clearFrames counts
			// down.
			if (clearFrames > 0) {
				clearFrames--;
				g.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
				g.setColor(backgroundColor);
				g.fillRect(-offsetX, -offsetY, canvasWidth + 128, canvasHeight + 128);
				drawPauseButtons(g);
			}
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
	
	public final void run() {
		boolean exit = false;
		try {
			// Loop ends when stopThread clears the field or startThread installs a new thread, so
			// the old thread stops running.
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
				// Time left in this frame: with frameDelay 25 and 10 ms already spent, the thread
				// waits 15 ms; an overrun still waits 2 ms so other threads get to run.
				long elapsed = currentFrameTime + frameDelay - System.currentTimeMillis();
				if (elapsed <= 0L) {
					elapsed = 2;
				}
				synchronized (this) {
					wait(elapsed);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// exit is set only once the loop body has run, so a thread replaced before its first frame
		// ends without calling GameController.exit.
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
