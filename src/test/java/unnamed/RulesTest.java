/*
 * Checks the score tables and the 16.16 fixed-point helpers directly, once the game has reached
 * its first menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Player.start();
		Player.waitForState(5);
	}

	@Test
	public void theScoreTableKeepsTheBestTenInOrder() throws Exception {
		GameEngine engine = Player.engine();
		// Entered out of order, the scores come back sorted best first: 900, 700, 500.
		engine.insertScore(1, 500, new Image("B"));
		engine.insertScore(1, 900, new Image("A"));
		engine.insertScore(1, 700, new Image("C"));
		assertEquals(900, GameEngine.getScore(1, 0));
		assertEquals(700, GameEngine.getScore(1, 1));
		assertEquals(500, GameEngine.getScore(1, 2));
		// Slot 1 of table 1 is text 11 past each base: -4092 for names and -6140 for scores as
		// text.
		assertEquals("C", GameEngine.getText(-4092 + 11).toString());
		assertEquals("700", GameEngine.getText(-6140 + 11).toString());
		// An empty table reads 0.
		assertEquals(0, GameEngine.getScore(0, 0));
		// With three entries, a score of 0 finds no slot and a score of 1 lands in slot 3.
		assertEquals(-1, GameEngine.findScoreSlot(1, 0));
		assertEquals(3, GameEngine.findScoreSlot(1, 1));
	}

	@Test
	public void fixedPointMathsOfThePhysics() {
		// 9.0 has square root 3.0, and the vector (3, 4) has length 5.0.
		assertEquals(3 << 16, FixedMath.sqrt(9 << 16));
		assertEquals(5 << 16, new Vec3(3 << 16, 4 << 16).length());
		// mul(6.0, 0.5) is 3.0, and scaleBy(1.0, 2.0) divides to give 0.5.
		assertEquals(3 << 16, FixedMath.mul(6 << 16, 1 << 15));
		assertEquals(1 << 15, FixedMath.scaleBy(1 << 16, 2 << 16));
		// The sine of 102944 and the cosine of 205887 come within 16 units of 1.0 and -1.0.
		assertTrue(Math.abs(FixedMath.sin(102944) - 65536) < 16);
		assertTrue(Math.abs(FixedMath.cos(205887) + 65536) < 16);
		// wrap brings -1 into the range 0..16 as 16.
		assertEquals(16, FixedMath.wrap(-1, 17));
		// (3, 4) lies within a bound just over 5.0. Adding a tiny third part makes it fail against
		// exactly 5.0.
		assertTrue(FixedMath.withinRange2(3 << 16, 4 << 16, (5 << 16) + 1));
		assertFalse(FixedMath.withinRange3(3 << 16, 4 << 16, 1, 5 << 16));
	}
}
