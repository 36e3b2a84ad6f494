/*
 * Robolectric test of the issue report menu item. ShadowLog writes to a file during the test, and
 * after it the stream is closed and reset and the file is deleted. The test sets up AppContext, a
 * saved customer and SOPOnlineActivity, logs a line and clicks the menu item. It checks the
 * chooser intent and the mail intent's recipient, subject, read-permission flag and attachment
 * URI. It then asks the content provider for the attachment's name and size, reads the shared file
 * and matches it against the Significant lines collected from the log file.
 */
package com.evberel.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.ui.SOPOnlineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The issue report from the online screen's menu mails the log through the file provider.
 * The device's log buffer is Robolectric's log, written to the file that the logcat stand-in
 * (stubs/bin/logcat) dumps.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportHandlerTest {

    /**
     * The path is relative, so it resolves against the working directory of the test run.
     */
    private final File mLogBuffer = new File("target/logcat-buffer.txt");

    @Before
    public void logToBuffer() throws Exception {
        // Autoflush is on, so each log line reaches the file at once and can be read while the
        // test runs.
        ShadowLog.stream = new PrintStream(new FileOutputStream(mLogBuffer), true);
    }

    @After
    public void stopLogging() {
        ShadowLog.stream.close();
        // With the stream set to null, later tests do not write to the closed stream.
        ShadowLog.stream = null;
        mLogBuffer.delete();
    }

    @Test
    public void menuSendsLogToSupportThroughProvider() throws Exception {
        AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
        SOPFileHandler.saveCustomerToFile(FileHandler.loadSignOnPhoneOfflineMappingFromResources().mCustomers.get(0));
        SOPOnlineActivity online = Robolectric.buildActivity(SOPOnlineActivity.class).setup().get();
        // Gives the log at least one known line to find in the attachment.
        SIGNificantLog.i("before the issue report");

        shadowOf(online).clickMenuItem(R.id.opt_send_feedback);

        // The menu action starts a chooser, and the mail intent is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(online).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(AppContext.mResources.getString(R.string.issueReportEmailSubject, AppContext.getAppName()),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.evberel.signonphone.provider/sharedFiles/Log.txt", attachment.toString());
        // the provider resolves the URI to the copy of the log in the shared cache folder
        Cursor cursor = online.getContentResolver().query(attachment, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The file is located from the cache dir and the provider's DISPLAY_NAME, so the size
        // check compares the provider's SIZE column with the real file.
        File shared = new File(new File(online.getCacheDir(), "sharedFiles"), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(shared.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        cursor.close();
        String log = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        StringBuilder expected = new StringBuilder();
        for (String line : Files.readAllLines(mLogBuffer.toPath(), StandardCharsets.UTF_8)) {
            // Only lines containing "Significant" are kept, which matches the tag seen in the line
            // SIGNificantLog wrote.
            if (line.contains("Significant")) {
                expected.append(line).append(System.lineSeparator());
            }
        }
        assertTrue(log, log.contains("Significant: before the issue report"));
        // The attachment must be a prefix of the filtered lines: lines logged after the report may
        // follow, but every shared line must match, in order.
        assertTrue(expected.toString().startsWith(log));
    }
}
