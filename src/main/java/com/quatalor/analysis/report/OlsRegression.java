package com.quatalor.analysis.report;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Ordinary least squares regression (commons-math3) as ResultTableBuilder runs it: each estimate
 * is computed from the sample data when it is asked for.
 */
public class OlsRegression extends OLSMultipleLinearRegression {

    /** Ends the fit; the estimates were computed on demand, so nothing is left to do. */
    public void finishFit() {
    }

    /** The parent keeps only the sample data and its decomposition, which the next sample replaces. */
    public void clearCache() {
    }
}
