package com.quatalor.model;

/**
 * A column of a pivot computed from the other columns of its row (type 18).
 */
public class ComputedColumn extends ColumnInfo2 {
}
