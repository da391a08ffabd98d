/*
 * The report style option of a tenant (igcappoption of type "ReportStyle", XML <item> or JSON):
 * its style themes (item/themes/Styles, each named) and its other settings, which are kept as
 * read (see JsonOptions) so that the style is written out whole.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportStyle extends JsonOptions {

	/** the style themes, base_theme first */
	@JsonProperty("themes")
	@JacksonXmlElementWrapper(localName = "themes")
	@JacksonXmlProperty(localName = "Styles")
	public List<Theme> entries;

	/** the views of the style (a pivot takes the one it names, else the first) */
	@JsonProperty("views")
	public List<ColumnList> views;

	/**
	 * A style theme: its name and its styles, kept as read (see JsonOptions).
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Theme extends JsonOptions {

		@JsonProperty("name")
		public String name;
	}
}
