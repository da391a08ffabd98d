/*
 * Holds one chart's size, position, title and series layout, and fills the series data from the
 * first result of the attached report context. Callers set model before calling loadSeries.
 * loadSeries reads the grid counts, merge ranges and per-series style names, builds a
 * CellStyleInfo for each styled column, and then maps each series position to the style named for
 * it.
 */
package com.quatalor.report.export;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ColumnInfo;
import com.quatalor.model.GridResult;
import com.quatalor.model.ReportContext;
import com.quatalor.query.execution.CellSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartData
{
    public float width = 0;
    public float height= 0;
    public float minX = 0;
    public float minY = 0;
    public String title = null;
    public boolean visible = false;
    public ReportContext model = null;
    public String type = null;
    public List<CellSpan> seriesList = null;
	public Map<Integer, CellStyleInfo> seriesByIndex = null;
	public int categoryCount;
	public int seriesCount;
	public String label;

    public ChartData(float width, float height)
    {
        this.width = width;
        this.height  = height;
        // Starts as an empty map, so seriesByIndex can be used before loadSeries runs.
        this.seriesByIndex = new HashMap<>();
    }

    public void loadSeries() throws GenericException {

        ReportContext model = this.model;

		// Rebuilt on every call. With a null model the map stays empty, while the counts and label
		// keep whatever they held before.
		this.seriesByIndex = new HashMap<>();

		if (model != null)
		{
			GridResult results = (GridResult) model.dataSource.getResults().get(0);
			this.categoryCount = results.columnCount;
			this.seriesCount = results.rowCount;
			this.label = results.delimiter;
			this.seriesList = results.getMergeRange();

            List<String> styleList = results.getStyleList();
            Map<String, CellStyleInfo> pointers = new HashMap<>();
            
    		if(results.getStyles() != null){
    			
    				// create series info
    			int columncount = results.getStyles().columns.size();
    			for(int i=0;i< columncount;i++){
    				
    				ColumnInfo col = results.getStyles().columns.get(i);				
    				CellStyleInfo cellstyle = new CellStyleInfo(col);
    				// Keyed by style name, so a later column with the same name replaces an
    				// earlier one.
    				pointers.put(cellstyle.styleName, cellstyle);					
    			
    			}				

    		}    		
    		
    		// Series are numbered from 1, and the index advances even when a name has no style:
    		// ["a","x","b"] with styles for a and b maps keys 1 and 3.
    		int seriesIndex = 1;
    		// mapping styles to series
    		int count = styleList.size();
    		for(int i=0; i < count ; i++) {
    			
    			String styleName = styleList.get(i);	
    			if(pointers.containsKey(styleName))
    				seriesByIndex.put(seriesIndex, pointers.get(styleName));
    			seriesIndex++;
    		}
            
        }
    }

}
