/*
 * The arithmetic of the JEXL engine behind ScriptEvaluator. Script variables reach the engine as
 * text (the formatted or raw values of the parameters), so two texts that both read as numbers
 * are ordered as numbers by <, <=, > and >=: "9" < "10" holds, where plain JEXL would compare the
 * texts character by character. Equality and every other operation stay those of the strict JEXL
 * arithmetic, so "007" == "7" is false.
 */
package com.quatalor.igc.query.parser;

import java.math.BigDecimal;

import org.apache.commons.jexl2.JexlArithmetic;

public class ScriptArithmetic extends JexlArithmetic {

	public ScriptArithmetic() {
		super(false);
	}

	@Override
	protected int compare(Object left, Object right, String operator) {
		if (!"==".equals(operator) && left instanceof String && right instanceof String) {
			BigDecimal l = toNumber((String) left);
			BigDecimal r = toNumber((String) right);
			if (l != null && r != null) {
				return l.compareTo(r);
			}
		}
		return super.compare(left, right, operator);
	}

	/**
	 * The number a text reads as, or null when it is no number.
	 */
	private static BigDecimal toNumber(String text) {
		try {
			return new BigDecimal(text.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
