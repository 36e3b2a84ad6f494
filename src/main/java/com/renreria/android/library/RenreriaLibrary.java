/*
 * Acts as a view touch listener that, once a Bluetooth LE stylus is connected and pressure
 * notifications are requested, pairs each touch event with the current stylus sample from a packet
 * parser, corrects pointer jumps, filters the frame and hands the results to
 * RenreriaLibraryEventCallback as touch or hover events. onResume prepares the Bluetooth adapter,
 * screen bounds and connection state, then asks ConnectionManager for an address. Connecting posts
 * a GattConnectTask on the handler, and onPause tears the link down through disconnectGatt.
 * Callback and runnable classes in another package reach the private state through the static
 * accessors. Connection state lives in ConnectionManager and coordinate setup in
 * CoordinateOffsetter, both called statically.
 */
package com.renreria.android.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import unnamed.BasePacketParser;
import unnamed.CharacteristicCollector;
import unnamed.ContextHolder;
import unnamed.Constants;
import unnamed.CoordinateOffsetter;
import unnamed.EventMaker;
import unnamed.GattConnectTask;
import unnamed.GeometryUtil;
import unnamed.MotionEventFilter;
import unnamed.LibraryGattCallback;
import unnamed.ParserCallback;
import unnamed.ParserFactory;
import unnamed.ParserThread;
import unnamed.PointerTracker;
import unnamed.ScanAddressCallback;
import unnamed.ServiceHelper;
import unnamed.StylusTouchTracker;
import unnamed.RenreriaMotionEvent;

/**
 * Touch listener that merges the stylus data read over Bluetooth with the view's touch events and
 * delivers the result through RenreriaLibraryEventCallback.
 */
public class RenreriaLibrary implements View.OnTouchListener {
    /**
     * Parser notifications: a reset, or a decoded value tagged with its packet type; parsers made
     * by createDefaultParser get the ParserCallback held in parserCallback.
     */
    public interface RenreriaParserCallback {
        public void onParserReset();

        public void onParserValue(int packetType);
    }

    /**
     * Reports an address found by scanning; the scanCallback instance is handed to
     * ConnectionManager.init in onResume.
     */
    public interface RenreriaDeviceFoundCallback {
        public void onDeviceFound(final String bluetoothAddress);
    }

    /**
     * Set by onTouch on every event: true when the event time equals lastEventTime, false
     * otherwise; static, so shared by all instances.
     */
    public static boolean duplicateTimestamp;
    private static boolean debugLogging = false;
    /**
     * Starts at -1 so the first event is never flagged as a duplicate; onTouch updates it only
     * while debugLogging is on.
     */
    private static long lastEventTime = -1;
    /**
     * The two events before the current one, printed when a duplicate timestamp is seen.
     */
    private static String lastEventString = null, previousEventString = null;
    private View view;
    private final String tag = RenreriaLibrary.class.getSimpleName();
    /**
     * Installed through setParser; while pressure notifications are requested, a null parser makes
     * handleMotionEvent disconnect.
     */
    private BasePacketParser parser;

    private BluetoothGattCharacteristic pressureCharacteristic, batteryCharacteristic;

    /**
     * False from construction until handleMotionEvent sees its first ACTION_DOWN while pressure
     * notifications are requested; events before that are dropped.
     */
    private boolean touchStarted;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so connect tasks posted
     * here run on that thread; it is also given to ConnectionManager.init.
     */
    private Handler handler = new Handler();

    private MotionEventFilter touchFilter;
    /**
     * Derived from the product code in the constructor and used to build touchFilter.
     */
    private int filterLevel;
    /**
     * Kept within 0 to 2 by validateHandedness.
     */
    private int handedness;

    /**
     * Reference position of the stylus pointer for filterJump; null until the stylus pointer goes
     * down.
     */
    private PointF lastPoint;
    /**
     * Lets CoordinateOffsetter see the first event after construction or after setView.
     */
    private boolean viewInitialized;
    private Display display;
    private Configuration configuration;
    private Context context;
    private RenreriaLibraryEventCallback eventCallback;
    /***Bluetooth*/
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Scanning
     */
    private final RenreriaDeviceFoundCallback scanCallback = new ScanAddressCallback(this);
    private final BluetoothGattCallback gattCallback = new LibraryGattCallback(this);
    /**
     * Cleared by disconnectGatt when it is present.
     */
    public CharacteristicCollector readQueue;
    /**
     * Replaced with a fresh instance on each disconnectGatt.
     */
    public RenreriaDeviceInfo deviceInfo;
    private Point viewSize;
    private final RenreriaParserCallback parserCallback = new ParserCallback(this);

    /**
     * True between onResume and onPause; read by other classes through isResumed.
     */
    private boolean resumed;

    /**
     * Null arguments are only logged, not rejected; a null context still throws at the
     * CoordinateOffsetter call, because that call reads resources from it.
     */
    public RenreriaLibrary(final int productCode, final RenreriaLibraryEventCallback eventCallback, Display display,
                        Configuration configuration, Context context, int handedness, View view) {

        if (debugLogging) {
            Log.i(tag, "-------------------constructor-----------------");
        }
        logNullArguments(eventCallback, display, configuration, context);

        this.view = view;
        this.display = display;
        this.configuration = configuration;
        this.context = context;

        this.eventCallback = eventCallback;


        // Both the parser factory and the filter level take their setting from the same product
        // code.
        ParserFactory.applyProductCode(productCode);
        filterLevel = MotionEventFilter.validateLevel(productCode);

        this.touchFilter = new MotionEventFilter(filterLevel);
        this.handedness = handedness;
        // Must run before CoordinateOffsetter.configure so that an out-of-range handedness reaches
        // it as 0.
        validateHandedness();

        this.deviceInfo = new RenreriaDeviceInfo();

        if (debugLogging) {
            Log.i(tag, "build product: " + android.os.Build.PRODUCT);
        }

        // Orientation comes from the context's resources, not from the configuration argument.
        CoordinateOffsetter.configure(Build.PRODUCT, this.context.getResources().
                        getConfiguration().orientation,
                this.handedness, this.view);

        touchStarted = false;
        viewInitialized = false;

        // With debugHoverMode false this block is skipped and debugHandler stays null, which is
        // safe only because handleMotionEvent checks the same flag before posting.
        if (debugHoverMode) {
            ContextHolder mContextHolder = new ContextHolder(context);
            ContextHolder x = new ContextHolder(context);
            debugHandler = new Handler();
        }

    }


    /**
     * When true, handleMotionEvent posts a ParserThread on debugHandler for every final event
     * whose action is ACTION_UP.
     */
    private static boolean debugHoverMode = false;


    Handler debugHandler;



    /**
     * The connect runs later, when the handler's Looper runs the posted GattConnectTask, not
     * within this call.
     */
    private void connectGatt(BluetoothDevice device, final String address) {
        GattConnectTask connectRunnable = new GattConnectTask(this, device);
        handler.post(connectRunnable);
        if (debugLogging) {
            Log.d(tag, "Trying to create a new connection samsungFriendlyConnectGatt.");
        }
        // The state becomes connecting as soon as the task is posted, so startConnecting returns
        // false for any call made before the task finishes.
        ConnectionManager.setConnecting();
    }


    /**
     * Does nothing if the adapter or the gatt is null. Otherwise it disconnects, marks the state,
     * clears services, resets device info and the read queue, and closes the gatt only at
     * the end.
     */
    private void disconnectGatt(final BluetoothGatt incomingBTGatt) {
        Log.d(tag, "disconnectBluetoothGatt");

        if (bluetoothAdapter == null || incomingBTGatt == null) {
            Log.w(tag, "BluetoothAdapter not initialized");
            return;
        }
        // A NullPointerException thrown by any step is caught and printed, and the steps after it
        // are skipped.
        try {
            incomingBTGatt.disconnect();

            // The state is marked disconnected as soon as disconnect() is requested, without
            // waiting for a GATT state callback.
            ConnectionManager.setDisconnected();

            ServiceHelper.clear();
            deviceInfo = new RenreriaDeviceInfo();
            if (readQueue != null)
                readQueue.clear();

            incomingBTGatt.close();
        } catch (final NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the characteristic's bytes into a hex string, two digits per byte, and parses it as
     * base 16, so the bytes are read big-endian: {0x4B} gives "4B" and 75, and {0x00, 0x64} gives
     * "0064" and 100.
     */
    private void deliverBatteryLevel(final BluetoothGattCharacteristic characteristic) {

        if (debugLogging) {
            Log.d(tag, "----deliverBatteryLevel method---");
        }
        final byte[] data = characteristic.getValue();
        String value;
        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (final byte byteChar : data)
            stringBuilder.append(String.format("%02X", byteChar));
        value = stringBuilder.toString().trim();
        if (debugLogging) {
            Log.w(tag, "||| " + new String(data) + " " + value);
        }
        // An empty value gives "" and more than four bytes give a number beyond int range; in both
        // cases parseInt throws NumberFormatException.
        eventCallback.onRenreriaBatteryLevel(Integer.parseInt(value, 16));
    }

    /**
     * @param characteristic characteristic through we know stuff like pressure etc.
     * @param enabled        enabled or not
     * @param incomingGatt   gatt
     */
    private void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic,
                                               final boolean enabled, BluetoothGatt incomingGatt) {

        // A null characteristic returns before any Bluetooth call.
        if (characteristic == null) {
            if (debugLogging) {
                Log.e(tag, "Characteristic is null, notification not set");
            }
            return;
        }
        if (debugLogging) {
            Log.d(tag, "setCharacteristicNotification for " + characteristic.toString());
        }
        if (bluetoothAdapter == null || incomingGatt == null) {
            Log.w(tag, "BluetoothAdapter not initialized");
            return;
        }

        // Enables delivery on the Android side only; for the pressure characteristic, the client
        // configuration descriptor written below is what makes the stylus start sending.
        incomingGatt.setCharacteristicNotification(characteristic, enabled);

        if (Constants.renreriaStylusPressureUuid.equals(characteristic.getUuid())) {
            final BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(Constants.clientConfigUuid);

            // Without the client configuration descriptor the pressure stream cannot be switched
            // on, so the method stops here after logging.
            if (descriptor == null) {
                Log.e(tag, "BluetoothGattDescriptor is null");
                return;
            }

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            incomingGatt.writeDescriptor(descriptor);
            Log.i(tag, "Renreria stylus pressure enabled");

        }
        // Only logs; no notification setup is done for this UUID.
        if (Constants.renreriaPressureServiceUuid.equals(characteristic.getUuid())) {
            if (debugLogging)
                Log.w(tag, "example code warning: PRESSURE_SERVICE_UUID ");
        }
    }


    /**
     * Takes one of three paths from ConnectionManager's state: with pressure notifications
     * requested it builds, filters and dispatches stylus events; when not connected it logs and
     * may request an address again; otherwise, connected but not yet streaming, the event is
     * dropped.
     */
    private void handleMotionEvent(final MotionEvent event) {
        /**
         * INITIALIZATION
         */
        if (!viewInitialized) {
            // Done once per view, on the first event, so CoordinateOffsetter can read the view's
            // placement from a real event.
            CoordinateOffsetter.onMotionEvent(event);
            viewInitialized = true;
        }

        /**
         * STATE MACHINE PRESSURE NOTIFICATIONS REQUESTED
         */
        if (ConnectionManager.isPressureNotificationsRequested()) {

            if (parser == null) {
                if (debugLogging) {
                    Log.e(tag, "Mparser is null");
                }
                // Without a parser no stylus sample can be merged, so the link is torn down and
                // the event is dropped.
                disconnectGatt(bluetoothGatt);
                return;
            }

            /**  we should not let't be any new {@link MotionEvent#ACTION_MOVE}) before
             *    the first MotionEvent.ACTION_DOWN */
            if (!touchStarted) {
                // Anything before the first ACTION_DOWN, such as a MOVE from a gesture already in
                // progress, is discarded.
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
                    return;

                touchStarted = true;
            }

            /**
             * combine the parser's stylus sample with the incoming event
             * and translate them into stylus motion events
             */
            PointerTracker.updateTouches(event, parser.buildSample());
            // PointerTracker is updated first, then EventMaker builds the stylus events; each call
            // takes a sample from parser.buildSample.
            RenreriaMotionEvent[] workingEventsArray =
                    EventMaker.createMotionEvents(event, parser.buildSample());
            // Allocated to the same length as the working array so that filterFrame can fill it
            // entry by entry.
            MotionEvent[] finalEvents = new MotionEvent[workingEventsArray.length];
            // An empty array, or a null first entry, drops the whole frame.
            if (workingEventsArray.length < 1 || workingEventsArray[0] == null) {
                Log.e(tag, "dropping filtered / null event");
                return;
            }
            /**
             * second chance filter for jumping points updates the coordinates,
             * then the updated events are filtered into the final events
             */
            for (int i = 0; i < workingEventsArray.length; i++) {
                // filterJump rewrites jumped coordinates in place, and its return value is not
                // used here.
                filterJump(workingEventsArray[i]);
            }
            // Entries left null by the filter are skipped by dispatchEvents.
            touchFilter.filterFrame(workingEventsArray, finalEvents);
            /**
             * Sending to listener onHover etc
             */
            dispatchEvents(finalEvents);

            if (debugHoverMode) {
                /**
                 * WHEN TO HANDLE HOVER EVENTS
                 */
                for (int i = 0; i < workingEventsArray.length; i++) {
                    if (finalEvents[i].getActionMasked() == MotionEvent.ACTION_UP) {
                        /**
                         * update hover panel from
                         */
                        debugHandler.post(new ParserThread(this));
                    }
                }
            }

        } else if(!ConnectionManager.isConnected()) {
            // Besides logging, logStateChange requests an address when disconnected, so touches
            // keep retrying the connection.
            logStateChange();
        }
        else {
            if (debugLogging) {
                Log.w(tag, "transition state - should read pressure soon");
            }
        }
    }


    private void logNullArguments(final RenreriaLibraryEventCallback eventCallback, final Display display,
                                  final Configuration configuration,
                                  final Context context) {

        if (eventCallback == null) {
            Log.e(tag, "RenreriaLibraryEventCallback is null");
        }

        if (display == null) {
            Log.e(tag, "Display is null");
        }

        if (configuration == null) {
            Log.e(tag, "Configuration is null");
        }

        if (context == null) {
            Log.e(tag, "Context is null");
        }
    }


    /**
     * Each non-null event goes to exactly one callback: onHoverEvent when GeometryUtil counts its
     * action as hover, onTouchEvent otherwise.
     */
    private void dispatchEvents(final MotionEvent[] finalEvents) {
        if (finalEvents == null) {
            if (debugLogging) {
                Log.w(tag, "event array is null, dropping all events.");
            }
            return;
        }

        /**
         * now it's all ready to be sent forward
         * send the {@link MotionEvent } if available
         * if  not , check for hover points
         */
        for (int i = 0; i < finalEvents.length; i++) {
            if (finalEvents[i] == null) {
                if (debugLogging) {
                    Log.i(tag, "event[" + i + "] is null, dropping(filtering)");
                }
                continue;
            }

            if (GeometryUtil.isHoverAction(finalEvents[i])) {
                eventCallback.onHoverEvent(finalEvents[i]);
            } else {
                eventCallback.onTouchEvent(finalEvents[i]);
            }
        }
    }


    /**
     * Using last point as a reference for jump detection
     * Does not lock into detection, sends filter proper coordinates back,
     * on failure of detection
     *
     * @param event incoming motion event
     * @return true , MotionEvent was not spoofed with reference point;
     *         false, MotionEvent was spoofed
     */
    private boolean filterJump(final RenreriaMotionEvent event) {
        // Example: with lastPoint at (100, 100), a MOVE of the stylus pointer to (250, 100) is 150
        // away, more than 100, so it is moved back to (100, 100), lastPoint stays put and false is
        // returned. Later events are measured against (100, 100) until one lands within 100 or the
        // stylus pointer goes down again.
        if (lastPoint == null) {
            /**
             * 1st life point
             */
            return true;

        }

        final int activeIndex = GeometryUtil.findStylusIndex(event);
        if (activeIndex < 0) {
            /**
             * there is no active pointer
             */
            return true;
        }
        /**
         * current point is active pointer ONLY after DOWN we are able to
         * detect invalid point so from there , we have to update this lastPoint
         */
        final PointF currentPoint = new PointF(event.getPointerX(activeIndex),
                event.getPointerY(activeIndex));

        // A DOWN of the stylus pointer always resets the reference, so a new stroke far from the
        // old one is not treated as a jump.
        if (event.getActionIndex() == activeIndex) {
            if (event.action == MotionEvent.ACTION_DOWN
                    || event.action == MotionEvent.ACTION_POINTER_DOWN) {
                lastPoint = currentPoint;
                return true;
            }
        }

        if (Math.abs(GeometryUtil.distance(currentPoint.x, currentPoint.y, lastPoint.x, lastPoint.y))
                > 100) {

            // lastPoint is deliberately left unchanged, so a run of jumped samples keeps being
            // pulled back to the last accepted point.
            event.setPointerPosition(activeIndex, lastPoint);
            Log.e(tag, "second chance caught jump");
            return false;
        }

        lastPoint = currentPoint;
        return true;
    }

    /**
     * Returns false only when a connect is already pending, the adapter is missing or no device is
     * returned; it returns true otherwise, including when already connected (just logged) or after
     * a caught NullPointerException.
     */
    private boolean startConnecting(final String address) {

        try {
            String scanDeviceAddress;
            if (address != null) {
                if (debugLogging)
                    Log.e(tag, "address is not null ");
                scanDeviceAddress = address;
            } else {
                Log.e(tag, "address is null ");

                scanDeviceAddress = "";
            }
            if (debugLogging)
                Log.i(tag, "startConnecting to " + scanDeviceAddress);

            if (ConnectionManager.isConnecting()) {
                return false;
            }

            if (bluetoothAdapter == null) {
                Log.w(tag, "BluetoothAdapter not initialized/unspecified address");
                return false;
            }
            // Any Bluetooth discovery in progress is stopped before the device is looked up and
            // connected.
            bluetoothAdapter.cancelDiscovery();
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(scanDeviceAddress);
            if (device == null) {
                Log.w(tag, "Device not found.  Unable to connect.");
                return false;
            }

            // An existing connection is left in place; only the state is logged.
            if (!ConnectionManager.isConnected()) {
                connectGatt(device, scanDeviceAddress);
            } else {
                Log.e(tag, " err - ConnectionState " + " " + ConnectionManager.describeState());
            }
        } catch (final NullPointerException e) {
            Log.e(tag, "null connection");
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Called from outside through sendHoverEvents; unlike dispatchEvents, every non-null entry
     * goes to onHoverEvent whatever its action.
     */
    private void dispatchHoverEvents(final MotionEvent[] hoverEvents) {
        if (hoverEvents == null) {
            if (debugLogging)
                Log.w(tag, "hover events is null, dropping");
            return;
        }

        for (int i = 0; i < hoverEvents.length; i++) {
            if (hoverEvents[i] == null) {
                if (debugLogging) {
                    Log.w(tag, "hover event is null, dropping");
                }
                continue;
            }
            eventCallback.onHoverEvent(hoverEvents[i]);
        }

    }

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    public static boolean sessionActive;

    /**
     * Accepts 0, 1 and 2; anything else, for example 3 or -1, is logged and becomes 0.
     */
    private void validateHandedness() {
        if (handedness > 2 || handedness < 0) {
            Log.e(tag, "invalid handedness value");
            handedness = 0;
        }
    }

    
    private void unusedHook() {
    }


    /**
     * In the disconnected state it also calls requestAddress; in the connecting or scanning states
     * it only logs, and only when debugLogging is on.
     */
    private void logStateChange() {
        if (ConnectionManager.isDisconnected()) {
            if (debugLogging)
                Log.w(tag, " mConnectionState == STATE_DISCONNECTED_FROM_STYLUS");
            if (ConnectionManager.hasNoBluetoothAddress()) {
                if (debugLogging)
                    Log.e(tag, "mBluetoothDeviceAddress== null");
            }
            ConnectionManager.requestAddress();
        } else if (ConnectionManager.isConnecting()) {
            if (debugLogging)
                Log.i(tag, "%CONNECTING% " + ConnectionManager.describeState());
        } else if (ConnectionManager.isScanning()) {
            if (debugLogging)
                Log.i(tag, "%isScanning% " + ConnectionManager.describeState());
        }
    }


    /**
     * The manager is looked up once and cached, but the adapter is read again on each call; false
     * leaves bluetoothAdapter null, which makes startConnecting, disconnectGatt and
     * setCharacteristicNotification return early.
     */
    private boolean initializeBluetoothAdapter() {
        if (debugLogging)
            Log.e(tag, "------initializeBluetoothAdapter()------");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(tag, "Unable to initialize BluetoothManager.");
                return false;
            }

        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(tag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }


    /**
     * The context, adapter, GATT and connection-state checks always log; the manager, address and
     * characteristic checks log only when debugLogging is on.
     */
    private void logMissingObjects() {

        if (context == null) {
            Log.e(tag, "mContext == null");
        }
        if (bluetoothAdapter == null) {
            Log.e(tag, "mBluetoothAdapter == null");
        }
        if (bluetoothGatt == null) {
            Log.e(tag, "mBluetoothGatt == null");
        }

        if (debugLogging) {
            if (bluetoothManager == null) {
                Log.e(tag, "mBluetoothManager == null");
            }
            if (ConnectionManager.hasNoBluetoothAddress())
                Log.e(tag, "mBluetoothDeviceAddress == null");
            if (batteryCharacteristic == null)
                Log.e(tag, " batteryCharacteristic == null");
            if (pressureCharacteristic == null)
                Log.e(tag, " pressureCharacteristic == null");
        }
        if (!ConnectionManager.isConnected()) {
            Log.e(tag, "mConnectionState: " + ConnectionManager.describeState());
        }
    }

    /**
     * Accessors used by the callback and runnable classes outside this package.
     */
    public static String getTag(RenreriaLibrary library) {
        return library.tag;
    }

    public static void disconnect(RenreriaLibrary library, BluetoothGatt gatt) {
        library.disconnectGatt(gatt);
    }

    public static void deliverBattery(RenreriaLibrary library, BluetoothGattCharacteristic characteristic) {
        library.deliverBatteryLevel(characteristic);
    }

    public static void enableNotification(RenreriaLibrary library, BluetoothGattCharacteristic characteristic,
                                          boolean enabled, BluetoothGatt gatt) {
        library.setCharacteristicNotification(characteristic, enabled, gatt);
    }

    /**
     * Once a parser is set, handleMotionEvent gets past its null check and starts merging stylus
     * samples.
     */
    public static void setParser(RenreriaLibrary library, BasePacketParser parser) {
        library.parser = parser;
    }

    public static void sendHoverEvents(RenreriaLibrary library, MotionEvent[] hoverEvents) {
        library.dispatchHoverEvents(hoverEvents);
    }

    public static boolean connect(RenreriaLibrary library, String address) {
        return library.startConnecting(address);
    }

    /**
     * This is the GATT that onPause and handleMotionEvent hand to disconnectGatt.
     */
    public static void setBluetoothGatt(RenreriaLibrary library, BluetoothGatt gatt) {
        library.bluetoothGatt = gatt;
    }

    public static void setPressureCharacteristic(RenreriaLibrary library, BluetoothGattCharacteristic characteristic) {
        library.pressureCharacteristic = characteristic;
    }

    public static boolean isResumed(RenreriaLibrary library) {
        return library.resumed;
    }

    public static void logState(RenreriaLibrary library) {
        library.logMissingObjects();
    }

    public static void setBatteryCharacteristic(RenreriaLibrary library, BluetoothGattCharacteristic characteristic) {
        library.batteryCharacteristic = characteristic;
    }

    public static BluetoothGattCharacteristic getPressureCharacteristic(RenreriaLibrary library) {
        return library.pressureCharacteristic;
    }

    public static RenreriaParserCallback getParserCallback(RenreriaLibrary library) {
        return library.parserCallback;
    }

    /**
     * The parser for a stylus whose product id was not read: it decodes the pressure
     * characteristic that setCharacteristicNotification enables.
     */
    public static BasePacketParser createDefaultParser(RenreriaLibrary library) {
        return ParserFactory.createDefaultParser(library.parserCallback);
    }

    public static BasePacketParser getParser(RenreriaLibrary library) {
        return library.parser;
    }

    public static BluetoothGatt getBluetoothGatt(RenreriaLibrary library) {
        return library.bluetoothGatt;
    }

    public static void runHook(RenreriaLibrary library) {
        library.unusedHook();
    }

    public static Context getContext(RenreriaLibrary library) {
        return library.context;
    }

    public static BluetoothGattCallback getGattCallback(RenreriaLibrary library) {
        return library.gattCallback;
    }

    /**
     * Pointer statistics from PointerTracker, labelled with the device's product name.
     */
    public String describeStats() {
        return PointerTracker.describeStats(Build.PRODUCT);
    }

    /**
     * Holds no teardown; the connection is closed in onPause.
     */
    public void onDestroy() {}

    /**
     * resumed is cleared before disconnecting; disconnectGatt runs even when already disconnected
     * and returns early if the GATT or adapter is null.
     */
    public void onPause() {
        if (debugLogging) {
            String description = describeStats();
            Log.e(tag, description);
        }
        resumed = false;
        if (ConnectionManager.isDisconnected())
            Log.w(tag, "pausing while already disconnected ");
        disconnectGatt(bluetoothGatt);
    }

    public void onResume() {
        GeometryUtil.logDeviceInfo(context);
        if (!ConnectionManager.isDisconnected()) {
            Log.w(tag, "Stylus is not disconnected on resume");
        }
        // The adapter must be set up before ConnectionManager.init receives it; a false result is
        // logged, and setup continues with a null adapter.
        boolean result = initializeBluetoothAdapter();
        Log.i(tag, "initializeBluetoothAdapter: " + result);

        viewSize = new Point();
        // Bounds come from the display size, not from the view's size.
        display.getSize(viewSize);
        CoordinateOffsetter.setBounds(viewSize.x, viewSize.y);
        // The state is forced to disconnected before init, and requestAddress comes last, after
        // the bounds and display data are set.
        ConnectionManager.setDisconnected();
        ConnectionManager.init(bluetoothAdapter, context, scanCallback, handler);
        if (debugLogging)
            Log.i(tag, "ON RESUME LIBRARY BT address is " + ConnectionManager.describeState());
        PointerTracker.onDisplayChanged(display, configuration);


        if (context == null)
            Log.e(tag, "-----------mContext is null------------");
        ConnectionManager.requestAddress();
        resumed = true;
    }

    /**
     * Only the state is reset; the GATT is neither disconnected nor closed here.
     */
    public void onStop() {
        if (!ConnectionManager.isDisconnected()) {
            ConnectionManager.setDisconnected();
        }
    }

    /**
     * Always returns true, so the view consumes every event; the merged results reach the app only
     * through eventCallback.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        final long newEventTime = event.getEventTime();
        if (newEventTime != lastEventTime) {
            duplicateTimestamp = false;
        } else if (newEventTime == lastEventTime) {
            duplicateTimestamp = true;
            if (debugLogging) {
                Log.e(tag, "two events with same timestamp received, Stylus ID " +
                        StylusTouchTracker.getStylusId() + " " + newEventTime);
                Log.i(tag, "pp " + previousEventString);
                Log.i(tag, "p  " + lastEventString);
                Log.i(tag, "c  " + event.toString());
            }
        }


        handleMotionEvent(event);


        // The history is recorded only while debugLogging is on; otherwise lastEventTime stays -1,
        // no event time matches it, and duplicateTimestamp stays false.
        if (debugLogging) {
            lastEventTime = newEventTime;
            previousEventString = lastEventString;
            lastEventString = event.toString();
        }
        return true;
    }

    /**
     * Passes the value straight to CoordinateOffsetter: it is not range-checked and the handedness
     * field is not updated.
     */
    public void setHandedness(int h) {
        CoordinateOffsetter.setHandedness(h);
    }

    /**
     * Clearing viewInitialized makes the next event set up the offsets again for the new view.
     */
    public void setView(View view) {
        this.view = view;
        viewInitialized = false;
        CoordinateOffsetter.setView(view);
    }
}
