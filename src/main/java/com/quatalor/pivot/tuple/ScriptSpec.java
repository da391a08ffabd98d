/*
 * What an R script of a pivot runs on: its columns, the dimensions first and then the measures,
 * whose names RSessionManager puts in place of the @column_n@ and @dimension_n@ tags.
 */
package com.quatalor.pivot.tuple;

public class ScriptSpec {

	/** one column of the data the script gets */
	public static class ColumnSpec {

		public String name;

		/** a measure (else a dimension) */
		public boolean measure;
	}
}
