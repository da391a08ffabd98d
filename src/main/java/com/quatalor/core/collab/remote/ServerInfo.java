/*
 * Carries a remote server's description as JSON for Jackson: deploy name, URL, serial key, user
 * ids, creation and modification times, licence details, active users and server log entries.
 */
package com.quatalor.core.collab.remote;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quatalor.model.ServerLogEntry;

import java.util.List;

/**
 * Unknown properties are skipped on read and null fields are left out on write. The primitive
 * dates and user limit can never be null, so they are always written, as zero when unset.
 */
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

    // licence entries EXPIRE-DATE, CUSTOMER, CLIENT-ACCEPT and CLIENT-USER-LIMIT, and the server's build
    public String expireDate;
    public String customer;
    public String clientAccept;
    public int clientUserLimit;
    public String version;

    /** addresses and login ids active today (when the licence limits the clients) */
    public List<String> activeUsers;

    public List<ServerLogEntry> serverLogs;

    @JsonIgnore
    public void reset(){

    }
}
