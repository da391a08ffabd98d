package com.quatalor.pivot.tuple;

/**
 * The layout format of a survey item (SurveyItem.format).
 */
public class DisplayFormat {
}
