/*
 * Pairs an IndexInfo model with a double score; both fields are public and mutable.
 */
package com.quatalor.igc.meta;

import com.quatalor.model.IndexInfo;

public class ScoredModel {
    public double score;
    public IndexInfo model;

    public ScoredModel(IndexInfo model, double score) {
        this.model = model;
        this.score = score;
    }
}
