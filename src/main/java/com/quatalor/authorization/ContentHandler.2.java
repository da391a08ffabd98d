package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.DataTable;
import com.quatalor.model.DictionaryModel;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.LocaleEntry;
import com.quatalor.monitor.ConnectionMonitor;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.LoggerFactory;

public class ContentHandler extends BaseHandler {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(ContentHandler.class);

    private ActionResult runMtsAction(Connection connection, UserContext user, String action, Map<String, String> map)
            throws GenericException {
        try {
            ActionResult result = null;
            if (user.getMtsName() == null
                    || (user.getMtsName() != null && user.getMtsName().isEmpty())) {
                throw new GenericException("mts not configured!");
            }

            /* mts name */
            com.quatalor.utility.CommonUtil.sanitizePath(user.getMtsName());

            String strRootPath = AppConfig.instance.getSysConfigPath()
                    + user.getMtsName();

            File rootFile = new File(strRootPath);

            if (action.equals("list")) {
                if (!rootFile.exists() || (rootFile.exists() && !rootFile.canWrite())) {
                    throw new GenericException("mts sysconfig cannot write!"
                            + user.getMtsName());
                }

                File smtsFile = new File(rootFile, "template");

                if (!smtsFile.exists()) {
                    smtsFile.mkdir();
                }

                List<MetadataObject> children = listTemplates(smtsFile);
                result = new ActionResult();
                result.data = children;
            } else if (action.equals("create_folder")) {
                String folder = map.get("name");
                folder = com.quatalor.utility.CommonUtil.sanitizePath(folder);
                String subfolders[] = folder.split("/");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    if (subfolders[i].trim().isEmpty()) {
                        throw new GenericException("folder name error!");
                    }

                    subfolders[i] = subfolders[i].trim();
                }

                File smtsFile = new File(rootFile, "template");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    smtsFile = new File(smtsFile, subfolders[i]);

                    if (!smtsFile.exists()) {
                        smtsFile.mkdir();
                    }
                }

                result = new ActionResult();
            } else if (action.equals("save")) {
                /* find folder */
                String folder = map.get("folder");
                folder = com.quatalor.utility.CommonUtil.sanitizePath(folder);
                String subfolders[] = folder.split("/");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    if (subfolders[i].trim().isEmpty()) {
                        throw new GenericException("folder name error!");
                    }

                    subfolders[i] = subfolders[i].trim();
                }

                File smtsFile = new File(rootFile, "template");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    smtsFile = new File(smtsFile, subfolders[i]);

                    if (!smtsFile.exists()) {
                        throw new GenericException("folder does not exists!");
                    }
                }

                String strTemplateName = map.get("name");

                if (strTemplateName.indexOf("/") > -1
                        || strTemplateName.indexOf(".") > -1) {
                    throw new GenericException("File name has wrong characters!");
                }

                ContainerItem item = (ContainerItem) RequestContext.payload;
                clearTemplateData(item);
                File templateFile = new File(smtsFile, strTemplateName + ".json");

                igcServer.objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValue(templateFile, item);

                result = new ActionResult();
            } else if (action.equals("get")) {
                String strNodePath = map.get("nodepath");
                strNodePath = com.quatalor.utility.CommonUtil.sanitizePath(strNodePath);
                String subfoldersWithTemplateFile[] = strNodePath.split("/");
                for (int i = 0, len = subfoldersWithTemplateFile.length; i < len; i++) {
                    if (subfoldersWithTemplateFile[i].trim().isEmpty()) {
                        throw new GenericException("folder name error!");
                    }

                    subfoldersWithTemplateFile[i] = subfoldersWithTemplateFile[i].trim();
                    if (i == subfoldersWithTemplateFile.length - 1) {
                        subfoldersWithTemplateFile[i] = subfoldersWithTemplateFile[i]
                                + ".json";
                    }
                }

                File smtsFile = new File(rootFile, "template");
                for (int i = 0, len = subfoldersWithTemplateFile.length; i < len; i++) {
                    smtsFile = new File(smtsFile, subfoldersWithTemplateFile[i]);
                    if (!smtsFile.exists()) {
                        throw new GenericException("file does not exists!");
                    }
                }

                if (smtsFile.exists() && smtsFile.isFile()) {
                    ObjectMapper mapper = igcServer.objectMapper;
                    JsonNode node = mapper.readTree(smtsFile);
                    ContainerItem item = (ContainerItem) mapper.treeToValue(node,
                            ActionRequest.classForMetaType(node.get("meta_type").asText()));

                    item.nodeUid = null;
                    item.nodeName = null;
                    item.templateUid = null;
                    item.content = null;
                    item.children = null;
                    item.parentUid = null;

                    result = new ActionResult();
                    result.data = item;
                }
            } else {
                result = createError(300, null, null);
            }

            return result;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    private void clearTemplateData(ContainerItem tmp) {
        List<AnalysisPlan> plans = tmp.getPlans();
        for (int i = 0, len = plans.size(); i < len; i++) {
            AnalysisPlan plan = plans.get(i);
            if (plan.getFilters() != null) {
                plan.getFilters().clear();
            }
            if (plan.getColumns() != null) {
                plan.getColumns().clear();
            }
            if (plan.getSorts() != null) {
                plan.getSorts().clear();
            }
            if (plan.getGroups() != null) {
                plan.getGroups().clear();
            }
            if (plan.options != null) {
                plan.options.clear();
            }

            if (plan.getMeasures() != null) {
                plan.getMeasures().clear();
            }
            if (plan.getFieldLink() != null) {
                plan.setFieldLink((FieldLinkRecord) null);
            }
        }
    }

    private List<MetadataObject> listTemplates(File folderFile) {
        File items[] = folderFile.listFiles();
        List<MetadataObject> folderItems = new ArrayList<MetadataObject>();

        ObjectMapper mapper = igcServer.objectMapper;

        for (int i = 0, len = items.length; i < len; i++) {
            File file = items[i];
            if (file.isDirectory()) {
                MetadataObject item = new MetadataObject();
                item.name = file.getName();
                item.children = listTemplates(file);
                item.metaType = 1;
                folderItems.add(item);
            } else {
                String filename = file.getName();
                if (filename.endsWith(".json")) {
                    MetadataObject item = new MetadataObject();
                    item.name = filename.substring(0,
                            filename.length() - ".json".length());
                    item.metaType = 12;
                    item.attributes = new HashMap<String, String>();
                    /* read related attributes */
                    ContainerItem ti = null;
                    try {
                        ti = mapper.readValue(file, ContainerItem.class);
                    } catch (Exception ex) {
                        log.error("error on parsing template : (" + item.name + ") "
                                + ex.getMessage());
                    }

                    if (ti != null) {
                        List<FieldLinkRecord> if1 = ti.getAttributeLinks();
                        if (if1 != null) {
                            String strattr = "";
                            for (int t1 = 0; t1 < if1.size(); t1++) {
                                strattr += if1.get(t1).attribute + ";";
                            }
                            item.attributes.put("attrb1", strattr);
                        }
                    }

                    folderItems.add(item);
                }
            }
        }

        return folderItems;
    }

    private ActionResult exportLocales(Connection connection, UserContext user, Map<String, String> map)
            throws GenericException {
        ActionResult result = null;

        /* find path */
        String strPath = map.get("uid").endsWith("dictionary") ? "dictionary"
                : "locale";
        String strTempMain = AppConfig.instance.getSysConfigPath()
                + user.getMtsName() + "/" + strPath + "/";

        File filex = new File(strTempMain);
        if (filex.exists() && filex.canRead()) {
            List<String> names = new ArrayList<String>();
            File arrs[] = filex.listFiles();
            for (int i = 0, len = arrs.length; i < len; i++) {
                File file = arrs[i];
                if (!file.isDirectory()) {
                    String strname = file.getName();
                    if (strname.endsWith(".json")) {
                        names.add(strname.substring(0, strname.lastIndexOf(".")));
                    }
                }
            }

            /* now get locale entries for each locales */
            List<DictionaryModel> mentries = new ArrayList<DictionaryModel>();
            DictionaryModel letter = null;
            for (int i = 0, len = names.size(); i < len; i++) {
                String key = map.get("uid") + "/" + names.get(i);

                DictionaryModel model = (DictionaryModel) readConfig(
                        connection, user.getMtsId(), key, true, false);

                if (names.get(i).equals("en_US")) {
                    /* power read */
                    letter = model;
                } else {
                    mentries.add(model);
                }
            }

            /* report log */
            String strMid = null;
            String strLnameId = strMid = com.quatalor.utility.CommonUtil.generateUid();
            String strFname = strLnameId;
            String strReportTemp = AppConfig.instance.getReportTempPath();
            File filez = new File(strReportTemp + "/" + strFname);
            try (XSSFWorkbook book = new XSSFWorkbook();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    FileOutputStream fos = new FileOutputStream(filez);) {
                Sheet sheet = book.createSheet("locales");

                /* set header */
                Row headerRow = sheet.getRow(0);
                if (headerRow == null) {
                    headerRow = sheet.createRow(0);
                }

                Cell cellKey = null;
                Cell cellValue = null;

                cellKey = headerRow.createCell(0);
                cellKey.setCellValue("locale");
                cellKey = headerRow.createCell(1);
                cellKey.setCellValue(letter.locale);

                /* create cache */
                Map<String, Integer> cacher = new HashMap<>();

                // default letter locale
                for (int t1 = 0, leng = letter.entries.size(); t1 < leng; t1++) {
                    cacher.put(letter.entries.get(t1).key, t1 + 1);

                    Row row = sheet.createRow(t1 + 1);
                    cellKey = row.createCell(0);
                    cellKey.setCellValue(letter.entries.get(t1).key);

                    cellValue = row.createCell(1);
                    cellValue.setCellValue(letter.entries.get(t1).value);
                }

                /* iterate other entries */
                DictionaryModel model = null;
                for (int t1 = 0, leng = mentries.size(); t1 < leng; t1++) {
                    model = mentries.get(t1);

                    cellKey = headerRow.createCell(t1 + 2);
                    cellKey.setCellValue(model.locale);

                    /* iterate entries */
                    for (int g1 = 0, g1leng = model.entries.size(); g1 < g1leng; g1++) {
                        String key = model.entries.get(g1).key;

                        int rindex = -1;
                        if (cacher.containsKey(key)) {
                            rindex = cacher.get(key);
                        }

                        if (rindex > -1) {
                            Row row = sheet.getRow(rindex);
                            cellValue = row.createCell(t1 + 2);
                            cellValue.setCellValue(model.entries.get(g1).value);
                        }
                    }
                }

                book.write(bos);
                fos.write(bos.toByteArray());
                bos.flush();
                fos.flush();
            } catch (Exception ex) {
                throw new GenericException(ex);
            }

            String strQuery = "INSERT INTO igclexp (iuid, mid, mdate, luid, lname, pstatus, fext) VALUES (";
            strQuery += "?, ?,";
            strQuery += "?,";
            strQuery += "?,";
            strQuery += "?,";
            strQuery += "?, ?)";

            try (PreparedStatement pselectstm = connection.prepareStatement(strQuery)) {
                pselectstm.setString(1, user.internalId);
                pselectstm.setString(2, strMid);
                pselectstm.setLong(3, com.quatalor.utility.CommonUtil.currentTime());
                pselectstm.setString(4, strLnameId);
                pselectstm.setString(5, strFname);
                pselectstm.setInt(6, 0);
                pselectstm.setString(7, "xlsx");
                pselectstm.executeUpdate();
            } catch (Exception ex) {
                throw new GenericException(ex);
            }

            statusCode = 2;

            Map<String, String> response = new HashMap<>();
            result = new ActionResult();
            result.data = response;

            response.put("status", "complete");
            response.put("downloadurl", strFname);
        }

        return result;
    }

    private ActionResult importLocales(Connection connection, UserContext user, Map<String, String> map)
            throws GenericException {
        String fileuid = map.get("fileuid");
        if (fileuid.indexOf(".") > -1) {
            throw new GenericException("security exception");
        }

        File logsFile = new File(AppConfig.instance.getImportPath()
                + fileuid);

        String strlname = null;
        /* select template file name */
        String strQuery = "SELECT lname, fext FROM igclimp WHERE luid=?";
        try (PreparedStatement pstatement = connection.prepareStatement(strQuery)) {
            pstatement.setString(1, fileuid);
            ResultSet set = pstatement.executeQuery();
            if (set.next()) {
                strlname = set.getString("lname");
                if (strlname.startsWith("{ENC}")) {
                    strlname = strlname
                            .substring("{ENC}".length());

                    byte[] decdatas = com.quatalor.utility.CommonUtil
                            .decode(strlname);
                    strlname = new String(decdatas,
                            StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ex) {
            log.error("Error while get file information({})", strlname, ex);
            throw new GenericException(ex);
        }

        try {
            List<DictionaryModel> models = null;
            if (logsFile.exists() && logsFile.isFile() && logsFile.canRead()) {
                log.info(">> file reading start");
                try (FileInputStream fis = new FileInputStream(logsFile);
                        XSSFWorkbook workbook = new XSSFWorkbook(fis);) {
                    log.debug("Workbook has {} Sheets : ", workbook.getNumberOfSheets());

                    Sheet sheet = workbook.getSheetAt(0);
                    log.debug("=> {}", sheet.getSheetName());

                    Iterator<Row> rIterator = sheet.rowIterator();

                    Row row = null;
                    Cell cell = null;

                    Object[] rValues = null;
                    short lc = 0;
                    models = new ArrayList<>();
                    Map<Integer, DictionaryModel> columnMappers = new HashMap<>();
                    while (rIterator.hasNext()) {
                        row = rIterator.next();
                        int rnum = row.getRowNum();

                        if (lc == 0) {
                            lc = row.getLastCellNum();
                        }
                        rValues = new Object[lc];

                        for (int i = 0; i < lc; i++) {
                            /* only string cells are read, others stay empty */
                            cell = row.getCell(i);
                            Object o = null;
                            if (cell != null) {
                                switch (cell.getCellType()) {
                                    case STRING:
                                        o = cell.getRichStringCellValue().getString();
                                        break;

                                    default:
                                        break;
                                }
                            }

                            rValues[i] = o;
                        }

                        if (rnum == 0) {
                            /* read headers */
                            for (int t1 = 1; t1 < rValues.length; t1++) {
                                if (rValues[t1] != null) {
                                    String strLocale = (String) rValues[t1];
                                    if (strLocale.indexOf('/') > -1
                                            || strLocale.indexOf('\\') > -1
                                            || strLocale.equals(".")
                                            || strLocale.equals("..")) {
                                        throw new GenericException("Locale name has wrong characters!");
                                    }

                                    DictionaryModel model = new DictionaryModel();
                                    model.locale = strLocale;
                                    models.add(model);

                                    columnMappers.put(t1, model);
                                }
                            }

                        } else {
                            /* read data */
                            String strEntryKey = null;
                            for (int i = 0; i < rValues.length; i++) {
                                if (i == 0) {
                                    strEntryKey = (String) (rValues[0] == null
                                            ? rValues[0]
                                            : (((rValues[0] == null)
                                                    || (!((String) rValues[0]).trim().isEmpty())
                                                            ? ((String) rValues[0]).trim()
                                                            : null)));
                                } else {
                                    /* check string values */
                                    if (rValues[i] == null
                                            || (rValues[i] != null
                                                    && ((String) rValues[i])
                                                            .trim()
                                                            .isEmpty())
                                            || !columnMappers.containsKey(i)) {
                                        continue;
                                    }

                                    DictionaryModel model = columnMappers
                                            .get(i);

                                    LocaleEntry entry = new LocaleEntry();
                                    entry.key = strEntryKey;
                                    entry.value = (String) rValues[i];
                                    model.entries.add(entry);
                                }
                            }
                        }
                    }
                }
            } else {
                ErrorResponses.create(900, request,
                        "File cannot be readable or not exists on server",
                        response, null);
            }

            if (models != null) {
                /* generate models */
                String strPath = map.get("uid").endsWith("dictionary") ? "dictionary"
                        : "locale";
                for (int i = 0, len = models.size(); i < len; i++) {
                    DictionaryModel model = models.get(i);
                    saveConfig(connection, user,
                            "/SYSConfig/" + strPath + "/" + model.locale, model);
                }
            }

            ActionResult result = new ActionResult();
            result.success = true;
            return result;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * match regex row with testing regex
     */
    private ActionResult matchRowRegex(Map<String, String> headers, Map<String, String> inputMap) {
        ActionResult result = new ActionResult();
        List<String> musers = new ArrayList<String>();

        Map<String, String> msgs = RequestContext.values;
        String mrtype = (String) RequestContext.settings.get("mrtype");
        if ("regex".equals(mrtype)) {
            if (msgs.containsKey("rowregex") && msgs.containsKey("rowsample")) {
                Pattern p = Pattern.compile(msgs.get("rowregex"),
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = p.matcher(msgs.get("rowsample"));
                if (matcher.matches()) {
                    /* add optional groups into list */
                    int gcount = matcher.groupCount();
                    if (gcount > 0) {
                        for (int i = 0; i < gcount; i++) {
                            if (matcher.group(i + 1) != null) {
                                musers.add(matcher.group(i + 1).toString());
                            }
                        }
                    }
                }
            }
        }

        result.data = musers;
        return result;
    }

    private ActionResult clearTransactionIds(Connection connection, String strTrid, UserContext user) {
        ActionResult result = new ActionResult();
        /* delete transaction id */
        String strQuery = "UPDATE igcms SET trid=NULL WHERE trid=? AND igcms.mts=?";
        try (PreparedStatement pstatement = connection.prepareStatement(strQuery)) {
            pstatement.setString(1, strTrid);
            pstatement.setString(2, user.getMtsId());
            int affectedRows = pstatement.executeUpdate();
            statusCode = 2;
            log.info(">> update {} contents...", affectedRows);
        } catch (Exception ex) {
            log.error("error on commit transactions", ex);
            result = createError(900, ex.getMessage(), ex);
        }

        return result;
    }

    private ActionResult fillDataTables(Connection connection) {
        ActionResult result = new ActionResult();
        Object results[][] = null;
        DataTable table = new DataTable();
        result.data = table;

        /* query analysis */
        results = ConnectionMonitor.getQueryAnalysis();
        if (results != null) {
            for (int i = results.length - 1; i >= 0; i--) {
                List<String> data = new ArrayList<>();
                for (int t1 = 0; t1 < results[i].length; t1++) {
                    data.add(results[i][t1].toString());
                }
                table.columns.add(data);
            }
        }

        /* datasource performance */
        results = ConnectionMonitor.getDatasourcePerformance();
        if (results != null) {
            for (int i = 0; i < results.length; i++) {
                List<String> data = new ArrayList<>();
                for (int t1 = 0; t1 < results[i].length; t1++) {
                    data.add(results[i][t1].toString());
                }
                table.rows.add(data);
            }
        }

        return result;
    }

    private ActionResult truncateReportLogs(Connection connection) throws GenericException {
        ActionResult result = new ActionResult();

        try (PreparedStatement pstatement = connection
                .prepareStatement("TRUNCATE TABLE igcrptlogs");) {
            pstatement.execute();
            pstatement.close();
        } catch (Exception ex) {
            log.error("error while truncate report logs");
            throw new GenericException(ex);
        }

        return result;
    }
}
