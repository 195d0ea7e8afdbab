/*
 * The host's part on Robolectric, for the tests and the start (never the app's): what the phone
 * and Android do around the app. It grants the permissions, gives the phone an ANDROID_ID, a
 * battery, an accelerometer, Bluetooth LE switched on, binds paho's MqttService, starts the
 * services and activities the app asks for, fires due alarms and runs the main looper in step
 * with the clock.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.prideto.www.ble_daemon.CarFriends_LTE_BackgroundService;
import kr.co.prideto.www.ble_daemon.Global;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

public class Host implements AutoCloseable {
    public static final String DEVICE_ID = "5f3c2a9b8e7d6c10";
    static final long STEP_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    public WebServer server;
    public Broker broker;
    public ActivityController<? extends Activity> activity;
    public ServiceController<CarFriends_LTE_BackgroundService> service;
    private final ServiceController<MqttService> mqttService;
    private final List<CarDongle> dongles = new ArrayList<>();
    private int startId;

    public Host() throws Exception {
        resetGlobal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        setBattery(80, 30.0f);
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mqttService = Robolectric.buildService(MqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.get().onBind(new Intent()));
    }

    /** The web server stand-in with stubs/accounts.csv, and the app's "ServerURL" setting pointed at it. */
    public WebServer startServer() throws Exception {
        server = new WebServer(Paths.get("stubs/accounts.csv"));
        setPref("ServerURL", server.start(0));
        return server;
    }

    /** A car's dongle in Bluetooth range, advertising under name. */
    public CarDongle addDongle(String address, String name) {
        CarDongle dongle = new CarDongle(address, name);
        dongles.add(dongle);
        return dongle;
    }

    /** mosquitto on a free port, and the app's "MqttURL" setting pointed at it. */
    public Broker startBroker() throws Exception {
        broker = new Broker(0);
        setPref("MqttURL", broker.url());
        return broker;
    }

    public void setPref(String key, String value) {
        app.getSharedPreferences("pref", 0).edit().putString(key, value).commit();
    }

    /** The sticky ACTION_BATTERY_CHANGED of the phone: level in %, temperature in degrees. */
    public void setBattery(int level, float temperature) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) (temperature * 10));
        app.sendStickyBroadcast(battery);
    }

    /** The phone's LTE signal changes to rsrp dBm; each context's TelephonyManager tells its listeners. */
    public void setSignal(int rsrp) {
        SignalStrength signal = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(signal);
        if (service != null) shadowOf(service.get().getSystemService(TelephonyManager.class)).setSignalStrength(signal);
    }

    /** The phone's accelerometer reads x, y, z (m/s2). */
    public void accelerate(float x, float y, float z) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    /** The user taps the launcher icon. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        shadowOf(app).clearNextStartedActivities();
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step(); // the activity starts
        step(); // the service it asked for starts
        return activity.get();
    }

    /** One step of the phone: what the app asked to start starts, due alarms fire, the main looper runs. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) startActivity(intent);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /** Runs the phone for ms milliseconds. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the phone until done holds, for timeoutMs at the most; returns done. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        return loop(done, timeoutMs, this::step);
    }

    /** Every STEP_MS of the clock one tick, until done holds or timeoutMs have passed; returns done. */
    private static boolean loop(BooleanSupplier done, long timeoutMs, Runnable tick) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return false;
            }
            tick.run();
        }
        return true;
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(MqttService.class.getName())) {
            mqttService.get().onStartCommand(intent, 0, ++startId);
        } else if (name.equals(CarFriends_LTE_BackgroundService.class.getName())) {
            if (service == null) service = Robolectric.buildService(CarFriends_LTE_BackgroundService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (activity != null) {
            if (activity.get().isFinishing()) activity.pause().stop().destroy();
            else activity.pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Global is a singleton that outlives a test in Robolectric's sandbox: each host starts from a new one. */
    private static void resetGlobal() throws Exception {
        Constructor<Global> c = Global.class.getDeclaredConstructor();
        c.setAccessible(true);
        Global fresh = c.newInstance();
        for (Field f : Global.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(Global.getInstance(), f.get(fresh));
        }
    }

    /**
     * Stops the app and lets the checks it still runs end while the looper runs, so that nothing of
     * it reaches the next test in the same sandbox.
     */
    @Override
    public void close() {
        Global.getInstance().m_bMainThreadRun = false;
        if (service != null) service.destroy();
        if (activity != null) activity.pause().stop().destroy();
        drain(30000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> !t.isDaemon() && t.getClass().getName().startsWith("kr.co.prideto.www.ble_daemon.")));
        for (CarDongle dongle : dongles) dongle.close();
        mqttService.destroy();
        if (broker != null) broker.close();
        if (server != null) server.stop();
        drain(500, () -> false); // the broker's and paho's last callbacks
    }

    /** Runs the main looper alone, without starting anything, until done or ms have passed. */
    private static void drain(long ms, BooleanSupplier done) {
        loop(done, ms, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
