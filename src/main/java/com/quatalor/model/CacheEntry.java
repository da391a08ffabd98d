package com.quatalor.model;

/**
 * A cached query result: the file in the cache folder that holds it and the key (checksum of
 * the query) it was stored under.
 */
public class CacheEntry {
    private final String fileName;
    private final String cacheKey;

    public CacheEntry(String fileName, String cacheKey) {
        this.fileName = fileName;
        this.cacheKey = cacheKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
