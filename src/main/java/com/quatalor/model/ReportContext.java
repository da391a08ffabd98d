package com.quatalor.model;

import java.util.List;

/**
 * A report run kept for its job: the report's name, its container and the plan of the sheet
 * that ran, the queries and the data the run produced.
 */
public class ReportContext {
	public String reportName;
	/** the report's content (its sheets) */
	public ContainerItem container;
	/** the analysis plan of the sheet that ran */
	public AnalysisPlan spec;
	public List<Object> queries;
	public DataSource2 dataSource;
	public Object content;
}
