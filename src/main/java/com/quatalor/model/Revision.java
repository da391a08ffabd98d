/*
 * One saved revision of a content object, as listed to the user: revision number, when and by whom
 * it was saved, and its description.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Revision {

	public @JsonProperty("revision") int revision;

	public @JsonProperty("updatedate") long modifiedDate;

	public @JsonProperty("updatedatefm") String modifiedDateText;

	public @JsonProperty("userid") String userId;

	public @JsonProperty("username") String userName;

	public @JsonProperty("description") String description;
}
