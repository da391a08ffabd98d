package com.quatalor.core.collab.remote;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfo {
    @JsonProperty("name")
    public String deployName;
    @JsonProperty("server_url")
    public String serverUrl;
    @JsonProperty("serial_key")
    public String serialKey;

    @JsonProperty("uid")
    public String userId;

    @JsonProperty("luid")
    public String localUserId;

    @JsonProperty("cdate")
    public long createdDate;

    @JsonProperty("mdate")
    public long modifiedDate;

    @JsonIgnore
    public void reset(){

    }
}
