/*
 * Builds a form field description from an XML node: the constructor copies name, displayname,
 * fieldname, optional and type from the node's properties, then turns each value child of the
 * first values child into a FieldOption code/value pair. Jackson writes the public fields under
 * the given JSON names, while loaded stays out of the JSON and tells whether parsing finished
 * without an exception.
 */
package com.quatalor.authorization;

import com.quatalor.utility.NodeUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Node;

public class FormField {
	

	
	public class FieldOption{
		
		@JsonProperty("code")  
		public String code = "";
		@JsonProperty("value")  
		public String value = "";
		
		
		/**
		 * An absent code or value makes getProperty return null and toString throw, and that
		 * exception ends the enclosing FormField constructor in its catch.
		 */
		public FieldOption(Node option) {
			Properties optionProp = NodeUtil.toProperties(option);
			code = optionProp.getProperty("code").toString();
			value  = optionProp.getProperty("value").toString();		
			
		}
		 
	
	}
	
	@JsonProperty("name")  
	public String name;
	
	@JsonProperty("displayname")  
	public String displayName;
	
	@JsonProperty("fieldname")  
	public String fieldName;
	
	
	@JsonProperty("optional")  
	public boolean optional=false;
	
	
	@JsonProperty("type")  
	public String type;
	

	/**
	 * Set true only after every step of the constructor ran; after a failure the other fields may
	 * be partly filled.
	 */
	@JsonIgnore
	public boolean loaded=false;
	
	@JsonProperty("values")  
	public ArrayList<FieldOption>values;
	
	public FormField(Node field){
		
		try{
			 values = new ArrayList<FieldOption>();;
			Properties fieldProp = NodeUtil.toProperties(field);
			name = fieldProp.getProperty("name").toString();
			displayName  = fieldProp.getProperty("displayname").toString();		
			// Only the exact text true makes the field optional; an absent value, TRUE or yes all
			// give false.
			optional = "true".equals(fieldProp.getProperty("optional"));
			fieldName = fieldProp.getProperty("fieldname").toString();
			type = fieldProp.getProperty("type");
			
			if(field.hasChildNodes()) {
				
				
				for(int i=0;i<field.getChildNodes().getLength();i++) {
									
						
					Node valuesListNode = field.getChildNodes().item(i);
					if(valuesListNode!=null && valuesListNode.getNodeName().equals("values")){
						
								if(valuesListNode!=null&&valuesListNode.hasChildNodes()){
								
									for(int j=0;j<valuesListNode.getChildNodes().getLength();j++) {
										 Node option = valuesListNode.getChildNodes().item(j);
										 // Text and other children between the value elements are
										 // skipped by the name check.
										 if(option.getNodeName().equals("value")) {
											
											FieldOption filedOption = new FieldOption(option);
											values.add(filedOption);
										 }
									}	
							
								}
								// Leaves the loop after the first values child, so later values
								// siblings are never read.
								break;
					}
				}
				
				
			}
			
			
			loaded= true;
		}
		catch(Exception e ) {
			
			loaded= false;
		}
		
		
		
	
	}
}
