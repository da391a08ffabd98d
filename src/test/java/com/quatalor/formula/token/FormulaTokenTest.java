/*
 * Builds FormulaToken trees by hand and checks how toSql writes string, variable and field leaves,
 * operators and functions defined by a TokenDef. It also checks whether containsAggregate finds an
 * aggregate among the children.
 */
package com.quatalor.formula.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.engine.formula.model.FieldRef;
import com.quatalor.engine.formula.model.TokenDef;

import org.junit.jupiter.api.Test;

/** A parsed formula written back as SQL. */
class FormulaTokenTest {

	private static FormulaToken leaf(int type, String text, FieldRef field) {
		FormulaToken t = new FormulaToken();
		t.nodeType = type;
		t.text = text;
		t.fieldRef = field;
		return t;
	}

	private static FormulaToken field(String name, String sql) {
		return leaf(FormulaToken.TYPE_FIELD, null, new FieldRef(name, sql));
	}

	private static FormulaToken call(TokenDef def, FormulaToken... children) {
		FormulaToken t = leaf(FormulaToken.TYPE_FUNCTION, null, null);
		t.tokenDef = def;
		t.children.addAll(java.util.List.of(children));
		return t;
	}

	@Test
	void writesOperandsOperatorsAndFunctionsAsSql() {
		// String text is trimmed and its double quotes dropped. The single quote inside is
		// doubled, the escape for a single-quoted SQL literal.
		assertEquals("'it''s'", leaf(FormulaToken.TYPE_STRING, " \"it's\" ", null).toSql());
		assertEquals("${region}", leaf(FormulaToken.TYPE_VARIABLE, "region", null).toSql());
		// A field with a name prints as the bracketed name, and only a null name falls back to its
		// SQL expression.
		assertEquals("[amount]", field("amount", "t.amount").toSql());
		assertEquals("t.amount", field(null, "t.amount").toSql());

		TokenDef plus = new TokenDef("+", 2, 2, null);
		// Every child is joined by the operator, so three operands give a+b+c rather than only the
		// first two.
		assertEquals("[a] + [b] + [c]", call(plus, field("a", null), field("b", null), field("c", null)).toSql());
		// IN writes the first child before the keyword and the rest quoted inside parentheses,
		// separated by commas with no spaces.
		assertEquals("[a] IN ('x','y')", call(new TokenDef("IN", 1, -1, null), field("a", null),
				leaf(FormulaToken.TYPE_STRING, "x", null), leaf(FormulaToken.TYPE_STRING, "y", null)).toSql());
		assertEquals("[a] BETWEEN [b] AND [c]", call(new TokenDef("BETWEEN", 1, 3, null), field("a", null),
				field("b", null), field("c", null)).toSql());
		// Here the fourth TokenDef argument is the text written after the single operand.
		assertEquals("[a] IS NULL", call(new TokenDef("IS NULL", 1, 1, " IS NULL"), field("a", null)).toSql());

		FormulaToken distinct = call(new TokenDef("COUNT_DISTINCT", 4, 1, null), field("a", null));
		// No space separates DISTINCT from the bracketed field.
		assertEquals("COUNT(DISTINCT[a])", distinct.toSql());
		// SUM_SQUARES is written as its fourth argument SUM applied to the operand times itself,
		// each factor in parentheses.
		assertEquals("SUM(([a])*([a]))", call(new TokenDef("SUM_SQUARES", 4, 1, "SUM"), field("a", null)).toSql());
		assertEquals("CASE WHEN [a], [b] END", call(new TokenDef("CASE", 7, 1, null),
				call(new TokenDef("WHEN", 7, 2, null), field("a", null)), field("b", null)).toSql());
		assertEquals("ROUND([a],[b])", call(new TokenDef("ROUND", 9, 2, null), field("a", null), field("b", null)).toSql());

		// A COUNT_DISTINCT child makes the enclosing + an aggregate, while two plain fields don't.
		assertTrue(call(plus, field("a", null), distinct).containsAggregate());
		assertFalse(call(plus, field("a", null), field("b", null)).containsAggregate());
	}
}
