package com.quatalor.utility;

/**
 * The text helpers of CommonUtil under the name some callers use.
 */
public class StringUtil extends CommonUtil {
}
