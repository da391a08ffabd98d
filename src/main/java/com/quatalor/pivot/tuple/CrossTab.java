/*
 * Holds one cross-tabulation: its titles and display settings, the row and column id lists, and a
 * grid of cells that is size rows by columnIds.size() columns. initialize builds the parallel
 * lists counts, tallies, others, indices and values, each indexed [row][column], plus one
 * groupTotals entry per row. The reset and set methods then address cells by those two indexes, so
 * a row or column outside the built grid fails in List.get.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.model.ColumnInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossTab
{
	public String title = null;
	public String subtitle = null;
	public int groupCount = -1;
	public List<Integer> columnIds = new ArrayList<Integer>();
	public int index = 0;
	public String prefix;
	public String suffix;
	public boolean showTotals;
	public String varName;
	public int sampleSize = -1;
	public boolean showPercent;

	public List<Integer> rowIds = new ArrayList<Integer>();

	public final static int MODE_COUNT = 0;
	public final static int MODE_PERCENT = 1;
	
	//display options
	public List<Option> options = null;
	public int size = 0;
	
	//table values
	public List<Integer> groupTotals = new ArrayList<Integer>();
	public List<List<Integer>> counts = new ArrayList<List<Integer>>();
	public List<List<Tally>> tallies = new ArrayList<List<Tally>>();
	public List<List<Integer>> indices = new ArrayList<List<Integer>>();
	public List<List<Tally>> others = new ArrayList<List<Tally>>();
	public List<List<List<Double>>> values = new ArrayList<List<List<Double>>>();
	
	//crosstab survey reference
	public ColumnInfo survey = null;

	public class Tally
	{
		public int count = 0;
		public double value;
		public Map<String, Double> breakdown;
		
		public Tally(int count, double value)
		{
			this.count = count;
			this.breakdown = new HashMap<String, Double>();
			this.value = value;
		}
	}

	/**
	 * initialize uses size as the row count; since columnIds starts empty here, no cells are built
	 * and only options is created.
	 */
	public CrossTab(int columns)
	{
		this.size = columns;
		
		initialize();
	}
	
	/**
	 * rowIds and colIds are stored by reference, so the caller's later changes show here; rowsize
	 * becomes size, the grid's row count.
	 */
	public CrossTab(String title, List<Integer> rowIds, String view,  int type, List<Integer> colIds, int prcmd, String prefix, String suffix, boolean showtotals, int samplesize, boolean pctcol, int rowsize, String varName, ColumnInfo survey)
	{
		this.title = title;
		this.rowIds = rowIds;
		this.subtitle = view;
		this.groupCount = type;
		this.columnIds = colIds;
		this.index = prcmd;
		
		this.prefix = prefix;
		this.suffix = suffix;
		this.showTotals = showtotals;
		this.varName = varName;
		this.sampleSize = samplesize;
		this.showPercent = pctcol;
		this.size = rowsize;
		this.survey = survey;
		
		initialize();			
	}
	
	private void initialize()
	{
		this.options = new ArrayList<Option>();
		
		// Without column ids no cells are built, and any later cell access fails with
		// IndexOutOfBoundsException from List.get.
		if (this.columnIds != null && !this.columnIds.isEmpty())
		{	
			//initialize empty cells
			others.clear();
			counts.clear();
			tallies.clear();
			this.values.clear();
			
			// Each row gets one groupTotals entry and, in every parallel list, one cell per
			// column, so size 3 with 4 column ids gives 3 rows of 4 in each list.
			for (int i = 0; i < this.size; i++)
			{
				List<Tally> empties = new ArrayList<Tally>();
				List<Integer> ptalies = new ArrayList<Integer>();
				List<Tally> tentries = new ArrayList<Tally>();
				List<Integer> entries = new ArrayList<Integer>();
				List<List<Double>> values = new ArrayList<List<Double>>();
				this.groupTotals.add(0);
				
				int columns = this.columnIds.size();				
				for (int j = 0; j < columns; j++)
				{
					empties.add(new Tally(0, 0.0));
					ptalies.add(0);
					tentries.add(new Tally(0, 0.0));
					entries.add(0);
					values.add(new ArrayList<Double>());
				}
				
				others.add(empties);
				counts.add(ptalies);
				this.tallies.add(tentries);
				this.indices.add(entries);
				this.values.add(values);
			}
		}
	}
	
	public void resetCell(int row, int column)
	{
		// Only the two breakdown maps and the index are reset; the count and value of both Tally
		// cells are kept.
		this.tallies.get(row).get(column).breakdown.clear();
		this.others.get(row).get(column).breakdown.clear();
		this.indices.get(row).set(column, 0);
	}
	
	/**
	 * The upper value lives in others and the lower one in tallies, each as the Tally value of the
	 * same cell.
	 */
	public void setUpperValue(int row, int column, double value)
	{
		this.others.get(row).get(column).value = value;
	}
	
	public void setLowerValue(int row, int column, double value)
	{
		this.tallies.get(row).get(column).value = value;
	}
	
	public void setIndex(int row, int column, int value)
	{
		List<Integer> rlist = this.indices.get(row);
		// A negative column writes value to every column of the row, without the increment rule.
		// For a single column, a negative value adds one, so an index of 3 becomes 4.
		if (column < 0)
		{
			int length = rlist.size();
			
			for (int i = 0; i < length; i++)
				rlist.set(i, value);
		}
		else
		{
			// a negative value increments the current index
			rlist.set(column, value < 0 ? rlist.get(column) + 1 : value);
		}
	}
}
