/*
 * Runs Bluetooth LE work for a Flutter method channel and two event channels: extended advertising
 * sets that rotate through pending payloads, a connectable legacy advertisement carrying the
 * device name, extended and legacy scans filtered on one manufacturer id, a GATT client write
 * queue and a GATT server notification queue. handleCall posts method-channel work to one
 * background HandlerThread, which also receives the periodic and retry tasks, while emitEvent
 * posts each event to the main looper. Each queue keeps one operation in flight, puts a refused
 * item back at the front and retries it shortly after, and posts a timed check tagged with a
 * sequence number after each accepted item. Flags and stored callbacks such as advertSetPending,
 * stopScheduled, scanTimeoutArmed and scanCallback make repeated start calls do nothing, and the
 * stop and reset methods clear them so the next start begins afresh.
 */
package app.bridge;

import app.ble.peripheral.AdvertiseCallbackAdapter;
import app.ble.peripheral.NotifyTask;
import app.ble.peripheral.StateReceiver;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

public final class BleBridge {
    public static final UUID SERVICE_UUID =
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * An accepted key blocks later calls with the same key for this many milliseconds in
     * acceptDevice.
     */
    private static final long DUPLICATE_WINDOW_MS = 750;
    /**
     * Cap on remembered keys: once an insert pushes the map past 512, acceptDevice drops the
     * oldest entries until 256 remain.
     */
    private static final long DUPLICATE_MAX_ENTRIES = 512;
    /**
     * enableAdvert posts advertRefreshTask this long after enabling, but only when autoRestart is
     * set.
     */
    private static final long ADVERT_REFRESH_MS = 1200;
    /**
     * startLegacyAdvert moves advertDeadline to now plus this; while the name is unchanged and
     * nothing is advertising, no new start happens before that deadline.
     */
    private static final long ADVERT_HOLD_MS = 30000;
    /**
     * Delay of advertTimeoutTask, reposted on every enableAdvert call whether or not enabling
     * threw.
     */
    private static final long ADVERT_GRACE_MS = 2000;
    /**
     * Delay of the check posted after the server accepts a notification.
     */
    private static final long NOTIFY_TIMEOUT_MS = 800;
    /**
     * Delay before retrying a notification the server refused or that threw.
     */
    private static final long NOTIFY_RETRY_MS = 60;

    public final Context context;
    public final BluetoothAdapter bluetoothAdapter;
    public final HandlerThread workerThread;
    public final Handler workerHandler;
    public final Handler mainHandler;

    /**
     * When true, the start, drain and rotation methods return at once without touching Bluetooth.
     */
    public volatile boolean released;
    public volatile long lastAdvertTime;
    public volatile long scanStartTime;
    public volatile int advertTag;

    /**
     * Keeps startScan from posting a second scanTimeoutTask while one is pending;
     * stopScanning(true) clears it and removes the task.
     */
    public boolean scanTimeoutArmed;
    /**
     * Delay of scanTimeoutTask after the first extended scan start that succeeds while the timer
     * is not armed.
     */
    private static final long SCAN_IDLE_RESCAN_MS = 60_000L;
    public final PeriodicTask scanTimeoutTask;

    public volatile EventChannel.EventSink statusSink;

    public AdvertisingSet advertisingSet;
    public AdvertisingSetCallback advertSetCallback;
    public boolean advertSetPending;

    public BluetoothLeScanner scanner;
    public ScanCallbackHandler scanCallback;

    /**
     * Maps each key to the time it last passed acceptDevice; guarded by lock.
     */
    public final LinkedHashMap<String, Long> recentKeys = new LinkedHashMap<>();
    public final Object lock = new Object();

    /**
     * Payloads that advertiseNextDevice rotates through, each with an expiry time and an urgent
     * flag; insertion order sets the rotation order.
     */
    public final LinkedHashMap<String, AdvertEntry> pendingDevices = new LinkedHashMap<>();

    /**
     * Holds the urgent cursor, the other cursor and the turn counter that hands every fourth turn
     * to the non-urgent list.
     */
    public final RotationState rotator = new RotationState();
    /**
     * Advertisement count per tag, where the tag is the second payload byte read as 0..255;
     * countAdvert keeps it.
     */
    public final ConcurrentHashMap<Integer, Long> messageCounts = new ConcurrentHashMap<>();
    public final AtomicLong advertCount = new AtomicLong(0);
    public final AtomicLong skipCount = new AtomicLong(0);
    public boolean autoRestart;
    /**
     * Lowercase hex of the last payload given to the advertising set; equal payloads are skipped,
     * and null lets the next payload through.
     */
    public String advertPayloadKey;

    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Starts at 23 bytes, the default ATT MTU before any exchange.
     */
    public volatile int mtu = 23;

    public volatile EventChannel.EventSink eventSink;

    public volatile boolean advertStarted;

    public final AtomicLong connectCount = new AtomicLong(0);
    public final AtomicLong disconnectCount = new AtomicLong(0);
    public final AtomicLong stateChangeCount = new AtomicLong(0);

    public volatile long advertStartedAt;
    public volatile long lastRetryTime;

    public final StateReceiver bluetoothAdapterStateReceiver = new StateReceiver(1, this);

    public final AtomicLong advertFailCount = new AtomicLong(0);
    public final AtomicLong notifyCount = new AtomicLong(0);

    /**
     * Scan mode used by both startScan and startLegacyScan when they build their settings.
     */
    public volatile int scanMode = ScanSettings.SCAN_MODE_BALANCED;
    public volatile boolean scanRequested;
    public volatile int scanCount;
    public volatile int scanLastFailCode;
    public volatile int scanFoundCount;
    public volatile long lastScanResultTime;
    public volatile String lastStatus;
    public volatile long lastScanTime;

    public final AtomicLong writeCount = new AtomicLong(0);
    public final AtomicLong notifyFailCount = new AtomicLong(0);
    public final AtomicLong writeFailCount = new AtomicLong(0);
    public final AtomicLong scanErrorCount = new AtomicLong(0);
    public final AtomicLong eventCount = new AtomicLong(0);

    public BluetoothGattServer gattServer;
    public BluetoothGattCharacteristic serverCharacteristic;
    public BluetoothDevice serverDevice;

    public BluetoothLeAdvertiser advertiser;
    public AdvertiseCallbackAdapter advertCallback;
    public volatile boolean advertising;
    public volatile Integer advertError;
    public final AtomicLong advertErrorCount = new AtomicLong(0);
    public String advertPayload;
    /**
     * Time before which startLegacyAdvert will not restart the same name; set to now plus
     * ADVERT_HOLD_MS.
     */
    public long advertDeadline;

    public BluetoothLeScanner legacyScanner;
    public ScanCallbackHandler legacyScanCallback;

    public volatile int advertMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
    public String deviceName = "AURORA";

    /**
     * Pending byte[] values for the GATT client; drainWriteQueue sends one at a time, writing
     * marks one in flight and writeSeq numbers each send.
     */
    public final ArrayDeque writeQueue = new ArrayDeque();
    public boolean writing;
    public int writeSeq;

    public final PeriodicTask advertRefreshTask;
    public boolean advertRefreshing;
    public boolean stopScheduled;
    public final PeriodicTask advertStopTask;
    public final BleTask advertTimeoutTask;

    public int notifyRetryCount;
    public boolean reconnecting;

    public final GattClientCallback advertCheckTask;

    public final HashMap<String, Long> pendingByKey = new HashMap<>();

    public int restartCount;
    public boolean paused;

    public final NotifyTask notifyTask;

    /**
     * Pending byte[] values for the GATT server; drainNotifyQueue sends one at a time, notifying
     * marks one in flight and notifySeq numbers each send.
     */
    public final ArrayDeque notifyQueue = new ArrayDeque();
    public boolean notifying;
    public int notifySeq;

    /**
     * Sets up the adapter, a background worker thread, the main-thread handler, the adapter state
     * receiver and the three platform channels.
     */
    public BleBridge(Context context, BinaryMessenger messenger) {
        // The application context is stored, so the bridge does not keep the passed-in context
        // alive.
        this.context = context.getApplicationContext();
        Object adapterService = context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null;
        BluetoothManager manager = adapterService instanceof BluetoothManager
                ? (BluetoothManager) adapterService : null;
        // bluetoothAdapter stays null when the service is not a BluetoothManager; most start
        // methods then return false or do nothing.
        this.bluetoothAdapter = manager != null ? manager.getAdapter() : adapter;

        // Work posted to workerHandler runs in posting order on this single background thread.
        HandlerThread thread = new HandlerThread("ble5-worker",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.workerThread = thread;
        this.workerHandler = new Handler(workerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scanTimeoutTask = new PeriodicTask(this, 2);

        try {
            IntentFilter filter =
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From API 33 the overload that takes an export flag is used; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                this.context.registerReceiver(
                        bluetoothAdapterStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(
                        bluetoothAdapterStateReceiver, filter);
            }
        } catch (Exception registerError) {
            // A failed registration is only logged; construction goes on, and the receiver then
            // gets no adapter state broadcasts.
            Log.w("Ble5",
                    "adapter state receiver not registered: "
                            + registerError.getMessage());
        }
        // Method calls go to a ChannelHandler; the two event channels each get a ListenerBinder
        // that differs only by its integer argument.
        new MethodChannel(messenger, "com.quavilor.app/ble5").setMethodCallHandler(new ChannelHandler(0, this));
        new EventChannel(messenger, "com.quavilor.app/ble5_scan").setStreamHandler(new ListenerBinder(this, 0));
        new EventChannel(messenger, "com.quavilor.app/ble5_gatt").setStreamHandler(new ListenerBinder(this, 1));

        // These task objects are kept in final fields so removeCallbacks can later cancel the very
        // instance that was posted.
        this.advertRefreshTask = new PeriodicTask(this, 1);
        this.advertStopTask = new PeriodicTask(this, 0);
        this.advertTimeoutTask = new BleTask(this, 0);
        this.advertCheckTask = new GattClientCallback(this);
        this.notifyTask = new NotifyTask(1, this);
    }

    // Lets a key through at most once per DUPLICATE_WINDOW_MS and trims the oldest keys when the map grows large.
    public static boolean acceptDevice(BleBridge bridge, String key, long now) {
        boolean fresh;
        synchronized (bridge.lock) {
            Long existing = bridge.recentKeys.get(key);
            // The last argument is a millisecond clock. A key passes
            // when it is new or when at least 750 ms have gone by since it last passed. A rejected
            // call does not update the stored time, so the window runs from the last accepted
            // call. For example, accepted at 1000, rejected at 1500, accepted at 1750.
            fresh = existing == null || now - existing >= DUPLICATE_WINDOW_MS;
            if (fresh) {
                // Calling put on a key already in a LinkedHashMap keeps its original position, so
                // trimming removes the keys that were first inserted earliest, not the ones
                // accepted longest ago.
                bridge.recentKeys.put(key, now);
                // Example: the insert that makes 513 entries starts the loop, which removes the
                // 257 oldest and leaves 256.
                if (bridge.recentKeys.size() > DUPLICATE_MAX_ENTRIES) {
                    Iterator<?> expiring = bridge.recentKeys.entrySet().iterator();
                    while (bridge.recentKeys.size() > DUPLICATE_MAX_ENTRIES / 2 && expiring.hasNext()) {
                        expiring.next();
                        expiring.remove();
                    }
                }
            }
        }
        return fresh;
    }

    /**
     * Puts a payload on the air through an extended advertising set, updating the live set when
     * one exists and otherwise requesting a new one. Returns true when data was handed over or was
     * already current, false when the adapter is off or released, a request is already pending, or
     * the platform call threw.
     */
    public final boolean startAdvert(byte[] payload) {
        if (!released) {
            BluetoothAdapter adapter = bluetoothAdapter;
            // An adapter that is off while a set exists sends control to cancel below, which drops
            // the set state.
            if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
                BluetoothLeAdvertiser adv = bluetoothAdapter.getBluetoothLeAdvertiser();
                if (adv != null) {
                    AdvertiseData data = new AdvertiseData.Builder()
                            .addManufacturerData(0xFFFF, payload)
                            .setIncludeDeviceName(false)
                            .build();
                    // Example: payload {0x01, 0x9C} gives tag 156; a payload shorter than 2 bytes
                    // gives -1, which countAdvert does not record per tag.
                    int tag = payload.length >= 2 ? payload[1] & 0xff : -1;
                    AdvertisingSet set = this.advertisingSet;
                    if (set != null) {
                        // Each byte becomes two lowercase hex digits with no separators and no
                        // length limit, so {0x01, 0xFF} becomes "01ff".
                        String key = ArraysKt.joinToString(payload, "", "", "", -1, "...", b -> String.format("%02x", b));
                        if (Intrinsics.areEqual(key, advertPayloadKey)) {
                            skipCount.incrementAndGet();
                            return true;
                        }
                        advertPayloadKey = key;
                        try {
                            // The key is stored before the update so that a repeat of this payload
                            // is skipped; if the update throws, the key is cleared so the same
                            // payload is tried again.
                            set.setAdvertisingData(data);
                            countAdvert(tag);
                            return true;
                        } catch (Exception e) {
                            advertPayloadKey = null;
                            return false;
                        }
                    }
                    // Only one set request may be outstanding; while advertSetPending is true and
                    // advertisingSet is null, calls fall through and return false.
                    if (!advertSetPending) {
                        advertSetPending = true;
                        advertPayloadKey = ArraysKt.joinToString(payload, "", "", "", -1, "...", b -> String.format("%02x", b));
                        // Extended, non-connectable, non-scannable advertising on the 1M PHY for
                        // both primary and secondary channels, at the shortest interval and
                        // highest power these constants name.
                        AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder().setLegacyMode(false).setConnectable(false).setScannable(false).setInterval(AdvertisingSetParameters.INTERVAL_LOW).setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH).setPrimaryPhy(BluetoothDevice.PHY_LE_1M).setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
                                .build();
                        AdvertSetListener callback = new AdvertSetListener(this, adv);
                        advertSetCallback = callback;
                        try {
                            // True is returned as soon as the request is made; this method does
                            // not assign advertisingSet itself, so it stays null after this call.
                            adv.startAdvertisingSet(parameters, data, null, null, null, callback);
                            countAdvert(tag);
                            return true;
                        } catch (Exception e) {
                            // Rolls back the pending state so the next call can request a set
                            // again, then reports "advertFailed" with status -1.
                            advertSetPending = false;
                            advertPayloadKey = null;
                            advertStarted = false;
                            advertFailCount.incrementAndGet();
                            lastStatus = "startAdvertisingSet: " + e.getMessage();
                            Log.e("Ble5", "startAdvertisingSet: " + e.getMessage());
                            emitEvent(MapsKt.mapOf(new Pair[] {
                                    new Pair("event", "advertFailed"),
                                    new Pair("status", -1)}));
                            return false;
                        }
                    }
                }
            } else if (this.advertisingSet != null) {
                cancel("adapter not on");
            }
        }
        return false;
    }

    /**
     * Stops the advertising set if a callback is stored and clears every field of the set path,
     * recording msg in lastStatus; pendingDevices and the rotation cursors are left as they are.
     */
    public final void cancel(String msg) {
        AdvertisingSetCallback callback = this.advertSetCallback;
        if (callback != null) {
            try {
                BluetoothAdapter adapter = bluetoothAdapter;
                if (adapter != null) {
                    BluetoothLeAdvertiser adv = adapter.getBluetoothLeAdvertiser();
                    if (adv != null) {
                        // Any exception from stopping is ignored, so the fields below are cleared
                        // in all cases.
                        adv.stopAdvertisingSet(callback);
                    }
                }
            } catch (Exception alreadyStopped) {
            }
        }
        advertisingSet = null;
        advertSetCallback = null;
        advertPayloadKey = null;
        advertSetPending = false;
        advertStarted = false;
        advertRefreshing = false;
        advertStartedAt = 0;
        lastStatus = msg;
    }

    /**
     * Reads the sink once; with no listener the event is dropped, otherwise a task holding that
     * sink and the map is posted to the main looper.
     */
    public final void emitEvent(Map<String, Object> payload) {
        EventChannel.EventSink sink = this.eventSink;
        if (sink == null) {
            return;
        }
        mainHandler.post(new CreateGroupRetry(this, sink, payload, 2));
    }

    /**
     * stopScheduled keeps advertStopTask from being queued twice; resetState clears the flag
     * again.
     */
    public final void scheduleStop() {
        if (!released && !stopScheduled) {
            stopScheduled = true;
            workerHandler.post(advertStopTask);
        }
    }

    /**
     * Closes the GATT client connection and drops its write queue, then tells Flutter with a
     * "disconnected" event unless the bridge was already released.
     */
    public final void disconnect() {
        boolean wasReleased = this.released;
        BluetoothGatt gatt = this.gatt;
        // References are cleared before the connection is closed, so a later drainWriteQueue finds
        // no gatt and does nothing.
        this.gatt = null;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.writeQueue.clear();
        this.writing = false;
        if (gatt != null) {
            try {
                // Disconnect and close each have their own try, so close still runs when
                // disconnect throws.
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
        }
        if (!wasReleased) {
            emitEvent(MapsKt.mapOf(new Pair("event", "disconnected")));
        }
    }

    /**
     * From API 26 the adapter reports its maximum advertising data length; on older releases or
     * with no adapter the answer is the 31-byte legacy limit.
     */
    public final int getMaxAdvertisingDataLength() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothAdapter adapter = this.bluetoothAdapter;
            if (adapter != null) {
                return adapter.getLeMaximumAdvertisingDataLength();
            }
        }
        return 31;
    }

    /**
     * Adds one to the total, and for a tag of 0 or more merges 1 into that tag's count through
     * FoldOp; a tag seen for the first time is stored as 1.
     */
    public final void countAdvert(int tag) {
        advertCount.incrementAndGet();
        if (tag >= 0) {
            BiFunction merger = new FoldOp(0)::invoke;
            messageCounts.merge(tag, 1L, merger);
        }
    }

    /**
     * Wraps the work and its Flutter result in one task and queues it on the worker thread, so
     * each method call runs there in arrival order.
     */
    public final void handleCall(MethodChannel.Result result, Function0 work) {
        CreateGroupRetry task = new CreateGroupRetry(work, this, result, 3);
        this.workerHandler.post(task);
    }

    /**
     * Turns advertising on for the current set and posts the follow-up tasks; with no set it does
     * nothing.
     */
    public final void enableAdvert() {
        AdvertisingSet set = this.advertisingSet;
        if (set == null) {
            return;
        }
        this.advertRefreshing = true;
        this.advertStartedAt = System.currentTimeMillis();
        if (this.autoRestart) {
            // Removing before posting keeps only one refresh task pending however often this runs.
            this.workerHandler.removeCallbacks(this.advertRefreshTask);
            this.workerHandler.postDelayed(this.advertRefreshTask, ADVERT_REFRESH_MS);
        }
        try {
            // Duration 0 and max events 0 ask the platform for advertising with no time or event
            // limit.
            set.enableAdvertising(true, 0, 0);
        } catch (Exception e) {
            this.advertRefreshing = false;
        }
        // The grace timer is reset on every call, even when enabling threw above.
        this.workerHandler.removeCallbacks(this.advertTimeoutTask);
        this.workerHandler.postDelayed(this.advertTimeoutTask, ADVERT_GRACE_MS);
    }

    /**
     * Sends the head of notifyQueue to serverDevice as a notification, one at a time, and only
     * when a server, characteristic and device are all present.
     */
    public final void drainNotifyQueue() {
        if (!released && !notifying) {
            BluetoothGattServer gattServer = this.gattServer;
            if (gattServer != null) {
                BluetoothGattCharacteristic characteristic = this.serverCharacteristic;
                if (characteristic != null) {
                    BluetoothDevice device = this.serverDevice;
                    if (device != null) {
                        ArrayDeque deque = notifyQueue;
                        // An empty queue yields null and leaves notifying false, so the next
                        // enqueue can start a send.
                        byte[] value = (byte[]) (deque.isEmpty() ? null : deque.removeFirst());
                        if (value != null) {
                            boolean queued = true;
                            notifying = true;
                            // Every send attempt gets a new number, whether it succeeds or not.
                            final int seq = ++notifySeq;
                            try {
                                // Before API 33 the value is placed on the characteristic and a
                                // boolean result is returned; from API 33 the value is passed
                                // directly and a status of 0 means the notification was queued.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                    characteristic.setValue(value);
                                    queued = gattServer.notifyCharacteristicChanged(device,
                                            characteristic, false);
                                } else {
                                    queued = gattServer.notifyCharacteristicChanged(
                                            device, characteristic, false, value) == 0;
                                }
                            } catch (Exception e) {
                                Log.e("Ble5", "serverNotify: " + e.getMessage());
                                queued = false;
                            }
                            // A refused value goes back to the front so order is kept, and a retry
                            // task runs after NOTIFY_RETRY_MS.
                            if (!queued) {
                                notifying = false;
                                notifyQueue.addFirst(value);
                                workerHandler.postDelayed(new BleTask(this, 3), NOTIFY_RETRY_MS);
                            } else {
                                // After an accepted send, a check carrying this send's number runs
                                // after NOTIFY_TIMEOUT_MS.
                                workerHandler.postDelayed(new DelayedCheckTask(this, seq, 1), NOTIFY_TIMEOUT_MS);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the head of writeQueue to writeCharacteristic, one at a time, using the same
     * requeue-and-retry pattern as drainNotifyQueue.
     */
    public final void drainWriteQueue() {
        if (!released && !writing) {
            BluetoothGatt gatt = this.gatt;
            if (gatt != null) {
                BluetoothGattCharacteristic ch = this.writeCharacteristic;
                if (ch != null) {
                    ArrayDeque deque = writeQueue;
                    byte[] value = (byte[]) (deque.isEmpty() ? null : deque.removeFirst());
                    if (value != null) {
                        boolean queued = true;
                        writing = true;
                        final int seq = ++writeSeq;
                        // A characteristic that can be written without response is written that
                        // way. Otherwise the default, acknowledged, write type is used.
                        boolean noResponse = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                        int writeType = noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                        ch.setWriteType(writeType);
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                ch.setValue(value);
                                // Before API 33 the value is set on the characteristic and a
                                // boolean result is returned; from API 33 the value and type are
                                // passed and 0 means the write was queued.
                                queued = gatt.writeCharacteristic(ch);
                            } else {
                                int rc = gatt.writeCharacteristic(ch, value, writeType);
                                if (rc != 0) {
                                    Log.w("Ble5", "writeCharacteristic rc=" + rc
                                            + " props=" + ch.getProperties());
                                }
                                queued = rc == 0;
                            }
                        } catch (Exception e) {
                            Log.e("Ble5", "writeCharacteristic: " + e.getMessage());
                            queued = false;
                        }
                        // A refused write returns to the front of the queue and BleTask(this, 2)
                        // retries after 60 ms.
                        if (!queued) {
                            writing = false;
                            writeQueue.addFirst(value);
                            workerHandler.postDelayed(new BleTask(this, 2), 60);
                        } else {
                            // The check after an accepted write waits 300 ms for a write without
                            // response and 1500 ms for an acknowledged write.
                            workerHandler.postDelayed(new DelayedCheckTask(this, seq, 0),
                                    noResponse ? 300 : 1500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops expired entries, then picks the next payload by rotation and hands it to startAdvert;
     * an empty list tears everything down through resetState.
     */
    public final void advertiseNextDevice() {
        if (released) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<?> iterator = pendingDevices.entrySet().iterator();
        while (iterator.hasNext()) {
            AdvertEntry entry = (AdvertEntry) ((Map.Entry<?, ?>) iterator.next()).getValue();
            // An entry whose expiry equals now counts as expired.
            if (entry.expiresAt <= now) {
                iterator.remove();
            }
        }
        if (pendingDevices.isEmpty()) {
            resetState();
            return;
        }
        // A new payload is chosen only while advertising is being refreshed or no set exists yet;
        // otherwise the current set stays as it is.
        if (advertRefreshing || advertisingSet == null) {
            LinkedHashMap<String, AdvertEntry> hotMap = new LinkedHashMap<>();
            for (Map.Entry<String, AdvertEntry> entry : pendingDevices.entrySet()) {
                if (entry.getValue().urgent) {
                    hotMap.put(entry.getKey(), entry.getValue());
                }
            }
            List<?> hotKeys = CollectionsKt.toList(hotMap.keySet());
            LinkedHashMap<String, AdvertEntry> coldMap = new LinkedHashMap<>();
            for (Map.Entry<String, AdvertEntry> entry : pendingDevices.entrySet()) {
                if (!entry.getValue().urgent) {
                    coldMap.put(entry.getKey(), entry.getValue());
                }
            }
            List<?> coldKeys = CollectionsKt.toList(coldMap.keySet());
            // Example with urgent {A, B} and other {C}: turns 1, 2 and 3 pick A, B, A and turn 4
            // picks C. The counter only advances when both lists are non-empty, since an empty
            // urgent list picks the other list right away and an empty other list short-circuits
            // the test.
            RotationState rotor = this.rotator;
            // Urgent entries are served round-robin; every fourth turn goes to the other entries.
            boolean pickCold = hotKeys.isEmpty()
                    || (!coldKeys.isEmpty() && ++rotor.turnCount % 4 == 0);
            List<?> pool = pickCold ? coldKeys : hotKeys;
            String key = null;
            if (!pool.isEmpty()) {
                int cursor = pickCold ? rotor.coldIndex : rotor.hotIndex;
                // Expiry can shrink a list below the saved cursor, so an out-of-range cursor
                // restarts at the first key.
                if (cursor >= pool.size()) {
                    cursor = 0;
                }
                key = (String) pool.get(cursor);
                int next = (cursor + 1) % pool.size();
                if (pickCold) {
                    rotor.coldIndex = next;
                } else {
                    rotor.hotIndex = next;
                }
            }
            if (key != null) {
                AdvertEntry entry = pendingDevices.get(key);
                if (entry != null) {
                    // The result of startAdvert is not checked; the cursor has already moved on
                    // whether or not the payload went out.
                    startAdvert(entry.payload);
                }
            }
        }
    }

    /**
     * Starts a connectable legacy advertisement whose manufacturer data is '>' then a tag byte
     * then the trimmed device name in UTF-8.
     */
    public final void startLegacyAdvert() {
        if (released) {
            return;
        }
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            return;
        }
        BluetoothLeAdvertiser adv = adapter.getBluetoothLeAdvertiser();
        if (adv == null) {
            return;
        }
        String payload = StringsKt.trim(deviceName).toString();
        // Advertising the same name again is a no-op.
        if (advertising && Intrinsics.areEqual(advertPayload, payload)) {
            return;
        }
        long now = System.currentTimeMillis();
        // A changed name always restarts; an unchanged name restarts only once advertDeadline has
        // passed, so after a failed start with the same name nothing new is tried for
        // ADVERT_HOLD_MS.
        if (!Intrinsics.areEqual(advertPayload, payload) || advertising
                || now >= advertDeadline) {
            advertDeadline = now + ADVERT_HOLD_MS;
            stopLegacyAdvert();
            String trimmedName = StringsKt.trim(deviceName).toString();
            Charset charset = Charsets.UTF_8;
            byte[] nameBytes = trimmedName.getBytes(charset);
            // Example: the name "ABC" gives a 5-byte payload, '>' plus the tag plus three name
            // bytes.
            byte[] data = new byte[2 + nameBytes.length];
            data[0] = (byte) '>';
            // FNV-1a hash of the name selects the tag byte (1..15).
            long tagHash = 0x811C9DC5L;
            // The hash is taken over `deviceName` itself, not the trimmed name carried in the
            // payload.
            for (byte nameByte : deviceName.getBytes(charset)) {
                tagHash = (tagHash ^ (nameByte & 0xFFL)) * 0x01000193L & 0xFFFFFFFFL;
            }
            // The 32-bit hash mod 15 plus 1 keeps the tag in 1..15; for example a hash of 30 gives
            // 30 % 15 + 1 = 1.
            data[1] = (byte) (tagHash % 15 + 1);
            System.arraycopy(nameBytes, 0, data, 2, nameBytes.length);
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(advertMode)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .build();
            AdvertiseData advData = new AdvertiseData.Builder()
                    .addManufacturerData(0xFFFF, data)
                    .setIncludeDeviceName(false)
                    .build();
            // Callback, advertiser and name are stored before the start call so stopLegacyAdvert
            // can stop this advertisement later.
            AdvertiseCallbackAdapter callback = new AdvertiseCallbackAdapter(1, this);
            advertCallback = callback;
            advertiser = adv;
            advertPayload = trimmedName;
            try {
                adv.startAdvertising(settings, advData, callback);
            } catch (Exception e) {
                // advertPayload keeps the new name after a failure, which is why an immediate
                // second call with the same name waits for the deadline.
                advertising = false;
                advertError = -1;
                advertErrorCount.incrementAndGet();
                Log.e("Ble5", "startAdvertising: " + e.getMessage());
            }
        }
    }

    /**
     * Starts a scan with default legacy settings, filtered to manufacturer id 0xFFFF; returns true
     * when a scan is running or was started.
     */
    public final boolean startLegacyScan() {
        if (released) {
            return false;
        }
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            return false;
        }
        BluetoothLeScanner ls = adapter.getBluetoothLeScanner();
        if (ls == null) {
            return false;
        }
        // A stored callback means a scan is already active, so nothing new is started.
        if (legacyScanCallback != null) {
            return true;
        }
        // The empty data array sets no byte pattern, so only the manufacturer id is matched.
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(0xFFFF, new byte[0])
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(scanMode)
                .build();
        // The callback is stored before startScan and cleared if startScan throws, so a failed
        // start does not block the next attempt.
        ScanCallbackHandler callback = new ScanCallbackHandler(this, 0);
        legacyScanCallback = callback;
        legacyScanner = ls;
        try {
            ls.startScan(CollectionsKt.listOf(filter), settings, callback);
            return true;
        } catch (Exception e) {
            Log.e("Ble5", "legacy startScan: " + e.getMessage());
            legacyScanCallback = null;
            return false;
        }
    }

    /**
     * Starts an extended scan on all supported PHYs with the same manufacturer filter as
     * startLegacyScan, and arms the idle-rescan timer once.
     */
    public final boolean startScan() {
        if (released) {
            return false;
        }
        // The request is recorded before the checks below, so scanRequested is true even when this
        // returns false.
        this.scanRequested = true;
        // setLegacy and setPhy exist from API 26, so older releases get false here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        BluetoothAdapter adapter = this.bluetoothAdapter;
        BluetoothLeScanner ls = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (ls == null) {
            Log.w("Ble5", "startScan: no LE scanner (adapter off?)");
            return false;
        }
        // A stored callback means a scan is running, so this returns true without a restart.
        if (this.scanCallback != null) {
            return true;
        }
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(0xFFFF, new byte[0])
                .build();
        ScanSettings settings = new ScanSettings.Builder().setLegacy(false).setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .setScanMode(this.scanMode).build();
        ScanCallbackHandler callback = new ScanCallbackHandler(this, 1);
        this.scanCallback = callback;
        try {
            ls.startScan(CollectionsKt.listOf(filter), settings, callback);
            this.scanner = ls;
            this.scanStartTime = System.currentTimeMillis();
            // Start time is stamped and the per-scan counters are reset only after startScan
            // succeeded.
            this.scanCount = 0;
            this.lastScanResultTime = 0;
            if (!this.scanTimeoutArmed) {
                this.scanTimeoutArmed = true;
                this.workerHandler.postDelayed(this.scanTimeoutTask, SCAN_IDLE_RESCAN_MS);
            }
            return true;
        } catch (Exception e) {
            Log.e("Ble5", "startScan: " + e.getMessage());
            this.scanCallback = null;
            return false;
        }
    }

    /**
     * Clears the whole rotation: pending payloads, cursors, autoRestart, stopScheduled and the
     * pending set request, and stops the advertising set if one was requested.
     */
    public final void resetState() {
        this.advertStarted = false;
        this.advertRefreshing = false;
        this.stopScheduled = false;
        this.pendingDevices.clear();
        this.autoRestart = false;
        RotationState rotor = this.rotator;
        rotor.hotIndex = 0;
        rotor.coldIndex = 0;
        rotor.turnCount = 0;
        this.advertPayloadKey = null;
        this.advertSetPending = false;
        BluetoothAdapter adapter = this.bluetoothAdapter;
        BluetoothLeAdvertiser adv = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        AdvertisingSetCallback cb = this.advertSetCallback;
        // Stopping needs both the advertiser and the stored callback; an exception while stopping
        // is ignored and the fields are cleared anyway.
        if (adv != null && cb != null) {
            try {
                adv.stopAdvertisingSet(cb);
            } catch (Exception e) {
            }
        }
        this.advertisingSet = null;
        this.advertSetCallback = null;
    }

    /**
     * Stops the legacy advertisement when both advertiser and callback are stored, then clears all
     * four fields whatever the outcome; advertDeadline is left as it is.
     */
    public final void stopLegacyAdvert() {
        BluetoothLeAdvertiser adv = this.advertiser;
        AdvertiseCallbackAdapter cb = this.advertCallback;
        if (adv != null && cb != null) {
            try {
                adv.stopAdvertising(cb);
            } catch (Exception e) {
            }
        }
        this.advertCallback = null;
        this.advertiser = null;
        this.advertising = false;
        this.advertPayload = null;
    }

    /**
     * Stops the legacy scan if one is recorded and clears its callback and scanner, so
     * startLegacyScan can start a new one.
     */
    public final void stopLegacyScan() {
        ScanCallbackHandler callback = this.legacyScanCallback;
        if (callback != null) {
            try {
                BluetoothLeScanner ls = this.legacyScanner;
                if (ls != null) {
                    ls.stopScan(callback);
                }
            } catch (Exception e) {
            }
        }
        this.legacyScanCallback = null;
        this.legacyScanner = null;
    }

    /**
     * Stops the extended scan; with clearIntent false, scanRequested and the armed timeout stay as
     * they were, and only the scanner and callback are dropped.
     */
    public final void stopScanning(boolean clearIntent) {
        if (clearIntent) {
            this.scanRequested = false;
        }
        ScanCallbackHandler callback = this.scanCallback;
        if (callback != null) {
            try {
                BluetoothLeScanner ls = this.scanner;
                if (ls != null) {
                    ls.stopScan(callback);
                }
            } catch (Exception e) {
            }
        }
        this.scanCallback = null;
        this.scanner = null;
        if (clearIntent) {
            this.scanTimeoutArmed = false;
            this.workerHandler.removeCallbacks(this.scanTimeoutTask);
        }
    }

    /**
     * Stops the legacy advertisement and legacy scan, closes the GATT server and drops its pending
     * notifications.
     */
    public final void release() {
        stopLegacyAdvert();
        stopLegacyScan();
        try {
            BluetoothGattServer server = this.gattServer;
            if (server != null) {
                server.close();
            }
        } catch (Exception e) {
        }
        this.gattServer = null;
        this.serverCharacteristic = null;
        this.serverDevice = null;
        this.notifyQueue.clear();
        this.notifying = false;
    }
}
