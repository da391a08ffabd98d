package com.quatalor.engine.formula.core;

/**
 * Base of the nodes of a parsed formula (FormulaToken).
 */
public class BaseToken {
}
