/*
 * Maps a numeric value to a labelled bucket. Values at or below groupMin go to a fixed low bucket,
 * values above groupMax go to a fixed high bucket, and all others fall into equal-width steps of
 * stepInterval counted from groupMin. Labels come from templates in which %MIN and %MAX are
 * replaced by the bounds, formatted with groupFormat.
 */
package com.quatalor.model;

import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumericGroup {
    @JsonProperty("usegrouping")
    public boolean useGrouping;
    @JsonProperty("groupmin")
    public double groupMin;
    @JsonProperty("groupmax")
    public double groupMax;
    @JsonProperty("stepinterval")
    public double stepInterval;
    @JsonProperty("groupformat")
    public String groupFormat;
    @JsonProperty("groupminlabel")
    public String groupMinLabel;
    @JsonProperty("groupmaxlabel")
    public String groupMaxLabel;
    @JsonProperty("grouplabel")
    public String groupLabel;
    /**
     * Formatted edge labels are computed on first use and kept for the instance, so later changes
     * to groupMinLabel, groupMaxLabel or groupFormat are not picked up.
     */
    private String cachedMinLabel;
    private String cachedMaxLabel;

    /**
     * Returns four strings: the input, a bucket descriptor made of id, bounds and raw or formatted
     * label, the display label, and the bucket id. Input that does not parse as a number comes
     * back with three nulls.
     */
    @JsonIgnore
    public String[] getGroupBucket(boolean isBigDecimal, String input) {
        String[] output = new String[]{input, null, null, null};
        Double d1 = CommonUtil.parseDoubleOrNaN(input);
        if (Double.isNaN(d1)) {
            return output;
        }

        // A value exactly equal to groupMin lands here, not in step 1. The descriptor uses the raw
        // groupMinLabel, while output[2] carries the formatted label.
        if (d1 <= groupMin) {
            if (cachedMinLabel == null) {
                cachedMinLabel = groupMinLabel;
                String s1 = CommonUtil.formatWithPattern(groupMin, groupFormat);
                cachedMinLabel = CommonUtil.regexReplace(cachedMinLabel, "%MIN", s1);
            }
            output[1] = "0:," + Double.toString(groupMin) + ":" + groupMinLabel; // bucket list
            output[2] = cachedMinLabel;
            output[3] = "0";
            return output;
        } else if (d1 > groupMax && groupMax - groupMin > 0) {
            if (cachedMaxLabel == null) {
                cachedMaxLabel = groupMaxLabel;
                String s1 = CommonUtil.formatWithPattern(groupMax, groupFormat);
                cachedMaxLabel = CommonUtil.regexReplace(cachedMaxLabel, "%MAX", s1);
            }
            output[1] = "999999999:" + Double.toString(groupMax) + ",:" + groupMaxLabel; // bucket list
            output[2] = cachedMaxLabel;
            output[3] = "999999999";
            return output;
        }
        // Example: with min 0, max 100 and step 10, input 37 gives index 3, bounds 30 and 40, and
        // id 4. Input exactly 100 gives index 10, which is reduced to 9 below, so the top edge
        // joins the last step with bounds 90 and 100 and id 10.
        int index = (int) Math.floor((d1 - groupMin) / stepInterval);
        if (index > 0 && groupMax - d1 == 0 && (d1 - groupMin) / stepInterval - index < 1e-9) {
            index--;
        }
        String labelStr = groupLabel;
        String s1;
        double d3 = groupMin + (index * stepInterval);
        double d4 = groupMin + ((index + 1) * stepInterval);

        s1 = CommonUtil.formatWithPattern(d3, groupFormat);
        labelStr = CommonUtil.regexReplace(labelStr, "%MIN", s1);

        s1 = CommonUtil.formatWithPattern(d4, groupFormat);
        labelStr = CommonUtil.regexReplace(labelStr, "%MAX", s1);

        output[2] = labelStr;
        output[1] = Integer.toString(index + 1) + ":" + Double.toString(d3) + "," + Double.toString(d4) + ":" + labelStr; // bucket list
        output[3] = Integer.toString(index + 1);

        return output;
    }

}
