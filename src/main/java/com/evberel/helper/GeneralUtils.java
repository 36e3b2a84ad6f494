/*
 * Static helpers used across the SDK: tearing down web-service AsyncTasks, choosing email subject
 * and body text, deriving credentials from the shared request-header map, building small Android
 * intents and strings, scaling colors, and logging build data at startup. Most methods read the
 * process-wide AppContext and AppMembers statics, so AppContext's context, resources, preferences
 * and current activity must be set first. logAppInformation writes
 * AppMembers.sProductCreationDate. getProductCreationDate returns an empty string while that field
 * is -1.
 */
package com.evberel.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.Credentials;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class offers a wide range of different helper functions.
 */
public class GeneralUtils {
    /**
     * Cancels the task with interruption allowed and detaches its listener when it is one of the
     * two config-change-aware types. It returns null for both null and non-null input, so callers
     * clear their own reference with field = removeAsyncWebServiceTask(field).
     */
    @SuppressWarnings("rawtypes")
    public static AsyncTask removeAsyncWebServiceTaskInternal(
            AsyncTask asyncTask) {
        if (asyncTask != null) {
            // cancels the running task
            asyncTask.cancel(true);

            if (asyncTask instanceof ConfigChangeAwareAsyncTaskGeneral) {
                ((ConfigChangeAwareAsyncTaskGeneral) asyncTask).removeListener();
            }
            if (asyncTask instanceof ConfigChangeAwareAsyncTask) {
                ((ConfigChangeAwareAsyncTask) asyncTask).removeListener();
            }

            asyncTask = null;
        }

        return asyncTask;
    }

    public static ConfigChangeAwareAsyncTaskGeneral removeAsyncWebServiceTask(ConfigChangeAwareAsyncTaskGeneral asyncTask) {
        return (ConfigChangeAwareAsyncTaskGeneral) removeAsyncWebServiceTaskInternal(asyncTask);
    }

    public static ConfigChangeAwareAsyncTask removeAsyncWebServiceTask(ConfigChangeAwareAsyncTask asyncTask) {
        return (ConfigChangeAwareAsyncTask) removeAsyncWebServiceTaskInternal(asyncTask);
    }

    /**
     * Cancels every task in insertion order, then empties and returns the same map. Clearing waits
     * until after the loop because removing entries during the entry-set iteration would throw
     * ConcurrentModificationException.
     */
    public static LinkedHashMap<String, ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(LinkedHashMap<String, ConfigChangeAwareAsyncTask> dataHolder) {
        // cancels all running tasks and removes the listener
        for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : dataHolder.entrySet()) {
            removeAsyncWebServiceTask(entry.getValue());
        }

        dataHolder.clear();

        return dataHolder;
    }

    public static ArrayList<ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(ArrayList<ConfigChangeAwareAsyncTask> dataHolder) {
        // cancels all running tasks and removes the listener
        for (ConfigChangeAwareAsyncTask asyncTask : dataHolder) {
            removeAsyncWebServiceTask(asyncTask);
        }

        dataHolder.clear();

        return dataHolder;
    }

    public static String getEmailSubjectText() {
        // The license decides whether a user-edited subject stored under pref_key_email_subject
        // may replace the resource default; when it may not, any stored value is ignored.
        if (LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges()) {
            return AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_subject),
                    AppContext.mCurrentActivity.getString(R.string.email_subject));
        } else {
            return AppContext.mCurrentActivity.getString(R.string.email_subject);
        }
    }

    public static String getEmailBodyText() {
        // The default body is the email_text resource formatted with the app name. It is also the
        // fallback when no body preference is stored.
        String defaultEmailBodyText = AppContext.mResources.getString(R.string.email_text, AppContext.getAppName());
        if (LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges()) {
            return AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body),
                    defaultEmailBodyText);
        } else {
            return defaultEmailBodyText;
        }
    }

    /**
     * Splits the Authorization entry at the first colon only, so "user:pa:ss" gives username
     * "user" and password "pa:ss". A value without a colon sets only the username. A missing or
     * empty entry returns an empty Credentials.
     */
    public static Credentials getCredentialsFromRequestHeaderProperties() {
        Credentials output = new Credentials();

        String authorizationString = AppMembers.sRequestHeaderProperties.get("Authorization");
        if (!TextUtils.isEmpty(authorizationString)) {
            String[] splitCred = authorizationString.split(":", 2);
            output.setUsername(splitCred[0]);
            if (splitCred.length > 1) {
                output.setPassword(splitCred[1]);
            }
        }

        return output;
    }

    public static Credentials getCredentials(String username, String password, boolean considerRequestHeaderProperties) {
        Credentials headerCredentials = getCredentialsFromRequestHeaderProperties();
        if (considerRequestHeaderProperties && !TextUtils.isEmpty(headerCredentials.getUsername()) && !TextUtils.isEmpty(headerCredentials.getPassword())) {
            return headerCredentials;
        }

        // The header-derived object is reused. When either argument is empty, the result keeps
        // whatever the header supplied, possibly a username with no password.
        Credentials newCredentials = headerCredentials;
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            newCredentials.setUsername(username);
            newCredentials.setPassword(password);
        }
        return newCredentials;
    }

    public static String getProviderAuthority() {
        // Null until the application context is set; otherwise the package name plus ".provider",
        // e.g. "com.example.app.provider".
        if (AppContext.mContext != null) {
            return AppContext.mContext.getPackageName() + ".provider";
        }
        return null;
    }

    public static void openSystemApplicationSettings() {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + AppContext.mContext.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Needs both mContext and mCurrentActivity set; request code 0 is what the activity
        // receives in onActivityResult.
        AppContext.mCurrentActivity.startActivityForResult(intent, 0);
    }

    public static String generateRandomUUIDString() {
        synchronized (DeviceUuidFactory.class) {
            return UUID.randomUUID().toString();
        }
    }

    public static String getProductCreationDate() {
        String productCreationDate = "";
        // -1 marks an unset creation time. Any other millisecond value is formatted as yyyy-MM-dd
        // in the device's default time zone.
        if (AppMembers.sProductCreationDate != -1) {
            final String productCreationDateFormat = "yyyy-MM-dd";
            SimpleDateFormat formatter = new SimpleDateFormat(productCreationDateFormat, Locale.US);
            productCreationDate = formatter.format(new Date(AppMembers.sProductCreationDate));
        }

        return productCreationDate;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Ignored
        }
    }

    /**
     * Multiplies red, green and blue by factor and keeps alpha. A factor below 1 darkens; above 1
     * lightens with a cap at 255. For example, red 200 becomes 160 at 0.8 and 255 at 1.5.
     */
    public static int darkerColor(int argbColor, float factor) {
        int a = Color.alpha(argbColor);
        int r = Math.round(Color.red(argbColor) * factor);
        int g = Math.round(Color.green(argbColor) * factor);
        int b = Math.round(Color.blue(argbColor) * factor);

        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    public static void logAppInformation(Context context, String tag) {
        SIGNificantLog.i(tag, "onCreate, AppType: " + AppContext.getAppType().toString() +
                ", package: " + AppContext.mContext.getPackageName());
        SIGNificantLog.i(tag, "onCreate: Version " + AppContext.getAppVersionWithGitHash());
        try {

            // One fixed epoch-millisecond value feeds both the product creation date and
            // AppContext's build date.
            final long productCreationDateLong = 1638889744085L;
            AppMembers.sProductCreationDate = productCreationDateLong;

            final String productCreationDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
            SimpleDateFormat formatter = new SimpleDateFormat(
                    productCreationDateFormat, Locale.US);
            // The build date string is rendered in UTC with milliseconds, unlike
            // getProductCreationDate, which uses the default time zone and shows the date only.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            AppContext.mBuildDate = new Date(productCreationDateLong);
            AppContext.mBuildDateString = formatter.format(AppContext.mBuildDate);

            SIGNificantLog.i("Significant",
                    "onCreate: Build date: " + AppContext.mBuildDateString);
        } catch (Exception e) {
            SIGNificantLog.e(tag, "onCreate: Build date: Unknown", e);
        }

    }
}
