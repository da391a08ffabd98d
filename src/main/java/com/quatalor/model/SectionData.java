package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Content of a hierarchy item: the fields of its levels, which take the place of a link to the
 * hierarchy in a report's fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionData {
	private List<FieldLinkRecord> items = new ArrayList<FieldLinkRecord>();

	public List<FieldLinkRecord> getItems() {
		return items;
	}

	public void setItems(List<FieldLinkRecord> items) {
		this.items = items;
	}
}
