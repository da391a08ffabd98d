package com.quatalor.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The report templates and style themes a report can take.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportTemplateInfo {
	public String defaultTemplate;
	public List<ColumnHeader> templates;
	public List<ColumnHeader> themes;
}
