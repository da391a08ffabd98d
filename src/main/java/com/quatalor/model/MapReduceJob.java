package com.quatalor.model;

import java.util.List;

/**
 * Content of a map-reduce item (type MongoMR): where its rows come from (sourceType "sql": the result
 * of sqlQuery on the data source sourceRef; "file": the CSV files of sourceDir matching the glob
 * filePattern), where they go (targetType "mongodb": the data source targetRef; "file": the JSON file
 * outputFile below the application home) and the rules applied to each row.
 */
public class MapReduceJob {
	public String jobId;
	public String sourceType;
	public String targetType;
	public FieldLinkRecord sourceRef;
	public FieldLinkRecord targetRef;
	public String sqlQuery;
	public String sourceDir;
	public String filePattern;
	public String outputFile;
	public List<MapReduceRule> rules;
}
