package com.quatalor.service.handler;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;
import com.quatalor.service.meta.MetaContext;
import com.quatalor.utility.FileNameUtil;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentRequestHandler extends BaseRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(ContentRequestHandler.class);
    private static final int ACTION_RECENT_CONTENT = 1;
    private static final int ACTION_WAKE = 2;
    private static final int ACTION_SEARCH = 3;
    private static final int ACTION_TRANSLATE = 4;
    private static final int ACTION_NODE_CONTENT = 5;
    private static final int ACTION_FAVORITES = 6;
    private static final int ACTION_RECENT = 7;
    private static final int ACTION_BOOKMARKS = 8;
    private static final int ACTION_ADD_FAVORITES = 9;
    private static final int ACTION_TRASH_BIN = 10;
    private static final int ACTION_REMOVE_TRASH = 11;
    private static final int ACTION_MULTI_CONTENT = 12;
    private static final int ACTION_PARENT_CONTENT = 13;
    private static final int ACTION_LOGIN_STATUS = 14;
    private static final int ACTION_SERVER_TIME = 15;
    private static final int ACTION_LOCK = 16;
    private static final int ACTION_MOVE = 17;
    private static final int ACTION_COPY = 18;
    private static final int ACTION_WORKSPACE_ITEM = 19;
    private static final int ACTION_RECIPIENT_LIST = 20;
    private static final int ACTION_EMAIL_HISTORY = 21;
    private static final int ACTION_EMAIL_CONTENT = 22;
    private static final int ACTION_REMOVE_TEMPORARY = 23;
    private static final int ACTION_CHECK_TEMPORARY = 24;
    private static final int ACTION_REPORT_DETAIL = 33;
    private static final int ACTION_DB_LIST = 34;
    private static final int ACTION_ALIAS_LIST = 38;
    private static final int ACTION_ALIAS_NAMES = 39;
    private static final int ACTION_SYSMON = 40;
    private static final int ACTION_JOB_DETAIL = 41;
    private static final int ACTION_RESOURCES = 42;
    private static final int ACTION_NEW_ID = 43;
    private static final int ACTION_PING = 44;
    private static final int ACTION_JASPER = 45;
    private static final int ACTION_RECOVER_TRASH = 46;
    private static final int ACTION_TIMEZONE = 47;
    private static final int ACTION_PLUGINS = 48;
    private static final int ACTION_RELATIONS = 49;
    private static final int ACTION_TRID = 50;
    private static final int ACTION_REG_RCS = 51;
    private static final int ACTION_MAIL_STAT = 52;
    private static final int ACTION_MAIL_CONTENT = 53;
    private static final int ACTION_SCH_RES = 54;
    private static final int ACTION_FTABLES = 55;
    private static final int ACTION_FTABLE_HIST = 56;
    private static final int ACTION_FTABLE_RM = 57;
    private static final int ACTION_REGEX = 58;
    private static final int ACTION_DATE_FORMAT = 59;
    private static final int ACTION_OFFICE_FILES = 60;
    private static final int ACTION_CLEAR_CACHE = 61;
    private static final int ACTION_DOWNMARK = 62;
    private static final int ACTION_DOWNLOAD_RESOURCES = 63;
    private static final int ACTION_EXCEL_RESOURCES = 64;
    private static final int ACTION_CUBE_STYLE_INFO = 66;
    private static final int ACTION_WEBSERVICE = 67;
    private static final int ACTION_CUDDLE_LOG = 70;
    private static final int ACTION_CUDDLE_DATA = 71;
    private static final int ACTION_RPT_TMPL = 72;
    private static final int ACTION_AUDIT_USER = 75;
    private static final int ACTION_DB_CACHE_INFO = 77;
    private static final int ACTION_DB_CACHE_CLEAR = 78;
    private static final int ACTION_LOGD_INFO = 79;
    private static final int ACTION_LOGD_COUNT = 80;
    private static final int ACTION_SYSMON_TRUNC = 81;
    private static Map<String, Integer> actionCodes = new HashMap<>();
    // Action names; each entry pairs with the code at the same index in actionIds
    private static final String[] actionNames = {"recentcontent", "wake", "search", "translate", "nodecontent", "favorites",
            "recent", "bookmarks", "addfavorites", "trashbin", "remove_trash", "recover_trash", "multicontent",
            "parentcontent", "loginstatus", "servertime", "lock", "move", "copy", "workspaceitem", "recepient_list",
            "emailhistory", "emailcontent", "removetemporary", "checktemporary", "reportdetail", "dblist", "aliaslist",
            "aliasnames", "sysmon", "jobdetail", "resources", "newid", "ping", "jasper", "timezone", "plugins",
            "relations", "trid", "reg_rcs", "mail_stat", "mail_content", "sch_res", "ftables", "ftable_hist",
            "ftable_rm", "regex", "date_format", "office_files", "clear_cache", "downmark", "download_resources",
            "excel_resources", "cube_style_info", "webservice", "cuddle_log", "cuddle_data", "rpt_tmpl", "audit_user",
            "db_cache_info", "db_cache_clear", "logdinfo", "logdcnt", "sysmon_trunc"};
    private static final int[] actionIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 46, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 24, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
            62, 63, 64, 66, 67, 70, 71, 72, 75, 77, 78, 79, 80, 81};
    public static final Map<String, Long> sharedLongs = new HashMap<>();
    public static final Map<String, String> sharedStrings = new HashMap<>();
    public static final Map<String, Long> sharedCounters = new HashMap<>();
    public static final Map<String, Integer> sharedIntegers = new HashMap<>();
    private MetaContext metaContext = null;

    public ContentRequestHandler(igcServer server, UserContext userContext, String actionName, ActionRequest request,
            boolean option, HttpSession session, boolean secondOption) {
        super(server, userContext, actionName, request, option, false, session, secondOption);
        initActionCodes();
    }

    /**
     * Streams an exported, imported or resource file to the client as an attachment.
     */
    public boolean downloadFile(HttpServletRequest request, HttpServletResponse response) {
        Connection connection = null;
        UserContext context = userContext;
        try {
            try {
                String fileId = requestData.rawParams.get("value");
                String type = requestData.params.containsKey("mtype") ? requestData.params.get("mtype") : null;
                String extension = null;
                String baseName = null;
                String fileName = requestData.params.get("value");
                String charset = "; charset=UTF-8";
                String storageName = FileNameUtil.encode(fileId.trim());
                String table = "igclexp";
                String path;
                if (type != null && type.equals("resource")) {
                    baseName = fileName;
                    if (baseName != null && baseName.indexOf(".") > -1) {
                        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                        baseName = fileName.substring(0, fileName.lastIndexOf("."));
                        extension = suffix.toLowerCase();
                    }
                    igcServer server = igcServer.getInstance();
                    path = server.settings.getResourcePath() + storageName + ".brcs";
                } else {
                    if (type != null && type.equals("import")) {
                        table = "igclimp";
                    }
                    connection = ConnectionManager.instance.getConnection("IGCBASE");
                    String sql = "SELECT lname, fext FROM " + table + " WHERE iuid=? AND luid=?";
                    String storedExtension = null;
                    boolean found = false;
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, context.userId);
                        statement.setString(2, fileId);
                        ResultSet set = statement.executeQuery();
                        if (set.next()) {
                            found = true;
                            String name = set.getString("lname");
                            storedExtension = set.getString("fext");
                            logger.info("{}: {}", name, storedExtension);
                        }
                        set.close();
                    } catch (SQLException e) {
                        throw new GenericException(e);
                    }
                    if (!found) {
                        logger.error("No file {} found for user {}", fileId, context.userId);
                        return false;
                    }
                    if (fileName.indexOf(".") > -1) {
                        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                        baseName = fileName.substring(0, fileName.lastIndexOf("."));
                        extension = suffix.toLowerCase();
                        // spreadsheets take the extension stored with the file
                        if (extension.equals("xls") || extension.equals("xlsx")) {
                            extension = storedExtension.toLowerCase();
                        }
                    }
                    igcServer server = igcServer.getInstance();
                    path = server.settings.getStoragePath() + storageName;
                }
                if (extension.equals("pdf")) {
                    response.setContentType("application/pdf" + charset);
                } else if (extension.equals("xls")) {
                    response.setContentType("application/xls" + charset);
                } else if (extension.equals("xlsx")) {
                    response.setContentType("application/xlsx" + charset);
                } else if (extension.equals("odt")) {
                    response.setContentType("application/vnd.oasis.opendocument.text" + charset);
                } else if (extension.equals("ods")) {
                    response.setContentType("application/vnd.oasis.opendocument.spreadsheet" + charset);
                } else if (extension.equals("odp")) {
                    response.setContentType("application/vnd.oasis.opendocument.presentation" + charset);
                } else if (extension.equals("csv")) {
                    response.setContentType("text/csv" + charset);
                } else {
                    response.setContentType("application/octet-stream" + charset);
                }
                response.setCharacterEncoding("UTF-8");
                File file = new File(path);
                if (!file.exists()) {
                    // restore the file from the database copy
                    String sql = "SELECT file_bin FROM " + table + " WHERE luid=?";
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, fileId);
                        ResultSet set = statement.executeQuery();
                        FileOutputStream stream = new FileOutputStream(file);
                        if (set.next()) {
                            InputStream binaryStream = set.getBinaryStream("file_bin");
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = binaryStream.read(buffer)) > 0) {
                                stream.write(buffer, 0, count);
                            }
                            binaryStream.close();
                        }
                        stream.close();
                        file = new File(file.getAbsolutePath());
                        set.close();
                    } catch (SQLException e) {
                        throw new GenericException(e);
                    }
                }
                try {
                    try (FileInputStream stream = new FileInputStream(file);
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            DataOutputStream dataStream = new DataOutputStream(byteStream)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = stream.read(buffer)) > 0) {
                            dataStream.write(buffer, 0, read);
                        }
                        String encodedName = URLEncoder.encode(baseName + "." + extension, "UTF-8");
                        byte[] content = byteStream.toByteArray();
                        response.setContentLength(content.length);
                        String header = request.getHeader("User-Agent");
                        if ((header != null ? header.toLowerCase() : "").contains("firefox")) {
                            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedName + "");
                        } else {
                            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedName + "\"");
                        }
                        ServletOutputStream outputStream = response.getOutputStream();
                        outputStream.write(content);
                        outputStream.flush();
                        outputStream.close();
                        stream.close();
                    }
                    return true;
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception e) {
                logger.error("Error while download processing of the file", e);
                return false;
            }
        } finally {
            ConnectionManager.instance.releaseConnection("IGCBASE", connection, 1);
        }
    }

    private static void initActionCodes() {
        if (actionCodes.isEmpty()) {
            for (int i = 0; i < actionNames.length; i++) {
                actionCodes.put(actionNames[i], actionIds[i]);
            }
        }
    }

    private static int getActionCode(String name) {
        int code = -1;
        if (!actionCodes.containsKey(name)) {
            for (int i = 0; i < actionNames.length; i++) {
                if (actionNames[i].equals(name)) {
                    actionCodes.put(actionNames[i], actionIds[i]);
                    return actionIds[i];
                }
            }
            return code;
        }
        code = actionCodes.get(name).intValue();
        return code;
    }
}
