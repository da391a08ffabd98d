/*
 * Holds metafile settings read from a string map. Defaults are disabled, location "meta_files",
 * format "json" and sort by name, and the constructor overrides them from the map's enabled,
 * location and filename keys.
 */
package com.quatalor.igc.meta;

import java.util.Map;

/**
 * Configuration for metafile generation
 *
 */
public class MetaFileConfig {
    public boolean enabled = false;
    public String location = null;
    public int sortBy = 0;
    public String format = null;

    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_UID = 1;

    public MetaFileConfig(Map<String, String> configValues) {
        location = "meta_files";
        format = "json";
        if (configValues != null) {
            // Only the exact string "true" enables it; "TRUE" or "yes" leaves it false.
            if (configValues.containsKey("enabled") && "true".equals(configValues.get("enabled"))) {
                enabled = true;
            }
            if (configValues.containsKey("location")) {
                location = configValues.get("location");
            }
            if (configValues.containsKey("filename")) {
                setSortBy(configValues.get("filename"));
            }
        }
    }

    /**
     * Unknown or null values leave sortBy as it was.
     */
    public void setSortBy(String value) {
        if ("name".equals(value)) {
            sortBy = SORT_BY_NAME;
        } else if ("uid".equals(value)) {
            sortBy = SORT_BY_UID;
        }
    }
}
