import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * State 5, the play stage: a basket catches falling pieces, and each caught piece removes one of the
 * 4x4 covers over the next picture.
 */
public final class BonusStage {
	// the basket is 32x8 near the bottom, a piece 8x8, a cover a quarter of the play area each way
	public static final int basketY = GameScreen.SCREEN_H - 20;
	/**
	 * Each cover is 176/4 = 44 wide and 208/4 = 52 high, so index i sits at column i & 3 and row i
	 * >> 2.
	 */
	public static final int coverW = GameScreen.SCREEN_W / 4;
	public static final int coverH = GameScreen.SCREEN_H / 4;
	
	public int picture;
	public GameImage pictureImage;
	public boolean[] covered;
	public int coverCount;
	public int misses;
	public int basketX;
	public int direction;
	public int pieceX;
	public int pieceY;
	// the won or lost text, shown until a key
	public String message;
	public int nextState = 0;
	private final Random random = new Random();
	
	public BonusStage()  {
		// Once every picture is unlocked, the last one is played again.
		picture = Math.min(GameController.imageCount, GameCanvas.lookupByte(22));
		pictureImage = GameImage.loadIndexed(picture, 64);
		covered = new boolean[16];
		for (int i = 0; i < 16; i++) {
			covered[i] = true;
		}
		coverCount = 16;
		// Shift binds looser than minus, so this is (176 - 32) / 2 = 72, the basket centred.
		basketX = GameScreen.SCREEN_W - 32 >> 1;
		dropPiece();
	}
	
	private void dropPiece() {
		// The range 0..SCREEN_W-9 keeps the whole 8-wide piece on screen.
		pieceX = random.nextInt(GameScreen.SCREEN_W - 8);
		pieceY = -8;
	}
	
	public final void keyPressed(final int key, final int gameAction) {
		// Key A leaves at any time; once a message shows, any key leaves.
		if (key == GameCanvas.keyCodeA || message != null) {
			nextState = 3;
		} else if (gameAction == Canvas.LEFT) {
			direction = -1;
		} else if (gameAction == Canvas.RIGHT) {
			direction = 1;
		}
	}
	
	public final void keyReleased(final int key, final int gameAction) {
		if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
			direction = 0;
		}
	}
	
	public final void paint(final Graphics g) {
		pictureImage.draw(g, 0, 0, 0);
		g.setColor(GameScreen.backgroundColor);
		for (int i = 0; i < 16; i++) {
			if (covered[i]) {
				g.fillRect((i & 3) * coverW, (i >> 2) * coverH, coverW, coverH);
			}
		}
		if (message != null) {
			GameController.drawString(g, message, 10000, GameScreen.SCREEN_H - GameController.font.height >> 1);
			return;
		}
		// Like the help screen, a key reset drops the held key.
		if (GameController.keysReset) {
			GameController.keysReset = false;
			direction = 0;
		}
		// Moves 4 px a frame, clamped to 0..SCREEN_W-32 so the basket stays on screen.
		basketX = Math.max(0, Math.min(basketX + direction * 4, GameScreen.SCREEN_W - 32));
		pieceY += 3;
		// The piece rows must overlap the basket rows. That window is 16 px tall against a 3 px
		// fall, so a piece cannot pass through between frames.
		if (pieceY + 8 >= basketY && pieceY < basketY + 8 && pieceX + 8 > basketX && pieceX < basketX + 32) {
			// A random cover goes, the next one still covered from there on.
			int i = random.nextInt(16);
			// This always ends. After the last cover goes a message is set, and paint returns
			// before reaching here.
			while (!covered[i]) {
				i = i + 1 & 15;
			}
			covered[i] = false;
			coverCount--;
			dropPiece();
			if (coverCount == 0) {
				// Only finishing the newest unlocked picture unlocks one more, and shutdown saves
				// it at once.
				if (picture == GameController.imageCount) {
					GameController.imageCount++;
					GameController.shutdown();
				}
				message = GameController.getText(5);
			}
		} else if (pieceY >= GameScreen.SCREEN_H) {
			misses++;
			dropPiece();
			if (misses == 3) {
				message = GameController.getText(6);
			}
		}
		g.setColor(0xFFFFFF);
		g.fillRect(basketX, basketY, 32, 8);
		g.setColor(0xFFFF00);
		g.fillRect(pieceX, pieceY, 8, 8);
	}
	
	public final int getNextState() {
		return nextState;
	}
}
