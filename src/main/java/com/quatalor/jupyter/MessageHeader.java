/*
 * Maps a Jupyter message header to its snake_case JSON keys, such as msg_id and msg_type; unknown
 * keys are ignored when reading and null fields are omitted when writing.
 */
package com.quatalor.jupyter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageHeader {
	@JsonProperty("msg_id")
	public String msgId;
	@JsonProperty("msg_type")
	public String msgType;
	@JsonProperty("session")
	public String session;
	@JsonProperty("username")
	public String username;
	@JsonProperty("version")
	public String version;
	
	@JsonProperty("date")
	public String date;
}
