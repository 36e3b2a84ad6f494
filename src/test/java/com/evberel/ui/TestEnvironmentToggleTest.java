/*
 * Checks the hidden switch for test environments. The provider list loads, its first row opens the
 * online screen, and five quick taps on the logo there finish that screen with RESULT_OK and set a
 * stored preference. Feeding that result back to the provider list makes it show the test entry as
 * a second row. A series broken by a pause of over three seconds changes nothing. awaitCustomers
 * polls the main looper until the list has loaded.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Five taps on the customer logo switch the test environments on, and the provider list shows them. */
@RunWith(RobolectricTestRunner.class)
public class TestEnvironmentToggleTest {

    @Test
    public void fiveTapsOnLogoListTestEnvironments() throws Exception {
        SOPServiceProviderActivity providers = Robolectric.buildActivity(SOPServiceProviderActivity.class).setup().get();
        // Before the switch, the test environment is hidden and only one provider is listed.
        assertEquals("[Local signing service]", awaitCustomers(providers, 1).toString());

        ListView list = providers.findViewById(R.id.listViewServiceProvider);
        // Position 0 and id 0 pick the first row, which starts the online screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent online = shadowOf(providers).getNextStartedActivity();
        SOPOnlineActivity onlineScreen = Robolectric.buildActivity(SOPOnlineActivity.class, online).setup().get();
        View logo = onlineScreen.findViewById(R.id.imageViewServiceProvider);
        // All five clicks run straight after one another, well inside any time window.
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        assertTrue(onlineScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onlineScreen).getResultCode());
        assertTrue(showTestEnvironments());

        // The online screen's result is passed back by hand; the list then reloads and now
        // includes the test entry.
        shadowOf(providers).receiveResult(online, Activity.RESULT_OK, null);
        assertEquals("[Local signing service, Local signing service (test)]", awaitCustomers(providers, 2).toString());
    }

    @Test
    public void slowTapsDoNotToggle() throws Exception {
        SOPServiceProviderActivity providers = Robolectric.buildActivity(SOPServiceProviderActivity.class).setup().get();
        awaitCustomers(providers, 1);
        ListView list = providers.findViewById(R.id.listViewServiceProvider);
        list.performItemClick(list.getChildAt(0), 0, 0);
        SOPOnlineActivity onlineScreen = Robolectric.buildActivity(SOPOnlineActivity.class, shadowOf(providers).getNextStartedActivity()).setup().get();
        View logo = onlineScreen.findViewById(R.id.imageViewServiceProvider);
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        // A 3100 ms pause between the fourth and fifth tap breaks the series, so the screen stays
        // open and the flag stays false.
        Thread.sleep(3100);
        logo.performClick();
        assertFalse(onlineScreen.isFinishing());
        assertFalse(showTestEnvironments());
    }

    private static boolean showTestEnvironments() {
        // An unset preference reads as false, so an untouched install shows no test environments.
        return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_show_test_environments), false);
    }

    /** Waits for the mapping (server or offline copy) to fill the list with at least this many rows. */
    private static List<String> awaitCustomers(SOPServiceProviderActivity providers, int count) throws InterruptedException {
        ListView list = providers.findViewById(R.id.listViewServiceProvider);
        // Loading may happen off the main thread, so the loop idles the looper for posted
        // callbacks and sleeps 20 ms between checks, for at most 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        // The loop also waits for the list to become visible, because a filled adapter alone does
        // not mean the rows are shown.
        while ((list.getAdapter().getCount() < count || list.getVisibility() != View.VISIBLE) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After a timeout, the names present so far are returned, so the assertion shows what
        // actually loaded.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SOPCustomer) list.getAdapter().getItem(i)).mCustomerName);
        }
        return names;
    }
}
