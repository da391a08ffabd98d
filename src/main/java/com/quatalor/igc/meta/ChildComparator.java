/*
 * Orders the children of a content node for display: by their sort sequence first, then by
 * their shown (localized) name, ignoring case.
 */
package com.quatalor.igc.meta;

import java.util.Comparator;

public class ChildComparator implements Comparator<MetadataObject> {

    @Override
    public int compare(MetadataObject o1, MetadataObject o2) {
        // sortseq set by the user wins; equal sequences fall back to the name shown in the tree
        int ret = Integer.compare(o1.sortSeq, o2.sortSeq);
        if (ret == 0) {
            String n1 = o1.getLocaleName() == null ? "" : o1.getLocaleName();
            String n2 = o2.getLocaleName() == null ? "" : o2.getLocaleName();
            ret = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
        }
        return ret;
    }
}
