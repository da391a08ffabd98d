package com.quatalor.utility;

/**
 * The number and secret helpers of CommonUtil under the name the analysis and R script callers use.
 */
public class R extends CommonUtil {
}
