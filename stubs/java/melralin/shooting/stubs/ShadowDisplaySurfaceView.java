/*
 * Stand-in for a device's display surface, for Robolectric runs only: not part of the game.
 * Robolectric's own SurfaceView holder gives no canvas and never tells its callbacks about a
 * surface. This one does: create() makes a surface of a given size and calls surfaceCreated()
 * and surfaceChanged(), lockCanvas() draws on a Bitmap of that size, unlockCanvasAndPost() posts
 * it as the frame that can be read back, and destroy() calls surfaceDestroyed() and then ends the
 * surface, so that lockCanvas() gives null, as a device's does, until the next create().
 */
package melralin.shooting.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	private final DisplaySurface surface = new DisplaySurface();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return surface;
	}

	public DisplaySurface getDisplaySurface() {
		return surface;
	}

	public static class DisplaySurface extends FakeSurfaceHolder {
		/** The buffer being drawn, and the one last posted. */
		private Bitmap back, posted;
		private int postedCount = 0;

		public void create(int width, int height) {
			synchronized (this) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				posted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			for (Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
			emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		}

		/** Only a surface that was created can be destroyed, once. */
		public void destroy() {
			synchronized (this) {
				if (back == null)
					return;
			}
			for (Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
			synchronized (this) {
				back = null;
			}
		}

		/**
		 * No lock is held past return, unlike Android's holder, which keeps it until the post.
		 */
		@Override
		public synchronized Canvas lockCanvas() {
			return back == null ? null : new Canvas(back);
		}

		/**
		 * The canvas argument is ignored, unlike Android, which throws IllegalArgumentException
		 * for one lockCanvas() did not give.
		 */
		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			Bitmap drawn = back;
			back = posted;
			posted = drawn;
			postedCount++;
		}

		/** A copy of the frame last posted, or null before any. */
		public synchronized Bitmap getFrame() {
			return postedCount == 0 ? null : posted.copy(Bitmap.Config.ARGB_8888, false);
		}

		public synchronized int getPostedCount() {
			return postedCount;
		}
	}
}
