package com.quatalor.authorization;

import com.quatalor.igc.meta.SubscriptionRecord;

import java.util.Comparator;

/**
 * Orders the subscribed items of a tenant by their node path (SubscriptionRecord.node), so that a
 * folder comes before the items below it.
 */
public class SubscriptionRecordComparator implements Comparator<SubscriptionRecord> {

	@Override
	public int compare(SubscriptionRecord a, SubscriptionRecord b) {
		return a.node.compareTo(b.node);
	}
}
