import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameController  extends MIDlet {
	public static GameController instance;
	public static GameCanvas canvas;
	public static Sound sound;
	public static GameImage font;
	public static boolean keysReset;
	public static int exitFlag;
	public static String selectedEntry;
	public static int entryCount = 1;
	// 1 + the number of unlocked pictures
	public static int imageCount = 1;
	private static final Hashtable resources = new Hashtable();
	
	protected final void startApp()  {
		// A later call, after a pause, only shows the canvas again.
		if (canvas == null) {
			instance = this;
			try {
				final RecordStore rs = RecordStore.openRecordStore("progress", true);
				if (rs.getNumRecords() > 0) {
					// Record 1 holds the count as its single byte, as shutdown writes it.
					imageCount = rs.getRecord(1)[0];
				}
				rs.closeRecordStore();
			} catch (Exception e)  {}
			font = GameImage.load("/k13.hex");
			sound = new Sound();
			canvas = new GameCanvas(1);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
			sound.play(loadResource("/k51.hex"));
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}
	
	protected final void pauseApp()  {
		pause();
	}
	
	protected final void destroyApp(final boolean unconditional)  {
		canvas.stopThread();
	}
	
	public static final void exit() {
		instance.notifyDestroyed();
	}
	
	public static final void pause() {
		keysReset = true;
	}
	
	public static final int screenWidth() {
		return 176;
	}
	
	public static final int screenHeight() {
		return 208;
	}
	
	/**
	 * The bytes of a resource, kept by name until releaseResources; null when it is missing.
	 */
	public static final byte[] loadResource(final String name) {
		byte[] data = (byte[]) resources.get(name);
		if (data == null) {
			try {
				// A missing resource gives a null stream, so read throws and null is returned.
				final InputStream in = GameController.class.getResourceAsStream(name);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[1024];
				// End of stream returns -1. With a 1024-byte buffer, read never returns 0, so n >
				// 0 ends the loop only at the end.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				in.close();
				data = out.toByteArray();
				// Cached until releaseResources; later calls return this same array.
				resources.put(name, data);
			} catch (Exception e)  {
				return null;
			}
		}
		return data;
	}
	
	public static final byte[] loadResourceData() {
		return loadResource("/k10.hex");
	}
	
	public static final void releaseResources() {
		resources.clear();
	}
	
	public static final void cleanup() {
		System.gc();
	}
	
	/**
	 * Line slot of a UTF-8 resource, or null when the file or the line is missing.
	 */
	public static final String readString(final int slot, final String name) {
		final byte[] data = loadResource(name);
		if (data == null) {
			return null;
		}
		try {
			final String s = new String(data, "UTF-8");
			int start = 0;
			for (int i = 0; i < slot; i++) {
				// Steps past slot newlines. A missing newline makes indexOf -1, so start becomes
				// 0.
				start = s.indexOf('\n', start) + 1;
				if (start == 0) {
					return null;
				}
			}
			// A slot just after a final newline counts as missing, not as an empty line.
			if (start >= s.length()) {
				return null;
			}
			final int end = s.indexOf('\n', start);
			// The last line may lack a newline and runs to the end of the text.
			return s.substring(start, end < 0 ? s.length() : end);
		} catch (Exception e)  {
			return null;
		}
	}
	
	public static final String getText(final int id) {
		if (selectedEntry == null) {
			selectedEntry = readString(2, "/k60.hex");
		}
		return readString(id, selectedEntry);
	}
	
	/**
	 * Draws s with the frames of font and returns its width; a null g only measures, and x 10000
	 * centres the string on the screen width.
	 */
	public static final int drawString(final Graphics g, final String s, int x, final int y) {
		// Every character is one font frame wide, e.g. "Help" is 4 * 7 = 28.
		final int width = s.length() * font.width;
		if (x == 10000) {
			// For 28 wide: (176 - 28) >> 1 = 74.
			x = screenWidth() - width >> 1;
		}
		if (g != null) {
			for (int i = 0; i < s.length(); i++) {
				// Font frames start at the space character, code 32.
				font.draw(g, s.charAt(i) - 32, x + i * font.width, y);
			}
		}
		return width;
	}
	
	public static final String[] wrapText(final String s, final int width) {
		final Vector lines = new Vector();
		String line = "";
		// Using <= lets the last word, after the final space, be read. An empty s gives one empty
		// line.
		for (int start = 0; start <= s.length(); ) {
			int end = s.indexOf(' ', start);
			if (end < 0) {
				end = s.length();
			}
			final String word = s.substring(start, end);
			final String joined = line.length() == 0 ? word : line + " " + word;
			// A word never starts a new line while the line is empty, so a word wider than width
			// stands alone, unsplit.
			if (line.length() > 0 && drawString(null, joined, 0, 0) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	/**
	 * Saves imageCount; exitFlag 1 first ends the saved game, locking every picture again.
	 */
	public static final void shutdown() {
		if (exitFlag == 1) {
			imageCount = 1;
			exitFlag = 0;
		}
		try {
			final RecordStore rs = RecordStore.openRecordStore("progress", true);
			// One byte per save, and setRecord replaces record 1, so the store keeps one record.
			final byte[] record = { (byte) imageCount };
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, 1);
			} else {
				rs.setRecord(1, record, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e)  {}
	}
}
