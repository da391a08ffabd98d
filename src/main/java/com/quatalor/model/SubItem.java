package com.quatalor.model;

/**
 * A sub item of a report (ReportDefinition.getSubItems).
 */
public class SubItem {
}
