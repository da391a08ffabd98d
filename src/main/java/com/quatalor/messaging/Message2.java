/*
 * Data carrier for one websocket message, mapped to JSON with short property names such as "id",
 * "gid" and "mts". Null fields are left out when written, and unknown properties are ignored when
 * read. readFrom fills an instance from an already parsed tree, choosing the Java type of content
 * from meta_type. generateRequestId makes fresh ids. SessionRegistry serialises these objects with
 * the same shared server ObjectMapper that readFrom uses.
 */
package com.quatalor.messaging;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

/**
 * web socket message
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message2 {
    @JsonProperty(value = "application")
    public String application;

    @JsonProperty(value = "action")
    public String action;

    @JsonProperty(value = "id")
    public String requestId;

    @JsonProperty(value = "status")
    public String status;

    @JsonProperty(value = "content")
    public Object content;

    @JsonProperty(value = "gid")
    public String groupId;

    @JsonProperty(value = "mts")
    public String timestamp;

    @JsonProperty(value = "sid")
    public String sessionId;

    @JsonProperty(value = "token")
    public String token;

    @JsonProperty(value = "meta_type")
    public String metaType;

    @JsonIgnore
    public static String generateRequestId() {
        // Stripping the hyphens from a random UUID turns its 36 characters into 32 hex digits.
        String uuid = UUID.randomUUID().toString();
        return CommonUtil.regexReplace(uuid, "-", "");
    }

    @JsonIgnore
    public void readFrom(JsonNode node) throws GenericException {
        // application, action and id are required: if a key is missing, node.get returns null and
        // the call throws NullPointerException, which is not wrapped in GenericException.
        this.application = node.get("application").asText();
        this.action = node.get("action").asText();
        this.requestId = node.get("id").asText();
        // Absent optional fields become null, so writing the message back leaves them out again.
        this.status = node.has("status") ? node.get("status").asText() : null;
        this.groupId = node.has("gid") ? node.get("gid").asText() : null;
        this.timestamp = node.has("mts") ? node.get("mts").asText() : null;
        this.sessionId = node.has("sid") ? node.get("sid").asText() : null;
        this.token = node.has("token") ? node.get("token").asText() : null;
        this.metaType = node.has("meta_type") ? node.get("meta_type").asText() : null;
        // With no content key, content keeps whatever value it already had.
        if (node.has("content")) {
            try {
                ObjectMapper mapper = igcServer.objectMapper;
                // meta_type picks a concrete content class through ActionRequest.getContentType;
                // without meta_type, content becomes a generic Map.
                if (this.metaType != null) {
                    Class<?> clazz = ActionRequest.getContentType(this.metaType);

                    this.content = mapper.treeToValue(node.get("content"), clazz);

                } else {
                    this.content = mapper.treeToValue(node.get("content"), Map.class);

                }
            } catch (Exception ex) {
                // Any conversion failure is rethrown wrapped in GenericException.
                throw new GenericException(ex);
            }
        }
    }
}
