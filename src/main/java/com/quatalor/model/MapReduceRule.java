package com.quatalor.model;

/**
 * A rule of a map-reduce job, applied to each row of the job's CSV data: operation "increment", "set",
 * "push", "add" or "delete" on path "/database/collection/document/property[:column]" of a MongoDB
 * target, or "/property/.../property" of the JSON map of a file target; "{column}" in the path stands
 * for the row's value of that column.
 */
public class MapReduceRule {
	public String operation;
	public String path;
}
