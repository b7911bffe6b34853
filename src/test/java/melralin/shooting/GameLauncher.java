/*
 * Runs the game's activity under Robolectric, gives it a surface through ShadowDisplaySurfaceView,
 * then plays the steps property and saves a PNG after each step. Steps are split on semicolons and
 * each into a kind and comma-separated arguments; touches and keys go straight to the game's view,
 * and save() polls the posted-frame count so that each picture shows the game after it handled the
 * step.
 */
package melralin.shooting;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import melralin.shooting.stubs.ShadowDisplaySurfaceView;
import melralin.shooting.stubs.ShadowDisplaySurfaceView.DisplaySurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the game under Robolectric, as the host: not a test, and a plain test run leaves it out.
 * mvn -B test -Dtest=GameLauncher -Dsteps="tap:240,300;hold:210,705,1000;tap:405,705;wait:300"
 * Steps: tap:X,Y  hold:X,Y,MS  key:NAME[,MS] (a KeyEvent name such as DPAD_RIGHT)  wait:MS.
 * -Dsize=WxH sets the surface (480x762 by default). The first picture is taken once the game has
 * drawn 45 frames (about 1.5 s), then one after each step: the frame the game last posted goes to
 * target/start/frame-NN.png.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	private View view;
	private DisplaySurface surface;

	@Test
	public void play() throws Exception {
		String[] size = System.getProperty("size", "480x762").split("x");
		SurfaceViewEx activity = Robolectric.buildActivity(SurfaceViewEx.class).setup().get();
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The cast holds only when ShadowDisplaySurfaceView is the shadow Robolectric has bound to
		// SurfaceView.
		surface = ((ShadowDisplaySurfaceView) Shadow.extract(view)).getDisplaySurface();
		surface.create(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		File dir = new File("target/start");
		dir.mkdirs();
		int n = 0;
		save(new File(dir, String.format("frame-%02d.png", n++)), 45);
		// An empty property splits to one blank step, skipped below; a step with no colon fails at
		// kv[1] with ArrayIndexOutOfBoundsException.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isBlank())
				continue;
			String[] kv = step.trim().split(":", 2);
			String[] a = kv[1].split(",");
			switch (kv[0]) {
			case "tap":
				touch(a, 0);
				break;
			case "hold":
				touch(a, Long.parseLong(a[2]));
				break;
			case "key":
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[0]);
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				Thread.sleep(a.length > 1 ? Long.parseLong(a[1]) : 0);
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "wait":
				Thread.sleep(Long.parseLong(a[0]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			// Two more frames than already posted means at least one whole frame begins after the
			// step, not one that was already being drawn.
			save(new File(dir, String.format("frame-%02d.png", n++)), surface.getPostedCount() + 2);
		}
		surface.destroy();
	}

	private void touch(String[] a, long millis) throws InterruptedException {
		float x = Float.parseFloat(a[0]), y = Float.parseFloat(a[1]);
		// Both events keep the same down time and the up event's time moves on by the hold, so a
		// tap has equal times.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Waits until the game has posted the given number of frames (10 s at most), then saves. */
	private void save(File file, int frames) throws Exception {
		// 500 polls of 20 ms make the 10 s limit; on time-out the last posted frame is saved
		// anyway.
		for (int i = 0; i < 500 && surface.getPostedCount() < frames; i++)
			Thread.sleep(20);
		try (OutputStream out = new FileOutputStream(file)) {
			surface.getFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
