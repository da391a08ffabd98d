package com.quatalor.pivot.tuple;

import com.quatalor.model.AggregateDef;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a pivot: the values of the column dimensions it stands for (cells), the measure
 * it shows and the sheet formula (aggregate) of a formula column.
 */
public class TupleRow {
    public final int startIndex;
    public final AggregateDef aggregate;
    public final int measureIndex;
    public final int measure;
    public final int rowIndex;
    public final List<SurveyItem> cells = new ArrayList<SurveyItem>();
    /** the formula the column was made for and the column dimension it totals up to */
    public AggregateDef attached;
    public int attachedIndex = -1;

    public TupleRow(int startIndex, AggregateDef aggregate, int measureIndex, int measure, int rowIndex) {
        this.startIndex = startIndex;
        this.aggregate = aggregate;
        this.measureIndex = measureIndex;
        this.measure = measure;
        this.rowIndex = rowIndex;
    }

    public void setCell(int index, SurveyItem item) {
        while (cells.size() <= index) {
            cells.add(null);
        }
        cells.set(index, item);
    }

    public void attach(AggregateDef aggregate, int index) {
        this.attached = aggregate;
        this.attachedIndex = index;
    }
}
