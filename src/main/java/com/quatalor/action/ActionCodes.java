/*
 * Defines the integer codes that identify request actions and maps each lowercase action name to
 * its code. The static initializer fills a name-to-code map from two parallel arrays once, when
 * the class loads. codeOf answers lookups from that map and falls back to UNKNOWN. The numbering
 * has gaps: 17, 41 to 49, 63, 70, 71, 81, 84 and 88 have no constant. Codes therefore cannot be
 * used as dense array indexes.
 */
package com.quatalor.action;

import java.util.HashMap;
import java.util.Map;

public class ActionCodes
{
    /**
     * Zero is also what codeOf returns for any name not in the map, so it must stay distinct from
     * every real action code.
     */
    public static final int UNKNOWN = 0;
    public static final int APPOPTION = 1;
    public static final int AUTHCONTENT = 2;
    public static final int BIZOP = 3;
    public static final int CHECKDBINFO = 4;
    public static final int CONTENT = 5;
    public static final int CUBECONTENT = 6;
    public static final int DELETECONTENT = 7;
    public static final int GEOSERVICE = 8;
    public static final int GETSTATINFO = 9;
    public static final int HADOOPHELPER = 10;
    public static final int HELPCONTENT = 11;
    public static final int INFOSVR = 12;
    public static final int LOGIN = 13;
    public static final int LOGINSTATUS = 14;
    public static final int LOGOUT = 15;
    public static final int MANUAL = 16;
    /**
     * OLAPSERVICE follows MANUAL at 16; no constant uses 17.
     */
    public static final int OLAPSERVICE = 18;
    public static final int OPTIONS = 19;
    public static final int PRINT = 20;
    public static final int PROCUPDATE = 21;
    public static final int SCHEDULE = 22;
    public static final int SECURITY = 23;
    public static final int SYSINFO = 24;
    public static final int TABLECONTENT = 25;
    public static final int UPDATECONFIG = 26;
    public static final int UPLOADCONTENT = 27;
    public static final int USERCONTENT = 28;
    public static final int USERDB = 29;
    public static final int BATCHCONTENT = 30;
    public static final int WRITECONTENT = 31;
    public static final int APPHELP = 32;
    public static final int RESOURCES = 33;
    public static final int PING = 34;
    public static final int DOWNLOAD = 35;
    public static final int UPLOAD = 36;
    public static final int DATAFILES = 37;
    public static final int DATAFILECUBE = 38;
    public static final int SQLCUBE = 39;
    public static final int UNLOCKCUBE = 40;
    /**
     * No constant uses 41 to 49; the codes jump from UNLOCKCUBE at 40 to LOADCUBE at 50.
     */
    public static final int LOADCUBE = 50;
    public static final int DESTROYDB = 51;
    public static final int BUILDCUBE = 52;
    public static final int UPDATEMETRIC = 53;
    public static final int VALUELIST = 54;
    public static final int ELEMENTLIST = 55;
    public static final int EXECUTE = 56;
    public static final int APPENDDATA = 57;
    public static final int A_EXECUTE = 58;
    public static final int RELATION = 59;
    public static final int BRIDGE = 60;
    public static final int BRIDGEPOST = 61;
    public static final int DEPLOY = 62;
    public static final int IMPORT = 64;
    public static final int SERVERINFO = 65;
    public static final int SERVERCONFIG = 66;
    public static final int POWERPOINT = 67;
    public static final int PUBLISH = 68;
    public static final int RECOVERY = 69;
    public static final int REVISION = 72;
    public static final int PLUGIN = 73;
    public static final int SYNCUSER = 74;
    public static final int SCH_RES = 75;
    public static final int SENDMAIL = 76;
    public static final int MIGRATION = 77;
    public static final int SUBSCRIBE = 78;
    public static final int ML = 79;
    public static final int COLLABORATE = 80;
    public static final int SCIPKG = 82;
    public static final int TWOWAY_AUTH = 83;
    public static final int BBS = 85;
    public static final int NOTICE = 86;
    public static final int BPMN = 87;
    public static final int MAPREDUCE = 89;
    /**
     * Filled once in the static initializer and only read afterwards. Its keys are exactly the
     * lowercase names in nameList.
     */
    private static final Map<String, Integer> codeByName;
    
    /**
     * Looks the key up exactly as given, with no trimming or lowercasing. "login" yields 13, while
     * "Login", a null key or any unregistered name yields UNKNOWN (0).
     */
    public static int codeOf(final String key) {
        if (ActionCodes.codeByName.containsKey(key)) {
            return ActionCodes.codeByName.get(key);
        }
        return UNKNOWN;
    }
    
    static {
        // codeList and nameList are parallel: entry i of one pairs with entry i of the other. A
        // new action needs its code and its name added at the same index in both. Each array holds
        // 74 entries. Code 6 and "cubecontent" sit out of numeric order, but at matching
        // positions.
        final int[] codeList = { 0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 64, 65, 66, 67, 68, 69, 72, 73, 74, 75, 76, 77, 6, 78, 79, 80, 82, 83, 85, 86, 87, 89 };
        final String[] nameList = { "unknown", "appoption", "authcontent", "bizop", "checkdbinfo", "content", "deletecontent", "geoservice", "getstatinfo", "hadoophelper", "helpcontent", "infosvr", "login", "loginstatus", "logout", "manual", "olapservice", "options", "print", "procupdate", "schedule", "security", "sysinfo", "tablecontent", "updateconfig", "uploadcontent", "usercontent", "userdb", "batchcontent", "writecontent", "apphelp", "resources", "ping", "download", "upload", "datafiles", "datafilecube", "sqlcube", "unlockcube", "loadcube", "destroydb", "buildcube", "updatemetric", "valuelist", "elementlist", "execute", "appenddata", "a_execute", "relation", "bridge", "bridgepost", "deploy", "import", "serverinfo", "serverconfig", "powerpoint", "publish", "recovery", "revision", "plugin", "syncuser", "sch_res", "sendmail", "migration", "cubecontent", "subscribe", "ml", "collaborate", "scipkg", "twoway_auth", "bbs", "notice", "bpmn", "mapreduce" };
        codeByName = new HashMap<String, Integer>();
        // The loop is bounded by codeList.length. A nameList shorter than codeList would throw
        // ArrayIndexOutOfBoundsException during class initialization, and extra trailing names
        // would be ignored.
        for (int i = 0; i < codeList.length; ++i) {
            ActionCodes.codeByName.put(nameList[i], codeList[i]);
        }
    }
}
