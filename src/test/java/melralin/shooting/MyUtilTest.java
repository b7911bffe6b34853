/*
 * Rolls MyUtil.dice(1, 6) 2000 times, requiring every result from 1 to 6 and every face at least
 * once.
 */
package melralin.shooting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MyUtilTest {
	@Test
	public void diceGivesEveryFaceAndNoOther() {
		boolean[] seen = new boolean[7];
		for (int i = 0; i < 2000; i++) {
			int face = MyUtil.dice(1, 6);
			assertTrue(face >= 1 && face <= 6);
			seen[face] = true;
		}
		for (int face = 1; face <= 6; face++)
			assertTrue("face " + face, seen[face]);
	}
}
