/*
 * A plain mutable configuration item: its name and value, and for the system configuration's
 * variables also their type (SVAR, DVAR, ...), the source of a dynamic value (SQL) and the pool
 * that source query runs on.
 */
package com.quatalor.igc.meta;

/**
 * Named configuration item
 * 
 */
public class ConfigItem {
    public String name;
    public String value;
    public String type;
    public String sourceType;
    public String poolName;
}
