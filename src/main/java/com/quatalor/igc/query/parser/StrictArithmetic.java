/*
 * The arithmetic of the JEXL engines that turn item values into display text (ExpressionValue,
 * ElementValue). It is the plain JEXL arithmetic in its strict, non-lenient mode: a null operand
 * is an error rather than being taken as 0 or "".
 */
package com.quatalor.igc.query.parser;

import org.apache.commons.jexl2.JexlArithmetic;

public class StrictArithmetic extends JexlArithmetic {

	public StrictArithmetic() {
		super(false);
	}
}
