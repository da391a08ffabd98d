/*
 * Carries grid-source settings read from and written as JSON: a type, document, sheet, job and
 * content identifiers, a delimiter, and counts of rows, columns, fixed rows and fixed columns. Int
 * fields stay 0 when their key is absent.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataGridInfo {
	public @JsonProperty("type") String type;
	public @JsonProperty("docid") String docId;
	public @JsonProperty("sheetindex") int sheetIndex;
	public @JsonProperty("jobid") String jobId;
	public @JsonProperty("contentid") String contentId;
	public @JsonProperty("delimiter") String delimiter;
	public @JsonProperty("rowfixed") int rowFixed;
	public @JsonProperty("rowcnt") int rowCount;
	public @JsonProperty("colcnt") int colCount;
	public @JsonProperty("colfixed") int colFixed;
}
