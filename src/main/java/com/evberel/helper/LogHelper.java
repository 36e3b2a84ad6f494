/*
 * Dumps the device log to a file, keeps only lines containing "Significant", and rewrites the file
 * with them. generateLogFile and deleteLogFile both use the path from AbsoluteFile, so changing
 * that location moves both.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;

import com.evberel.handler.FileHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LogHelper {

    /**
     * %1$s takes the target path. -d dumps the current buffer and exits, *:D keeps debug level and
     * above, and -v time prefixes timestamps.
     */
    private static final String LOG_COMMAND = "logcat -v time -f %1$s -d *:D";

    @SuppressLint("DefaultLocale")
    public static File generateLogFile() {
        return saveToLogFile(AbsoluteFile.getAbsoluteInternalAppDirPath2LogFile());
    }



    /**
     * Returns the filtered file, or null when toFile is null, cannot be created, or when logcat,
     * reading or writing throws.
     */
    public static File saveToLogFile(File toFile) {

        if (toFile == null) {
            return null;
        }

        try {
            if (!toFile.exists()) {
                toFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Process p;
        try {
            if (!toFile.exists()) {
                toFile.createNewFile();
            }

            String command = String.format(LOG_COMMAND, toFile.getAbsolutePath());
            p = Runtime.getRuntime().exec(command);
            // Waiting for logcat to exit ensures the file is complete before it is reread and
            // overwritten.
            p.waitFor();

            BufferedReader sc = new BufferedReader(new FileReader(toFile));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = sc.readLine()) != null) {
                // keep only the app's own log lines
                if (line.contains("Significant") == true) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            }

            sc.close();

            FileHandler.writeFile(toFile, sb.toString().getBytes());


            return toFile;
        } catch (Exception e) {

            SIGNificantLog.e("saving log to file failed with exception:", e);
        }

        return null;
    }

    public static void deleteLogFile() {
        File logFile = AbsoluteFile.getAbsoluteInternalAppDirPath2LogFile();
        try {
            if (logFile.exists()) {
                logFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
