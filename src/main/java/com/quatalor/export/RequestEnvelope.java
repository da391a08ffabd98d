/*
 * Carries one message to the remote server as JSON. ack names the action, payload and mbody hold
 * string values, and the session and mts tokens travel alongside, with null ones omitted.
 */
package com.quatalor.export;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestEnvelope {
  @JsonProperty("ack")
  public String     ack;

  @JsonProperty("payload")
  public Map<String, String> payload  = new HashMap<String, String>();

  @JsonProperty("mbody")
  public Map<String, String> body   = new HashMap<String, String>();

  @JsonProperty("session_key")
  public String     sessionKey;
  @JsonProperty("_mts_")
  public String     mtsToken;

  /**
   * Empties ack and both maps for reuse but keeps both tokens.
   */
  @JsonIgnore
  public void reset() {
    this.ack = null;
    this.payload.clear();
    this.body.clear();
  }

}
