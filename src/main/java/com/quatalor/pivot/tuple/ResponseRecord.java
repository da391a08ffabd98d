/*
 * Carries one response row and its display fields, tied to a ColumnInfo survey; each constructor
 * starts with an empty counts map.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.model.ColumnInfo;
import com.quatalor.model.FilterCondition;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ResponseRecord
{
	public int position;
	public String name;
	public Calendar timestamp;
	public double score = Double.NaN;
	public FilterCondition answers;
	public int sequence = 0;
	public boolean complete = false;
	public ColumnInfo survey;
	public int total = 0;
	public Map<String, Integer> counts;
	public String display;
	public String code;
	public String value;
	public String sort;
	public String label;
	public String source;
	public String hint;
	public int attempts = 0;
	
	public ResponseRecord(ColumnInfo survey)
	{
		this.survey = survey;
		this.counts = new HashMap<String, Integer>();
	}
	
	public ResponseRecord(ColumnInfo survey, SurveyItem item)
	{
		this.survey = survey;
		// The item's label becomes code and its text becomes value, the fields
		// ColorMap.fillTemplate reads.
		this.code = item.label;
		this.value = item.text;
		this.counts = new HashMap<String, Integer>();
	}
	
	public static ResponseRecord copy(ResponseRecord from)
	{
		// Copies only survey, code, value, timestamp, source and name. counts starts empty, score
		// stays NaN, the other fields keep their defaults, and the Calendar object is shared, not
		// cloned.
		ResponseRecord record = new ResponseRecord(from.survey);
		record.code = from.code;
		record.value = from.value;
		record.timestamp = from.timestamp;
		record.source = from.source;
		record.name = from.name;
		
		return record;
	}
}
