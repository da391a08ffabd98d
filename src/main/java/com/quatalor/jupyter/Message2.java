/*
 * Envelope for one kernel message sent over the socket, written by Jackson with null fields left
 * out. setHeader fills the header and makes sure content and parentHeader exist as empty JSON
 * objects. That is what lets callers cast content to ObjectNode and add fields right afterwards.
 */
package com.quatalor.jupyter;

import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Message2 {

    @JsonProperty("header")
    public MessageHeader header = new MessageHeader();

    @JsonProperty("content")
    public JsonNode content;

    @JsonProperty("channel")
    public String channel = "shell";

    @JsonProperty("parent_header")
    public JsonNode parentHeader;

    @JsonProperty("metadata")
    public Map< String, Object > metadata = new HashMap<>();

    @JsonProperty("buffers")
    public List< Object > buffers = new ArrayList<>();
    
    /**
     * Separate from header.msgType; setHeader fills only the header one.
     */
    @JsonProperty("msg_type")
    public String msgType;

    /**
     * Username and protocol version are fixed values. Existing content is kept, so fields added
     * before a second call survive it.
     */
    @JsonIgnore
    public void setHeader(String id, String type, String sessionId) {

        header.msgId = id;
        header.msgType = type;
        header.session = sessionId;
        header.username = "username";
        header.version = "5.2";

        ObjectMapper o = igcServer.objectMapper;

        if (content == null)
            content = o.createObjectNode();

        if (parentHeader == null)
            parentHeader = o.createObjectNode();
    }
}
