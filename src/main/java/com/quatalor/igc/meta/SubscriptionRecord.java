/*
 * Immutable value holding one subscription row: subscription id, source tenant, item uid, parent id,
 * node path and item type, all set once in the constructor.
 */
package com.quatalor.igc.meta;

public class SubscriptionRecord {

    public final String scid;
    public final String fromMts;
    public final String iuid;
    public final String pid;
    public final String node;
    public final int mctype;

    public SubscriptionRecord(String scid, String fromMts, String iuid,
            String pid, String node, int mctype) {
        this.scid = scid;
        this.fromMts = fromMts;
        this.iuid = iuid;
        this.pid = pid;
        this.node = node;
        this.mctype = mctype;
    }
}
