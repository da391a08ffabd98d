/*
 * Evaluates formula strings through FormulaEvaluator with a blank ColumnInfo2 and a row map. It
 * checks the numeric results of precedence, associativity, missing names and invalid input.
 */
package com.quatalor.formula.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.model.ColumnInfo2;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Formulas over the numeric or text values of a row: operators, precedence and missing values. */
class FormulaEvaluatorTest {

	private static double eval(String formula, Map<String, Double> row) throws Exception {
		return new FormulaEvaluator(formula, new ColumnInfo2(), row).evaluate(null, null, null);
	}

	@Test
	void precedenceAndAssociativity() throws Exception {
		Map<String, Double> none = Map.of();
		assertEquals(14.0, eval("2+3*4", none));
		assertEquals(20.0, eval("(2+3)*4", none));
		assertEquals(10.0, eval("2*3+4", none));
		// Minus and division group left: 10-4-3 is (10-4)-3=3, and 8/4/2 is (8/4)/2=1.
		assertEquals(3.0, eval("10-4-3", none));
		assertEquals(1.0, eval("8/4/2", none));
		// ^ groups right: 2^3^2 is 2^9=512, not 64. -2^2 gives 4, so unary minus binds tighter
		// than ^.
		assertEquals(512.0, eval("2^3^2", none));
		assertEquals(4.0, eval("-2^2", none));
		assertEquals(-0.5, eval("-4 + 3.5", none));
		assertEquals(1.0, eval("1e-3*1000", none));
	}

	@Test
	void missingValuesAndErrors() throws Exception {
		Map<String, Double> row = Map.of("a", 5.0);
		// An unknown name adds nothing in + and - (5+0, 0-3) but makes * NaN. Division by zero and
		// an empty group also give NaN, and a trailing 7 after a is ignored.
		assertEquals(5.0, eval("a + unknown", row));
		assertEquals(-3.0, eval("unknown - 3", row));
		assertTrue(Double.isNaN(eval("a * unknown", row)));
		assertTrue(Double.isNaN(eval("a / 0", row)));
		assertTrue(Double.isNaN(eval("()", row)));
		assertEquals(5.0, eval("a 7", row));
		// the text values of a row are read too
		assertEquals(7.0, new FormulaEvaluator("a + 2", new ColumnInfo2(), Map.of("a", "5"), null).evaluate(null, null, null));
	}
}
