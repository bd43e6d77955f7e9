/*
 * The tests share static state: the GameController fields, the "progress" record store and the one
 * off-screen image behind g. Each test therefore sets the statics it relies on, such as
 * imageCount, lastSelectedIndex or cheatEntered, before building a screen. Name order puts the
 * rule tests before the numbered ones.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless and drives its screens as GameCanvas does: handleKey or keyPressed
 * with the device's key code and game action, then paint and getNextState frame by frame.
 * The exit test ends the MIDlet, so the tests run in name order and it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The device's raw key codes, passed as the key argument next to the matching game action, or
	 * 0 for the soft keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static Image image;
	static Graphics g;
	
	@BeforeClass
	public static void start() throws Exception {
		// The system class loader is used so the GameController statics the tests read and set are
		// the ones the running MIDlet uses.
		Headless.main(new String[] {"--usesystemclassloader", "GameController"});
		// startApp runs on the emulator's thread: wait until it has made something current
		for (int i = 0; i < 200 && (GameController.instance == null || Display.getDisplay(GameController.instance).getCurrent() == null); i++) {
			// The wait is at most 200 * 25 ms, 5 seconds, and nothing fails here; test01 checks
			// that the canvas became current.
			Thread.sleep(25);
		}
		// The image is sized like screenWidth and screenHeight; every paint(g) draws into it and
		// pixel reads it back.
		image = Image.createImage(176, 208);
		g = image.getGraphics();
	}
	
	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
	
	/** Paints frame after frame, as the frame loop does, until the screen names its next state. */
	static int paintUntilNext(GameScreen screen) throws InterruptedException {
		// The cap of 400 frames makes a screen that never leaves return 0 and fail its assert
		// instead of hanging. Sleeping the frame delay lets time-based animations advance.
		for (int i = 0; i < 400 && screen.getNextState() == 0; i++) {
			screen.paint(g);
			Thread.sleep(GameCanvas.getFrameDelay());
		}
		return screen.getNextState();
	}
	
	static int savedImageCount() throws Exception {
		// false makes this throw unless shutdown has already created the store.
		RecordStore rs = RecordStore.openRecordStore("progress", false);
		assertEquals(1, rs.getNumRecords());
		int count = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return count;
	}
	
	/**
	 * With 7-pixel cells, "aa bbb cccc" is 77 wide, over 56, so "aa bbb" is pushed. A first word
	 * is never checked, so "abcdefghij" stays on its line at 70 wide.
	 */
	@Test
	public void ruleWrapTextKeepsLinesWithinWidth() {
		// cells are 7 wide, so 56 holds 8 characters
		assertArrayEquals(new String[] {"aa bbb", "cccc dd"}, GameController.wrapText("aa bbb cccc dd", 56));
		// a word wider than the width stands alone
		assertArrayEquals(new String[] {"abcdefghij", "k"}, GameController.wrapText("abcdefghij k", 35));
	}
	
	@Test
	public void ruleReadStringMissingLineOrFile() {
		// Slots count from 0, one newline skipped per slot.
		assertEquals("Back", GameController.readString(12, "/k61.hex"));
		// An empty line gives "", not null.
		assertEquals("", GameController.readString(7, "/k61.hex"));
		assertNull(GameController.readString(20, "/k61.hex"));
		// A missing file makes loadResource return null, and readString returns null at once.
		assertNull(GameController.readString(0, "/k99.hex"));
	}
	
	@Test
	public void ruleDrawStringMeasuresAndCentres() {
		// Four cells of 7 pixels; a null g only measures.
		assertEquals(28, GameController.drawString(null, "Help", 0, 0));
		Image line = Image.createImage(176, 12);
		assertEquals(28, GameController.drawString(line.getGraphics(), "MMMM", 10000, 0));
		// (176 - 28) / 2 = 74: nothing is drawn left of it or right of 74 + 28
		boolean drawn = false;
		for (int x = 0; x < 176; x++) {
			for (int y = 0; y < 12; y++) {
				// A fresh mutable image is white, so any other pixel counts as drawn.
				if (pixel(line, x, y) != 0xFFFFFF) {
					assertTrue("x " + x, x >= 74 && x < 102);
					drawn = true;
				}
			}
		}
		assertTrue(drawn);
	}
	
	@Test
	public void ruleLoadWithModeScalesChannels() {
		assertEquals(0x30707F, pixel(GameImage.loadWithMode("/k00.hex", 64).image, 5, 5));
		assertEquals(0x3C8C9E, pixel(GameImage.loadWithMode("/k00.hex", 80).image, 5, 5));
		// capped at 255
		assertEquals(0xF0FFFF, pixel(GameImage.loadWithMode("/k00.hex", 320).image, 5, 5));
		// the font keeps its alpha, and its glyphs turn grey
		Image font = GameImage.loadWithMode("/k13.hex", 512).image;
		int[] rgb = new int[font.getWidth() * font.getHeight()];
		font.getRGB(rgb, 0, font.getWidth(), 0, 0, font.getWidth(), font.getHeight());
		int opaque = 0;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] >>> 24 == 255) {
				assertEquals(0x808080, rgb[i] & 0xFFFFFF);
				opaque++;
			}
		}
		assertTrue(opaque > 0);
		// The first pixel stays fully transparent because alpha is copied unchanged.
		assertEquals(0, rgb[0] >>> 24);
	}
	
	@Test
	public void ruleShutdownKeepsOneRecordOfProgress() throws Exception {
		// with exitFlag set, the new-game confirm test goes through shutdown
		GameController.imageCount = 2;
		// With exitFlag 0, shutdown only saves; the second call rewrites record 1 rather than
		// adding one.
		GameController.shutdown();
		GameController.imageCount = 3;
		GameController.shutdown();
		assertEquals(3, GameController.imageCount);
		assertEquals(3, savedImageCount());
	}
	
	@Test
	public void test01StartShowsSplashUntilTimeAndTune() throws Exception {
		assertSame(GameController.canvas, Display.getDisplay(GameController.instance).getCurrent());
		// the first paint builds the splash: the logo on the background colour
		Image screen = Image.createImage(GameController.canvas.getWidth(), GameController.canvas.getHeight());
		new GameCanvas(1).paint(screen.getGraphics());
		// The 208-high screen is centred vertically on the canvas, so top is 0 when the canvas is
		// 208 high.
		int top = screen.getHeight() - 208 >> 1;
		assertEquals(GameScreen.backgroundColor, pixel(screen, 2, top + 2));
		assertEquals(0xE0C040, pixel(screen, 88, top + 104));
		GameScreen splash = new GameScreen(1);
		GameController.sound.play(new byte[] {60, 100});
		splash.paint(g);
		assertEquals(0, splash.getNextState());
		// A zero start time makes the timer long expired, yet the state stays 0 while the tune
		// still has notes pending.
		splash.timerStart = 0;
		splash.paint(g);
		assertEquals(0, splash.getNextState());
		GameController.sound.stop();
		splash.paint(g);
		assertEquals(2, splash.getNextState());
	}
	
	@Test
	public void test02IntroChooserThenMenuInChosenLanguage() throws Exception {
		// The intro leads to the language chooser, state 12, after reading two entries.
		assertEquals(12, paintUntilNext(new GameScreen(2)));
		assertEquals(2, GameController.entryCount);
		GameScreen chooser = new GameScreen(12);
		// DOWN moves to the second entry and FIRE confirms it, which leads to the menu, state 3.
		chooser.handleKey(DOWN, Canvas.DOWN);
		chooser.handleKey(FIRE, Canvas.FIRE);
		assertEquals(3, paintUntilNext(chooser));
		assertEquals("/k62.hex", GameController.selectedEntry);
		assertEquals("Even geduld...", new GameScreen(3).waitText);
		// Later tests compare strings read from /k61.hex, such as "Stage lost!".
		GameController.selectedEntry = "/k61.hex";
	}
	
	@Test
	public void test03MenuMovesSkipsDisabledAndOpensHelp() throws Exception {
		// An imageCount of 1 means no picture is unlocked.
		GameController.imageCount = 1;
		GameScreen.lastSelectedIndex = 0;
		GameScreen menu = new GameScreen(3);
		// Continue is disabled while nothing is unlocked
		menu.handleKey(FIRE, Canvas.FIRE);
		assertEquals(0, menu.menuAnim);
		// UP at index 0 does not wrap, and five DOWNs stop at the last item, 4.
		menu.handleKey(UP, Canvas.UP);
		assertEquals(0, menu.selectedIndex);
		for (int i = 0; i < 5; i++) {
			menu.handleKey(DOWN, Canvas.DOWN);
		}
		assertEquals(4, menu.selectedIndex);
		// Index 3 opens help, state 7.
		menu.handleKey(UP, Canvas.UP);
		menu.handleKey(FIRE, Canvas.FIRE);
		assertEquals(7, paintUntilNext(menu));
	}
	
	@Test
	public void test04KeySequenceFlashesOnce() {
		// The flag is static, so it is cleared for the sequence to count in this test.
		GameScreen.cheatEntered = false;
		GameScreen menu = new GameScreen(3);
		int[] keys = {Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR};
		for (int i = 0; i < keys.length; i++) {
			menu.handleKey(keys[i], 0);
		}
		menu.paint(g);
		// The first paint after the sequence fills white, and the next one does not.
		assertEquals(0xFFFFFF, pixel(image, 2, 100));
		menu.paint(g);
		assertEquals(0xF0FFFF, pixel(image, 2, 100));
		GameScreen again = new GameScreen(3);
		for (int i = 1; i < keys.length; i++) {
			// The sequence is fed again without its first key.
			again.handleKey(keys[i], 0);
		}
		assertFalse(again.whiteFlash);
	}
	
	@Test
	public void test05HelpScrollsWithinRangeAndLeaves() throws Exception {
		GameScreen help = new GameScreen(7);
		// Up to 100 frames are painted until menuAnim reaches 2; scrollRange is checked only after
		// that.
		for (int i = 0; i < 100 && help.menuAnim != 2; i++) {
			help.paint(g);
		}
		assertTrue(help.scrollRange > 0);
		help.handleKey(UP, Canvas.UP);
		help.paint(g);
		// UP at the top keeps the destination at 0.
		assertEquals(0, help.textDestY);
		help.handleKeyReleased(UP, Canvas.UP);
		help.handleKey(DOWN, Canvas.DOWN);
		// Holding DOWN for 100 frames ends clamped at -scrollRange.
		for (int i = 0; i < 100; i++) {
			help.paint(g);
		}
		assertEquals(-help.scrollRange, help.textDestY);
		help.handleKeyReleased(DOWN, Canvas.DOWN);
		help.handleKey(LEFT, Canvas.LEFT);
		assertEquals(3, paintUntilNext(help));
	}
	
	@Test
	public void test06NewGameConfirm() throws Exception {
		GameController.imageCount = 3;
		GameScreen no = new GameScreen(9);
		// The right soft key declines and leaves imageCount alone; the left soft key confirms,
		// resets progress to 1, saves it, clears exitFlag and starts play, state 5.
		no.handleKey(RIGHT_SOFT, 0);
		assertEquals(3, no.getNextState());
		assertEquals(3, GameController.imageCount);
		GameScreen yes = new GameScreen(9);
		yes.handleKey(LEFT_SOFT, 0);
		assertEquals(5, yes.getNextState());
		assertEquals(1, GameController.imageCount);
		assertEquals(0, GameController.exitFlag);
		assertEquals(1, savedImageCount());
	}
	
	@Test
	public void test07PlayCatchesUncoversAndUnlocks() throws Exception {
		GameController.imageCount = 1;
		BonusStage stage = new BonusStage();
		assertEquals(1, stage.picture);
		// One frame with LEFT held moves the basket 4 left, from (176 - 32) >> 1 = 72 to 68. After
		// the release, the next frame leaves it there.
		stage.keyPressed(LEFT, Canvas.LEFT);
		stage.paint(g);
		stage.keyReleased(LEFT, Canvas.LEFT);
		stage.paint(g);
		assertEquals(176 - 32 - 8 >> 1, stage.basketX);
		for (int i = 0; i < 16; i++) {
			stage.pieceX = stage.basketX;
			// The frame adds 3, so pieceY becomes basketY - 7 and pieceY + 8 reaches basketY,
			// which is a catch at the basket's x.
			stage.pieceY = BonusStage.basketY - 10;
			stage.paint(g);
			assertEquals(15 - i, stage.coverCount);
		}
		assertEquals("Picture unlocked!", stage.message);
		// The last cover is removed while picture equals imageCount, so imageCount becomes 2 and
		// is saved.
		assertEquals(2, GameController.imageCount);
		assertEquals(2, savedImageCount());
		stage.paint(g);
		assertEquals(0xC04040, pixel(image, 2, 2));
		// Once the message shows, any key returns to the menu.
		stage.keyPressed(FIRE, Canvas.FIRE);
		assertEquals(3, stage.getNextState());
	}
	
	@Test
	public void test07PlayLosesOnThreeMissesAndLeavesOnSoftKey() throws Exception {
		GameController.imageCount = 2;
		BonusStage stage = new BonusStage();
		for (int i = 0; i < 3; i++) {
			// The piece is placed at the screen's bottom edge, so the frame counts it as a miss;
			// three misses lose the stage.
			stage.pieceY = 208;
			stage.paint(g);
		}
		assertEquals("Stage lost!", stage.message);
		assertEquals(2, GameController.imageCount);
		stage.keyPressed(UP, Canvas.UP);
		assertEquals(3, stage.getNextState());
		BonusStage left = new BonusStage();
		// With no message shown, only a key equal to GameCanvas.keyCodeA sets state 3, so this
		// expects the left soft key to be that code.
		left.keyPressed(LEFT_SOFT, 0);
		assertEquals(3, left.getNextState());
	}
	
	@Test
	public void test08GalleryWrapsWithinUnlocked() {
		GameController.imageCount = 3;
		GameScreen gallery = new GameScreen(6);
		// With two pictures unlocked, LEFT wraps from 1 to 2 and RIGHT wraps back to 1.
		gallery.handleKey(LEFT, Canvas.LEFT);
		assertEquals(2, gallery.imageIndex);
		gallery.handleKey(RIGHT, Canvas.RIGHT);
		assertEquals(1, gallery.imageIndex);
		gallery.handleKey(RIGHT_SOFT, 0);
		gallery.paint(g);
		assertEquals(0x40A040, pixel(image, 2, 2));
		gallery.handleKey(FIRE, Canvas.FIRE);
		assertEquals(3, gallery.getNextState());
	}
	
	@Test
	public void test09PauseDropsHeldKeysOnHelp() {
		GameScreen help = new GameScreen(7);
		help.handleKey(DOWN, Canvas.DOWN);
		// The test expects hiding the canvas to drop the held DOWN on the next paint.
		GameController.canvas.hideNotify();
		help.paint(g);
		assertFalse(help.scrollDownHeld);
	}
	
	@Test
	public void test10ExitStopsLoopAndEndsMidlet() throws Exception {
		// Index 4 is the last menu item, the one that ends the MIDlet.
		GameScreen.lastSelectedIndex = 4;
		// A tune is left playing so the test can see exit stop it.
		GameController.sound.play(new byte[] {60, 100});
		GameScreen menu = new GameScreen(3);
		menu.handleKey(FIRE, Canvas.FIRE);
		for (int i = 0; i < 400 && menu.menuAnim != 3; i++) {
			menu.paint(g);
		}
		menu.paint(g);
		assertEquals(0, GameController.sound.pendingCount);
		// The wait is at most 100 * 25 ms for the emulator to drop the MIDlet's context after it
		// ends.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(GameController.instance) != null; i++) {
			Thread.sleep(25);
		}
		assertNull(MIDletBridge.getMIDletContext(GameController.instance));
	}
}
