import javax.microedition.media.Manager;

/**
 * Plays a tune of byte pairs, MIDI note and duration in 10 ms, one note after another on its own
 * thread.
 */
public final class Sound  implements Runnable {
	// notes not yet finished
	public volatile int pendingCount;
	private byte[] tune;
	
	public final synchronized void play(final byte[] theTune) {
		tune = theTune;
		// One note per pair, so an odd last byte is never played.
		pendingCount = theTune.length / 2;
		new Thread(this).start();
	}
	
	public final synchronized void stop() {
		pendingCount = 0;
	}
	
	public final void run() {
		final byte[] theTune = tune;
		for (int i = 0; pendingCount > 0; i += 2) {
			try {
				// playTone does not wait, so the sleep below spaces the notes.
				Manager.playTone(theTune[i], theTune[i + 1] * 10, 100);
			} catch (Exception e)  {}
			try {
				Thread.sleep(theTune[i + 1] * 10);
			} catch (InterruptedException e)  {}
			synchronized (this) {
				// A stop between notes already set 0; the guard keeps the count from going
				// negative.
				if (pendingCount > 0) {
					pendingCount--;
				}
			}
		}
	}
}
