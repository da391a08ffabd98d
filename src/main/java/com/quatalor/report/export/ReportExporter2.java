/*
 * Handles an export request: reads the request parameters, takes a connection from the IGCBASE
 * pool, and then either resolves a link field, writes an existing grid job to a CSV file, or hands
 * the report definition to the exporter that matches the type parameter. When the chosen handler
 * returns a data map, the file it wrote is recorded in the igclexp table. Its bytes go into
 * file_bin, either inside the insert or through a later update, depending on the pool's db type.
 * Link resolution looks up metadata and fills URL placeholders from filter values collected by
 * buildFieldKey. The connection is released in execute's finally block with releaseMode.
 */
package com.quatalor.report.export;

import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.report.export2.ReportConfig;
import com.quatalor.report.export.document.ExcelReportExporter;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ColumnHeader;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.DataGridInfo;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.FilterCondition;
import com.quatalor.model.GridResult;
import com.quatalor.model.LinkFieldEntry;
import com.quatalor.model.ReportContext;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.ResultRow;
import com.quatalor.model.SheetMeta;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for report export. The server, userSession, requestContext, requestKey,
 * httpSession and releaseMode used below are not declared here, so they come from RequestHandler.
 */
public class ReportExporter2
    extends RequestHandler
{
    private final static Logger logger = LoggerFactory.getLogger(ReportExporter2.class);

    /**
     * Forwards the server, session, job key, request, bigData flag, HTTP session and test flag to
     * RequestHandler, with false fixed as the sixth argument.
     */
    public ReportExporter2(igcServer igcServer, UserSession pSession, String pJobKey, HttpServletResponse response,
        ActionRequest actionRequest, boolean bigData, HttpSession pHttpSession, boolean test)
    {
        super(igcServer, pSession, pJobKey, actionRequest, bigData, false, pHttpSession, test);
    }

    /**
     * Returns the chosen handler's result once the igclexp step has run, or a code-900 error
     * response when any step throws; a type that matches no branch leaves the ActionResult created
     * at the start.
     */
    @Override
    public ActionResult execute()
    {
        ActionResult aresult = new ActionResult();
        // Becomes the extension stored in igclexp.fext; for HTML it stays empty unless the
        // exporter's data map supplies fileext.
        String outputFile = "";
        String fileName = null;

        Connection conn = null;
        try
        {
            // This is the request's own map, so the sanitized filename put back into it is the one
            // every exporter and helper receives.
            Map<String, String> reportParams = requestContext.params;

            String value = reportParams.get("type");

            String exportFormat = value;

            fileName = reportParams.get("filename");
            String metaUid = reportParams.get("uid");

            String fontName = null;
            String fontEncode = null;

            // Only a non-empty name is sanitized, e.g. Q1 sales/EU.pdf becomes Q1_sales_EU_pdf; a
            // null or empty filename is passed on unchanged and later stored as lname.
            if ((fileName != null) && !fileName.isEmpty())
            {
                fileName = sanitizeFileName(fileName);
                reportParams.put("filename", fileName);
            }

            String fontType = reportParams.get("fonttype");
            // An empty fonttype counts as absent, and option is treated the same way below.
            if (fontType != null && fontType.isEmpty())
                fontType = null;

            String option = reportParams.get("option");
            String tmplPage = reportParams.get("tmplpage");
            String tmplUid = reportParams.get("tmpluid");

            if (option != null && option.isEmpty())
                option = null;

            UserSession thisSession = userSession;

            // Splits fonttype at its first semicolon into a font name and an encoding, e.g.
            // MyFont;enc gives MyFont and enc; without a semicolon both stay null, and the PDF and
            // TMPL_T exporters receive nulls.
            if ((fontType != null) && (fontType.indexOf(";") > -1))
            {
                fontName = fontType.substring(0, fontType.indexOf(";"));
                fontEncode = fontType.substring(fontType.indexOf(";") + 1);
            }

            // dbType later decides whether the file bytes go into the insert; conn is held in a
            // local so the finally block can release it even when an exporter throws.
            ConnectionPool connectionPool = server.connectionManager.getPool("IGCBASE");
            int dbType = connectionPool.dbType;
            conn = server.connectionManager.getConnection(connectionPool, null);

            // The cast runs before option is checked, so it applies to link and CSV requests as
            // well as exports.
            ReportDefinition reportDef = (ReportDefinition) requestContext.payload;

            // option takes priority over type: LINK_FIELD and instanceload are handled before any
            // export format is looked at.
            if (option != null && option.equals("LINK_FIELD"))
            {
                aresult = resolveLinkField(conn, thisSession, reportParams);
            }
            else if ("instanceload".equals(option))
            {
                // instanceload writes the job named by jobid to CSV; appuse T turns on the header
                // folding in writeCsvRows.
                String jobid = reportParams.get("jobid");

                String theme_id = reportParams.get("theme_id");
                String appuse = reportParams.get("appuse");

                boolean isApp = false;
                if ("T".equals(appuse))
                    isApp = true;

                aresult = exportToCsvFile(thisSession, jobid, theme_id, isApp);
            }
            else if ("EXCEL".equals(exportFormat))
            {
                // The server environment, not the request, picks the Excel writer: xls selects the
                // 97-2003 writer, and any other value selects xlsx.
                String excelVer = server.environment.getExcelOutputType();

                if ("xls".equals(excelVer))
                { // excel 97-2003
                    aresult = new XlsReportWriter(server).exportDocument(this, thisSession, reportParams, reportDef, requestKey);
                    outputFile = "XLS";
                }
                else
                { // excel xlsx default
                    aresult = new ExcelReportExporter(server).exportDocument(this, thisSession, reportParams, reportDef, requestKey);
                    outputFile = "XLSX";
                }
            }
            else if ("PDF".equals(exportFormat))
            {
                aresult = new PdfExporter(server).exportDocument(this, thisSession, reportParams, reportDef, fontName, fontEncode, requestKey);
                outputFile = "PDF";
            }
            else if ("HTML".equals(exportFormat))
            {
                aresult = new HtmlReportWriter(server).exportDocument(this, thisSession, reportParams, reportDef, requestKey);
            }
            else if ("PNG".equals(exportFormat))
            {
                // PNG and SVG use the same exporter, which receives the format string itself.
                aresult = new ImageChartExporter(server, exportFormat).exportDocument(this, thisSession, reportParams, reportDef, requestKey);
                outputFile = value;
            }
            else if ("SVG".equals(exportFormat))
            {
                aresult = new ImageChartExporter(server, exportFormat).exportDocument(this, thisSession, reportParams, reportDef, requestKey);
                outputFile = value;
            }
            else if ("TMPL".equals(exportFormat))
            {
                // Template export also receives the tmplpage and tmpluid parameters.
                aresult = new ReportConfig(server).generate(server, this, thisSession, tmplPage, tmplUid, reportParams, reportDef, requestKey);
                outputFile = value;
            }
            else if ("TMPL_OC".equals(exportFormat))
            {
                aresult = new OfficeChartExporter(server).export(server, this, conn, thisSession, reportParams, reportDef, requestKey);

                // Unlike the shared step below, this reads the data map without a null check; a
                // fileext entry, when present, replaces the TMPL_OC type as the stored extension.
                Map<String, String> printObj = (Map<String, String>) aresult.data;
                if (printObj.containsKey("fileext"))
                    outputFile = printObj.get("fileext");
                else
                    outputFile = value;
            }
            else if ("TMPL_T".equals(exportFormat))
            {
                aresult = new DocxReportExporter(server).export(server, this, thisSession, reportParams, reportDef, fontName, fontEncode, requestKey);
                outputFile = value;
            }

            // Shared post-processing for whichever branch ran: a non-null data map means a file
            // exists under the export folder at the relative path given by downloadurl, and that
            // file is recorded in igclexp.
            if (aresult != null)
                try
                {

                    Map<String, String> printObj = (Map<String, String>) aresult.data;

                    if (printObj != null)
                    {
                        // A fileext entry from the handler overrides the extension chosen in the
                        // branches above.
                        if (printObj.containsKey("fileext"))
                            outputFile = printObj.get("fileext");

                        String relPath = printObj.get("downloadurl");

                        // insert process info to igclexp
                        boolean isByteA = false;

                        // database type 53 takes the file content in the insert itself
                        if (dbType == 53)
                            isByteA = true;

                        // The file path joins the export folder and downloadurl with no separator
                        // added between them.
                        String contentPath = igcServer.getInstance().paths.getExportFolder();

                        String exportPath = contentPath + relPath;

                        // The statement gains one column and one placeholder when isByteA is set,
                        // ending with fext, file_bin) VALUES (?, ?, ?, ?, ?, ?, ?,?) for db type
                        // 53 and with seven placeholders otherwise.
                        String insertQuery =
                            "INSERT INTO igclexp (iuid, mid, mdate, luid, lname, pstatus, fext";

                        if (isByteA == true)
                            insertQuery = insertQuery + ", file_bin";

                        insertQuery = insertQuery + ") VALUES (?, ?, ?, ?, ?, ?, ?";

                        if (isByteA == true)
                            insertQuery = insertQuery + ",?";

                        insertQuery = insertQuery + ")";

                        File theFile = new File(exportPath);

                        try (PreparedStatement pstmt = conn.prepareStatement(insertQuery))
                        {
                            // The stream is opened even when its bytes are not bound, so a missing
                            // file raises FileNotFoundException. Only SQLException is wrapped
                            // here; both kinds reach the outer handler and become error 900.
                            try (FileInputStream in = new FileInputStream(theFile))
                            {
                                // Columns in order: the session's internal id, the uid parameter,
                                // the current time, the relative path, the sanitized file name,
                                // status 0 and the extension.
                                pstmt.setString(1, thisSession.internalId);
                                pstmt.setString(2, metaUid);
                                pstmt.setLong(3, CommonUtil.currentTime());
                                pstmt.setString(4, relPath);
                                pstmt.setString(5, fileName);
                                pstmt.setInt(6, 0);
                                pstmt.setString(7, outputFile);

                                // The whole file is streamed into the insert, with the file's
                                // length as the byte count.
                                if (isByteA == true)
                                    pstmt.setBinaryStream(8, in, (int) theFile.length());

                                pstmt.executeUpdate();
                            }
                        }
                        catch (SQLException e)
                        {
                            throw new GenericException(e);
                        }

                        // connection release mode
                        releaseMode = 2;
                        // releaseMode was set to 2 just above, after the insert succeeded; the
                        // finally block passes it to releaseConnection, so a failure before this
                        // point releases the connection with whatever releaseMode held before.
                        StringBuilder sb =
                            new StringBuilder("Export content + url: " + printObj.get("downloadurl"));
                        sb.append(", filename: ").append(fileName);
                        sb.append(", extension: ").append(outputFile);
                        sb.append(", meta address: ").append(metaUid);
                        logger.info(sb.toString());

                        // process large file to blob
                        if (isByteA == false)
                        {
                            // For other db types the row was inserted without content, and the
                            // bytes are added by updating every row whose luid equals the relative
                            // path.
                            logger.info("update igclexp with blob file");

                            String updQuery = "UPDATE igclexp SET file_bin=? WHERE luid=?";

                            try (PreparedStatement pstmt = conn.prepareStatement(updQuery))
                            {
                                try (FileInputStream in = new FileInputStream(theFile))
                                {
                                    pstmt.setBinaryStream(1, in, (int) theFile.length());
                                    pstmt.setString(2, relPath);

                                    pstmt.executeUpdate();
                                }

                            }
                            catch (Exception e)
                            {
                                // Logged and rethrown; the enclosing catch logs it again, and the
                                // outer catch turns it into error 900.
                                logger.error("igclexp file_bin update error", e);
                                throw e;
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    logger.error("error on processing printing", e);
                    throw e;
                }
        }
        catch (Exception e)
        {
            logger.error("error on processing printing", e);
            // Any failure in this method or its helpers is returned as an error result with code
            // 900 and the exception's localized message, not thrown to the caller.
            return ErrorResponses.create(900, server, e.getLocalizedMessage(), requestKey, e);
        }
        finally
        {
            // Runs on success and on failure; conn is still null here if getting the pool or the
            // connection threw.
            server.connectionManager.releaseConnection("IGCBASE", conn, releaseMode);
            conn = null;
        }
        return aresult;

    }


    /**
     * Replaces every character that is not alphanumeric with an underscore.
     * The file name must not be null.
     *
     * @param fileName
     * @return a string with sanitized file name
     */
    public static String sanitizeFileName(String fileName)
    {
        String result;
        char[] chars = fileName.toCharArray();
        result = "";
        for (int i = 0; i < chars.length; i++)
        {
            // Slashes, backslashes and both kinds of quote are tested first, but they end up as
            // underscores like any other non-alphanumeric character. StringUtils.isAlphanumeric
            // accepts Unicode letters and digits, so Q1 report/ü.pdf becomes Q1_report_ü_pdf.
            if (((chars[i] != '/') && (chars[i] != '\\')) && (chars[i] != '"') && (chars[i] != '\''))
            {
                if (StringUtils.isAlphanumeric(String.valueOf(chars[i])))
                    result += String.valueOf(chars[i]);
                else
                    result += "_";
            }
            else
            {
                result += "_";
            }

        }
        return result;
    }

    /**
     * Loads the metadata named by the uid parameter and its object as a LinkFieldEntry; only type
     * 6 entries produce output, and a null entry or any other type returns the empty ActionResult.
     * The output map holds the action, is replaced by the target's uid, name and type for a found
     * DRILL target, and gains a resolved url for EXTERNAL; DOC returns loadLinkedDocument's result
     * or an error 900.
     */
    private ActionResult resolveLinkField(Connection conn, UserSession thisSession, Map<String, String> reportParams) throws GenericException
    {
        ActionResult aresult = new ActionResult();

        FieldLinkRecord linkItem = new FieldLinkRecord();
        linkItem.uid = reportParams.get("uid");
        linkItem.name = reportParams.get("name");

        MetadataObject item = findMetadata(conn, thisSession, linkItem.uid, true);
        LinkFieldEntry linkField = (LinkFieldEntry) loadObject(conn, thisSession, item, 3);

        if (linkField != null)
        {
            if (linkField.type != 0)
            {

                if (linkField.type == 6)
                {
                    // links without an action are drill links
                    linkField.link.actionType = linkField.link.actionType == null ? "DRILL" : linkField.link.actionType;

                    String linkType = linkField.link.actionType;

                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    aresult.output = resultMap;
                    resultMap.put("action", linkField.link.actionType);

                    // For DRILL, linkMap replaces the map holding the action when the target
                    // exists, so that result carries no action key; a missing or empty target uid
                    // leaves only the action.
                    if (linkType.equals("DRILL"))
                    {
                        // process drill link
                        String uid = linkField.link.targetUid;

                        if ((uid != null) && !uid.isEmpty())
                        {

                            // get linked content
                            MetadataObject mbase = findMetadata(conn, thisSession, uid, true);

                            if (mbase != null)
                            {
                                Map<String, Object> linkMap = new HashMap<String, Object>();
                                linkMap.put("uid", mbase.itemUid);
                                linkMap.put("name", mbase.name);
                                linkMap.put("type", MetadataObject.getTypeName(mbase.metaType));
                                aresult.output = linkMap;

                            }

                        }
                    }
                    else if (linkType.equals("DOC"))
                    {
                        // process document link
                        String uid = linkField.link.targetUid;
                        // Negative sheet numbers are clamped to 0, e.g. -1 becomes 0.
                        int sheet = CommonUtil.toInt(linkField.link.sheet);

                        if (sheet < 0)
                            sheet = 0;

                        if ((uid != null) && !uid.isEmpty())
                        {
                            // get linked content
                            MetadataObject mbase = findMetadata(conn, thisSession, uid, true);

                            if (mbase != null)
                            {
                                aresult = loadLinkedDocument(thisSession, mbase, sheet);
                            }
                            else
                            {
                                aresult = ErrorResponses.create(900, server, "No destination Report Found", requestKey, null);
                            }
                        }
                        else
                        {
                            aresult = ErrorResponses.create(900, server, "No destination Report Found", requestKey, null);
                        }
                    }
                    else if (linkType.equals("EXTERNAL"))
                    {

                        String externalURL;
                        // A null or empty url leaves the result holding only the action key.
                        externalURL = linkField.link.url == null ? "" : linkField.link.url;

                        if (!externalURL.isEmpty())
                        {
                            // resolve linkContent fields URL from this report definition
                            ContainerItem cubePlan = (ContainerItem) requestContext.payload;

                            // Placeholder values come from the auxiliary filters of the first plan
                            // in the payload, which is cast to ContainerItem; buildFieldKey fills
                            // fieldMap with entries of the form name to code, tab, value, and its
                            // returned key is not used here.
                            Map<String, String> fieldMap = new HashMap<String, String>();
                            for (String fieldKey : cubePlan.getPlans().get(0).getAuxFilter().keySet())
                            {
                                buildFieldKey(cubePlan.getPlans().get(0).getAuxFilter().get(fieldKey), fieldMap);
                            }

                            // Each ${name} is replaced in turn, and the search restarts from the
                            // beginning after every replacement. An unknown name becomes an empty
                            // string, and an unclosed ${ ends the loop with the rest left as it
                            // is. E.g. with region mapped to W tab West, report?r=${region}&y=${x}
                            // becomes report?r=W&y=.
                            int ndx1 = externalURL.indexOf("${");
                            while (ndx1 > -1)
                            {
                                int ndx2 = externalURL.indexOf("}", ndx1);

                                if (ndx2 > ndx1)
                                {
                                    String linkfValue = "";
                                    String fieldname = externalURL.substring(ndx1 + 2, ndx2);

                                    // resolve if this exists in fieldmap
                                    if ((!fieldname.isEmpty()) && fieldMap.containsKey(fieldname))
                                    {
                                        linkfValue = fieldMap.get(fieldname);

                                        // The stored value is code, tab, display value; a
                                        // non-empty code wins, otherwise the display value is
                                        // used, and a value without a tab is used whole.
                                        int ndxVal = linkfValue.indexOf("\t");

                                        if (ndxVal > -1)
                                        {
                                            String val1 = linkfValue.substring(0, ndxVal);
                                            String val2 = linkfValue.substring(ndxVal + 1);

                                            if (!val1.isEmpty())
                                            {
                                                linkfValue = val1;
                                            }
                                            else
                                            {
                                                linkfValue = val2;
                                            }
                                        }
                                    }

                                    // replace specified find value with actual
                                    externalURL = externalURL.substring(0, ndx1) + linkfValue + externalURL.substring(ndx2 + 1);
                                }
                                else
                                    break;

                                ndx1 = externalURL.indexOf("${");
                            }

                            resultMap.put("url", externalURL);
                        }

                    }

                }
            }
        }
        return aresult;
    }

    /**
     * Loads the container behind the link target on its own IGCBASE connection, which
     * try-with-resources closes, wrapping any load failure in GenericException. It then runs each
     * plan through DataLoader as a new job and collects a sheet, data grid and column header
     * description for each plan.
     */
    private ActionResult loadLinkedDocument(UserSession thisSession, MetadataObject metaObject, int sheet) throws GenericException
    {
        ActionResult aresult = new ActionResult();
        ContainerItem cubePlan = null;

        try (Connection systemConnection = server.connectionManager.getConnection("IGCBASE"))
        {
            cubePlan = (ContainerItem) loadObject(systemConnection, thisSession, metaObject, 3);
        }
        catch (Exception e)
        {
            throw new GenericException(e);
        }

        // fileName gains one suffix for each parameter that buildFieldKey can describe, e.g. Sales
        // with region West becomes Sales_region_West.
        String fileName = metaObject.name;
        String prmValue = "";

        if (cubePlan.getParameters() != null)
        {
            Map<String, String> fieldMap = new HashMap<String, String>();
            for (String fieldKey : cubePlan.getParameters().keySet())
            {
                String fieldnme = buildFieldKey(cubePlan.getParameters().get(fieldKey), fieldMap);

                if (!fieldnme.isEmpty())
                {
                    fileName = fileName + "_" + fieldnme;
                }
            }

        }

        // No plan runs unless the container has both plans and a layout.
        if (cubePlan.getPlans() != null && cubePlan.getLayout() != null)
        {

            List<SheetMeta> sheetMeta = new ArrayList<SheetMeta>();
            List<DataGridInfo> datagrids = new ArrayList<DataGridInfo>();
            List<ColumnHeader> columnHeaders = new ArrayList<ColumnHeader>();

            for (int i = 0; i < cubePlan.getPlans().size(); i++)
            {
                // The same fresh uid serves as the DataLoader jobid, the sheet's contentUid and
                // the grid's jobId, tying the three descriptions to one run.
                String contentUid = CommonUtil.newUid();

                // run pivot result
                AnalysisPlan cubePlanItem = cubePlan.getPlans().get(i);
                String sheetName = cubePlanItem.name;

                // set runtime parameter
                if (cubePlan.getParameters() != null)
                    cubePlanItem.setAuxFilter(cubePlan.getParameters());

                // register the sheet for this content
                SheetMeta meta = new SheetMeta();
                meta.parentUid = null;
                meta.contentUid = contentUid;
                meta.sheetName = sheetName;
                sheetMeta.add(meta);

                // The loader receives the whole container as payload, with active set to the plan
                // index i, the new uid as jobid and the link target's uid.
                Map<String, String> rparams = new HashMap<String, String>();
                rparams.put("active", Integer.toString(i));
                rparams.put("jobid", contentUid);
                rparams.put("pivotresult", "T");
                rparams.put("option", "run");
                rparams.put("uid", metaObject.itemUid);

                ActionRequest abase = new ActionRequest("", null);
                abase.requestType = 0;
                abase.params = rparams;
                abase.payload = cubePlan;
                ActionResult pResult = new DataLoader(server, userSession, requestKey, abase, false, httpSession, false).execute();

                Object cellObj = null;

                // A run with an error message or no output adds no grid or header, so list
                // positions can differ from plan indexes; each grid records its plan index in
                // sheetIndex.
                if (pResult.errorMessage == null)
                {

                    cellObj = pResult.output;

                    GridResult pGrid;

                    if (cellObj != null)
                    {
                        pGrid = (GridResult) cellObj;

                        // grid dimensions
                        String contentId = pGrid.contentId;
                        int contentrow = pGrid.rowCount;
                        int fixedrow = pGrid.fixedRowCount;
                        int contentcol = pGrid.columnCount;
                        int fixedcol = pGrid.fixedColumnCount;

                        // describe the data grid of this sheet
                        DataGridInfo datagrid = new DataGridInfo();
                        datagrid.type = "datagrid";
                        datagrid.docId = null;
                        datagrid.sheetIndex = i;
                        datagrid.jobId = contentUid;
                        datagrid.contentId = contentId;
                        datagrid.rowFixed = fixedrow;
                        datagrid.colFixed = fixedcol;
                        datagrid.rowCount = contentrow;
                        datagrid.colCount = contentcol;

                        datagrids.add(datagrid);

                        ColumnHeader columnHeader = new ColumnHeader();
                        // Header uids follow the plan index, e.g. SHEET_0 for the first plan.
                        columnHeader.uid = "SHEET_" + i;
                        columnHeader.name = sheetName;
                        columnHeaders.add(columnHeader);

                        logger.info("** loading report successfully! {}", i);
                    }
                    else
                    {
                        logger.error("** report has error to load {}", i);
                    }

                }
            }
        }

        return aresult;
    }

    /**
     * Walks a filter tree depth-first. Node types 3 and 4 are descended into, and each type 5 leaf
     * adds an entry of the form name to code, tab, value into fieldMap; the result joins
     * name_value pairs with underscores. Other node types, a null filter and a null child list add
     * nothing. Only a leaf's first value is read, so each type 5 leaf needs at least one. E.g.
     * region with code W and value West, then year with value 2020, give region_West_year_2020.
     */
    private String buildFieldKey(FilterCondition prmFilter, Map<String, String> fieldMap)
    {
        String fieldnme = "";

        if ((prmFilter != null) && (prmFilter.getChildren() != null))
            for (int i2 = 0; i2 < prmFilter.getChildren().size(); i2++)
            {
                // operators 3 and 4 nest further conditions, 5 holds a value
                int opKey = prmFilter.getChildren().get(i2).nodeType;
                if ((opKey == 3) || (opKey == 4))
                {
                    String fieldnme2 = buildFieldKey(prmFilter.getChildren().get(i2), fieldMap);

                    if (!fieldnme2.isEmpty())
                    {
                        if (fieldnme.isEmpty())
                            fieldnme = fieldnme2;
                        else
                            fieldnme = fieldnme + "_" + fieldnme2;
                    }
                }
                else if (opKey == 5)
                {
                    String thename = prmFilter.getChildren().get(i2).name;
                    String thekey = prmFilter.getChildren().get(i2).getValues().get(0).getCode();
                    String thevalue = prmFilter.getChildren().get(i2).getValues().get(0).getValue();

                    // put in fieldMap
                    fieldMap.put(thename, thekey + "\t" + thevalue);

                    if ((thekey == null) || ((thekey != null) && thekey.isEmpty()))
                        thekey = thevalue;

                    if (fieldnme.isEmpty())
                        fieldnme = thename + "_" + thevalue;
                    else
                        fieldnme = fieldnme + "_" + thename + "_" + thevalue;
                }
            }

        return fieldnme;
    }

    /**
     * Writes the job's grid into a new file in the export folder, named by a fresh uid with no
     * extension and starting with a UTF-8 byte order mark. It returns a map with status complete
     * and that uid as downloadurl. If writeCsvRows reports an error message, that result is
     * returned instead; for app requests that produced a header list, the map also carries the
     * list under header.
     */
    private ActionResult exportToCsvFile(UserSession thisSession, String jobid, String theme_id, boolean isApp)
    {

        ActionResult aresult = new ActionResult();

        String newUid = CommonUtil.newUid();

        String contentPath = server.paths.getExportFolder();

        String outputFile = newUid;

        List<String> headerRow = null;

        ActionResult contentResult = null;

        // create a file in the content directory to store the content
        File xlsxFile = new File(contentPath + "/" + outputFile);
        try
        {
            try (OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(xlsxFile), StandardCharsets.UTF_8))
            {
                try (BufferedWriter m_pstream = new BufferedWriter(stream))
                {
                    // write the byte order mark
                    final String BOM = "\uFEFF";
                    m_pstream.write(BOM);

                    // process report content after header section
                    contentResult = writeCsvRows(thisSession, jobid, m_pstream, theme_id, isApp);

                    m_pstream.flush();
                }
            }
        }
        catch (Exception e)
        {
            logger.error("error on printing, export report instance", e);
            // Only failures while opening the file, writing the byte order mark or flushing land
            // here; writeCsvRows catches its own exceptions and reports them through errorMessage.
            return errorResult(900, null, e);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("status", "complete");
        resultMap.put("downloadurl", outputFile);
        aresult.output = resultMap;

        if (contentResult != null)
        {
            String errMessage = contentResult.errorMessage;
            if ((errMessage != null) && !errMessage.isEmpty())
            {
                // The error result replaces the whole response, so the caller gets no downloadurl
                // for the file already written.
                aresult = contentResult;
            }
            else
            {
                if ((isApp == true) && (contentResult.output instanceof List<?>))
                {
                    headerRow = (List<String>) contentResult.output;

                    // change result object
                    Map<String, Object> resultMap2 = new HashMap<String, Object>();
                    resultMap2.put("status", "complete");
                    resultMap2.put("downloadurl", outputFile);
                    resultMap2.put("header", headerRow);
                    aresult.output = resultMap2;
                }
            }
        }

        return aresult;
    }

    /**
     * Reads the first result grid of the job's report context and writes its rows as
     * comma-separated lines ending in CRLF. For app requests, the fixed header rows are folded
     * into one header line, written after the last fixed row, and the header list is returned as
     * output. Otherwise every row, header rows included, is written as it is. Exceptions are
     * caught and returned as error 900 results.
     */
    @SuppressWarnings("unchecked")
    private ActionResult writeCsvRows(UserSession thisSession, String jobid, BufferedWriter m_pstream, String theme_id, boolean isApp) throws GenericException
    {

        ActionResult aresult = new ActionResult();

        try
        {

            ReportContext repContext = getReportContext(jobid, 0);

            String delimiter = ",";
            // cleaned is always true, so commas are stripped from each cell rather than the value
            // being quoted, e.g. 1,234 is written as 1234.
            boolean cleaned = true;

            logger.info("Initialize local data");

            GridResult pGrid = (GridResult) repContext.dataSource.getResults().get(0);
            int contentcol;
            int contentrow;
            int fixedrow;

            // load the remaining rows when the grid holds only part of them
            if (pGrid.isDbPaging())
                if (pGrid.getTotalRecords() > pGrid.rowCount)
                {
                    pGrid.loadDetailResults(this, thisSession, repContext);
                }

            List<String> headerList = new ArrayList<String>();

            if (pGrid != null)
            {

                contentcol = pGrid.columnCount;
                contentrow = pGrid.rowCount;
                fixedrow = pGrid.fixedRowCount;

                logger.debug(">> exporting report : {}, {}", contentrow, contentcol);

                // The loop runs to rowCount but writes only rows present in the table data;
                // columns beyond a row's displayValues length are skipped.
                final List<ResultRow> cellDatas = pGrid.getTableData();

                // for each row
                for (int i = 0; i < pGrid.rowCount; i++)
                {
                    String rowString = null;
                    if (cellDatas.size() > i)
                    {
                        ResultRow rowObj = cellDatas.get(i);

                        // for each cell
                        String cellValue;
                        for (int j = 0; j < contentcol; j++)
                        {
                            if (rowObj.displayValues.length > j)
                            {
                                cellValue = rowObj.displayValues[j];

                                // Each cell falls back from its display value to its raw value to
                                // its data entry, and becomes an empty string when all three are
                                // null.
                                if (rowObj.displayValues[j] != null)
                                {
                                    cellValue = rowObj.displayValues[j];
                                }
                                else if (rowObj.rawValues[j] != null)
                                {
                                    cellValue = rowObj.rawValues[j];
                                }
                                else if (rowObj.data[j] != null)
                                {
                                    cellValue = rowObj.data[j];
                                }

                                if (cellValue == null)
                                    cellValue = "";

                                // clean data
                                if (cleaned == true)
                                {
                                    cellValue = CommonUtil.replace(cellValue, ",", "");
                                }

                                // remap cell to new array if this content is from app
                                if (isApp == true)
                                {
                                    // In app mode, header cells are merged column by column with a
                                    // space and left out of the row string. E.g. two fixed rows
                                    // Region,Sales and blank,Q1 give the header cells Region
                                    // followed by a trailing space, and Sales Q1.
                                    if (i < fixedrow)
                                    {
                                        if (headerList.size() > j)
                                        {
                                            String thevalue = headerList.get(j) + " " + cellValue;
                                            headerList.set(j, thevalue);
                                        }
                                        else
                                        {
                                            headerList.add(cellValue);
                                        }

                                        continue;
                                    }
                                }

                                if (j == 0)
                                    rowString = cellValue;
                                else
                                    rowString = rowString + delimiter + cellValue;
                            }
                        }

                        // The header line is written right after the last fixed row. With no fixed
                        // rows no header line is written and every row goes out, while non-app
                        // output writes fixed rows as ordinary lines.
                        if ((isApp == true) && ((i + 1) == fixedrow))
                        {
                            String headerString = null;

                            for (int m = 0; m < headerList.size(); m++)
                            {
                                if (m == 0)
                                    headerString = headerList.get(m);
                                else
                                    headerString = headerString + delimiter + headerList.get(m);
                            }

                            // write to stream
                            m_pstream.write(headerString + "\r\n");
                        }
                        else if ((isApp == false) || (i >= fixedrow))
                        {
                            // write to stream
                            m_pstream.write(rowString + "\r\n");
                        }
                    }
                }

                // return headerList if isApp == true
                if (isApp == true)
                {
                    // exportToCsvFile puts this list into its response under header.
                    aresult.output = headerList;
                }
            }
        }
        catch (Exception e)
        {
            logger.error("error on printing, get pivot instance result", e);
            aresult = errorResult(900, null, e);
        }

        return aresult;
    }

    /**
     * Quotes a value for CSV. Embedded double quotes are doubled and the value is wrapped in
     * quotes, unless it is already enclosed in quotes and longer than two characters, in which
     * case it is returned unchanged. A value without quotes is wrapped only when it contains the
     * non-empty delimiter. E.g. a"b gives "a""b", a,b with a comma delimiter gives "a,b", and null
     * stays null.
     */
    public static String escapeCsvValue(String value, String pDlmChar)
    {

        final String DQUOTE = "\"";
        final String DQUOTESTR = "\"\"";

        if (value != null)
        {
            boolean strquot = false;

            if (value.indexOf(DQUOTE) > -1)
            {
                if (!(value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"'))
                {
                    value = CommonUtil.replace(value, DQUOTE, DQUOTESTR);
                    strquot = true;
                }
            }
            else if ((pDlmChar != null) && !pDlmChar.isEmpty() && (value.indexOf(pDlmChar) > -1))
            {
                strquot = true;
            }

            if (strquot == true)
            {
                value = DQUOTE + value + DQUOTE;
            }

        }

        return value;
    }

}
