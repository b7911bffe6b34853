/*
 * Drives FPSManager with real sleeps: the target is reported until a second is measured, a frame
 * 200 ms late gets a zero sleep and the one after a positive sleep, and frames 100 ms apart
 * measure under 20.
 */
package melralin.shooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FPSManagerTest {
	@Test
	public void keepsTheTargetUntilMeasuredAndNeverAsksForANegativeSleep() throws Exception {
		FPSManager fps = new FPSManager(30);
		assertEquals(30f, fps.getFps(), 0f);
		long sleep = fps.state();
		assertTrue(sleep > 0 && sleep <= 1000000000L / 30);
		Thread.sleep(200);		// a late frame
		assertEquals(0, fps.state());
		assertTrue(fps.state() > 0);	// and the next is paced again, not hurried
		long end = System.nanoTime() + 1300000000L;
		while (System.nanoTime() < end) {		// frames that take 100 ms or more
			fps.state();
			Thread.sleep(100);
		}
		assertTrue(fps.getFps() > 0 && fps.getFps() < 20);
	}
}
