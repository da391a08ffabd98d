package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The codes of a column with the text and hint each stands for, in their order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeLookup {
    @JsonProperty("codes")
    public List<String[]> codes = new ArrayList<String[]>();

    public boolean contains(String code) {
        return codeOf(code) > -1;
    }

    /** the text and the hint of a code */
    public String[] translate(String code) {
        int i = codeOf(code);
        String[] entry = codes.get(i);
        return new String[] { entry.length > 1 ? entry[1] : code, entry.length > 2 ? entry[2] : null };
    }

    /** the place of a code in the order, -1 for a code not listed */
    public int codeOf(String code) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i)[0].equals(code)) {
                return i;
            }
        }
        return -1;
    }
}
