/*
 * Parses a group specification string into a name, a numeric index and key/value properties, and
 * sorts report rows into row groups keyed by the values in chosen columns. Groups are kept both in
 * a map for lookup and in a list in the order they were first seen, which getGroups returns. The
 * XWPF paragraph and body-element fields hold Word document parts for the section and for each
 * group.
 */
package com.quatalor.report.export;

import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public class GroupSection {
    public XWPFParagraph firstParagraph = null;
    public XWPFParagraph lastParagraph = null;
    
    public String name;
    public int index = 0;
    public final Map<String, String> properties = new HashMap<>();
    public final List<IBodyElement> bodyElements = new ArrayList<>();
    
    private final Map<String, GroupSection.RowGroup> groups = new HashMap<>();
    private final List<GroupSection.RowGroup> groupsOrdered = new ArrayList<>();
    
    /**
     * For example, "grp_3,sort=asc" gives the name "grp_3", the property sort=asc and the index 3.
     * Tokens without "=", or starting with "=", are ignored, and a repeated key keeps its last
     * value.
     */
    public void parseSpec(String spec) {
        
        /* The spec is "name,key=value,..."; without a comma it is only the name. */
        if(spec.indexOf(",") > 0) {
            String gpn = spec.substring(0, spec.indexOf(","));
            String aux = spec.substring(spec.indexOf(",") + 1);
            
            this.name = gpn;
             
            String[] tokens = aux.split(",");
            
            String token;
            for(int i = 0; i < tokens.length; i++) {
                token = tokens[i];
                
                if(token.indexOf("=") > 0) {
                    String key = token.substring(0, token.indexOf("="));
                    String value = token.substring(token.indexOf("=") + 1);
             
                    this.properties.put(key, value);
                }
            }
            
            
        } else {
            this.name = spec;
            
        }
        
        // the index is the number after the last underscore of the name
        this.index = CommonUtil.parseIntOrMinusOne(this.name.substring(this.name.lastIndexOf("_") + 1));
    }
    
    /**
     * Adds a row to the group whose key joins the raw texts of the group-by columns with ";". For
     * example, "EU" and "2020" give the key "EU;2020". A null index array puts every row into one
     * "__all__" group.
     */
    public void addRowToGroup(List<ReportCell> cells, int[] groupByIdx) {
        String key = null;
        RowGroup r = null;
        
        if(groupByIdx != null) {
            
            // Concat values
            String value;
            for(int i = 0; i < groupByIdx.length; i++) {
                ReportCell rc = cells.get(groupByIdx[i]);
                value = rc.getRawText();

                if(i == 0)
                key = value;
                
                else
                key = key + ";" + value;

            }
            
        } else {
            key = "__all__";

        }
        
        // A new key creates a group and adds it to the end of the ordered list, so the groups keep
        // the order in which their first row arrived.
        if(!this.groups.containsKey(key)) {
            
            r = new RowGroup();
            this.groups.put(key, r);
            this.groupsOrdered.add(r);
            
        } else {
            r = this.groups.get(key);
            
        }
        
        r.addRow(cells);
    }
    
    /**
     * This is the live list itself, so any change the caller makes to it changes the section's
     * groups.
     */
    public List<RowGroup> getGroups() { return this.groupsOrdered;}
    
    /**
     * Holds the rows of one group in the order they were added, together with the body elements
     * set for the group later.
     */
    public class RowGroup {
        public final List<List<ReportCell>> rows = new ArrayList<>();
        public List<IBodyElement> bodyElements = null;
        
        public void addRow(List<ReportCell> row) {
            this.rows.add(row);
        }
        
        public void setBodyElements(List<IBodyElement> bodyElements) {
            this.bodyElements = bodyElements;
        }
    }
}
