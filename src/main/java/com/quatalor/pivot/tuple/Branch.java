package com.quatalor.pivot.tuple;

/**
 * A branch of a survey item: where an answer leads (SurveyItem.branches, by answer).
 */
public class Branch {
}
