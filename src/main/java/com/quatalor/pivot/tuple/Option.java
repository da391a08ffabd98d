package com.quatalor.pivot.tuple;

/**
 * A display option of a crosstab (CrossTab.options).
 */
public class Option {
}
