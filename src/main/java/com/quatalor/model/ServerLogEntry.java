/*
 * One entry of the server's own log (igcserver): the name, the text and when it was written.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerLogEntry {

	/** igcserver.pname */
	public String name;

	/** igcserver.content */
	public String content;

	/** igcserver.mdate, and its text in the format of the session */
	public long modifiedDate;
	public String modifiedDateText;
}
