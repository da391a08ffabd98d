/*
 * Holds one analysis sheet as a Jackson-bound bean: field lists for rows, columns, measures and
 * clusters, several kinds of filter, display flags and nested report items, each under a fixed
 * JSON key. Runtime state such as the resolved cells, the SQL text and the temporary table name is
 * marked @JsonIgnore and never travels in JSON. buildCells turns the field records into
 * ColumnInfo2 cells through FieldLoader and caches them until resetCells is called. getRowCount
 * and the cell getters read that cache, so buildCells must run first. loadDataset and
 * loadIntoMemory use the RequestHandler to resolve the relational model and to create and fill
 * temporary tables.
 */
package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.query.execution.FieldLoader;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown JSON keys are skipped on read, and null-valued properties are left out on write, so
 * unset filters and options do not appear in the output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnalysisPlan {

    private static final Logger LOG = LoggerFactory.getLogger(AnalysisPlan.class);
    /**
     * Named fetch mode codes cover only 0 and 1; codes 2 and 4 appear as literals in getFetchMode
     * and setFetchMode.
     */
    public final static int FETCH_MODE_NONE = 0;
    public final static int FETCH_MODE_PAGE = 1;

    private FieldLinkRecord cubeObject;
    private String sqlId;
    private String sheetId;
    /**
     * These lists start empty rather than null, but the setters accept null, and collectCells
     * skips a null list.
     */
    private List<FieldLinkRecord> rows = new ArrayList<FieldLinkRecord>();
    private List<FieldLinkRecord> cols = new ArrayList<FieldLinkRecord>();
    private List<FieldLinkRecord> measures = new ArrayList<FieldLinkRecord>();
    private List<FieldLinkRecord> c1 = new ArrayList<FieldLinkRecord>();
    private List<FieldLinkRecord> clusters = new ArrayList<FieldLinkRecord>();

    @JsonProperty("queryitems")
    public List<FieldLinkRecord> queryItems = new ArrayList<FieldLinkRecord>();

    private List<AnalysisPlan> reportItems = new ArrayList<AnalysisPlan>();

    @JsonProperty("index")
    public int index;

    @JsonProperty("viewmode")
    public String viewMode;
    @JsonProperty("enablepivot")
    public boolean enablePivot;

    @JsonProperty("sync_target")
    public String syncTarget;
    @JsonProperty("name")
    public String name;
    @JsonProperty("ext_title")
    public String extTitle;
    @JsonProperty("bcluster")
    public boolean bCluster;
    @JsonProperty("isdistinct")
    public boolean isDistinct;
    @JsonProperty("autorefresh")
    public boolean autoRefresh;
    @JsonProperty("refresh_timer")
    public long refreshTimer;
    @JsonProperty("hide_progress")
    public boolean hideProgress;
    @JsonProperty("isbigdecimal")
    public boolean isBigDecimal;
    @JsonProperty("treeview")
    public boolean treeView;
    @JsonProperty("columntree")
    public boolean columnTree;

    /**
     * The mode is stored as an int code, but JSON carries it only as a string through getFetchMode
     * and setFetchMode.
     */
    private int fetchMode = FETCH_MODE_NONE; // 0-none 1-page 2-page_db 4-all
    @JsonProperty("resultlimit")
    public int resultLimit;
    @JsonProperty("dataquerymode")
    public String dataQueryMode;
    private Map<String, String> result;

    private FilterCondition filter;
    private FilterCondition havingFilter;
    private Map<String, FilterCondition> auxFilter;
    private FilterCondition promptFilter;
    private List<PageFilter> pageFilters;
    private Map<String, FilterCondition> dashboardFilter;
    private SortConfig sortOption;
    /**
     * Starts non-null because hasFixedRows reads chartOption.fixedRows directly.
     */
    private ChartOption chartOption = new ChartOption();
    private List<AnalysisRequest> analOptions = new ArrayList<AnalysisRequest>();
    private List<NamedValues> sqlPrompt;
    private List<DrillTarget> drillTarget;
    private FilterOptions filterOptions;
    private List<FieldLinkRecord> detailView;
    private List<FilterCondition> gridFilter;
    private String relationalModel;
    private ModelTable dataset;

    @JsonProperty("measurelocation")
    public String measureLocation;
    /**
     * getRowCount subtracts this from the column or row count; if it is larger than that count,
     * the result there is 0 rather than negative.
     */
    @JsonProperty("measureposition")
    public int measurePosition; // default 0
    @JsonProperty("measuretitle")
    public boolean measureTitle;
    @JsonProperty("usepaging")
    public boolean usePaging;
    @JsonProperty("rowperpage")
    public int rowPerPage;
    @JsonProperty("pagestyle")
    public String pageStyle;
    @JsonProperty("measureformat")
    public String measureFormat;
    @JsonProperty("measuregroup")
    public boolean measureGroup;
    @JsonProperty("measureformatname")
    public String measureFormatName;
    /**
     * buildCells matches each entry by its key against the cells it built and attaches it with
     * setAggregate; keys with no matching cell are ignored.
     */
    @JsonProperty("sheet_formula")
    public List<AggregateDef> sheetFormula;
    @JsonProperty("resultuid")
    public String resultUid;
    @JsonProperty("styles")
    public List<StyleRequest> styles;

    /** the sheet shows a line number before each row */
    @JsonProperty("linenumbers")
    public boolean lineNumbers;
    @JsonProperty("python_script")
    public String pythonScript;

    private ReportOption rOption;
    private List<ColumnHeader> rPrompts;
    @JsonProperty("panelwidth")
    public int panelWidth;
    @JsonProperty("panelheight")
    public int panelHeight;
    @JsonProperty("smw")
    public int smWidth;
    @JsonProperty("smh")
    public int smHeight;
    /**
     * When hasFixedRows is true, buildCells keeps only the first drillDepth + 1 row fields, so 0
     * keeps one row.
     */
    @JsonProperty("drilldepth")
    public int drillDepth;

    private ExecutionInfo executionInfo;

    @JsonProperty("customfix")
    public boolean customFix;
    @JsonProperty("customfixcols")
    public int customFixCols;
    @JsonProperty("viewchange")
    public boolean viewChange;
    @JsonProperty("toolbutton")
    public boolean toolButton;
    @JsonProperty("openload")
    public boolean openLoad;
    @JsonProperty("enablecache")
    public String enableCache;
    @JsonProperty("edrill")
    public boolean eDrill;
    @JsonProperty("syncrows")
    public boolean syncRows;
    @JsonProperty("columnfill")
    public boolean columnFill;
    @JsonProperty("showlnum")
    public boolean showLnum;
    @JsonProperty("hidemenu")
    public boolean hideMenu;

    @JsonProperty("gs_bs_brd_col")
    public String gsBsBrdCol;

    @JsonProperty("itemtype")
    public String itemType;

    private LayoutInfo layoutInfo;
    private LayoutInfo layoutInfoBs;

    @JsonProperty("fixed_width")
    public boolean fixedWidth;
    @JsonProperty("fixed_height")
    public boolean fixedHeight;
    @JsonProperty("fit_content_h")
    public boolean fitContentH;

    @JsonProperty("panel_css")
    public String panelCss;

    @JsonProperty("tb_formview")
    public boolean tbFormView;
    @JsonProperty("tb_bursting")
    public boolean tbBursting;
    @JsonProperty("tb_prt_grd2")
    public boolean tbPrtGrd2;
    @JsonProperty("tb_prt")
    public boolean tbPrt;
    @JsonProperty("tb_prt_i")
    public String tbPrtI;
    @JsonProperty("tb_prt_s")
    public String tbPrtS;
    @JsonProperty("tb_pivot")
    public boolean tbPivot;
    @JsonProperty("tb_vch")
    public boolean tbVch;
    @JsonProperty("tb_chart")
    public boolean tbChart;
    @JsonProperty("tb_ml_learn")
    public boolean tbMlLearn;
    private FormBuilder formBuilder;
    private BurstingOptions burstingOptions;

    private List<VisualStory> visualStories;

    @JsonProperty("rpt_evt_load")
    public String rptEvtLoad;
    @JsonProperty("rpt_evt_click")
    public String rptEvtClick;
    @JsonProperty("rpt_evt_dblclick")
    public String rptEvtDblclick;

    /**
     * Cell caches that buildCells fills and resetCells sets back to null; they stay null until the
     * first build.
     */
    @JsonIgnore
    private List<ColumnInfo2> cellsMain;
    @JsonIgnore
    private List<ColumnInfo2> cellsCols;
    @JsonIgnore
    private List<ColumnInfo2> cellsMeasures;
    @JsonIgnore
    private List<ColumnInfo2> cellsClusters;
    @JsonIgnore
    public int measureSelector = 0;
    @JsonIgnore
    public int pageIndex = 0;
    /**
     * Passed unchanged to FieldLoader.load for every cell that collectCells builds.
     */
    @JsonIgnore
    public ContainerItem cellFactory;
    /**
     * Set at the end of a successful buildCells so that later calls return at once, and cleared by
     * resetCells. If a build throws, it stays false and the next call starts again from fresh
     * lists.
     */
    private boolean loaded = false;
    @JsonIgnore
    private String sqlText;

    @JsonIgnore
    private String tempTableName;

    @JsonProperty("cube_object")
    public FieldLinkRecord getCubeObject() {
        return cubeObject;
    }

    @JsonProperty("cube_object")
    public void setCubeObject(FieldLinkRecord cubeObject) {
        this.cubeObject = cubeObject;
    }

    @JsonProperty("sql_id")
    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    /**
     * Falls back to sql_1 and stores it, so a plan read without sql_id still reports and
     * serializes one.
     */
    @JsonProperty("sql_id")
    public String getSqlId() {
        if (sqlId == null) {
            sqlId = "sql_1";
        }
        return sqlId;
    }

    @JsonProperty("sheet_id")
    public String getSheetId() {
        return sheetId;
    }

    @JsonProperty("sheet_id")
    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    @JsonProperty("rows")
    public List<FieldLinkRecord> getRows() {
        return rows;
    }

    @JsonProperty("rows")
    public void setRows(List<FieldLinkRecord> rows) {
        this.rows = rows;
    }

    @JsonProperty("cols")
    public List<FieldLinkRecord> getCols() {
        return cols;
    }

    @JsonProperty("cols")
    public void setCols(List<FieldLinkRecord> cols) {
        this.cols = cols;
    }

    @JsonProperty("measures")
    public List<FieldLinkRecord> getMeasures() {
        return measures;
    }

    @JsonProperty("measures")
    public void setMeasures(List<FieldLinkRecord> measures) {
        this.measures = measures;
    }

    @JsonProperty("c1")
    public List<FieldLinkRecord> getC1() {
        return c1;
    }

    @JsonProperty("c1")
    public void setC1(List<FieldLinkRecord> c1) {
        this.c1 = c1;
    }

    @JsonProperty("clusters")
    public List<FieldLinkRecord> getClusters() {
        return clusters;
    }

    @JsonProperty("clusters")
    public void setClusters(List<FieldLinkRecord> clusters) {
        this.clusters = clusters;
    }

    @JsonProperty("report_items")
    public List<AnalysisPlan> getReportItems() {
        return reportItems;
    }

    @JsonProperty("report_items")
    public void setReportItems(List<AnalysisPlan> reportItems) {
        this.reportItems = reportItems;
    }

    /**
     * Maps the code back to its JSON name. Code 0 and any unrecognized code give an empty string,
     * which NON_NULL still writes. Example: code 4 gives fetch_all.
     */
    @JsonProperty("fetchmode")
    public String getFetchMode() {
        String strFetchMode = "";
        switch (fetchMode) {
            case FETCH_MODE_PAGE:
                strFetchMode = "fetch_page";
                break;
            case 2:
                strFetchMode = "fetch_page_db";
                break;
            case 4:
                strFetchMode = "fetch_all";
                break;
            default:
                break;
        }
        return strFetchMode;
    }

    /**
     * Resets to 0 first, so a null, empty or unrecognized name leaves mode 0. Matching is exact
     * and case-sensitive: fetch_page_db sets 2, while FETCH_PAGE leaves 0.
     */
    @JsonProperty("fetchmode")
    public void setFetchMode(String strFetchMode) {
        fetchMode = FETCH_MODE_NONE;
        if (strFetchMode == null || strFetchMode.isEmpty()) {
            return;
        }

        if (strFetchMode.equals("fetch_page_db")) {
            fetchMode = 2;
        } else if (strFetchMode.equals("fetch_page")) {
            fetchMode = FETCH_MODE_PAGE;
        } else if (strFetchMode.equals("fetch_all")) {
            fetchMode = 4;
        }
    }

    /**
     * Raw numeric code, for callers that compare against FETCH_MODE_NONE, FETCH_MODE_PAGE or the
     * literals 2 and 4.
     */
    @JsonIgnore
    public int getFetchModeCode() {
        return fetchMode;
    }

    @JsonProperty("result")
    public Map<String, String> getResult() {
        return result;
    }

    @JsonProperty("result")
    public void setResult(Map<String, String> result) {
        this.result = result;
    }

    @JsonProperty("filter")
    public FilterCondition getFilter() {
        return filter;
    }

    @JsonProperty("filter")
    public void setFilter(FilterCondition filter) {
        this.filter = filter;
    }

    @JsonProperty("havingfilter")
    public FilterCondition getHavingFilter() {
        return havingFilter;
    }

    @JsonProperty("havingfilter")
    public void setHavingFilter(FilterCondition filter) {
        this.havingFilter = filter;
    }

    @JsonProperty("aux_filter")
    public Map<String, FilterCondition> getAuxFilter() {
        return auxFilter;
    }

    @JsonProperty("aux_filter")
    public void setAuxFilter(Map<String, FilterCondition> auxFilter) {
        this.auxFilter = auxFilter;
    }

    @JsonProperty("prompt_filter")
    public FilterCondition getPromptFilter() {
        return promptFilter;
    }

    @JsonProperty("prompt_filter")
    public void setPromptFilter(FilterCondition filter) {
        this.promptFilter = filter;
    }

    @JsonProperty("page_filters")
    public List<PageFilter> getPageFilters() {
        return pageFilters;
    }

    @JsonProperty("page_filters")
    public void setPageFilters(List<PageFilter> pageFilters) {
        this.pageFilters = pageFilters;
    }

    @JsonProperty("dashboard_filter")
    public Map<String, FilterCondition> getDashboardFilter() {
        return dashboardFilter;
    }

    @JsonProperty("dashboard_filter")
    public void setDashboardFilter(Map<String, FilterCondition> dashboardFilter) {
        this.dashboardFilter = dashboardFilter;
    }

    @JsonProperty("sortoption")
    public SortConfig getSortOption() {
        return sortOption;
    }

    @JsonProperty("sortoption")
    public void setSortOption(SortConfig sortOption) {
        this.sortOption = sortOption;
    }

    @JsonProperty("chart_option")
    public ChartOption getChartOption() {
        return chartOption;
    }

    @JsonProperty("chart_option")
    public void setChartOption(ChartOption chartOption) {
        this.chartOption = chartOption;
    }

    @JsonProperty("anal_options")
    public List<AnalysisRequest> getAnalOptions() {
        return analOptions;
    }

    @JsonProperty("anal_options")
    public void setAnalOptions(List<AnalysisRequest> analOptions) {
        this.analOptions = analOptions;
    }

    @JsonProperty("sql_prompt")
    public List<NamedValues> getSqlPrompt() {
        return sqlPrompt;
    }

    @JsonProperty("sql_prompt")
    public void setSqlPrompt(List<NamedValues> sqlPrompt) {
        this.sqlPrompt = sqlPrompt;
    }

    @JsonProperty("drilltarget")
    public List<DrillTarget> getDrillTarget() {
        return drillTarget;
    }

    @JsonProperty("drilltarget")
    public void setDrillTarget(List<DrillTarget> drillTarget) {
        this.drillTarget = drillTarget;
    }

    @JsonProperty("filter_options")
    public FilterOptions getFilterOptions() {
        return filterOptions;
    }

    @JsonProperty("filter_options")
    public void setFilterOptions(FilterOptions filterOptions) {
        this.filterOptions = filterOptions;
    }

    @JsonProperty("detailview")
    public List<FieldLinkRecord> getDetailView() {
        return detailView;
    }

    @JsonProperty("detailview")
    public void setDetailView(List<FieldLinkRecord> detailView) {
        this.detailView = detailView;
    }

    @JsonProperty("gridfilter")
    public List<FilterCondition> getGridFilter() {
        return gridFilter;
    }

    @JsonProperty("gridfilter")
    public void setGridFilter(List<FilterCondition> gridFilter) {
        this.gridFilter = gridFilter;
    }

    @JsonProperty("relationalmodel")
    public String getRelationalModel() {
        return relationalModel;
    }

    @JsonProperty("relationalmodel")
    public void setRelationalModel(String relationalModel) {
        this.relationalModel = relationalModel;
    }

    @JsonIgnore
    public void setDataset(ModelTable dataset) {
        this.dataset = dataset;
    }


    /**
     * Lazily resolves relationalModel by name and caches the result in dataset, so after one
     * successful load the lookup is not repeated. With no model name, or when findMetadata finds
     * nothing, it returns whatever dataset already holds, which may be null. A value given to
     * setDataset skips the lookup entirely.
     */
    @JsonIgnore
    public ModelTable loadDataset(Connection cn, UserSession session, RequestHandler loader) throws GenericException {
        if (dataset == null && relationalModel != null && !relationalModel.isEmpty()) {
            MetadataObject mo = loader.findMetadata(cn, session, relationalModel, false);
            if (mo != null) {
                dataset = (ModelTable) loader.loadObject(cn, session, mo, 3);
            }
        }
        return dataset;
    }

    /**
     * Returns 1 only for the exact string row; null, column or any other value gives 0.
     */
    @JsonIgnore
    public int getRowOrientation() {
        int orientation = 0; // 1 when measures are placed in rows
        if ("row".equals(measureLocation)) {
            orientation = 1;
        }
        return orientation;
    }

    /**
     * Needs cellsMeasures from buildCells, because the list is null before the first build and
     * after resetCells. Returns -1 when no measure cells were built; otherwise it returns the
     * number of header levels on the measure side, clamped to 0.
     */
    @JsonIgnore
    public int getRowCount() {
        int orientation = getRowOrientation();
        int rowCount = -1;
        if (!cellsMeasures.isEmpty()) {
            if (orientation == 0) {
                if (columnTree) {
                    rowCount = 0;
                } else {
                    // Example: three column fields with measurePosition 1 give 2; with
                    // measurePosition 5 the result -2 is clamped to 0 below.
                    rowCount = cols.size() - measurePosition;
                }
            } else if (orientation == 1) {
                rowCount = rows.size() - measurePosition;
            }
            if (rowCount < 0) {
                rowCount = 0;
            }
        }
        return rowCount;
    }

    @JsonProperty("roption")
    public ReportOption getROption() {
        return rOption;
    }

    @JsonProperty("roption")
    public void setROption(ReportOption rOption) {
        this.rOption = rOption;
    }

    @JsonProperty("r_prompts")
    public List<ColumnHeader> getRPrompts() {
        return rPrompts;
    }

    @JsonProperty("r_prompts")
    public void setRPrompts(List<ColumnHeader> rPrompts) {
        this.rPrompts = rPrompts;
    }

    @JsonProperty("execution_info")
    public ExecutionInfo getExecutionInfo() {
        return executionInfo;
    }

    @JsonProperty("execution_info")
    public void setExecutionInfo(ExecutionInfo executionInfo) {
        this.executionInfo = executionInfo;
    }

    @JsonProperty("layoutinfo")
    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    @JsonProperty("layoutinfo")
    public void setLayoutInfo(LayoutInfo layoutInfo) {
        this.layoutInfo = layoutInfo;
    }

    @JsonProperty("layoutinfo_bs")
    public LayoutInfo getLayoutInfoBs() {
        return layoutInfoBs;
    }

    @JsonProperty("layoutinfo_bs")
    public void setLayoutInfoBs(LayoutInfo layoutInfo) {
        this.layoutInfoBs = layoutInfo;
    }

    @JsonProperty("formbuilder")
    public FormBuilder getFormBuilder() {
        return formBuilder;
    }

    @JsonProperty("formbuilder")
    public void setFormBuilder(FormBuilder formBuilder) {
        this.formBuilder = formBuilder;
    }

    @JsonProperty("bursting_options")
    public BurstingOptions getBurstingOptions() {
        return burstingOptions;
    }

    @JsonProperty("bursting_options")
    public void setBurstingOptions(BurstingOptions burstingOptions) {
        this.burstingOptions = burstingOptions;
    }

    @JsonProperty("visual_stories")
    public List<VisualStory> getVisualStories() {
        return visualStories;
    }

    @JsonProperty("visual_stories")
    public void setVisualStories(List<VisualStory> visualStories) {
        this.visualStories = visualStories;
    }

    @JsonIgnore
    public List<ColumnInfo2> getCellsMain() {
        return cellsMain;
    }

    @JsonIgnore
    public List<ColumnInfo2> getCellsCols() {
        return cellsCols;
    }

    @JsonIgnore
    public List<ColumnInfo2> getCellsMeasures() {
        return cellsMeasures;
    }

    @JsonIgnore
    public List<ColumnInfo2> getCellsClusters() {
        return cellsClusters;
    }

    /**
     * Fresh lists on every build, so a rebuild after resetCells or after a failed build never
     * appends to old cells.
     */
    @JsonIgnore
    private void initCells() {
        cellsMain = new ArrayList<ColumnInfo2>();
        cellsCols = new ArrayList<ColumnInfo2>();
        cellsMeasures = new ArrayList<ColumnInfo2>();
        cellsClusters = new ArrayList<ColumnInfo2>();
    }

    @JsonIgnore
    public void buildCells(Connection cn, UserSession session, RequestHandler loader, int level) throws GenericException {
        if (loaded) {
            return;
        }
        Map<String, ColumnInfo2> map = new HashMap<String, ColumnInfo2>();
        initCells();
        List<FieldLinkRecord> rows_ = null;
        // Example: four row fields with drillDepth 1 keep rows 0 and 1. When hasFixedRows is
        // false, rows is used as it is, not copied.
        if (hasFixedRows()) {
            // only the rows up to the current drill depth
            rows_ = new ArrayList<FieldLinkRecord>();
            int size = rows.size();
            for (int i1 = 0; i1 < size; i1++) {
                if (i1 < drillDepth + 1) {
                    rows_.add(rows.get(i1));
                }
            }
        } else {
            rows_ = rows;
        }
        // The type number passed to collectCells becomes each cell's level: 1 for rows, 2 for
        // columns, 3 for measures and 4 for clusters.
        collectCells(cn, session, loader, map, rows_, cellsMain, 1);
        if (level == 0) {
            collectCells(cn, session, loader, map, cols, cellsCols, 2);
            collectCells(cn, session, loader, map, measures, cellsMeasures, 3);
            if (bCluster) {
                collectCells(cn, session, loader, map, clusters, cellsClusters, 4);
            }
        }

        // Each nested item checks its own loaded flag, so items that are already built are
        // skipped.
        if (level == 2 && reportItems != null && !reportItems.isEmpty()) {
            int size = reportItems.size();
            for (int i1 = 0; i1 < size; i1++) {
                AnalysisPlan requestCell = reportItems.get(i1);
                requestCell.buildCells(cn, session, loader, 0);
            }
        }
        // Formulas are applied after all groups are collected, so a key from any group can match.
        // They do not reach the cells of nested items, which live in those items' own maps.
        if (sheetFormula != null && !sheetFormula.isEmpty()) {
            int size = sheetFormula.size();
            for (int i1 = 0; i1 < size; i1++) {
                if (map.containsKey(sheetFormula.get(i1).key)) {
                    map.get(sheetFormula.get(i1).key).setAggregate(sheetFormula.get(i1));
                }
            }
        }
        loaded = true;
    }

    @JsonIgnore
    public void resetCells() {
        loaded = false;
        cellsMain = null;
        cellsCols = null;
        cellsMeasures = null;
        cellsClusters = null;
        if (reportItems != null) {
            int size = reportItems.size();
            for (int i = 0; i < size; i++) {
                AnalysisPlan req = reportItems.get(i);
                req.resetCells();
            }
        }
    }

    /**
     * Loads one cell per record through FieldLoader and tags it with the group type and the
     * record's index. Records for which FieldLoader returns null add nothing, so position can skip
     * numbers and always refers to the source list, not to the cell list.
     */
    private void collectCells(Connection cn, UserSession session, RequestHandler loader, Map<String, ColumnInfo2> map, List<FieldLinkRecord> records,
                              List<ColumnInfo2> cells, int type) throws GenericException {
        if (records == null) {
            return;
        }
        ColumnInfo2 cell = null;
        int size = records.size();
        for (int i1 = 0; i1 < size; i1++) {
            cell = FieldLoader.load(cn, session, loader, records.get(i1), 0, cellFactory, this);
            if (cell != null) {
                cell.level = type;
                cell.position = i1;
                cells.add(cell);
                map.put(cell.key, cell);
            }
        }
    }

    @JsonIgnore
    public void onLoad(Connection cn, RequestHandler loader, UserSession session) {
    }

    /**
     * True only when the chart option asks for fixed rows and there are at least two row fields.
     */
    @JsonIgnore
    public boolean hasFixedRows() {
        boolean result = false;
        if (chartOption.fixedRows && rows.size() > 1) {
            result = true;
        }
        return result;
    }

    /**
     * Columns count only when FieldLoader.parseMode maps dataQueryMode to 0; in every other mode
     * the method reports empty even when cols has entries. A null cols list also counts as empty.
     */
    @JsonIgnore
    public boolean isColumnsEmpty() {
        boolean result = true;
        int mode = FieldLoader.parseMode(dataQueryMode);
        if (mode == 0 && cols != null && !cols.isEmpty()) {
            result = false;
        }
        return result;
    }

    @JsonIgnore
    public String getSqlText() {
        return sqlText;
    }

    @JsonIgnore
    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    @JsonIgnore
    public void setTempTableName(String tempTableName) {
        this.tempTableName = tempTableName;
    }

    @JsonIgnore
    public String getTempTableName() {
        return tempTableName;
    }

    /**
     * Looks up the metadata object named by getTempTableName over a separate pooled connection,
     * loads it as a MemoryDataset and fills its content. Then, on cn, it creates a table for each
     * imported table that has datasetMeta and loads that table's files. The local dataset shadows
     * the field of the same name, so the field is not changed. If no metadata is found nothing
     * happens; other failures are wrapped in GenericException.
     */
    @JsonIgnore
    public void loadIntoMemory(RequestHandler loader, UserSession session, Connection cn) throws GenericException {
        LOG.debug("loading dataset into memory db");
        MetadataObject memoryModel = null;
        MemoryDataset dataset = null;
        try {
            // This connection is closed when the block ends; after that, the loaded dataset
            // objects are used only against cn.
            try (Connection tempCn = loader.server.connectionManager.getConnection("IGCBASE")) {
                memoryModel = loader.findMetadata(tempCn, session, getTempTableName(), false);
                if (memoryModel != null) {
                    dataset = (MemoryDataset) loader.loadObject(tempCn, session, memoryModel, 3);
                    memoryModel.fillContent(tempCn, session, loader, dataset);
                }
            } catch (Exception e) {
                throw e;
            }
            if (memoryModel != null) {
                int size = dataset.tables.size();
                ImportedTable it = null;
                String tempTableSQL = "";
                String importTableSQL = "";
                for (int i = 0; i < size; i++) {
                    it = dataset.tables.get(i);
                    if (it.datasetMeta != null) {
                        // The script map supplies the CREATE statement and, when present, a SELECT
                        // that serves as an existence probe. The same map is later passed to
                        // loadFile.
                        Map<String, String> sqlMap = it.buildScripts(loader.server, 60);
                        tempTableSQL = sqlMap.get("CREATE");
                        importTableSQL = sqlMap.containsKey("SELECT") ? sqlMap.get("SELECT") : null;
                        if (importTableSQL != null && !importTableSQL.isEmpty()) {
                            // Only whether the probe throws matters. If the SELECT runs, this
                            // table is neither recreated nor reloaded, and the loop moves on to
                            // the next table in the list.
                            try (PreparedStatement ps = cn.prepareStatement(importTableSQL)) {
                                ps.executeQuery().next();
                                LOG.debug("already table exists");
                                continue;
                            } catch (Exception e) {
                                // table is not there yet, create it below
                            }
                        }
                        LOG.debug("creating temporary table {}", tempTableSQL);
                        // If creation fails, the table is dropped by its poolName and created once
                        // more. Errors from the drop and from the second create are only logged,
                        // and file loading goes on afterwards.
                        try (PreparedStatement ps = cn.prepareStatement(tempTableSQL)) {
                            ps.execute();
                        } catch (Exception e) {
                            LOG.error("temporary table creation error", e);
                            String dropTableSQL = "DROP TABLE " + it.poolName;
                            try (PreparedStatement ps = cn.prepareStatement(dropTableSQL)) {
                                ps.execute();
                            } catch (SQLException e1) {
                                LOG.error("error on drop table {}", it.poolName);
                            }
                            LOG.debug("drop temporary table succeeded {}", it.poolName);
                            try (PreparedStatement ps = cn.prepareStatement(tempTableSQL)) {
                                ps.execute();
                            } catch (SQLException e1) {
                                LOG.error("error on drop and create table {}", it.poolName);
                            }
                        }
                        LOG.debug("created temporary table in memory");
                        // Each file is loaded, in list order, into the table just created, using
                        // the same script map.
                        if (it.files != null && !it.files.isEmpty()) {
                            int size1 = it.files.size();
                            for (int i1 = 0; i1 < size1; i1++) {
                                dataset.loadFile(loader, session, cn, it, it.files.get(i1), sqlMap);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("error while loading dataset content into memory", e);
            throw new GenericException(e);
        }
    }

}
