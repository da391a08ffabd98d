package com.quatalor.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A report run of the system monitor (igcrptlogs) with the steps of a job.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportLog {
	public String logId;
	public String jobId;
	public String userId;
	public String status;
	public String statusCode;
	public long elapsed;
	public boolean required;
	public String objectId;
	public String objectName;
	public String objectPath;
	public String createTime;
	public String updateTime;
	public String message;
	public List<ReportLogDetail> details;
}
