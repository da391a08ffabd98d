/*
 * Holds a controller script specification that Jackson reads from and writes to JSON, ignoring
 * unknown properties. Setters normalize input as it arrives. Intent is trimmed and lowercased, and
 * the Java class name is trimmed. Each of the six code sections (java source, import and extra, ui
 * layout, script and screen) is collapsed from a list of lines into one newline-joined string.
 * That string is passed through CommonUtil.encodeIfNeeded and kept as a single-element list.
 * Getters return the stored form unchanged, so writing the object back to JSON emits these
 * collapsed single-element lists rather than the original lines.
 */
package com.quatalor.model;

import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ControllerSpec {
    @JsonProperty("name")
    public String scriptName;

    /**
     * Kept private so every value passes through setIntent; a JSON intent of " Chart " is stored
     * as "chart".
     */
    private String intent;

    @JsonProperty("description")
    public String description;

    @JsonProperty("mod_type")
    public String modType;

    private String javaClass;
    private List<String> javaSource=null;
    private List<String> javaImport=null;
    private List<String> javaExtra=null;
    private List<String> uiLayout=null;
    private List<String> uiScript=null;
    private List<String> uiScreen=null;

    /**
     * Unlike the named code sections, entries here are stored exactly as deserialized, with no
     * joining or encoding; the map starts empty rather than null.
     */
    @JsonProperty("code_parts")
    public Map<String,List<String>> codeParts=new HashMap();

    @JsonProperty("params")
    public List<ColumnHeader> params;

    @JsonProperty("intent")
    public String getIntent() {
        return intent;
    }

    @JsonProperty("intent")
    public void setIntent(String intent) {
        // Null is allowed and stored as null; only non-null values are normalized.
        if(intent!=null)
            intent=intent.trim().toLowerCase();
        this.intent = intent;
    }

    @JsonProperty("java_class")
    public String getJavaClass() {
        return javaClass;
    }

    @JsonProperty("java_class")
    public void setJavaClass(String javaClass) {
        if(javaClass!=null)
            javaClass=javaClass.trim();
        this.javaClass = javaClass;
    }

    @JsonProperty("java_source")
    public List<String> getJavaSource() {
        return javaSource;
    }

    @JsonProperty("java_source")
    public void setJavaSource(List<String> javaSource) {
        // Cleared first so that a null or empty input replaces any earlier value instead of
        // leaving it in place.
        this.javaSource = null;
        if(javaSource!=null&&!javaSource.isEmpty()){
            // StringUtils.join writes null elements as empty text, so ["a", null, "b"] joins to
            // "a\n\nb"; a list such as [""] or [null] joins to an empty string and leaves the
            // field null.
            String tmp=StringUtils.join(javaSource.toArray(), '\n');
            if(tmp!=null&&!tmp.isEmpty()){
                this.javaSource=new ArrayList<>();
                // The stored list always holds exactly one element, whatever the input length;
                // e.g. ["int x;", "x=1;"] is stored as one entry built from "int x;\nx=1;".
                this.javaSource.add(CommonUtil.encodeIfNeeded(tmp));
            }
        }
    }

    @JsonProperty("java_import")
    public List<String> getJavaImport() {
        return javaImport;
    }

    @JsonProperty("java_import")
    public void setJavaImport(List<String> javaImport) {
        // Same collapse as setJavaSource: cleared, joined with newlines, encoded, then stored as a
        // one-element list or left null.
        this.javaImport = null;
        if(javaImport!=null&&!javaImport.isEmpty()){
            String tmp=StringUtils.join(javaImport.toArray(), '\n');
            if(tmp!=null&&!tmp.isEmpty()){
                this.javaImport=new ArrayList<>();
                this.javaImport.add(CommonUtil.encodeIfNeeded(tmp));
            }
        }
    }

    @JsonProperty("java_extra")
    public List<String> getJavaExtra() {
        return javaExtra;
    }

    @JsonProperty("java_extra")
    public void setJavaExtra(List<String> javaExtra) {
        // Same collapse as setJavaSource; an empty or all-empty list leaves the field null.
        this.javaExtra = null;
        if(javaExtra!=null&&!javaExtra.isEmpty()){
            String tmp=StringUtils.join(javaExtra.toArray(), '\n');
            if(tmp!=null&&!tmp.isEmpty()){
                this.javaExtra=new ArrayList<>();
                this.javaExtra.add(CommonUtil.encodeIfNeeded(tmp));
            }
        }
    }

    @JsonProperty("ui_layout")
    public List<String> getUiLayout() {
        return uiLayout;
    }

    @JsonProperty("ui_layout")
    public void setUiLayout(List<String> uiLayout) {
        // Same collapse as setJavaSource, producing a single encoded entry or null.
        this.uiLayout = null;
        if(uiLayout!=null&&!uiLayout.isEmpty()){
            String tmp=StringUtils.join(uiLayout.toArray(), '\n');
            if(tmp!=null&&!tmp.isEmpty()){
                this.uiLayout=new ArrayList<>();
                this.uiLayout.add(CommonUtil.encodeIfNeeded(tmp));
            }
        }
    }

    @JsonProperty("ui_script")
    public List<String> getUiScript() {
        return uiScript;
    }

    @JsonProperty("ui_script")
    public void setUiScript(List<String> uiScript) {
        // Same collapse as setJavaSource, producing a single encoded entry or null.
        this.uiScript = null;
        if(uiScript!=null&&!uiScript.isEmpty()){
            String tmp=StringUtils.join(uiScript.toArray(), '\n');
            if(tmp!=null&&!tmp.isEmpty()){
                this.uiScript=new ArrayList<>();
                this.uiScript.add(CommonUtil.encodeIfNeeded(tmp));
            }
        }
    }

    @JsonProperty("ui_screen")
    public List<String> getUiScreen() {
        return uiScreen;
    }

    @JsonProperty("ui_screen")
    public void setUiScreen(List<String> uiScreen) {
        // Same collapse as setJavaSource, producing a single encoded entry or null.
        this.uiScreen = null;
        if(uiScreen!=null&&!uiScreen.isEmpty()){
            String tmp=StringUtils.join(uiScreen.toArray(), '\n');
            if(tmp!=null&&!tmp.isEmpty()){
                this.uiScreen=new ArrayList<>();
                this.uiScreen.add(CommonUtil.encodeIfNeeded(tmp));
            }
        }
    }
}
