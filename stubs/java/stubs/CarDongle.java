/*
 * Stand-in for the car's OBD dongle, a Bluetooth LE device that can't be had here. It is plugged
 * into Robolectric's Bluetooth shadows: it advertises by name to the phone's LE scanner, offers
 * service 0000ffe0 with characteristic 0000ffe1 to the GATT client the app connects, reads each
 * "!"-ended command the app writes there and answers with "[TAG]=value" notification lines. It
 * keeps the car's state itself.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class CarDongle {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public final String address;
    /** Every command the app wrote, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public boolean verbose;

    // The car's state, as the dongle reports it.
    public String pin = "1234";
    public String vin = "KMHEU41DBHA000001";
    public String firmware = "2.1.4";
    public String doorLock = "0"; // 0 locked, 2 unlocked
    public String hatch = "0", window = "0", sunroof = "0", keyOn = "0", engine = "0";
    public String lockFolding = "0", autoWindows = "0", autoSunroof = "0", revWindow = "0";
    public String resRvs = "0", resRvsTime = "07:30:00", key = "";
    public int remainRvs = 2, horns;
    public double volts = 12.6, insideTemp = 21, fuel = 55, totalKm = 35120.0, weekKm = 120;
    public double totalKmPerL = 12.5, weekKmPerL = 11.9, monthKmPerL = 12.2;
    public int[] tpms = {35, 35, 34, 34};
    public final List<String> dtcs = Collections.synchronizedList(new ArrayList<>()); // "P0301000 2026-12-01"
    /** The dongle's clock runs this far from the phone's; a new dongle's clock is unset (year 2000). */
    public long clockOffset = -(System.currentTimeMillis() - 946684800000L);

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dongle");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private volatile boolean connected;
    /** Whether the phone wrote the serial characteristic's client configuration to ask for notifications. */
    private volatile boolean notifying;
    /** Whether it is plugged in and advertising while unconnected. */
    public volatile boolean advertising = true;
    private String tripStart = "----/--/-- --:--:--";
    private double tripStartKm;

    public CarDongle(String address, String name) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        // Advertises while unconnected: each of the phone's running LE scans hears it every 200 ms.
        radio.scheduleWithFixedDelay(() -> main.post(() -> {
            if (!advertising || connected) return;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) return;
            ScanResult seen = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback scan : shadowOf(scanner).getScanCallbacks())
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        }), 0, 200, TimeUnit.MILLISECONDS);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The link drops from the car's side, as when the dongle is pulled out (advertising false). */
    public void dropLink() {
        main.post(() -> {
            if (connected) shadowOf(gatt).notifyDisconnection(address);
        });
    }

    /** Unplugged: no more advertising or answers. */
    public void close() {
        advertising = false;
        radio.shutdownNow();
    }

    /** The engine starts with the key: a trip begins. */
    public void startEngine() {
        radio.execute(() -> send(engineOn()));
    }

    /** The car runs km kilometres on the current trip at kmPerL. */
    public void drive(double km, double kmPerL) {
        radio.execute(() -> {
            totalKm += km;
            weekKm += km;
            totalKmPerL = kmPerL;
        });
    }

    /** The engine stops: the trip's record, then ENGINE_RUN=0. */
    public void stopEngine() {
        radio.execute(() -> send(engineOff()));
    }

    /** Sends lines as the dongle does on its own, such as a reading that changed. */
    public void report(String... lines) {
        radio.execute(() -> send(lines));
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothGatt.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                respond(shadow, () -> {
                    notifying = on;
                    app.onDescriptorWrite(g, d, status);
                    // Once the phone listens the dongle streams what it knows.
                    send(state());
                });
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String command = new String(c.getValue());
                respond(shadow, () -> {
                    app.onCharacteristicWrite(g, c, status);
                    answer(command);
                });
            }
        });
        // The radio links a moment after the app asked, as a real connection does.
        main.post(() -> shadow.notifyConnection(address));
    }

    /**
     * A write's response comes a moment later, and until then the phone can't write again, as on a
     * real link. A dongle that was pulled out hears nothing.
     */
    private void respond(ShadowBluetoothGatt shadow, Runnable response) {
        shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        try {
            radio.schedule(() -> {
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                response.run();
            }, 20, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException unplugged) {
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        }
    }

    private void send(String... lines) {
        for (String line : lines) {
            if (!connected || !notifying) return;
            if (verbose) System.out.println("[dongle] " + line);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(SERIAL,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            rx.setValue(line + "\r\n");
            app.onCharacteristicChanged(gatt, rx);
        }
    }

    private void answer(String command) {
        try {
            Thread.sleep(30); // radio latency
            received.add(command);
            if (verbose) System.out.println("[dongle] <- " + command);
            int eq = command.indexOf("]=");
            if (!command.startsWith("[") || eq < 0 || !command.endsWith("!")) {
                send("[ERROR]=FORMAT");
                return;
            }
            String tag = command.substring(1, eq);
            String value = command.substring(eq + 2, command.length() - 1);
            send(execute(tag, value));
        } catch (Throwable e) {
            // The app's uncaught-exception handler ends the process; the stand-in reports instead.
            e.printStackTrace();
        }
    }

    private String[] execute(String tag, String value) {
        switch (tag) {
            case "GET_PIN_CODE": return lines("PIN_CODE", pin);
            case "REMAIN_RVS": return lines("REMAIN_RVS", "" + remainRvs);
            case "PANIC":
                if (value.equals("1")) horns++;
                return state(); // the horn wakes the car, which reports everything
            case "RESET": return state();
            case "KEY": key = value; return lines("KEY", key);
            case "SET_PIN_CODE":
                if (!value.matches("\\d{4}")) return lines("ERROR", "PINCODE");
                pin = value;
                return lines("PIN_CODE", pin);
            case "READ_DTC_ALL": {
                List<String> out = new ArrayList<>();
                synchronized (dtcs) {
                    for (String d : dtcs) out.add("[DTC]=" + d);
                }
                return out.toArray(new String[0]);
            }
            case "RES_RVS": resRvs = value; return lines(tag, resRvs);
            case "RES_RVS_TIME": resRvsTime = value; return lines(tag, resRvsTime);
            case "LOCKFOLDING": lockFolding = value; return lines(tag, value);
            case "AUTOWINDOWS": autoWindows = value; return lines(tag, value);
            case "AUTOSUNROOF": autoSunroof = value; return lines(tag, value);
            case "REV_WINDOW": revWindow = value; return lines(tag, value);
            default: break;
        }
        // The rest act on the car and carry the PIN first: "[TAG]=PIN value!".
        String[] pinAndValue = value.split(" ", 2);
        if (pinAndValue.length < 2) return lines("ERROR", "FORMAT");
        if (!pinAndValue[0].equals(pin)) return lines("ERROR", "PINCODE");
        String v = pinAndValue[1];
        switch (tag) {
            case "DATETIME":
                try {
                    clockOffset = CLOCK.parse(v).getTime() - System.currentTimeMillis();
                } catch (ParseException e) {
                    return lines("ERROR", "DATETIME");
                }
                return lines(tag, clock());
            case "DOORLOCK": doorLock = v.equals("1") ? "0" : "2"; return lines(tag, doorLock);
            case "HATCH": hatch = v; return lines(tag, hatch);
            case "WINDOW": window = v; return lines(tag, window);
            case "SUNROOF": sunroof = v; return lines(tag, sunroof);
            case "KEYON": keyOn = v; return lines(tag, keyOn);
            case "RVS":
                if (v.equals("1")) {
                    if (remainRvs == 0 || engine.equals("1")) return lines("REMAIN_RVS", "" + remainRvs);
                    remainRvs--;
                    return concat(lines("RVS", "1", "REMAIN_RVS", "" + remainRvs), engineOn());
                }
                return concat(lines("RVS", "0"), engineOff());
            default: return lines("ERROR", "COMMAND");
        }
    }

    private String[] engineOn() {
        engine = "1";
        tripStart = clock();
        tripStartKm = totalKm;
        return lines("ENGINE_RUN", "1");
    }

    private String[] engineOff() {
        if (!engine.equals("1")) return lines("ENGINE_RUN", "0");
        engine = "0";
        return lines("LAST_START", tripStart, "LAST_STOP", clock(),
                "LAST_DRIVE_MILEAGE", num(totalKm - tripStartKm), "LAST_FUEL_MILEAGE", num(totalKmPerL),
                "TOTAL_MILEAGE", num(totalKm), "ENGINE_RUN", "0");
    }

    private String[] state() {
        return lines("FW_VERSION", firmware, "VIN", vin, "TOTAL_MILEAGE", num(totalKm),
                "WEEK_MILEAGE", num(weekKm), "TOTAL_MPG", num(totalKmPerL),
                "WEEK_MPG", num(weekKmPerL), "MONTH_MPG", num(monthKmPerL),
                "TPMS-FL", "" + tpms[0], "TPMS-FR", "" + tpms[1], "TPMS-RL", "" + tpms[2], "TPMS-RR", "" + tpms[3],
                "BATT", num(volts), "FUEL", num(fuel), "DATETIME", clock(), "DOORLOCK", doorLock,
                "HATCH", hatch, "WINDOW", window, "SUNROOF", sunroof, "RVS", engine, "KEYON", keyOn,
                "LOCKFOLDING", lockFolding, "AUTOWINDOWS", autoWindows, "AUTOSUNROOF", autoSunroof,
                "REV_WINDOW", revWindow, "RES_RVS_TIME", resRvsTime, "RES_RVS", resRvs,
                "DRIVEABLE", engine.equals("1") ? "0" : "1", "IN_TEMP", num(insideTemp),
                "ENGINE_RUN", engine, "REMAIN_RVS", "" + remainRvs);
    }

    private String clock() {
        synchronized (CLOCK) {
            return CLOCK.format(new Date(System.currentTimeMillis() + clockOffset));
        }
    }

    private static String num(double d) {
        return String.format(Locale.US, "%.1f", d);
    }

    private static String[] lines(String... tagsAndValues) {
        String[] out = new String[tagsAndValues.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = "[" + tagsAndValues[2 * i] + "]=" + tagsAndValues[2 * i + 1];
        return out;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
