package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Content of an export item (type Export): the report runs (the ids of their jobs) whose
 * exported rows belong to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportBundle extends ConnectionSettings {
	public List<Context> contexts;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Context {
		/** the job whose report run (RequestHandler.getReportContext) holds the data */
		public String contextId;
	}
}
