package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content of a report item, the container of the analysis sheets whose cells are loaded for it
 * (AnalysisPlan.cellFactory, passed on to FieldLoader.load).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContainerItem extends ConnectionSettings {
	/** the analysis sheets of the report */
	private List<AnalysisPlan> plans = new ArrayList<AnalysisPlan>();
	/** the report's prompt values by field name */
	private Map<String, FilterCondition> parameters;
	/** the layout the sheets are placed on */
	private Object layout;
	/** the data models the report's sheets read */
	private List<FieldLinkRecord> relations;

	public List<AnalysisPlan> getPlans() {
		return plans;
	}

	public void setPlans(List<AnalysisPlan> plans) {
		this.plans = plans;
	}

	public Map<String, FilterCondition> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, FilterCondition> parameters) {
		this.parameters = parameters;
	}

	public List<FieldLinkRecord> getRelations() {
		return relations;
	}

	public void setRelations(List<FieldLinkRecord> relations) {
		this.relations = relations;
	}

	public Object getLayout() {
		return layout;
	}

	public void setLayout(Object layout) {
		this.layout = layout;
	}
}
