/*
 * Exercises the static ScriptEvaluator helpers over a map of ParamField variables. It covers
 * turning ${name} placeholders into JEXL text, evaluating conditions with and without
 * placeholders, and evaluateChain, which is called here with null for its first three arguments.
 * The engine is strict, so unknown names and broken syntax raise JexlException rather than giving
 * false.
 */
package com.quatalor.igc.query.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.igc.meta.ParamField;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.JexlException;
import org.junit.jupiter.api.Test;

/** Conditions of a report script over its variables. */
class ScriptEvaluatorTest {

	/**
	 * Takes name/value pairs, so an odd count of arguments throws at nameValues[i + 1]; each field
	 * is keyed by its name and holds its value as text.
	 */
	private static Map<String, ParamField> vars(String... nameValues) {
		Map<String, ParamField> vars = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			ParamField field = new ParamField(2, nameValues[i]);
			field.setValue(nameValues[i + 1]);
			vars.put(nameValues[i], field);
		}
		return vars;
	}

	@Test
	void evaluatesConditionsOverVariables() {
		Map<String, ParamField> vars = vars("year", "9", "region", "north", "code", "007");
		// Only the ${...} wrappers are removed; operators, quotes and spacing stay as written.
		assertEquals("year > 3 && region == 'north'", ScriptEvaluator.toJexlExpression("${year} > 3 && ${region} == 'north'"));
		// numbers given as text compare as numbers, equality stays on the text
		assertTrue(ScriptEvaluator.evaluateCondition("${year} < '10'", vars, 0));
		assertFalse(ScriptEvaluator.evaluateCondition("${code} == '7'", vars, 0));
		// && binds before ||
		assertTrue(ScriptEvaluator.evaluateCondition("region == 'south' && year > '1' || code == '007'", vars, 0));
		// With the parentheses, the false left side decides the whole condition.
		assertFalse(ScriptEvaluator.evaluateCondition("region == 'south' && (year > '1' || code == '007')", vars, 0));
		assertTrue(ScriptEvaluator.evaluateCondition("!(region == 'south')", vars, 0));
		// a variable the condition names but the report lacks is added, without a value
		Map<String, ParamField> some = vars("year", "2024");
		// month has no value and year is 2024, so both sides are false.
		assertFalse(ScriptEvaluator.evaluateWithVars("${month} == '1' || ${year} == '2023'", some, 0));
		// The map passed in is changed in place, which is why the added name shows up here.
		assertTrue(some.containsKey("month"));
		// the strict engine refuses an unknown variable and a malformed condition
		assertThrows(JexlException.class, () -> ScriptEvaluator.evaluateCondition("quarter > 1", vars, 0));
		assertThrows(JexlException.class, () -> ScriptEvaluator.evaluateCondition("year > ", vars, 0));
	}

	@Test
	void aChainHoldsWhenEachVariableHasItsValue() throws Exception {
		Map<String, ParamField> vars = vars("region", "north", "year", "2024");
		// region is north and year has a value, so the chain holds.
		assertTrue(ScriptEvaluator.evaluateChain(null, null, null, "${region} = 'north' ${year}", vars, "app", 0));
		// region is north, not south, so the chain fails.
		assertFalse(ScriptEvaluator.evaluateChain(null, null, null, "${region} = 'south'", vars, "app", 0));
		// A chain that names no variable is false.
		assertFalse(ScriptEvaluator.evaluateChain(null, null, null, "no variable", vars, "app", 0));
	}
}
