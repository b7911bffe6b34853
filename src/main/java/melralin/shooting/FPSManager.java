/*
 * Paces a loop at a fixed rate: the caller calls state() once a frame and sleeps for the
 * nanoseconds it returns, and the same call counts frames and, once a window of a second or more
 * has passed, turns the count into the rate getFps() gives. The first call only starts the clocks
 * and counts no frame.
 */
package melralin.shooting;

/**
 * Paces the game loop at a fixed frame rate and measures the rate that is reached.
 * Time is read from System.nanoTime().
 */
public class FPSManager {
	private static final long ONE_SECOND = 1000000000L;
	/** Nanoseconds per frame at the target rate. */
	private final long frameTime;
	/** When the next frame is due; 0 until the first frame. */
	private long nextFrame = 0;
	/** Start of the current measuring window, and the frames counted since. */
	private long windowStart = 0;
	private int windowFrames = 0;
	/** The rate measured over the last window; the target rate until one is measured. */
	private volatile float fps;

	public FPSManager(int framePerSecond) {
		frameTime = ONE_SECOND / framePerSecond;
		fps = framePerSecond;
	}

	/** The frames per second measured over about the last second. */
	public float getFps() {
		return fps;
	}

	/**
	 * Counts the frame just drawn.
	 * @return nanoseconds to sleep so that the next frame comes on time, never less than 0
	 */
	public long state() {
		long now = System.nanoTime();
		if (nextFrame == 0) {
			nextFrame = now;
			windowStart = now;
		} else {
			windowFrames++;
			if (now - windowStart >= ONE_SECOND) {
				// Example: 28 frames over 1.12 s give 28 × 1e9 / 1.12e9 = 25.0.
				fps = windowFrames * (float) ONE_SECOND / (now - windowStart);
				windowStart = now;
				windowFrames = 0;
			}
		}
		nextFrame += frameTime;
		// A frame that ran late is not made up for by the frames after it.
		if (nextFrame < now)
			nextFrame = now;
		return nextFrame - now;
	}
}
