package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A column that links to the field of another table, as a filter condition is bound to it
 * (FilterCondition.getBinding). It is described like any other column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LinkFieldEntry extends ColumnInfo2 {
	/** what a click on the field does (type 6: a link field) */
	public Link link;

	/** the action of a link field: DRILL to an item, DOC to a sheet of a report, EXTERNAL to a url */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Link {
		public String actionType;
		public String targetUid;
		public String sheet;
		public String url;
	}
}
