package com.quatalor.model;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Content of a report item: its layout (the items, or sections of items), its parameters and
 * page setup, and the analyses (the container's plans) and chart data it draws on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportDefinition extends ContainerItem {
	public List<LayoutItem> items;
	public List<SectionTree> sectionGroups;
	public SectionTree tree;
	@JsonProperty("parameters")
	public List<ColumnHeader> parameters;
	/** portrait or landscape */
	public String orientation;
	public PageSetup pageSetup = new PageSetup();
	public String selectedChart;
	private List<FieldLinkRecord> chartData;
	private Map<String, Object> subItems;

	public static class PageSetup {
		/** A1, A2, A3, A4 (the default), A5, B4 or B5 */
		public String paperSize;
		public boolean fitToWidth;
	}

	/** The item of the layout (or of one of its sections) with the key, null when there is none. */
	public LayoutItem findItem(String key) {
		LayoutItem found = findItem(items, key);
		if (found == null && sectionGroups != null) {
			for (int i = 0; i < sectionGroups.size() && found == null; i++) {
				found = findItem(sectionGroups.get(i).items, key);
			}
		}
		return found;
	}

	private static LayoutItem findItem(List<LayoutItem> list, String key) {
		if (list != null) {
			for (LayoutItem item : list) {
				if (key.equals(item.key)) {
					return item;
				}
			}
		}
		return null;
	}

	@JsonIgnore
	public List<AnalysisPlan> getAnalyses() {
		return getPlans();
	}

	public List<FieldLinkRecord> getChartData() {
		return chartData;
	}

	public void setChartData(List<FieldLinkRecord> chartData) {
		this.chartData = chartData;
	}

	public Map<String, Object> getSubItems() {
		return subItems;
	}

	public void setSubItems(Map<String, Object> subItems) {
		this.subItems = subItems;
	}
}
