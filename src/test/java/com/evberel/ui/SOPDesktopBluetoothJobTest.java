/*
 * Tests the desktop screen's Bluetooth list under Robolectric, with a bonded Office PC set before
 * each test: listing, discovery, pairing, unpairing, turning Bluetooth on, and the empty and
 * no-permission rows. The test plays the system by changing the shadow adapter's bonded set and
 * bond states, then sending the matching broadcasts. It reads the list through rows, which renders
 * each adapter row. The controller field keeps the last screen built so tearDown can take it down,
 * and waitFor idles the main looper until background work has posted its results.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.local.SOPLocalCommunication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The desktop screen lists the bonded Bluetooth desktops, pairs a desktop found by discovery
 * and unpairs it again from its row. The system's part (discovery results, bond state changes) is
 * played by the test with the broadcasts the system sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPDesktopBluetoothJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice office;
    private ActivityController<SOPDesktopActivity> controller;

    @Before
    public void setUp() {
        // The static server list is cleared so desktops from an earlier test do not appear.
        SOPLocalCommunication.sServerIdentifiers = null;
        // Granted so the screen reaches its Bluetooth list; noBondedDevicesShowsNothingFound later
        // denies BLUETOOTH_SCAN for the other branch.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        office = device("00:11:22:33:44:55", "Office PC");
        // Office PC is the only bonded device unless a test changes the set.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(office)));
    }

    @After
    public void tearDown() {
        // stops the screen's search loops
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listPairAndUnpair() throws Exception {
        shadowOf(adapter).setEnabled(true);
        SOPDesktopActivity desktop = startDesktopFromLauncher();
        ListView list = desktop.findViewById(R.id.listViewBluetooth);
        // The first two rows must be the paired heading and the bonded device.
        waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).contains("Office PC"));
        assertEquals(Arrays.asList("Paired devices", "Office PC"), rows(list).subList(0, 2));

        // discovery finds a desktop that is not paired yet
        waitFor(adapter::isDiscovering);
        BluetoothDevice meeting = device("66:77:88:99:AA:BB", "Meeting room PC");
        // setCreatedBond(true) makes the shadow's createBond succeed, so the tap below bonds the
        // device at once.
        shadowOf(meeting).setCreatedBond(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meeting));
        waitFor(() -> rows(list).contains("Meeting room PC"));
        // A found device that is not bonded must sit below the Available devices heading.
        assertTrue(rows(list).indexOf("Meeting room PC") > rows(list).indexOf("Available devices"));

        // a tap on it asks for pairing; the system reports the bond
        click(list, "Meeting room PC");
        assertEquals(BluetoothDevice.BOND_BONDED, meeting.getBondState());
        // The bonded set is updated before the broadcast, so the screen reads the new set when the
        // bond state changes.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(office, meeting)));
        app.sendBroadcast(bondState(meeting, BluetoothDevice.BOND_BONDED));
        waitFor(() -> rows(list).subList(0, 3).equals(Arrays.asList("Paired devices", "Meeting room PC", "Office PC")));

        // a long press on the paired row offers to unpair it
        unpair(list, "Meeting room PC", meeting);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(office)));
        app.sendBroadcast(bondState(meeting, BluetoothDevice.BOND_NONE));
        waitFor(() -> !rows(list).contains("Meeting room PC"));
        assertTrue(rows(list).contains("Office PC"));

        // a second unpair on the same screen asks about the desktop of its own row
        shadowOf(office).setCreatedBond(true);
        shadowOf(office).setBondState(BluetoothDevice.BOND_BONDED);
        // A second unpair checks that the dialog and the bond state follow this row's device, not
        // the one unpaired before.
        unpair(list, "Office PC", office);
    }

    private static void unpair(ListView list, String name, BluetoothDevice device) {
        int position = rows(list).indexOf(name);
        // The long-click listener is called directly with a freshly rendered row view; the id
        // argument equals the position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog message must name the row's own device.
        assertEquals("Do you want to unpair " + name + "?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the positive button the device's bond state must be NONE, so the screen removed
        // the bond.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void bluetoothOffOffersToTurnItOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        SOPDesktopActivity desktop = startDesktop();
        ListView list = desktop.findViewById(R.id.listViewBluetooth);
        // With Bluetooth off, the list holds only the row offering to turn it on.
        waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).equals(Arrays.asList("Turn on Bluetooth")));

        click(list, "Turn on Bluetooth");
        ShadowActivity.IntentForResult request = shadowOf(desktop).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The tap must start the system's enable request for a result with the screen's own
        // request code.
        assertEquals(SOPDesktopActivity.REQUESTCODE_ENABLE_BT, request.requestCode);

        // the user turns Bluetooth on
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before the result arrives, so the screen finds Bluetooth on when
        // it reloads the list.
        shadowOf(desktop).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(list).contains("Office PC"));
        assertFalse(rows(list).contains("Turn on Bluetooth"));
    }

    @Test
    public void noBondedDevicesShowsNothingFound() throws Exception {
        // with the scan permission: nothing found once discovery ends
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        SOPDesktopActivity desktop = startDesktop();
        ListView list = desktop.findViewById(R.id.listViewBluetooth);
        waitFor(adapter::isDiscovering);
        // The finished-discovery broadcast ends the search; the empty list then shows only the No
        // available devices row.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> rows(list).equals(Arrays.asList("No available devices")));
        // Taken down by hand because startDesktop below replaces controller, so tearDown would
        // only reach the second screen.
        controller.pause().stop().destroy();

        // without it: the row says that the permission is missing, and no search starts
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The first screen's search is cancelled so isDiscovering below tells whether the second
        // screen started one.
        adapter.cancelDiscovery();
        desktop = startDesktop();
        ListView listNoPermission = desktop.findViewById(R.id.listViewBluetooth);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Bluetooth permission missing. Grant it to see paired desktops."), rows(listNoPermission));
        assertFalse(adapter.isDiscovering());
    }

    private SOPDesktopActivity startDesktopFromLauncher() {
        Activity start = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        // The start screen's desktop button must start the desktop screen; its intent is replayed
        // so the screen gets the launcher's extras.
        start.findViewById(R.id.sop_start_button_desktop).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(SOPDesktopActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SOPDesktopActivity.class, intent).setup();
        return controller.get();
    }

    private SOPDesktopActivity startDesktop() {
        // Built without the launcher's intent.
        controller = Robolectric.buildActivity(SOPDesktopActivity.class).setup();
        return controller.get();
    }

    private static BluetoothDevice device(String address, String name) {
        // The name is set on the device's shadow so that the rows can show it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static Intent bondState(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /** The texts of the list's rows, as its adapter draws them. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView gets no view to recycle, so each row is rendered fresh from the adapter's
            // current data.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private static void click(ListView list, String row) {
        int position = rows(list).indexOf(row);
        // The row's view, position and id (equal to the position) go to performItemClick, then
        // idling runs the click's posted work.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before idling, so a condition true at once returns without
            // idling; otherwise the loop fails after 20 s or idles and sleeps 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
