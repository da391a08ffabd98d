/*
 * Immutable record of a content node kept in igcServer.contentInfoCache: its uid, name, integer
 * type and status, all fixed at construction.
 */
package com.quatalor.igc.meta;

public class CachedNode {

    public final String uid;
    public final String name;
    public final int type;
    public final int status;

    public CachedNode(String uid, String name, int type, int status) {
        this.uid = uid;
        this.name = name;
        this.type = type;
        this.status = status;
    }
}
