/*
 * Defines a table with its fields and the tables it joins for JSON, and normalizes its external
 * name when it is read or defaulted.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableDef{
    public static final int STATUS_VALUE_1=1;
    public static final int STATUS_VALUE_2=2;
    public static final int STATUS_VALUE_3=3;

    @JsonProperty(value="status")
    public int status;

    @JsonProperty(value="name")
    public String name;

    private String externalName;

    /** how the table's last sync ended: empty, or the error it stopped at */
    @JsonProperty(value="status_message")
    private String statusMessage;

    @JsonProperty(value="updatedtime")
    public long updatedTime;

    @JsonProperty(value="fields")
    public List<ColumnDef> fields=new ArrayList();

    @JsonProperty(value="join_tables")
    public List<String> joinTables=new ArrayList();

    @JsonProperty(value="external_name")
    public void setExternalName(String externalName){
        this.externalName=externalName;
    }

    @JsonProperty(value="external_name")
    public String getExternalName(){
        // Normalizes on read and saves the result back: " T1 " becomes "T1", and a blank value
        // becomes null.
        if(externalName!=null){
            externalName=externalName.trim();
            if(externalName.isEmpty())
                externalName=null;
        }
        return externalName;
    }

    @JsonProperty(value="status_message")
    public void setStatusMessage(String statusMessage){
        this.statusMessage=statusMessage;
    }

    public void applyDefaultExternalName(String prefix){
        // Checks the raw field, so a blank value not yet read through the getter counts as set.
        // Prefix "APP" and name "orders" give "APP_ORDERS", while an empty prefix gives "ORDERS";
        // prefix and name must be non-null.
        if(externalName==null)
            externalName=prefix+(prefix.isEmpty()?"":"_")+name.toUpperCase();
    }
}
