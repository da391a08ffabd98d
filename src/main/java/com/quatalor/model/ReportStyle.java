/*
 * The report style option of a tenant (igcappoption of type "ReportStyle", XML <item> or JSON):
 * its style themes (item/themes/Styles, each named) and its other settings, which are kept as
 * read so that the style is written out whole.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportStyle {

	/** the style themes, base_theme first */
	@JsonProperty("themes")
	@JacksonXmlElementWrapper(localName = "themes")
	@JacksonXmlProperty(localName = "Styles")
	public List<Theme> entries;

	/** the views of the style (a pivot takes the one it names, else the first) */
	@JsonProperty("views")
	public List<ColumnList> views;

	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getSettings() {
		return settings;
	}

	@JsonAnySetter
	public void setSetting(String name, Object value) {
		settings.put(name, value);
	}

	/**
	 * A style theme: its name and its styles, kept as read.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Theme {

		@JsonProperty("name")
		public String name;

		private final Map<String, Object> styles = new LinkedHashMap<String, Object>();

		@JsonAnyGetter
		public Map<String, Object> getStyles() {
			return styles;
		}

		@JsonAnySetter
		public void setStyle(String name, Object value) {
			styles.put(name, value);
		}
	}
}
