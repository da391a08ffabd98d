/*
 * Tracks the life of one task as an ordered list of status entries, each stamped with
 * System.nanoTime, and logs every change. The constructor records STATUS_START, so the list is
 * never empty afterwards. recordStatus appends later states and refuses some transitions out of a
 * terminal state. cancel records a cancellation and aborts the JDBC statement attached through
 * setStatement. scheduleLogWriter makes sure a periodic Quartz job exists and queues this handler
 * for it.
 */
package com.quatalor.igc.meta;

import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.scheduler.LogWriterJob;
import com.quatalor.utility.CommonUtil;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Handler {

    private static final Logger logger = LoggerFactory.getLogger(Handler.class);

    /**
     * Set by setStatement and cleared by clearStatement or by cancel; cancel calls cancel() on it
     * only when it is non-null.
     */
    private PreparedStatement statement = null;
    /**
     * Set by cancel so that running work can poll it; nothing in this class resets it.
     */
    public boolean cancelRequested = false;
    public Properties properties = null;
    public String taskName;

    public final static int STATUS_START = 0; // init status code
    public final static int STATUS_FAILED = 1;
    public final static int STATUS_PREPARING = 2;
    public final static int STATUS_EXECUTING = 3;
    public final static int STATUS_QUERY_DONE = 4;
    public final static int STATUS_EXEC_FINISHED = 5;
    public final static int STATUS_CACHED = 6;
    public final static int STATUS_CANCELED = 50;
    public final static int STATUS_FINISHED_WITH_ERROR = 98;
    public final static int STATUS_FINISHED = 100; // finished normally

    public String userName = null;
    private String userId = null;
    public List<StatusEntry> entries = new ArrayList<StatusEntry>();
    /**
     * Cached span between the first and last entry in nanoseconds; -1 means not computed, and
     * every recordStatus resets it.
     */
    private long durationCache = -1;
    private boolean failed = false;
    private String errorMessage = null;
    private long startTime = -1;
    private long endTime = -1;
    public String queryId = null;
    public String dataSource = null;
    private String contextInfo = null;
    private String logPrefix = null;
    private String parentName = null;
    public String startStamp = null;
    public String database = null;

    public class StatusEntry {

        public int status;
        /**
         * nanoTime is used only for differences in computeDuration, while timestamp gives the
         * wall-clock time as yyyyMMddHHmmss.
         */
        public long timeNanos;
        public String timestamp;
        public ActionResult model;
        public String message;

        public StatusEntry(int status, ActionResult model) {
            this.status = status;
            this.model = model;
            this.timeNanos = System.nanoTime();
            this.timestamp = CommonUtil.formatDateTime(
                    "yyyyMMddHHmmss", DateTime.now());
        }
    }

    /**
     * user must be non-null, because its fields are read directly. item may be null, which leaves
     * parentName, logPrefix and contextInfo null; the getters turn those into "".
     */
    public Handler(String name, MetadataObject item, UserSession user) {
        this.taskName = name;
        this.userName = user.internalId;
        this.userId = user.userId;
        this.database = user.getMtsCode();
        this.queryId = user.getInstanceKey();
        this.dataSource = user.dataSource;
        if (item != null) {
            this.parentName = item.itemUid;
            this.logPrefix = item.name;
            this.contextInfo = item.getNodePath();
        }
        recordStatus(STATUS_START, null);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Reverse lookup from getStatusName labels to numeric codes, built once and read-only.
     */
    private final static Map<String, Integer> STATUS_CODES;

    static {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(getStatusName(STATUS_START), 0);
        map.put(getStatusName(STATUS_FAILED), 1);
        map.put(getStatusName(STATUS_PREPARING), 2);
        map.put(getStatusName(STATUS_EXECUTING), 3);
        map.put(getStatusName(STATUS_QUERY_DONE), 4);
        map.put(getStatusName(STATUS_CACHED), 6);
        map.put(getStatusName(STATUS_EXEC_FINISHED), 5);
        map.put(getStatusName(STATUS_CANCELED), 50);
        map.put(getStatusName(STATUS_FINISHED_WITH_ERROR), 98);
        map.put(getStatusName(STATUS_FINISHED), 100);
        STATUS_CODES = Collections.unmodifiableMap(map);
    }

    /**
     * Unknown names, including the empty label returned for an unrecognised code, give -1.
     */
    public static int getStatusCode(String name) {
        int code = -1;
        if (STATUS_CODES.containsKey(name)) {
            code = STATUS_CODES.get(name);
        }
        return code;
    }

    public static String getStatusName(int status) {
        String label = "";
        switch (status) {
            case STATUS_START:
                label = "STAT_START";
                break;
            case STATUS_FAILED:
                label = "STAT_FAILED_ERROR";
                break;
            case STATUS_PREPARING:
                label = "STAT_PREPARE_STATEMENT";
                break;
            case STATUS_EXECUTING:
                label = "STAT_BEFORE_EXECUTE_QRY";
                break;
            case STATUS_QUERY_DONE:
                label = "STAT_END_QUERY_EXECUTION";
                break;
            case STATUS_EXEC_FINISHED:
                label = "STAT_EXEC_FINISHED";
                break;
            case STATUS_CACHED:
                label = "STAT_EXEC_CACHED";
                break;
            case STATUS_CANCELED:
                label = "STAT_CANCELED";
                break;
            case STATUS_FINISHED:
                label = "STAT_FINISHED";
                break;
            case STATUS_FINISHED_WITH_ERROR:
                label = "STAT_FINISHED_WITH_ERROR";
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Relies on the list never being empty, which the constructor's START entry guarantees.
     */
    public int getCurrentStatus() {
        int index = entries.size() - 1;
        return entries.get(index).status;
    }

    private long computeDuration() {
        long duration = 0;
        // A cached value of 0 counts as missing and is recomputed; with a single entry the result
        // is 0.
        if (durationCache > 0) {
            duration = durationCache;
        } else if (entries.size() > 1) {
            duration = entries.get(entries.size() - 1).timeNanos - entries.get(0).timeNanos;
            durationCache = duration;
        }
        return duration;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getLogPrefix() {
        return logPrefix == null ? "" : logPrefix;
    }

    public String getParentName() {
        return parentName == null ? "" : parentName;
    }

    public String getContextInfo() {
        return contextInfo == null ? "" : contextInfo;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setProperties(Properties p) {
        this.properties = p;
    }

    public void setStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    /**
     * Returns false and records nothing when a transition is refused. The logged duration is
     * computed before the new entry is added, so it spans from the first entry to the previous
     * one. With START at 0 ms and PREPARING at 5 ms, recording EXECUTING at 20 ms logs 5.
     */
    public boolean recordStatus(int status, ActionResult model) {
        durationCache = -1;
        if (!entries.isEmpty() && entries.size() > 1) {
            // a finished status must not replace an earlier failure or cancellation
            int prev = entries.get(entries.size() - 1).status;
            if (status == 100 && (prev == 1 || prev == 50 || prev == 98)) {
                return false;
            } else if (status == 98 && prev == 50) {
                return false;
            }
        }
        String stat = logPrefix + " : ";
        String msg;
        // Only a failure message includes the model, and only STATUS_START omits the duration.
        if (status == 1) {
            stat = stat + getStatusName(status) + "(" + (model == null ? "" : model) + ")   "
                    + TimeUnit.MILLISECONDS.convert(computeDuration(), TimeUnit.NANOSECONDS);
            msg = stat;
        } else if (status == 0) {
            stat = stat + getStatusName(status);
            msg = stat;
        } else {
            stat = stat + getStatusName(status) + "   "
                    + TimeUnit.MILLISECONDS.convert(computeDuration(), TimeUnit.NANOSECONDS);
            msg = stat;
        }
        if (status == 1) {
            // failed stays true from the first failure on, while errorMessage holds the latest
            // failure's code, or null when no model was given.
            failed = true;
            errorMessage = model != null ? model.code : null;
        }
        StatusEntry entry = new StatusEntry(status, model);
        entries.add(entry);
        // startTime is taken from the first entry only, normally the constructor's START.
        if (startTime < 0) {
            startTime = entry.timeNanos;
        }
        // One random id per handler, set on the first recorded status.
        if (startStamp == null) {
            startStamp = CommonUtil.newUuidText();
        }
        entry.message = msg;
        logger.info("{} ({},{},{})", msg, queryId, dataSource, userId);
        return true;
    }

    /**
     * Scheduling errors are logged and swallowed; if one occurs before addLog, this handler is not
     * queued.
     */
    public void scheduleLogWriter(igcServer server) {
        try {
            Scheduler scheduler = new StdSchedulerFactory().getScheduler();
            // The job and the trigger share the name log_writer in group AMP_SCH_GRP_01, so only
            // the first caller creates the job and starts the scheduler; later calls just queue
            // their handler.
            synchronized (Handler.class) {
                if (!scheduler.checkExists(new JobKey("log_writer", "AMP_SCH_GRP_01"))) {
                    logger.debug("create logwriter scheduler");
                    JobDetail logWriterJob = JobBuilder.newJob(LogWriterJob.class)
                            .withIdentity("log_writer", "AMP_SCH_GRP_01").build();
                    // The server object travels to the job in its data map under the key igcserver.
                    logWriterJob.getJobDataMap().put("igcserver", server);
                    // Fires every 300 seconds with no end.
                    Trigger trigger = TriggerBuilder.newTrigger()
                            .withIdentity("log_writer", "AMP_SCH_GRP_01")
                            .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                    .withIntervalInSeconds(300).repeatForever()).forJob(logWriterJob).build();
                    scheduler.scheduleJob(logWriterJob, trigger);
                    scheduler.start();
                }
            }
            LogWriterJob.addLog(this);
        } catch (Exception ex) {
            logger.error(">> error while update log on database", ex);
        }
    }

    /**
     * Returns true both when the task is already in a terminal state, recording nothing, and after
     * a new cancellation; it returns false only when there are no entries.
     */
    public boolean cancel() {
        boolean wasCancelled = false;
        if (!entries.isEmpty()) {
            StatusEntry fe = entries.get(entries.size() - 1);
            if (fe.status == STATUS_CANCELED
                    || fe.status == STATUS_FINISHED
                    || fe.status == STATUS_FINISHED_WITH_ERROR
                    || fe.status == STATUS_FAILED) {
                wasCancelled = true;
                return wasCancelled;
            }
            cancelRequested = true;
            // CANCELED is recorded before the statement is cancelled, so a later FINISHED or
            // FINISHED_WITH_ERROR from the running work is refused by recordStatus.
            recordStatus(STATUS_CANCELED, null);
            try {
                if (statement != null) {
                    logger.info("********** cancel query");
                    // The reference is dropped after cancelling, and errors from the driver are
                    // only logged.
                    statement.cancel();
                    statement = null;
                }
            } catch (Exception e) {
                logger.error("cancel job ", e);
            }
            wasCancelled = true;
        }
        return wasCancelled;
    }

    public void clearStatement() {
        this.statement = null;
    }
}
