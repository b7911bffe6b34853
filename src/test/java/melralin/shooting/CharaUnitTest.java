/*
 * Checks two CharaUnit constructors: the twelve-argument one, whose size the test expects to
 * follow the first and third arguments, and the one taking a master unit, whose copy should take
 * the master's values and change vx and vy only as its boolean arguments ask, leaving the master
 * as it was.
 */
package melralin.shooting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharaUnitTest {
	@Test
	public void sizeFollowsKindAndAttackPower() {
		assertEquals(32, new CharaUnit(0, null, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0).size);
		for (int atk = 0; atk <= 6; atk++)
			assertEquals(10 + 2 * atk, new CharaUnit(1, null, atk, 1, 0, 0, 0, 0, 0, 0, 0, 0).size);
		assertEquals(24, new CharaUnit(2, null, 7, 1, 0, 0, 0, 0, 0, 0, 0, 0).size);
		assertEquals(24, new CharaUnit(2, null, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0).size);
	}

	@Test
	public void copyOfMasterFlipsOnlyTheRequestedSigns() {
		CharaUnit master = new CharaUnit(null, 64, 5, 2, 1, 13, 7, 3, -2);
		CharaUnit flipped = new CharaUnit(master, 1, 10, 20, 0, 100, 480, 200, true, true);
		assertEquals(-3, flipped.vx);
		assertEquals(2, flipped.vy);
		assertEquals(10, flipped.px);
		assertEquals(5, flipped.hp);
		assertEquals(3, master.vx);
		CharaUnit asIs = new CharaUnit(master, 0, 10, 20, 0, 100, 480, 200, false, true);
		assertEquals(3, asIs.vx);
		assertEquals(2, asIs.vy);
	}
}
