package com.quatalor.query.execution;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.db.pool.SqlStatement;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.ParamField;
import com.quatalor.igc.meta.SystemConfigItem;
import com.quatalor.igc.query.execution.QueryCache;
import com.quatalor.igc.query.execution.QueryItem;
import com.quatalor.igc.query.parser.ReportQueryBuilder;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.DataSource2;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.model.PagingParams;
import com.quatalor.model.ReportModel;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.GridResult;
import com.quatalor.model.ResultRow;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.igc.meta.Handler;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ElementValue;
import com.quatalor.model.FilterCondition;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.QueryResult;
import com.quatalor.model.ReportContext;
import com.quatalor.pivot.tuple.TupleBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Prepares the query text of data queries.
 */
public class DataLoader extends RequestHandler {

	/** mode of loadDetail that answers the path of an item (its ancestors and itself, from the root) */
	public final int pathMode = -1;

	public DataLoader(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	/**
	 * A row of a result exported to a file (one row a line, as JSON).
	 */
	public static Object parseLine(String line) throws GenericException {
		try {
			return igcServer.objectMapper.readValue(line, Object.class);
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Replaces each ${NAME} in the query by the value of the system variable NAME, resolved for
	 * the user (SystemConfigItem.resolveValue, which may run a query of its own; null gives ""). A name that is
	 * not a variable, and a ${ without closing }, stay in the text as written.
	 */
	public static String buildQuery(Connection connection, RequestHandler handler, UserSession user, String query,
			Map<String, SystemConfigItem> variables) throws GenericException {
		if (query == null || variables == null || variables.isEmpty()) {
			return query;
		}
		StringBuilder out = new StringBuilder();
		int from = 0;
		int start = query.indexOf("${");
		while (start > -1) {
			int end = query.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			String name = query.substring(start + 2, end);
			out.append(query, from, start);
			SystemConfigItem variable = variables.get(name);
			if (variable != null) {
				String value = variable.resolveValue(connection, handler, user, variables);
				out.append(value == null ? "" : value);
			} else {
				out.append(query, start, end + 1);
			}
			from = end + 1;
			start = query.indexOf("${", from);
		}
		out.append(query.substring(from));
		return out.toString();
	}

	/**
	 * Option run: builds the query of a sheet (active, 0 the first) of the report the request
	 * carries (payload, the report item's content) from the sheet's rows, columns and measures,
	 * and answers one page of its rows in data (offset, limit; no limit gives all) and the pivot
	 * of all rows (TupleBuilder) in output. The run is recorded on the job's handler
	 * (igcServer.handlers, jobid) and its grid written to the job's temp file
	 * (t_&lt;internalId&gt;_&lt;jobid&gt;), where the exporters read them.
	 */
	@Override
	public ActionResult execute() throws GenericException {
		if (!"run".equals(requestContext.params.get("option"))) {
			return super.execute();
		}
		if (requestContext.payload == null) {
			return errorResult(201, null, null);
		}
		ContainerItem report = requestContext.payload instanceof ContainerItem ? (ContainerItem) requestContext.payload
				: igcServer.objectMapper.convertValue(requestContext.payload, ContainerItem.class);
		int sheet = Math.max(0, CommonUtil.toInt(requestContext.params.get("active")));
		int offset = Math.max(0, CommonUtil.toInt(requestContext.params.get("offset")));
		int limit = Math.max(0, CommonUtil.toInt(requestContext.params.get("limit")));
		String jobId = requestContext.params.get("jobid") != null ? requestContext.params.get("jobid") : CommonUtil.newUuid();
		if (jobId.contains("/") || jobId.contains("\\")) {
			return errorResult(201, null, null);
		}
		AnalysisPlan plan = report.getPlans().get(sheet < report.getPlans().size() ? sheet : 0);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			plan.buildCells(conn, userSession, this, 0);
			List<ColumnInfo2> fields = new ArrayList<ColumnInfo2>(plan.getCellsMain());
			fields.addAll(plan.getCellsCols());
			FieldLinkRecord source = plan.getCubeObject() != null ? plan.getCubeObject() : report.getRelations().get(0);
			Map<String, Object> query = new HashMap<String, Object>();
			query.put("name", plan.name);
			query.put("source", Collections.singletonMap("objectid", source.uid));
			query.put("dimensions", links(fields));
			query.put("measures", links(plan.getCellsMeasures()));
			if (plan.getFilter() != null) {
				query.put("filter", filter(plan.getFilter()));
			}
			ReportModel model = igcServer.objectMapper.convertValue(Collections.singletonMap("sheets", Collections.singletonList(query)), ReportModel.class);
			ReportQueryBuilder builder = new ReportQueryBuilder(conn, this, userSession, model, 0, requestContext.params.get("uid"));
			builder.generate(conn, this, userSession, null);
			QueryItem item = builder.queryItems.get(0);
			builder.runQuery(conn, this, null, item, userSession, 1);
			List<ResultRow> rows = builder.queryCache.get(item.sheetKey);

			fields.addAll(plan.getCellsMeasures());
			QueryResult data = new QueryResult();
			data.columnSpecs = new ArrayList<ColumnSpec>();
			for (ColumnInfo2 field : fields) {
				ColumnSpec spec = new ColumnSpec();
				spec.name = field.name;
				data.columnSpecs.add(spec);
			}
			data.headers = fields;
			data.columnCount = fields.size();
			data.rows = new ArrayList<String[]>();
			for (ResultRow row : rows) {
				data.rows.add(row.rawValues);
			}
			TupleBuilder pivot = new TupleBuilder(this, data, plan.name, 0, null, sheet);
			pivot.loadRows(userSession, report, plan, null, null, server, null, null, null, false);
			GridResult grid = pivot.buildResults(userSession, this, null, report, plan, null, null, null).get(0);
			grid.contentId = jobId;
			grid.delimiter = "|";
			grid.setMergeRange(buildMergeRange(plan, grid));
			recordRun(jobId, report, plan, data, grid);

			int end = limit > 0 ? Math.min(rows.size(), offset + limit) : rows.size();
			ActionResult result = new ActionResult();
			result.data = rows.subList(Math.min(offset, end), end);
			result.rows = rows.size();
			result.output = grid;
			return result;
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, releaseMode);
		}
	}

	/** the links of a sheet's query to the fields, each under its name */
	private static List<Object> links(List<ColumnInfo2> fields) {
		List<Object> links = new ArrayList<Object>();
		for (ColumnInfo2 field : fields) {
			Map<String, Object> link = new HashMap<String, Object>();
			link.put("objectid", field.uid);
			link.put("label", field.name);
			links.add(link);
		}
		return links;
	}

	/**
	 * A filter of the sheet as the query reads it: a condition (its operator, negation, field
	 * and values) or a group of filters joined by its conjunction.
	 */
	private static Map<String, Object> filter(FilterCondition condition) {
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("kind", condition.nodeType);
		node.put("field", condition.getConjunction());
		node.put("op", condition.operator);
		node.put("flag", condition.opNot);
		List<Object> fields = new ArrayList<Object>();
		for (FieldLinkRecord field : condition.getFields() != null ? condition.getFields() : Collections.<FieldLinkRecord>emptyList()) {
			fields.add(Collections.singletonMap("objectid", field.uid));
		}
		node.put("fields", fields);
		List<Object> elements = new ArrayList<Object>();
		for (ElementValue value : condition.getValues() != null ? condition.getValues() : Collections.<ElementValue>emptyList()) {
			elements.add(Collections.singletonMap("value", value.getValue()));
		}
		node.put("elements", elements);
		List<Object> children = new ArrayList<Object>();
		for (FilterCondition child : condition.getChildren() != null ? condition.getChildren() : Collections.<FilterCondition>emptyList()) {
			children.add(filter(child));
		}
		node.put("children", children);
		return node;
	}

	/**
	 * Keeps the run for its job: the report, the sheet, the query and the grid as the output of
	 * the job handler's finished status, and the grid's rows in the job's temp file, a line a
	 * row: its index, the shown texts, the raw values and the style keys of the cells.
	 */
	private void recordRun(String jobId, ContainerItem report, AnalysisPlan plan, QueryResult query, GridResult grid) throws GenericException {
		ReportContext run = new ReportContext();
		run.reportName = requestContext.params.get("uid");
		run.container = report;
		run.spec = plan;
		run.queries = new ArrayList<Object>(Collections.singletonList(query));
		run.dataSource = new DataSource2();
		run.dataSource.uid = jobId;
		run.dataSource.getResults().add(grid);
		ActionResult output = new ActionResult();
		output.output = run;
		Handler job = igcServer.handlers.get(jobId);
		if (job == null) {
			job = new Handler(jobId, null, userSession);
			igcServer.handlers.put(jobId, job);
		}
		job.recordStatus(Handler.STATUS_FINISHED, output);
		File file = new File(server.paths.getTempFolder() + "t_" + userSession.internalId + "_" + jobId);
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (int r = 0; r < grid.getTableData().size(); r++) {
				ResultRow row = grid.getTableData().get(r);
				StringBuilder styles = new StringBuilder();
				for (int index : row.seriesIndexes) {
					styles.append(styles.length() > 0 ? ";" : "").append(index + 1);
				}
				out.write(r + "\t" + line(row.displayValues, grid.delimiter) + "\t\t" + line(row.rawValues, grid.delimiter) + "\t" + styles + "\n");
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/** the values joined by the delimiter, an empty text for a missing one */
	private static String line(String[] values, String delimiter) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			text.append(i > 0 ? delimiter : "").append(values[i] == null ? "" : values[i]);
		}
		return text.toString();
	}

	/**
	 * Publishes the request's values to a report's queries as variables.
	 */
	public static void initialize(Connection conn, DataLoader loader, UserSession em, ActionRequest request,
			Map<String, ParamField> variables) {
		if (request != null) {
			for (Map.Entry<String, String> e : request.params.entrySet()) {
				ParamField p = new ParamField(2, e.getKey());
				p.setValue(e.getValue());
				variables.put(p.getKey(), p);
			}
		}
	}

	/**
	 * Runs the statement of a sheet's query on the connection and keeps its rows in the cache
	 * under the sheet's key.
	 */
	public static void executeSheet(Connection con, DataLoader tr, DataSourceSpec qs, String sheetKey, String tempKey,
			String xml, UserSession em, Map<String, ParamField> variables, QueryCache cache, int parallel) throws GenericException {
		List<ResultRow> rows = new ArrayList<ResultRow>();
		try (PreparedStatement ps = con.prepareStatement(qs.sql)) {
			SqlStatement.bindParams(ps, qs.params);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					ResultRow row = new ResultRow(n);
					for (int i = 0; i < n; i++) {
						row.rawValues[i] = rs.getString(i + 1);
						row.displayValues[i] = row.rawValues[i];
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		cache.put(sheetKey, rows);
	}

	/** an item by its uid, null when there is none */
	public MetadataObject loadObject(Connection con, UserSession em, String uid, boolean populate) throws GenericException {
		return findMetadata(con, em, uid, populate);
	}

	/**
	 * The content of an item; in pathMode the item's path instead: the items from the root
	 * folder down to it.
	 */
	public Object loadDetail(Connection con, UserSession em, MetadataObject d, int mode) throws GenericException {
		if (mode != pathMode) {
			return loadObject(con, em, d, mode);
		}
		List<MetadataObject> path = new ArrayList<MetadataObject>();
		String[] uids = d.node != null ? d.node.split("@") : new String[0];
		for (int i = 1; i < uids.length - 1; i++) {
			MetadataObject p = findMetadata(con, em, uids[i], false);
			if (p != null) {
				path.add(p);
			}
		}
		path.add(d);
		return path;
	}

	public List<MetadataObject> loadChildren(Connection con, UserSession em, MetadataObject d, boolean populate) throws GenericException {
		return listChildren(con, em, d, populate);
	}

	/** the data source of the base repository */
	public ConfigSource loadConfig(Connection con, UserSession em) {
		ConfigSource cs = new ConfigSource();
		cs.uid = igcServer.BASE_DB_KEY;
		cs.name = igcServer.BASE_DB_KEY;
		return cs;
	}

	/**
	 * Runs the report's sheet for one page of the job's rows (option run, offset and limit of
	 * the page); the answer of the run.
	 */
	public ActionResult loadData(Map<String, String> params, Object filter, Object sort, int sheet, ContainerItem report,
			String jobId, int offset, int limit, PagingParams paging, Object options) throws GenericException {
		if (params != null) {
			requestContext.params.putAll(params);
		}
		requestContext.params.put("option", "run");
		requestContext.params.put("jobid", jobId);
		requestContext.params.put("active", Integer.toString(sheet));
		requestContext.params.put("uid", report != null ? report.uid : null);
		requestContext.params.put("offset", Integer.toString(offset));
		requestContext.params.put("limit", Integer.toString(limit));
		requestContext.payload = report;
		return execute();
	}

	/**
	 * The data of rows loaded for a page (loadData): one grid of the rows, its page from start to
	 * end; the answer's data is the DataSource2.
	 */
	public ActionResult buildDataSource(UserSession session, int sheet, ContainerItem report, List<?> rows, ReportStyle style,
			Object a, Object b, Object c, Object d, Object e, String jobId, boolean flat, boolean paged, Object f,
			String pin, Object g, Object h, int start, int end) {
		GridResult grid = new GridResult();
		grid.contentId = jobId;
		for (Object row : rows) {
			grid.getTableData().add((ResultRow) row);
		}
		grid.rowCount = grid.getTableData().size();
		grid.columnCount = grid.rowCount > 0 ? grid.getTableData().get(0).rawValues.length : 0;
		grid.pageStart = start;
		grid.pageEnd = end;
		DataSource2 data = new DataSource2();
		data.uid = jobId;
		data.getResults().add(grid);
		ActionResult result = new ActionResult();
		result.data = data;
		return result;
	}

	/**
	 * The merged ranges of a grid's headers: neighbouring header cells of a fixed row with the
	 * same text merge along the row, and those of a fixed column merge down the column.
	 */
	public static List<CellSpan> buildMergeRange(AnalysisPlan plan, GridResult grid) {
		List<CellSpan> ranges = new ArrayList<CellSpan>();
		List<ResultRow> rows = grid.getTableData();
		for (int r = 0; r < grid.fixedRowCount && r < rows.size(); r++) {
			int start = 0;
			for (int c = 1; c <= grid.columnCount; c++) {
				if (c == grid.columnCount || !sameText(rows.get(r), c, rows.get(r), start)) {
					if (c - 1 > start) {
						ranges.add(new CellSpan(r, r, start, c - 1));
					}
					start = c;
				}
			}
		}
		for (int c = 0; c < grid.fixedColumnCount; c++) {
			int start = grid.fixedRowCount;
			for (int r = start + 1; r <= rows.size(); r++) {
				if (r == rows.size() || !sameText(rows.get(r), c, rows.get(start), c)) {
					if (r - 1 > start) {
						ranges.add(new CellSpan(start, r - 1, c, c));
					}
					start = r;
				}
			}
		}
		return ranges;
	}

	private static boolean sameText(ResultRow row, int col, ResultRow other, int otherCol) {
		String text = row.displayValues[col];
		return text != null && !text.isEmpty() && text.equals(other.displayValues[otherCol]);
	}
}
