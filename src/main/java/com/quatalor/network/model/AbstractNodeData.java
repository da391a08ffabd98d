/*
 * Base for a node's tabular data, holding column names and a grid of objects. It also holds
 * indices, variables, potentials, evidence and visibility/edit flags for subclasses to fill in.
 * The variable, name and label change callbacks are empty hooks that subclasses override.
 * toTableData turns the grid into a TableData with row lists, counts and the output index.
 */
package com.quatalor.network.model;

import com.quatalor.model.data.TableData;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.model.network.EvidenceCase;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.potential.Potential;

public abstract class AbstractNodeData extends NodeDataRoot {

    /** The column names */
    protected String[] columnNames = null;

    /**
     * Row-major grid: data[i][j] is column j of row i.
     */
    protected Object[][] data = null;

    /** The current index */
    protected int currentIndex = -1;

    /** The list of variables */
    protected List<Variable> variables = null;

    /** The list of potentials */
    protected List<Potential> potentials = null;

    /** The Output index */
    protected int outputIndex = -1;

    /** The Input index */
    protected int inputIndex = -1;

    /** The pivot */
    private int pivot = -1;


    /** If this node is visible */
    protected boolean visible = true;

    /** If this table can be modified */
    protected boolean editable = true;

    /** If this table can be selected */
    protected boolean selectable = true;



    /** If this node can be expanded */
    protected boolean expandable = true;

    /**
     * Evidence case
     */
    protected EvidenceCase evidence;

    protected int stepIndex = -1;


    /**
     * Default ctor.
     * Builds a data with id,states,values columns and a dummy row: 0,null,0
     */
    public AbstractNodeData() {
        // The default grid has one row, so a new instance reports one row of three columns.
        this (new String[] {"id", "states", "values"},
            new Object[][] {{0, null, 0}});
    }

    /**
     * Creates the data model for this node, with the specified columns and
     * the specified data.
     *
     * @param columnNames
     * @param data
     */
    public AbstractNodeData(String[] columnNames, Object[][] data) {

        // clone copies only the outer arrays, so the rows of data stay shared with the caller and
        // editing a row here edits the caller's array. Null arguments throw NullPointerException.
        this.columnNames = columnNames.clone();
        this.data = data.clone();
    }

    /**
     * @return <code>true</code> if this node is visible
     */
    public boolean isVisible() {
        return visible;
    }


    /**
     *
     * @return <code>true</code> if this table can be modified
     */
    public boolean isEditable() {
        return editable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     *
     * @return <code>true</code> if this node can be expanded
     */
    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean isExpandable) {

        this.expandable = isExpandable;
        if (isExpandable()) {
        }
    }

    /**
     * @param outputIndex Output Index
     */
    protected void setOutputIndex(int outputIndex) {
        this.outputIndex = outputIndex;
    }

    /**
     * @return Output Index
     */
    protected int getOutputIndex() {
        return outputIndex;
    }

    /**
     * @return Input Index
     */
    protected int getInputIndex() {
        return inputIndex;
    }

    protected void setInputIndex(int inputIndex) {
        this.inputIndex = inputIndex;
    }

    /**
     * @return currenIndex
     */
    protected int getCurrentIndex() {
        return currentIndex;
    }

    protected void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * @return variables
     */
    protected List<Variable> getVariables() {
        return variables;
    }

    /**
     * @param potentials potentials
     */
    public void setPotentials(ArrayList<Potential> potentials) {
        // The list is stored by reference, so later changes the caller makes show up here.
        this.potentials = potentials;
    }

    /**
     * @param pivotIndex pivot index
     */
    protected void setPivot(int pivotIndex) {
        this.pivot = pivotIndex;
    }

    /**
     * When a variable is added, this callback method it is invoked. Any subclass
     * that requires updating its internal state, it should override this
     * method and do it.
     *
     * @param newVar  The added variable.
     */
    public void onVariableAdded (Variable newVar) {
    }

    /**
     * When a variable is removed, this callback method it is invoked. Any
     * subclass that requires updating its internal state, it should override this
     * method and do it.
     *
     * @param removedVar  The removed variable.
     */
    public void onVariableRemoved (Variable removedVar) {
    }

    /**
     * Like the variable callbacks, this is an empty hook for subclasses that react to name
     * changes.
     */
    public void onNameChanged (String newName) {

    }

    public void onLabelChanged (String newLabel) {

    }

    /**
     * @return the node's data
     */
    public Object[][] getData() {
        // Returns the internal grid itself, so callers can change cells in place.
        return this.data;
    }


    /**
     * Maps this class' attrs to a TableData object.
     *
     * @return A TableData object that represents the data in this object.
     */
    public TableData toTableData() {
        TableData result = new TableData();

        // With a null grid this method sets none of the result's rows, counts or output index.
        if (this.data != null) {
            result.rows = new ArrayList<>();

            // The column count comes from row 0 only, and an empty grid gives 0. Ragged rows keep
            // their own lengths in the row lists, so rows of 3 and 2 cells report a columnCount of
            // 3.
            result.columnCount = (this.data.length > 0) ?
                this.data[0].length :
                0;

            result.rowCount = this.data.length;

            result.outputIndex = this.outputIndex;

            // Cells are copied into new lists, but the cell objects themselves are shared.
            for (int i=0; i<this.data.length; i++) {
                List<Object> row = new ArrayList<Object>();
                for (int j=0; j<this.data[i].length; j++) {
                    row.add(this.data[i][j]);
                }
                result.rows.add(row);
            }
        }
        return result;
    }
}
