/*
 * Holds one notebook cell for Jackson and keeps "source" either as a list of lines (from a JSON
 * array) or as a single string. When both are set, the lines take precedence, and getSourceText
 * adds a newline after each line. Null fields are omitted on writing, and unknown keys are ignored
 * on reading.
 */
package com.quatalor.jupyter;

import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotebookCell {
	
	@JsonProperty("cell_type")
	public String cellType = "code"; // code or markdown
	@JsonProperty("execution_count")
	public int executionCount = 1;
	@JsonProperty("metadata")
	public Map<String, Object> metadata = new HashMap<String, Object>();
	
	@JsonProperty("outputs")
	public List<Output> outputs = new ArrayList<Output>();
	
	private JsonNode sourceNode = null;
	@JsonIgnore
	private List<String> sourceLines;
	@JsonIgnore
	private String sourceText;
	
	/**
	 * Text alone gives a plain string node; with neither lines nor text the result is null, so the
	 * "source" key is omitted.
	 */
	@JsonProperty("source")
	public JsonNode getSource() {
		JsonNode node = null;
		ObjectMapper om = igcServer.objectMapper;
		
		if(sourceLines != null) {
			ArrayNode an = (ArrayNode) om.valueToTree(sourceLines);
			node = an;
		} else if(sourceText != null) {
			node = om.createObjectNode();
			node = new TextNode(sourceText);
		}
		return node;
	}
	
	@JsonProperty("source")
	public void setSource(JsonNode source) {
		this.sourceNode = source;
		
		// Null array entries are skipped; a non-array value is kept as text.
		if(source != null && source.isArray()) {
			sourceLines = new ArrayList<String>();
			for(int i = 0; i < source.size();i++) {
				if(source.get(i) != null)
					sourceLines.add(source.get(i).asText());
			}
		} else if(source != null) {
			this.sourceText = source.asText();
		}
	}
	
	@JsonIgnore
	public String getSourceText() {
		StringBuilder sb = new StringBuilder();
		
		if(sourceLines != null && !sourceLines.isEmpty()) {
			for(int i = 0; i < sourceLines.size();i++) {
				sb.append(sourceLines.get(i) + "\n");
			}
		} else if (sourceText != null) {
			sb.append(sourceText);
		}
		return sb.toString();
	}
	
	/**
	 * Sets only the text; lines read earlier by setSource still take precedence in getSourceText.
	 */
	@JsonIgnore 
	public void setSourceText(String sourceText) {
		this.sourceText = sourceText; 
	}
	
	@JsonIgnore
	public String label;
}
