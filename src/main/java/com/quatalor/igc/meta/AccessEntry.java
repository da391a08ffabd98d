/*
 * Mutable pair of a string key and its value.
 */
package com.quatalor.igc.meta;

public class AccessEntry {

    public String value;
    public String key;

    public AccessEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
