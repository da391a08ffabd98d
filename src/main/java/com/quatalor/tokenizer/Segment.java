/*
 * Holds one scanned piece of text as a leading prefix in name plus a value; toString rebuilds that
 * text, with a set alias replacing the value and hidden turning the whole result into an empty
 * string.
 */
package com.quatalor.tokenizer;

public class Segment {

	protected final String name;
	protected final String value;
	
	protected String alias;
	
	protected boolean hidden;
	
	
	
	public Segment(String name, String value) {
		this.name =  name;
		this.value = value;
	}
	
	
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}



	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}



	@Override
	public String toString() {
		if(hidden) {
			return "";
		}
		
		if(alias!=null) {
			return name+alias;
		}
		
		return name+value;
	}



	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

}
