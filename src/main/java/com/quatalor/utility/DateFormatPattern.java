/*
 * Pairs a regular expression with a name, compiling the expression once in the constructor;
 * matches2 then tests whether a whole non-empty input matches.
 */
package com.quatalor.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateFormatPattern {

    private final  String regex;
    private final String name;
    private final Pattern pattern;

    /**
     * Instantiates a new date format pattern.
     */
    public DateFormatPattern(String regex, String name) {
        super();
        this.regex = regex;
        this.name = name;
        pattern = Pattern.compile(regex);
    }

    public boolean matches2(String content) {
        if (content == null || content.isEmpty())
            return false;
        // Input is lowercased before matching, so letters in the regex must be lowercase: "JAN"
        // matches "jan" but never "JAN".
        String normalized = content.toLowerCase();
        Matcher m = pattern.matcher(normalized);
        return m.matches();
    }

    public String getRegex() {
        return regex;
    }
    public String getName() {
        return name;
    }


}
