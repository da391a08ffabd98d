/*
 * Carries a column's sort settings as JSON, plus a lookup of the positions of the listed "other"
 * values. Setting sortothervalues rebuilds that lookup, and indexOfOtherValue answers from it.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SortConfig{
    @JsonProperty(value="sortmethod")
    public String sortMethod;

    @JsonProperty(value="showlastrank")
    public boolean showLastRank;

    @JsonProperty(value="sortbyvalue")
    public boolean sortByValue;

    @JsonProperty(value="sortcount")
    public int sortCount;

    @JsonProperty(value="sortmeasure")
    public String sortMeasure;

    @JsonProperty(value="sortpartition")
    public String sortPartition;

    @JsonProperty(value="sortorder")
    public List<Map<String,String>> sortOrder;

    @JsonProperty(value="sortdimname")
    public String sortDimName;

    /**
     * Runtime link to the column being sorted; it is never written to or read from JSON.
     */
    @JsonIgnore
    public ColumnInfo2 column;

    private String sortOtherValues;

    @JsonIgnore
    private Map<String,Integer> otherValueIndex;

    @JsonProperty(value="sortothervalues")
    public String getSortOtherValues(){
        return sortOtherValues;
    }

    @JsonProperty(value="sortothervalues")
    public void setSortOtherValues(String sortOtherValues){
        this.sortOtherValues=sortOtherValues;
        if(sortOtherValues!=null&&!sortOtherValues.isEmpty()){
            otherValueIndex=new HashMap();
            // Split on commas without trimming. "A,B,C" maps A→0, B→1 and C→2, while "A, B" stores
            // " B". A repeated value keeps its last position, and split drops trailing empty
            // entries.
            String[] tmparr=sortOtherValues.split(",");
            for(int i=0;i<tmparr.length;i++){
                otherValueIndex.put(tmparr[i], i);
            }
        }else{
            otherValueIndex=null;
        }
    }

    @JsonIgnore
    public int indexOfOtherValue(String dimVal){
        // Returns -1 for values not in the list and whenever no list is set, e.g. "D" against
        // "A,B,C".
        if(otherValueIndex!=null&&otherValueIndex.containsKey(dimVal)){
            return otherValueIndex.get(dimVal);
        }
        return -1;
    }
}
