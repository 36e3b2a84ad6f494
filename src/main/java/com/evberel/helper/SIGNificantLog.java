package com.evberel.helper;

import android.os.Build;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * This class provides methods for logging.
 *
 * Example of how to call this class:
 * SIGNificantLog.e(TAG, "Some specific log msg.", exception);
 **/
public class SIGNificantLog{

    /**
     * Defaults to false, and while false every d() call does nothing: no logcat, no file and no
     * Crashlytics.
     */
    public static boolean sEnableDebugLog;

    public static boolean sLogErrorImmediatelyToFile = true;
    public static boolean sSaveLogs2File = true; // If this is false, the other below mentionned parameters are irrelevant.

    /**
     * Rotation limits. A new file starts once the current one reaches 500 KB (512000 bytes). The
     * oldest file is deleted once more than 5 exist.
     */
    public static int sMaxFiles2Log = 5;
    public static int sMaxLogFileSizeInKb = 500;

    private static File mSaveFile;
    private static Class<?> sCrashlyticsClass;
    private static Object sCrashlyticsInstance;

    private static final String SIGNIFICANT = "Significant";
    private static final Object lockWriteToFile = new Object();

    /*
     * Write logs to file once a specific amount of logs is queued.
     * The queue is also flushed when the log files are requested.
     */
    private static final Object lockQueue = new Object();
    private static int queueCnt;
    /**
     * The queue is written out after this many messages. Fewer than 100 stay in memory until an
     * error, another flush or getLastTwoLogFiles.
     */
    private static int logQueueSize = 100;
    private static StringBuilder msg2LogQueue;

    // Enables VM strict mode checks; from SDK 28 on violations are forwarded to the error log.
    static {
        // Static init runs on first use of this class and replaces the process-wide VM policy.
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder().detectAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            vmPolicyBuilder.detectNonSdkApiUsage();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            vmPolicyBuilder.penaltyLog();
        } else {
            // From API 28, violations go to e() on one background thread. A violation without a
            // cause is logged without an exception.
            vmPolicyBuilder.penaltyListener(Executors.newSingleThreadExecutor(),
                    new StrictMode.OnVmViolationListener() {
                @Override
                public void onVmViolation (Violation violation) {
                    e(violation.getMessage(), violation.getCause());
                }
            });
        }
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }

    /**
     * Creates a LogProperty-Object which will be printed when SIGNificantLog.createLogMessage() is called.
     */
    public static class LogProperty {
        /**
         * The interface which has impact on the return value of this class
         */
        public interface LogInterface {
            /**
             * This method very specifies what will be printed to the log file.
             * @return The message to be printed to the log file.
             */
            String getLogMessage();
        }

        String msg;
        LogInterface logInterface;

        public LogProperty(String msg, LogInterface logInterface) {
            this.msg = msg;
            this.logInterface = logInterface;
        }
    }

    /**
     * Logs an information message.
     * @param msg The message which should be logged.
     */
    public static void i(String msg) { i(msg, true); }

    /**
     * Logs a information message.
     * @param msg The message which should be logged.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     */
    public static void i(String msg, boolean logCrashlytics) { i(SIGNIFICANT,  msg, logCrashlytics); }

    /**
     * Logs a information message.
     * @param tag Is the tag which will be printed before the message.
     * @param msg The message which should be logged.
     */
    public static void i(String tag, String msg) { i(tag, msg, true); }

    /**
     * Logs an information message.
     * @param tag Is the tag which will be printed before the message.
     * @param msg The message which should be logged.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     */
    public static void i(String tag, String msg, boolean logCrashlytics) {
        // Logcat gets the caller's tag unchanged. The Crashlytics line uses the suffixed tag and
        // is marked "D".
        String issueTag = addTagForIssueReport(tag);
        Log.i(tag, msg);

        if (sSaveLogs2File)
            writeToLogFileQueued(getActualTime(true) + "__INFO: " + msg);

        if (logCrashlytics) {
            logCrashlytics(simplifyLogMsg("D", issueTag, msg));
        }
    }

    /**
     * Stores debug information into logcat and into the log-file in case the sEnableDebugLog is set to true.
     * @param msg The message which should be logged.
     */
    public static void d(String msg) { d(msg, true); }

    /**
     * Stores debug information into logcat and into the log-file in case the sEnableDebugLog is set to true.
     * @param msg The message which should be logged.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     */
    public static void d(String msg, boolean logCrashlytics) { d(SIGNIFICANT, msg, logCrashlytics);}

    /**
     * Stores debug information into logcat and into the log-file in case the sEnableDebugLog is set to true.
     * @param tag Is the tag which will be printed before the message.
     * @param msg The message which should be logged.
     */
    public static void d(String tag, String msg) { d(tag, msg, true); }

    /**
     * Stores debug information into logcat and into the log-file in case the sEnableDebugLog is set to true.
     * @param tag Is the tag which will be printed before the message.
     * @param msg The message which should be logged.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     */
    public static void d(String tag, String msg, boolean logCrashlytics) {
        if (sEnableDebugLog) {
            String issueTag = addTagForIssueReport(tag);
            Log.d(issueTag, msg);

            if (sSaveLogs2File)
                writeToLogFileQueued(getActualTime(true) + "_DEBUG: " + msg);

            if (logCrashlytics) {
                logCrashlytics(simplifyLogMsg("D", issueTag, msg));
            }
        }
    }

    /**
     * Stores debug information into logcat and into the log-file in case the sEnableDebugLog is set to true.
     * @param tag Is the tag which will be printed before the message.
     * @param msg The message which should be logged.
     * @param throwable The exception which should be logged along with the <tt>msg</tt>.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        d(tag, msg, throwable, true);
    }

    /**
     * Stores debug information into logcat and into the log-file in case the sEnableDebugLog is set to true.
     * @param tag Is the tag which will be printed before the message.
     * @param msg The message which should be logged.
     * @param throwable The exception which should be logged along with the <tt>msg</tt>.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     */
    public static void d(String tag, String msg, Throwable throwable, boolean logCrashlytics) {
        if (sEnableDebugLog) {
            String issueTag = addTagForIssueReport(tag);
            // The throwable reaches logcat only. The file and Crashlytics get just the message.
            Log.d(issueTag, msg, throwable);

            if (sSaveLogs2File)
                writeToLogFileQueued(getActualTime(true) + "_DEBUG: " + msg);

            if (logCrashlytics) {
                logCrashlytics(simplifyLogMsg("D", issueTag, msg));
            }
        }
    }

    /**
     * Stores warn information into logcat and into the log-file.
     * @param msg The message which should be logged.
     */
    public static void w(String msg) {
        w(msg, true);
    }

    /**
     * Stores warn information into logcat and into the log-file.
     * @param msg Is the message which will be stored into logcat and also into the logfile.
     * @param throwable The exception which should be logged along with the <tt>msg</tt>.
     */
    public static void w(String msg, Throwable throwable) {
            w(SIGNIFICANT, msg, throwable);
    }

    /**
     * Stores warn information into logcat and into the log-file.
     * @param msg The message which should be logged.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     */
    public static void w(String msg, boolean logCrashlytics) {
    	w(SIGNIFICANT, msg, logCrashlytics, null);
    }

    /**
     * Stores warn information into logcat and into the log-file.
     * @param tag Is the tag which will be printed before the message.
     * @param msg Is the message which will be stored into logcat and also into the logfile.
     */
    public static void w(String tag, String msg) {
    	w(tag, msg, true, null);
    }

    /**
     * Stores warn information into logcat and into the log-file.
     * @param tag Is the tag which will be printed before the message.
     * @param msg Is the message which will be stored into logcat and also into the logfile.
     * @param throwable The exception which should be logged along with the <tt>msg</tt>.
     */
    public static void w(String tag, String msg, Throwable throwable) {
    	w(tag, msg, true, throwable);
    }

    /**
     * Stores warn information into logcat and into the log-file.
     * @param tag Is the tag which will be printed before the message.
     * @param msg Is the message which will be stored into logcat and also into the logfile.
     * @param logCrashlytics Set to true if you want to press this message to the crashlytics log which will be included in issue reports.
     * @param throwable The exception which should be logged along with the <tt>msg</tt>.
     */
    public static void w(String tag, String msg, boolean logCrashlytics, Throwable throwable) {
        String issueTag = addTagForIssueReport(tag);

        if (throwable != null) {
            Log.w(issueTag, msg, throwable);
            if (sSaveLogs2File) {
                // Only throwable.toString() is stored here, not the stack trace.
                writeToLogFileQueued(getActualTime(true) + "__WARN: " + msg + "\nException: " + throwable.toString());
            }

            if (logCrashlytics) {
                logCrashlytics(simplifyLogMsg("W", issueTag, (msg + "\nException: " + throwable.toString())));
            }

        } else {
            Log.w(issueTag, msg);
            if (sSaveLogs2File) {
                writeToLogFileQueued(getActualTime(true) + "__WARN: " + msg);
            }
            if (logCrashlytics) {
                logCrashlytics(simplifyLogMsg("W", issueTag, msg));
            }
        }
    }

    /**
     * Stores error information into logcat and into the log-file.
     * @param msg An error message which should be logged.
     * @param e An Exception-Object which is generated by the system should be logged.
     */
    public static void e(String msg, Throwable e) {
        e(SIGNIFICANT, msg, e);
    }

    /**
     * Stores error information into logcat and into the log-file.
     * @param msg An error message which should be logged.
     * @param e An Exception-Object which is generated by the system should be logged.
     */
    public static void e(String tag, String msg, Throwable e) {

        if (e != null) {
            // Log with Exception
            String issueTag = addTagForIssueReport(tag);
            Log.e(issueTag, msg, e);
            // Errors always go to Crashlytics; there is no flag to skip it here.
            logCrashlytics(simplifyLogMsg("E", issueTag, msg));

            if (sSaveLogs2File) {
                // An immediate write skips the queue, so it appends the newline the queue would
                // otherwise add. writeToLogFile drains queued lines first, so they stay ahead of
                // the error.
                if (sLogErrorImmediatelyToFile)
                    prepareWriteToLogFile(getActualTime(true) + "_ERROR: " + msg + "\nException: " + e.toString() + "\n");
                else
                    writeToLogFileQueued(getActualTime(true) + "_ERROR: " + msg + "\nException: " + e.toString());
            }

            logCrashlyticsException(e);

        } else {
            // Log without Exception
            String issueTag = addTagForIssueReport(tag);

            Log.e(issueTag, msg);
            logCrashlytics(simplifyLogMsg("E", issueTag, msg));

            if (sSaveLogs2File) {
                if (sLogErrorImmediatelyToFile)
                    prepareWriteToLogFile(getActualTime(true) + "_ERROR: " + msg + "\n");
                else
                    writeToLogFileQueued(getActualTime(true) + "_ERROR: " + msg);
            }
        }
    }

    /**
     * Adds a tag with the content <i>_Significant</i> to the tag parameter
     * in order to be able to identify every logs that have been send by the SDK later on.
     * @param tag Your own TAG-Name.
     * @return The tag combined with the <i>Significant</i> indicating that the library created this log.
     */
    private static String addTagForIssueReport(String tag) {
        // A null tag stays null. A tag already containing "Significant" is kept as is. "Net"
        // becomes "Net_Significant".
        if (tag != null) {
            if (!tag.contains(SIGNIFICANT)) {
                tag = tag.concat("_" + SIGNIFICANT);
            }
        }
        return tag;
    }

    /**
     * Prepares the message for reporting to crashlytics.
     * @param lvl The log level, e.g. D, W or E.
     * @param tag The tag for the message.
     * @param msg The specific message.
     * @return The simplified message for reporting.
     */
    private static String simplifyLogMsg(String lvl, String tag, String msg) {
        return lvl + "/" + tag + ": " + msg;
    }

    private static void logCrashlytics(String logMsg) {
        // Crashlytics is reached by reflection and the instance is cached after the first lookup.
        // Any failure is swallowed, so logging never throws from here.
        try {
            if (sCrashlyticsClass == null) sCrashlyticsClass = FirebaseCrashlytics.class;
            if (sCrashlyticsInstance == null) sCrashlyticsInstance = sCrashlyticsClass.getDeclaredMethod("getInstance").invoke(null);
            sCrashlyticsClass.getDeclaredMethod("log", String.class).invoke(sCrashlyticsInstance, logMsg);
        } catch (Exception ex) {
            // Failures of crashlytics logging are ignored.
        }
    }

    private static void logCrashlyticsException(Throwable e) {
        if (e != null) {
            try {
                if (sCrashlyticsClass == null) sCrashlyticsClass = FirebaseCrashlytics.class;
                if (sCrashlyticsInstance == null) sCrashlyticsInstance = sCrashlyticsClass.getDeclaredMethod("getInstance").invoke(null);
                sCrashlyticsClass.getDeclaredMethod("recordException", Throwable.class).invoke(sCrashlyticsInstance, e);
            } catch (Exception ex) {
                // Failures of crashlytics logging are ignored.
            }
        }
    }

    /**
     * The specified message is not directly wrote to file but buffered instead.
     * After the queue cnt is larger than {@link #logQueueSize}, all logs from queue
     * will be wrote to file.
     * @param logMsg The log message which should be written to log file.
     */
    private static void writeToLogFileQueued(String logMsg) {
        // Append, count and flush all happen under lockQueue. Draining in writeToLogFile and
        // getLastTwoLogFiles uses the same lock, so no line is written twice or lost.
        synchronized (lockQueue) {
            if (msg2LogQueue == null)
                msg2LogQueue = new StringBuilder();

            msg2LogQueue.append(logMsg + "\n");
            queueCnt = queueCnt + 1;

            // At the 100th message the snapshot is handed to a writer thread, and the buffer is
            // reset to null.
            if (queueCnt >= logQueueSize) {
                queueCnt = 0;
                prepareWriteToLogFile(msg2LogQueue.toString());
                msg2LogQueue = null;
            }
        }
    }

    /**
     * Create a new thread where the message will be written to the log file.
     */
    private static void prepareWriteToLogFile(final String logMsg) {
        synchronized (lockWriteToFile) {
            // Every write gets its own thread. writeToLogFile is static synchronized, so only one
            // thread appends to the file at a time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    writeToLogFile(logMsg);
                }
            }).start();
        }
    }

    /**
     * Stores the specified log message into the log file.
     */
    private static synchronized void writeToLogFile(String logMsg) {

        // On first write, the newest file in the logs directory is reused. If it is already at the
        // size limit, a fresh file name is taken instead.
        if (mSaveFile == null) { // LazyInit
            File appContextDir = new File(AppContext.mContext.getFilesDir() + "/logs");
            appContextDir.mkdirs();
            File[] fileList = getFiles(appContextDir);
            if (fileList != null && fileList.length > 0) {
                mSaveFile = getNewestFile(fileList);
                checkNewLogFileNecessary(mSaveFile);
            } else {
                mSaveFile = new File(appContextDir, getLogFileName());
            }
        }

        try {
            StringBuilder logMessageBuilder = new StringBuilder();
            // Queued lines are taken first, so they land in the file before this message.
            synchronized (lockQueue) {
                if (queueCnt > 0) {
                    logMessageBuilder.append(msg2LogQueue);
                    queueCnt = 0;
                    msg2LogQueue = null;
                }
            }
            logMessageBuilder.append(logMsg);
            // Opened in append mode, so earlier content of the current file is kept.
            FileOutputStream fos = new FileOutputStream(mSaveFile, true);
            try {
                fos.write(logMessageBuilder.toString().getBytes());
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rotation is checked only after writing, so a file can pass the limit by one write. At
        // most one old file is deleted per write.
        checkNewLogFileNecessary(mSaveFile);
        checkMaxFilesNr(mSaveFile.getParentFile());
    }

    /**
     * Generates the actual formatted time.
     * @param withMilisec true: will add miliseconds to the datetime string.
     * @return The actual formatted time which will be prefix each log-message.
     */
    private static String getActualTime(boolean withMilisec) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf;
        if (!withMilisec)
            sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        else
            sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSSS", Locale.ENGLISH);

        return sdf.format(cal.getTime());
    }

    public static String getLogFileName() { return "SIGNificantLogs_" + getActualTime(false) + ".txt"; }

    private static void checkNewLogFileNecessary(File file2Save) {
        // Integer division: 512000 bytes gives 500 and triggers a new file, while 511999 bytes
        // gives 499 and does not.
        if (file2Save.length() / 1024 >= sMaxLogFileSizeInKb) {
            File appContextDir = new File(AppContext.mContext.getFilesDir() + "/logs");
            mSaveFile = new File(appContextDir, getLogFileName());
        }
    }

    private static void checkMaxFilesNr(File fileDir) {
        File[] fileList = getFiles(fileDir);
        // Strictly greater: with a limit of 5, deletion starts when a sixth file exists.
        if (fileList != null && fileList.length > sMaxFiles2Log) {
            deleteOldestFile(fileList);
        }
    }

    /**
     * Returns the actual and the previous log file in an array.
     * The first element of the array is the older log file, the second one the newer.
     * @return The 2 last log files
     */
    public static File[] getLastTwoLogFiles() {

        // Pending lines are flushed before the files are listed. The write runs on its own thread,
        // so the returned files may not contain those lines yet.
        synchronized (lockQueue) {
            if (queueCnt > 0) {
                queueCnt = 0;
                prepareWriteToLogFile(msg2LogQueue.toString());
                msg2LogQueue = null;
            }
        }

        File logFileDir = new File(AppContext.mContext.getFilesDir() + "/logs");
        // Returns null when nothing has been logged to file yet.
        if (!logFileDir.exists()) return null;

        File[] logFiles = logFileDir.listFiles();

        File newest = null;
        File secondNewest = null;
        long newestMod = Long.MIN_VALUE;
        long secondNewestMod = Long.MIN_VALUE;

        // One pass keeps the two largest modification times. On a tie, the file seen first stays
        // newest.
        for (File f: logFiles) {
            if (f.lastModified() > newestMod) {
                secondNewest = newest;
                newest = f;
                secondNewestMod = newestMod;
                newestMod = f.lastModified();
            } else if (f.lastModified() > secondNewestMod) {
                secondNewest = f;
                secondNewestMod = f.lastModified();
            }
        }

        // Returns two files (older first), one file, or null for an empty directory.
        if (secondNewest != null)
            return new File[] {secondNewest, newest};
        else if (newest != null)
            return new File[] {newest};
        else
            return null;
    }

    /**
     * Null when the directory is missing or cannot be listed.
     */
    private static File[] getFiles(File fileDir) {
        File[] fileList = null;

        if (fileDir.exists()) {
            fileList = fileDir.listFiles();
        }
        return fileList;
    }

    /**
     * Expects a non-empty array; its only caller passes more than sMaxFiles2Log files.
     */
    private static void deleteOldestFile(File[] fileList) {
        File file2Delete = null;
        long oldestTime = Long.MAX_VALUE;

        for (File f : fileList) {
            if (f.lastModified() < oldestTime) {
                oldestTime = f.lastModified();
                file2Delete = f;
            }
        }
        file2Delete.delete();
    }

    /**
     * Returns null for an empty array; the caller checks the length first.
     */
    private static File getNewestFile(File[] fileList) {
        File newestFile = null;
        long newestTime = Long.MIN_VALUE;

        for (File f : fileList) {
            if (f.lastModified() > newestTime) {
                newestTime = f.lastModified();
                newestFile = f;
            }
        }
        return newestFile;
    }

    public static String createLogMessage(String msgOrigin, List<LogProperty> logPropertyList) {

        StringBuilder builder;
        // A null origin is printed as the text "null".
        if (msgOrigin == null) msgOrigin = "null";
        builder = new StringBuilder(msgOrigin);

        for (LogProperty logProperty : logPropertyList) {
            builder.append(getLogPropertyMsg(logProperty));
        }

        return builder.toString();
    }

    public static String createLogMessage(String msgOrigin, LogProperty logProperty) {

        StringBuilder builder;
        if (msgOrigin == null) msgOrigin = "null";
        builder = new StringBuilder(msgOrigin);

        builder.append(getLogPropertyMsg(logProperty));

        return builder.toString();
    }

    /**
     * LogProperty("id", () -> "7") gives " [id: 7]". If getLogMessage throws, the result is " [id:
     * null]". A null property gives " [null]".
     */
    private static String getLogPropertyMsg(LogProperty logProperty) {

        StringBuilder builder;
        builder = new StringBuilder(" [");

        try {
            builder.append(logProperty.msg);
            builder.append(": ");
            builder.append(logProperty.logInterface.getLogMessage());
        } catch (Exception e) { // for the case someone uses unsafe code
            builder.append("null");
        }

        builder.append("]");
        return builder.toString();
    }
}
