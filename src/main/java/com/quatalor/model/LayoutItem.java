package com.quatalor.model;

import com.quatalor.report.table.ChartExtent;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An item placed on a report's layout (label, datagrid, chart or image) with its bounds, its
 * text and values, and the image, chart or data content it shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LayoutItem {
	public int id;
	public String key;
	/** label, datagrid, chart or image */
	public String type;
	public String dataKey;
	public float left;
	public float top;
	public float width;
	public float height;
	public float minHeight;
	public float offsetX;
	public float offsetY;
	public float offsetTop;
	public boolean hidden;
	public boolean locked;
	public boolean collapsed;
	public boolean bordered;
	public String text;
	public List<CellValue> values;
	public String fileName;
	/** png, svg or jpg */
	public String imageFormat;
	/** format of a chart's content: png, svg or html_json */
	public String format;
	/** how data is encoded: html_json gives the table of getTable */
	public String encoding;
	public List<CellValue> errors;
	public ColumnInfo style;
	/** the result grid a datagrid shows */
	public ItemSource itemSource;
	private String content;
	private String imageData;
	private String data;
	private ChartExtent table;

	/** the chart's image (Base64 png or svg text) */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** the image's Base64 content */
	public String getImageData() {
		return imageData;
	}

	public void setImageData(String imageData) {
		this.imageData = imageData;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public ChartExtent getTable() {
		return table;
	}

	public void setTable(ChartExtent table) {
		this.table = table;
	}
}
