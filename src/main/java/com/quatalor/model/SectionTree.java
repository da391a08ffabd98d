package com.quatalor.model;

import java.util.List;

/**
 * A section (tab) of a report layout: its name and the items placed on it.
 */
public class SectionTree {
	public String name;
	public List<LayoutItem> items;
}
