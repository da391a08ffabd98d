package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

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
	@JsonProperty("plans")
	private List<AnalysisPlan> plans = new ArrayList<AnalysisPlan>();

	/** the fields the report links as attributes */
	@JsonProperty("attribute_links")
	private List<FieldLinkRecord> attributeLinks;

	/** the type name of the content (MetadataObject.getTypeName), kept with a saved report template */
	@JsonProperty("meta_type")
	public String metaType;

	/** the report template the item was made from */
	@JsonProperty("template_uid")
	public String templateUid;

	@JsonProperty("content")
	public Object content;

	@JsonProperty("children")
	public List<ContainerItem> children;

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

	@JsonProperty("prompts")
	public Map<String, FilterCondition> getParameters() {
		return parameters;
	}

	@JsonProperty("prompts")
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

	public List<FieldLinkRecord> getAttributeLinks() {
		return attributeLinks;
	}
}
