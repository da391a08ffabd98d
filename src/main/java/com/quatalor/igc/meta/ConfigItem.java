/*
 * A plain mutable pair of a configuration item name and value.
 */
package com.quatalor.igc.meta;

/**
 * Named configuration item
 * 
 */
public class ConfigItem {
    public String name;
    public String value;
}
