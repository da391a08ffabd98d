/*
 * Groups location data under a code and parent code with four string lists for location codes,
 * sloc entries, latitudes and longitudes. The lists start empty, so they are written as empty
 * arrays rather than dropped when no data is added.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocationInfo {
	
    public @JsonProperty("code") String code;
    
    public @JsonProperty("pcode") String parentCode;
    
    public @JsonProperty("loccode") List<String> locCodes = new ArrayList<String>();
    
    public @JsonProperty("sloc") List<String> slocs = new ArrayList<String>();
    
    public @JsonProperty("lat") List<String> lats = new ArrayList<String>();
    
    public @JsonProperty("lng") List<String> lngs = new ArrayList<String>();
	
}
