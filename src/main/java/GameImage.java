/*
 * Loads a resource through GameController.loadResource, optionally drops leading bytes, decodes
 * the image that follows the frame-count byte and splits its width evenly into frames. draw then
 * blits one frame's column band. loadWithMode can rebuild the decoded image as an RGB image with
 * scaled channels. A failed decode leaves image null, so draw paints nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image resource: one byte, the number of frames laid side by side, then the PNG bytes.
 */
public final class GameImage {
	public byte[] data;
	public Image image;
	public int width;
	public int height;
	
	public GameImage(final int offset, final String name)  {
		final byte[] bytes = GameController.loadResource(name);
		if (bytes != null) {
			// After the offset bytes are dropped, data[0] is the frame count.
			data = new byte[bytes.length - offset];
			System.arraycopy(bytes, offset, data, 0, data.length);
			try {
				// Decoding starts at index 1 so the frame-count byte is skipped.
				image = Image.createImage(data, 1, data.length - 1);
				width = image.getWidth() / data[0];
				height = image.getHeight();
			} catch (Exception e)  {
				// This also catches a frame count of zero, since the division then throws; width
				// and height stay 0.
				image = null;
			}
		}
	}
	
	public static final GameImage load(final String name) {
		return loadWithMode(name, 64);
	}
	
	/**
	 * Scales each colour channel by mode/64, capped at 255, keeping alpha; 64 leaves the image as
	 * stored.
	 */
	public static final GameImage loadWithMode(final String name, final int mode) {
		final GameImage gi = new GameImage(0, name);
		if (mode != 64 && gi.image != null) {
			final int w = gi.image.getWidth();
			final int h = gi.image.getHeight();
			final int[] rgb = new int[w * h];
			gi.image.getRGB(rgb, 0, w, 0, 0, w, h);
			for (int i = 0; i < rgb.length; i++) {
				// The alpha byte is kept as is, and the loop scales blue, then green, then red.
				// For example, with mode 80, 0x30707F becomes 0x3C8C9E: 127 * 80 / 64 is 158,
				// because integer division drops the fraction.
				int c = rgb[i] & 0xFF000000;
				for (int shift = 0; shift < 24; shift += 8) {
					c |= Math.min((rgb[i] >> shift & 255) * mode / 64, 255) << shift;
				}
				rgb[i] = c;
			}
			gi.image = Image.createRGBImage(rgb, w, h, true);
		}
		return gi;
	}
	
	/**
	 * Picture i, named like GameScreen.backgroundFile.
	 */
	public static final GameImage loadIndexed(final int i, final int mode) {
		// For example, i 7 gives "/k07.hex" and i 12 gives "/k12.hex".
		return loadWithMode((new StringBuffer()).append("/k").append((i < 10 ? "0" : "")).append(i).append(".hex").toString(), mode);
	}
	
	public final void draw(final Graphics g, final int frame, final int x, final int y) {
		if (image != null) {
			// Frame f starts at x f * width in the strip.
			g.drawRegion(image, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void drawFrame(final Graphics g, final int frame, final int x, final int y) {
		draw(g, frame, x, y);
	}
}
