/*
 * Runs a sticky foreground Android service that relays between a server, reached over MQTT, and a
 * vehicle module, reached over Bluetooth LE, with shared state held on the Global singleton.
 * onStartCommand loads settings into Global, picks a device ID, starts signal and location
 * listeners, opens MQTT and schedules two one-second timers. The scan timer keeps Bluetooth on and
 * starts LE scans while no module is connected. The main timer posts login and idle states to a
 * main-looper handler, whose idle branch starts a worker that polls Global.m_LteCmd and maps each
 * command to a Global setter. The idle branch also watches phone battery, car voltage and
 * accelerometer shocks, and an Alarm is armed on crash or destroy.
 */
package kr.co.prideto.www.ble_daemon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Timer threads and the polling worker post Messages to main-looper Handlers, so the state
 * machine, the command dispatch and the listeners all run on the main thread.
 */
public class CarFriends_LTE_BackgroundService extends Service {

    public String TAG = "CarFriends_LTE_BackgroundService";

    /**
     * Used both to read the device ID on older platform levels and to register the signal-strength
     * listener.
     */
    public TelephonyManager tm;
    /**
     * Created and registered only when both location permissions are granted.
     */
    public PhoneSignalListener sigListener ;

    PowerManager powerManager;
    /**
     * Acquired with a 30 second timeout at start and again on every scan tick that finds no module
     * connected.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Start at 0, so on the first idle tick the gap to now exceeds one hour and both battery
     * checks run at once.
     */
    private long LastBatteryTempTime = 0;
    private long LastBatteryLevelTime = 0;

    /**
     * Message codes for mMainHandler; the main task chooses among Retry_Login, Login_OK, BLE_Rdy
     * and Idle, and Login_OK is 0, which is the default Message.what.
     */
    private static int mMainLoop_Retry_Login = 1;
    private static int mMainLoop_BLE_Rdy = 2;
    private static int mMainLoop_Retry_Login_Fail = 3;
    private static int mMainLoop_Idle = 4;
    private static int mMainLoop_Login_OK = 0;



    public Timer mScanTimer;
    public Timer mMainTimer;

    public  Handler mMainHandler;
    public Handler mScanHandler;

    /**
     * Incremented once per login retry; when it passes 15 the main task stops the worker loop and
     * the service.
     */
    public int mLoginRetryCount = 0;
    public boolean mLoginRetry = true;
    public boolean mEngineStart = true;
    /**
     * Chooses what the main task posts after login: true sends Login_OK once, false sends Idle;
     * the BLE_Rdy branch sets it to true and the Login_OK branch sets it back to false.
     */
    public boolean mNeedToDBLoad = true;
    /**
     * Toggled on every tick that is not logged in, so a login retry is posted on every second such
     * tick rather than on each one.
     */
    public boolean mNeedToLogin = true;

    public TimerTask mScanTask = null;
    public TimerTask mMainTask = null;

    /**
     * Sleep in milliseconds between the worker's polls of m_LteCmd, so a pending command is picked
     * up within about 200 ms.
     */
    public int MainThreadDelay = 200;
    public Thread MainThread;
    public boolean m_bFirstRun = true;

    public int AliveTime = 600;
    /**
     * Passed to Alarm.setAlarm on an uncaught exception, in onDestroy, and on idle ticks whose
     * cool-time count is a multiple of 10.
     */
    public int AlarmTime = 30;
    /**
     * Time at which the command now in progress was claimed; once it is more than 60 seconds old
     * the worker clears m_bProcessingJob.
     */
    public long LastRecvCmdTime = 0;

    /**
     * Its mCoolTime counter is reset to 0 on each server heartbeat and on each login retry, and
     * the idle branch gates periodic work on its value modulo 10, 5 and 3600.
     */
    public CoolTimeThread MainThreadDelayCooltime ;

    /**
     * Buffers up to 100 outgoing messages while disconnected, persists them, and drops the oldest
     * once the buffer is full; these options are applied only after a connection succeeds.
     */
    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(true);
        disconnectedBufferOptions.setDeleteOldestMessages(true);
        return disconnectedBufferOptions;
    }

    /**
     * Automatic reconnect is off because the idle branch checks isConnected and calls connectMqtt
     * itself; clean session, a 1 second connect timeout and a 10 second keep-alive keep dead links
     * noticed quickly.
     */
    private MqttConnectOptions getMqttConnectionOption() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(false);
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setConnectionTimeout(1);
        mqttConnectOptions.setKeepAliveInterval(10);
        return mqttConnectOptions;
    }
    /**
     * Keeps a connected client in Global and replaces a disconnected one with a new client under a
     * fresh random ID, then connects asynchronously; subscriptions happen only in the success
     * callback.
     */
    private void connectMqtt() {
        // The broker's address is a setting, tcp://mqtt.example:1883 unless pref "MqttURL" names another.
        String url = getSharedPreferences("pref", MODE_PRIVATE).getString("MqttURL", "tcp://mqtt.example:1883");
        // The singleton can still hold a client from an earlier start of this service in the same
        // process.
        if (Global.getInstance().mqttAndroidClient != null){
            if (!Global.getInstance().mqttAndroidClient.isConnected()){
                Global.getInstance().mqttAndroidClient.unregisterResources(); // the old client's binding and receiver
                Global.getInstance().mqttAndroidClient = new MqttAndroidClient(
                        this, url,  MqttClient.generateClientId());
            }
        }else{
            Global.getInstance().mqttAndroidClient =  new MqttAndroidClient(
                            this,  url, MqttClient.generateClientId());
        }
        try {
            DisconnectedBufferOptions disconnectedBufferOptions = getDisconnectedBufferOptions();
            if (getMqttConnectionOption() != null && disconnectedBufferOptions != null) {
                // connect returns at once and the listener runs later, so the code after it does
                // not wait for the connection.
                Global.getInstance().mqttAndroidClient.connect(getMqttConnectionOption()).setActionCallback(new IMqttActionListener() {

                    @Override
                    public synchronized void onSuccess(IMqttToken asyncActionToken) {
                        // Offline buffering is turned on only after the session is up.
                        Global.getInstance().mqttAndroidClient.setBufferOpts(getDisconnectedBufferOptions());
                        Log.d(TAG, "MQTT Connection Success "+  Global.getInstance().m_IMEI  );

                        try
                        {
                            // The per-device topic carries commands; m_IMEI must already be set,
                            // which onStartCommand does before InitMqtt.
                            String stringSubscribe = "CARFRIENDS/TO_MODEM/"+  Global.getInstance().m_IMEI;
                            Global.getInstance().mqttAndroidClient.subscribe(stringSubscribe , 1);

                            // The shared topic, with nothing after the last slash, is handled in
                            // messageArrived as a heartbeat rather than a command; both
                            // subscriptions use QoS 1.
                            Global.getInstance().mqttAndroidClient.subscribe("CARFRIENDS/TO_MODEM/", 1);
                        }
                        catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public synchronized void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.d(TAG, "MQTT Connection Failure "+ exception.toString() );
                    }

                });
                // The callback is set right after the connect request rather than in onSuccess, so
                // messages and connection loss on this client are handled from the start.
                setCallbackMqtt();
            }
        }catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void setCallbackMqtt() {
        Global.getInstance().mqttAndroidClient.setCallback(new MqttCallback() {
            @Override
            public synchronized void connectionLost(Throwable cause) {
                Log.d(TAG, "MQTT connection lost"  );
                // After close, isConnected reports false, so the next idle tick whose cool-time
                // count is a multiple of 5 calls connectMqtt, which unregisters this client and
                // builds a new one.
                Global.getInstance().mqttAndroidClient.close();
            }
            @Override
            public synchronized void messageArrived(String topic, MqttMessage message) throws Exception {

                // An exact match on the shared topic counts as a server heartbeat and resets the
                // cool-time counter to 0, which also makes every modulo check in the next idle
                // tick pass.
                if(topic.equals("CARFRIENDS/TO_MODEM/"))
                {
                    MainThreadDelayCooltime.mCoolTime  = 0;
                    Log.d(TAG, "MQTT Received alive signal from server" );
                } else {
                    String s = new String(message.getPayload());

                    // While a job is running the new command is dropped; otherwise it overwrites
                    // any command not yet taken, so only the latest one waits for the worker.
                    if(!Global.getInstance().m_bProcessingJob)
                        Global.getInstance().m_LteCmd = s;

                    Log.d(TAG, "MQTT " +s );
                }
            }
            @Override
            public synchronized void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    private void InitMqtt()
    {
        connectMqtt();
    }

    /**
     * Both branches call startForeground with notification ID 1 and a tap intent that opens
     * MainActivity; from Android O on, a notification channel is created first and a custom layout
     * is used.
     */
    void startForegroundService(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channel_id = "카프랜드 중계기";
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(new NotificationChannel(channel_id, channel_id, NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder builder = new Notification.Builder(this, channel_id);
            builder.setSmallIcon(R.drawable.ic_launcher)
                    .setContent(remoteViews) // custom notification layout을 적용시켜 줍니다.
                    .setContentIntent(pendingIntent); // 노티피케이션을 클릭했을 때 다시 MainActivity로 돌아오도록 PendingIntent를 등록해줍니다.
            startForeground(1, builder.build()); // foregroud service 시작!
        }else
        {
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class) , PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this) ;
            //알림창 제목
            builder.setSmallIcon(R.drawable.noti)
                    .setContentTitle("카프랜드 4G 중계기")
                    .setContentText("중계기가 실행중입니다")
                    .setTicker("서비스 실행중")
                    .setContentIntent(pIntent);

            startForeground(1, builder.build()); // foregroud service 시작!
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForegroundService();
        Log.i(TAG, "서비스의 onCreate");
    }

    private SensorManager mSensorManager = null;
    private Sensor mAccelometerSensor = null;
    private boolean mSensorListenerEnable = false;
    /**
     * mSensorListenerEnable records whether this listener is registered, so register and
     * unregister are each issued only when the state actually changes.
     */
    private SensorEventListener mAccLis;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "서비스의 onStartCommand");


        // Any uncaught exception arms the restart alarm, then kills the process and exits with
        // code 10, so the service comes back through Alarm instead of staying dead.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                new Alarm().setAlarm(getApplicationContext(), AlarmTime);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });

        // The service is running, so any restart alarm still pending from an earlier crash or
        // destroy is cancelled.
        new Alarm().releaseAlarm(this);


        // Global is initialised before the settings below are copied into its fields.
        Global.getInstance().Init(this);

        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        // The default "YES" keeps mMainHandler from acting on any state until a stored value says
        // otherwise.
        Global.getInstance().mNewUser = pref.getString("NewUser", "YES");
        Global.getInstance().m_User_Nick = pref.getString("m_User_Nick", "error");
        Global.getInstance().m_User_Pass = pref.getString("m_User_Pass", "error");
        Global.getInstance().m_User_VehicleName = pref.getString("m_User_VehicleName", "error");
        Global.getInstance().m_User_VIN = pref.getString("m_User_VIN", "error");

        // The shock listener compares acceleration change against 0.1 times this value, so the
        // default 35 gives a threshold of 3.5.
        Global.getInstance().m_SensitiveShock  =  pref.getInt("SensitiveShock", 35);
        Global.getInstance().m_bUseShockAlert =   pref.getBoolean("bUseShockAlert", true);
        Global.getInstance().m_bUseShockAlertHorn =   pref.getBoolean("bUseShockAlertHorn", false);

        // The first threshold is compared with the car voltage parsed from the module, the second
        // with the phone battery level and the third with phone battery temperature.
        Global.getInstance().m_LowBattAlertThreshold =  pref.getFloat("LowBattAlertThreshold", 11.0f);
        Global.getInstance().m_MinBattLevelThreshold =  pref.getFloat("MinBattLevelThreshold", 10.0f);
        Global.getInstance().m_HighBattTempThreshold =   pref.getFloat("HighBattTempThreshold", 40.0f);

        Global.getInstance().m_User_Token  =  pref.getString("FCMToken", "none");

        // 버전 읽기
        PackageInfo packageInfo = null;
        try {
            // The version name copied into Global comes from this package's own PackageInfo.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Global.getInstance().versionName = packageInfo.versionName;
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // On Android P and later ANDROID_ID is used, on O the IMEI, and before O getDeviceId; a
        // null result becomes "error".
        if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
            {
                Global.getInstance().m_IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }else
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                Global.getInstance().m_IMEI = tm.getImei();
            else
                Global.getInstance().m_IMEI = tm.getDeviceId();

            if(Global.getInstance().m_IMEI ==null )
                Global.getInstance().m_IMEI = "error";
            Log.d(TAG,"IMEI : "+ Global.getInstance().m_IMEI);
        }


        // Any ID shorter than 10 characters falls back to ANDROID_ID; for example "error" has 5
        // characters and is replaced.
        if(Global.getInstance().m_IMEI.length()<10 )
        {
            Global.getInstance().m_IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG,"Android ID: "+ Global.getInstance().m_IMEI);
        }

        // Signal listening, login, user info and location updates all start only when both
        // location permissions are granted.
        if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            sigListener = new PhoneSignalListener(this);

            //listen for changes to the signal strength,
            tm.listen(sigListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            // Login is requested before the user info so that the main task can later see
            // m_Res_LoginStatus.
            Global.getInstance().Login();
            Global.getInstance().GetUserInfo();


            LocationManager mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            LocationListener mLocLis = new LocationListener () {

                public void onLocationChanged(Location loc) {
                    // A fix at exactly 0,0 is skipped; longitude goes into the Y field and
                    // latitude into the X field.
                    if (loc.getLongitude() !=0 || loc.getLatitude() !=0  )
                    {
                        Global.getInstance().m_User_Map_Y = (float)loc.getLongitude() ;
                        Global.getInstance().m_User_Map_X = (float)loc.getLatitude() ;
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {

                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // 수신 설정
            // GPS 기반으로 위치 정보 수신
            mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, mLocLis);
            // 네트워크 기반으로 위치 정보 수신
            mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, mLocLis);

        }


        mLoginRetryCount = 0;
        mLoginRetry = true;
        mEngineStart = true;

        mLoginRetry = true;
        mLoginRetryCount = 0;
        // With this false, a successful login leads straight to Idle ticks until the BLE_Rdy
        // branch asks for one Login_OK pass.
        mNeedToDBLoad = false;

        m_bFirstRun = true;

        // Resets the low-voltage counter so each start needs a fresh run of low readings before an
        // alert.
        LowBatteryAlarmCount = 0;


        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The 30 second timeout releases the lock on its own, so the acquire calls are never
        // paired with a release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        wakeLock.acquire(30000);

        // A null receiver returns the last sticky battery broadcast without registering anything;
        // the temperature extra is in tenths of a degree, so 315 becomes 31.5, and the level is
        // used as the raw extra value.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Global.getInstance().m_User_Battery_Temp =
                batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -999)*0.1f;
        Global.getInstance().m_User_Battery_Level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);


        // The BLE service object is created once per process and reused on later starts.
        if(Global.getInstance().BLE == null)
        {
            Global.getInstance().BLE = new BLE_Service(getApplicationContext());
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            Global.getInstance().BLE.mBluetoothAdapter = bluetoothManager.getAdapter();
            Log.i(TAG, "BLE is null 이므로 BLE 오브젝트 생성 시작.");
        }

        // A new cool-time thread starts on every start, beginning from 0.
        MainThreadDelayCooltime = new CoolTimeThread();
        MainThreadDelayCooltime.mCoolTime = 0;
        MainThreadDelayCooltime.start();

        InitMqtt();

        // Cancels tasks left from an earlier start so two sets do not post to the handlers at
        // once.
        if(mMainTask != null) mMainTask.cancel();
        if(mScanTask != null) mScanTask.cancel();

        // Runs on the main thread once a second from mScanTimer; when Bluetooth is off it only
        // enables it, and scanning starts on a later tick.
        mScanHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public synchronized void handleMessage(Message msg) {
                if(Global.getInstance().BLE == null) return;
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (!Global.getInstance().BLE.mBluetoothAdapter.isEnabled()) { // 블루투스가 꺼져 있으면 켠다.
                        Global.getInstance().BLE.mBluetoothAdapter.enable();
                    } else {
                        // 블루투스 On/Off 1초마다 체크
                        if (!Global.getInstance().m_bConnected) // BLE 길드가 연결이 되지 않은 상태에서만 접속을 시도
                        {
                            wakeLock.acquire(30000);
                            Global.getInstance().BLE.mLEScanner = Global.getInstance().BLE.mBluetoothAdapter.getBluetoothLeScanner();
                            Global.getInstance().BLE.settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                            Global.getInstance().BLE.filters = new ArrayList<>();
                            // A scan already in progress is not started again.
                            if (!Global.getInstance().BLE.mNowScanning)
                                Global.getInstance().BLE.scanLeDevice(true); // 여기서 스캔 수행 타이머 값에 따른 블루투스 접근
                        }
                    }
                }
            }
        };
        // The Timer thread only posts a message; the Bluetooth work itself happens on the main
        // looper.
        mScanTask = new TimerTask(){ @Override public void run() { mScanHandler.sendEmptyMessage(0); } };
        // Each message code is one state of the main loop; nothing happens until the stored
        // NewUser value is something other than "YES".
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public synchronized void handleMessage(Message msg) {
                // Detail : 서버에 로그인을 함, 서버로부터 데이타를 받아옴.
                if(Global.getInstance().BLE == null) return;
                if(!Global.getInstance().mNewUser.equals("YES")) {
                    if (msg.what == mMainLoop_Retry_Login) {
                        Global.getInstance().Login();
                        // Resetting the cool time after a retry makes the next idle tick run the
                        // alarm, MQTT and login checks at once, since 0 is a multiple of 10, 5 and
                        // 3600.
                        MainThreadDelayCooltime.mCoolTime = 0;
                    }
                    else if (msg.what == mMainLoop_Login_OK) {
                        // Cleared first so the main task sends Idle on the following ticks rather
                        // than Login_OK again.
                        mNeedToDBLoad = false;
                        Log.i(TAG, "D/B 에서 PIN_NO 를 요청.");
                        Global.getInstance().GetPinNo();
                        Global.getInstance().Login();
                    }
                    else if (msg.what == mMainLoop_BLE_Rdy) {
                        Log.i(TAG, "블루투스가 연결됨.");
                        long now = System.currentTimeMillis();
                        // 현재 시간을 Date 타입으로 변환
                        Date date = new Date(now);
                        // 날짜, 시간을 가독성이 좋게 포맷팅
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String s_date = simpleDateFormat.format(date);

                        Log.i(TAG, "단말기 비밀번호 확인.");
                        Global.getInstance().Get_Car_Pin_Code();
                        Module_CalibrateTime();
                        Global.getInstance().m_LastConnectDateTime = s_date;
                        Log.i(TAG, "단말기로 부터 읽은 차량정보를 D/B 에 저장");
                        Global.getInstance().GetPinNo();

                        Log.i(TAG, "단말기로 부터 읽은 차량정보를 로컬 변수에 셋팅");
                        Global.getInstance().m_User_VIN = Global.getInstance().BLE.mParse.VIN;
                        Global.getInstance().m_User_TotalMileage = Global.getInstance().BLE.mParse.TotalDriveMileage;
                        Global.getInstance().m_User_AvgFuelMileage = Global.getInstance().BLE.mParse.AvgFuelMileage;

                        SharedPreferences pref = getApplicationContext().getSharedPreferences("pref",  Context.MODE_PRIVATE);
                        long LastCheckTime = pref.getLong("LastCheckTime", 0);

                        // 1000*60*60*2 is 7,200,000 ms, or two hours; the absolute value makes a
                        // clock moved backwards count as elapsed too.
                        if(Math.abs(LastCheckTime - System.currentTimeMillis())>1000*60*60*2)
                        {
                            // 2시간이 경과하면 다시 읽어간다.
                            long timestamp = System.currentTimeMillis();
                            // The check time is stored before the horn command is sent, so a
                            // failing command is not retried until the next two-hour window.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putLong("LastCheckTime", timestamp);
                            editor.commit();
                            Global.getInstance().Set_Car_Act_Horn(false);
                            Log.i(TAG, "차량 전압을 읽기 위해서 깨우기 깨우기 1시간에 한번.");
                        }

                        // Asks the main task for one Login_OK pass so the PIN and login are
                        // refreshed after the module data is in.
                        mNeedToDBLoad = true;
                    }
                    else if (msg.what == mMainLoop_Retry_Login_Fail) {
                        // Stops the worker loop and the service after showing a network error.
                        mLoginRetry = false;
                        ShowNetworkError();
                        Global.getInstance().m_bMainThreadRun = false;
                        stopSelf();
                    }
                    else if (msg.what == mMainLoop_Idle) {
                        // Re-arms the restart alarm when the cool time is a multiple of 10,
                        // pushing back the restart that would follow if this loop stopped.
                        if (MainThreadDelayCooltime.mCoolTime % 10 == 0)
                        {
                                Alarm newAlarm = new Alarm();

                                newAlarm.releaseAlarm(getApplicationContext());
                                newAlarm.setAlarm(getApplicationContext(), AlarmTime );

                        }

                        if (Global.getInstance().m_User_PinNo.equals(""))
                            Global.getInstance().GetPinNo();

                        // Every 5 counts the MQTT link is checked; m_Res_Alive records "Die" or
                        // "Alive" and a lost link is rebuilt.
                        if (MainThreadDelayCooltime.mCoolTime % 5 == 0)
                        {
                            if (!Global.getInstance().mqttAndroidClient.isConnected()) {
                                Global.getInstance().m_Res_Alive = "Die";
                                Log.d(TAG, "MQTT is not connected"  );
                                connectMqtt();
                            } else
                                Global.getInstance().m_Res_Alive = "Alive";
                         }

                        Log.i(TAG, "Cool : " + MainThreadDelayCooltime.mCoolTime + " alive : "+AliveTime+" "+Global.getInstance().m_bProcessingJob+" "+AlarmTime  );

                        // A multiple of 3600 triggers a fresh login, including the tick right
                        // after a reset to 0.
                        if (MainThreadDelayCooltime.mCoolTime % 3600 == 0 )
                            Global.getInstance().Login();

                        //
                        // Detail : LTE동작 관리 쓰레드 동작
                        //
                        if (!Global.getInstance().m_bMainThreadRun) {
                            MainThread = new Thread(new Runnable() {
                                // The Handler is built on the main looper, so every command below
                                // runs on the main thread, not on the polling thread.
                                Handler cHandler = new Handler(Looper.getMainLooper()){
                                    @Override
                                    public synchronized void handleMessage(Message message) {
                                        // A snapshot is taken because MQTT messages can replace
                                        // m_LteCmd while this handler runs.
                                        String AndroidMsg = Global.getInstance().m_LteCmd;

                                        // A job claimed more than 60 seconds ago is treated as
                                        // abandoned and the flag is cleared, so one lost reply
                                        // cannot block commands for good.
                                        if (Global.getInstance().m_bProcessingJob)
                                        {
                                            if(Math.abs(LastRecvCmdTime - System.currentTimeMillis())>1000*60)
                                            {
                                                Global.getInstance().m_bProcessingJob =false;
                                            }
                                        }

                                        if (AndroidMsg != null){
                                            // "READY" marks a command already taken, so each
                                            // command is dispatched only once.
                                            if (!AndroidMsg.contains("READY")) {
                                                if(!Global.getInstance().m_bProcessingJob) // 처리 중인 명령이 있으면 새 명령을 처리하지 않음.
                                                {
                                                    // Claims the job, records its start, marks the
                                                    // command taken and acknowledges it before acting on
                                                    // it.
                                                    Global.getInstance().m_bProcessingJob = true;
                                                    LastRecvCmdTime = System.currentTimeMillis();
                                                    Log.i(TAG, "Call GetLteCommand Return : " + Global.getInstance().m_LteCmd);
                                                    Global.getInstance().m_LteCmd = "READY";
                                                    Global.getInstance().GetLteCommandOK();

                                                    // Commands act only while the module is connected;
                                                    // otherwise a failure reply goes back and the job
                                                    // flag is released at once.
                                                    if (Global.getInstance().m_bConnected) {
                                                        if (AndroidMsg.equals("[STATE]=1!")) {
                                                            Global.getInstance().Set_Car_Act_Horn(false);
                                                            Global.getInstance().SetLteCarStatus();
                                                        } else if (AndroidMsg.equals("[HORN]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_Horn(true);
                                                        } else if (AndroidMsg.equals("[HORN]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_Horn(false);
                                                        } else if (AndroidMsg.equals("[RVS]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_RVS(true);
                                                        } else if (AndroidMsg.equals("[RVS]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_RVS(false);
                                                        } else if (AndroidMsg.equals("[DOORLOCK]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_DoorLock(true);
                                                        } else if (AndroidMsg.equals("[DOORLOCK]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_DoorLock(false);
                                                        } else if (AndroidMsg.equals("[HATCH]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_HatchOpen(true);
                                                        } else if (AndroidMsg.equals("[HATCH]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_HatchOpen(false);
                                                        } else if (AndroidMsg.equals("[WINDOW]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_WindowOpen(true);
                                                        } else if (AndroidMsg.equals("[WINDOW]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_WindowOpen(false);
                                                        } else if (AndroidMsg.equals("[RES_RVS]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_Res_RVS(true);
                                                        } else if (AndroidMsg.equals("[RES_RVS]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Act_Res_RVS(false);
                                                        } else if (AndroidMsg.contains("[RES_RVS_TIME]=")) {
                                                            String TimeString = AndroidMsg.replace("[RES_RVS_TIME]=", "");
                                                            TimeString = TimeString.replace("!", "");
                                                            Global.getInstance().Set_LTE_Car_Config_ReservedRVSTime(TimeString);
                                                        } else if (AndroidMsg.equals("[LOCKFOLDING]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoFoldingSideMirror(true);
                                                        } else if (AndroidMsg.equals("[LOCKFOLDING]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoFoldingSideMirror(false);
                                                        } else if (AndroidMsg.equals("[REV_WINDOW]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoWindowOpen(true);
                                                        } else if (AndroidMsg.equals("[REV_WINDOW]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoWindowOpen(false);
                                                        } else if (AndroidMsg.equals("[AUTOSUNROOF]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoSunroofClose(true);
                                                        } else if (AndroidMsg.equals("[AUTOSUNROOF]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoSunroofClose(false);
                                                        } else if (AndroidMsg.equals("[AUTOWINDOWS]=1!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoWindowClose(true);
                                                        } else if (AndroidMsg.equals("[AUTOWINDOWS]=0!")) {
                                                            Global.getInstance().Set_LTE_Car_Config_AutoWindowClose(false);
                                                        } else if (AndroidMsg.contains("[SET_PIN_CODE]=")) {
                                                            String PinCodes = AndroidMsg.replace("[SET_PIN_CODE]=", "");
                                                            String OldPin = PinCodes.substring(0, 4);
                                                            String NewPin = PinCodes.substring(5, 9);
                                                            Global.getInstance().Set_LTE_Car_Pin_Code(OldPin, NewPin);
                                                        } else {
                                                            // Any command not matched above falls through to
                                                            // InitLTE.
                                                            Global.getInstance().InitLTE();
                                                        }
                                                    } else // 폰으로 요청을 실패 메시지 전달.
                                                    {
                                                        // The reply text says the command failed because the
                                                        // module's Bluetooth link is down, and suggests
                                                        // rebooting the relay or replugging the module into
                                                        // its OBD port.
                                                        String MsgFail = String.format("[FAIL]=명령 실패\r\n[FAIL_MESSAGE]=카프랜드 단말기의 블루투스 연결이 끊어져있습니다. @증상이 지속되면 중계기를 리부팅 하거나 카프랜드 단말기를 OBD 단자 에서 뽑았다가 다시 끼워보시기 바랍니다.");
                                                        Global.getInstance().SetLteResultCommand(MsgFail);
                                                        Global.getInstance().m_bProcessingJob = false;
                                                    }
                                                }

                                            }
                                        }
                                    }
                                };

                                @Override
                                public synchronized void run() {
                                    Global.getInstance().m_bMainThreadRun = true;

                                    while (Global.getInstance().m_bMainThreadRun) {
                                        try {
                                            Thread.sleep(MainThreadDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        cHandler.sendEmptyMessage(1);
                                    }
                                }
                            });
                            MainThread.start();
                        }

                        // Both hand their queued trip and fault records to the database on every
                        // idle tick.
                        Module_CheckDTG();                      // 운행정보를 D/B에 저장하는 동작 처리.
                        Module_CheckDTC();                      // DTC 정보를 D/B에 저장하는 동작 처리.

                        // Battery level and temperature are refreshed from the sticky broadcast on
                        // every idle tick, while the alerts below run at most once an hour each.
                        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        Global.getInstance().m_User_Battery_Level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        Global.getInstance().m_User_Battery_Temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -999)*0.1f;

                        // 1000*3600 is one hour; the time is updated whether or not an alert was
                        // raised, so a low level is reported at most hourly.
                        if(Math.abs(LastBatteryLevelTime - System.currentTimeMillis())>1000*3600) //1시간에 한번씩 처리
                        {
                            if(Global.getInstance().m_User_Battery_Level < Global.getInstance().m_MinBattLevelThreshold) {
                                Global.getInstance().AddLowBatteryAlert(String.format("중계기 베터리 잔량 알림. 현재 %.1f %% 로 충전이 필요해 보입니다. ", Global.getInstance().m_User_Battery_Level));
                                Log.i(TAG, "중계기 베터리 레벨 알림.");
                            }
                            LastBatteryLevelTime = System.currentTimeMillis();
                            Log.i(TAG, "베터리 레벨 : " +Global.getInstance().m_User_Battery_Level);
                        }

                        if(Math.abs(LastBatteryTempTime -System.currentTimeMillis())>1000*3600) {
                            if (Global.getInstance().m_User_Battery_Temp > Global.getInstance().m_HighBattTempThreshold) {
                                Global.getInstance().AddLowBatteryAlert(String.format("중계기 베터리 과열 알림. 베터리가 %.1f 도를 초과했습니다. . 통상 60도 까지는 안전하며 차량을 그늘에 추차하시면 온도 유지에 도움이 됩니다. 그늘 주차에도 70도를 초과한다면 화제예방을 위해 중계기 베터리를 점검(교체) 하시기 바랍니다.", Global.getInstance().m_User_Battery_Temp));
                                Log.i(TAG, "중계기 베터리 과열 알림.");
                            }
                            LastBatteryTempTime = System.currentTimeMillis();
                            Log.i(TAG, "베터리 온도 : " + Global.getInstance().m_User_Battery_Temp);
                        }
                        try
                        {
                            if(Global.getInstance().m_bConnected) {
                                if(Global.getInstance().m_bUseShockAlert)
                                {
                                    // BattVoltage is a string from the module; text that does not
                                    // parse is dropped silently by the NumberFormatException catch
                                    // below.
                                    if (Float.parseFloat(Global.getInstance().BLE.mParse.BattVoltage) < Global.getInstance().m_LowBattAlertThreshold) {
                                        // The increment is 0 on the first low reading after a good
                                        // one and 1 after that, so from a fresh start seven low
                                        // readings in a row give counts 0,1,2,3,4,5,6 and the
                                        // alert fires on the seventh, since 6 exceeds 5.
                                        LowBatteryAlarmCount += LowBatteryAlarmCountInc;
                                        LowBatteryAlarmCountInc = 1;
                                        SharedPreferences pref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                        // The last alert time is kept in preferences so the
                                        // one-hour gap between voltage alerts holds across
                                        // restarts.
                                        lastVolt = pref.getLong("LastVoltTime", 0);

                                        if (Math.abs(lastVolt - System.currentTimeMillis()) > 1000 * 3600 && LowBatteryAlarmCount > 5) {
                                            Log.i(TAG, "저전압 감지 메세지 통지");
                                            LowBatteryAlarmCount = 0;
                                            Global.getInstance().AddLowBatteryAlert("차량 배터리 저전압 알림. " + Global.getInstance().BLE.mParse.BattVoltage + " v 이하 감지");
                                            lastVolt = System.currentTimeMillis();

                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putLong("LastVoltTime", lastVolt);
                                            editor.commit();
                                            // Switching shock alerts off in memory also stops
                                            // these voltage checks and unregisters the
                                            // accelerometer below; the next onStartCommand reloads
                                            // the stored setting.
                                            Global.getInstance().m_bUseShockAlert = false;
                                        }else
                                            Log.i(TAG, "1시간 이내에서는 저전압 재통지 안함.");
                                    } else {
                                        // A good reading does not reset the count; it only makes
                                        // the next low reading add nothing.
                                        LowBatteryAlarmCountInc = 0;
                                        Log.i(TAG, "전압 양호. 일반 모드 수행.");
                                    }
                                }
                            }
                        }
                        catch (NumberFormatException e) // 여기서 파싱에러가 발생하면 그냥 넘어간다.
                        {
                        }
                        catch (Throwable e) {
                            throw e;
                        }

                        // Brings the accelerometer registration in line with m_bUseShockAlert,
                        // which this tick may have just changed.
                        if (Global.getInstance().m_bUseShockAlert) {
                            if(!mSensorListenerEnable)
                            {
                                mSensorManager.registerListener(mAccLis, mAccelometerSensor, SensorManager.SENSOR_DELAY_UI);
                                mSensorListenerEnable = true;
                            }
                        } else {
                            if(mSensorListenerEnable) {
                                mSensorManager.unregisterListener(mAccLis);
                                mSensorListenerEnable = false;
                            }
                        }

                    }
                }
            }
        };

        // Runs on the Timer thread every second and only decides which state message to post to
        // mMainHandler.
        mMainTask = new TimerTask() {
            @Override
            public void run() {
                // Sends BLE_Rdy once per connection, gated by mFirstConnect, and only after the
                // module has reported an inside temperature.
                if(Global.getInstance().m_bConnected && Global.getInstance().mFirstConnect)
                if(Global.getInstance().BLE.mParse.InsideTemp.length()>=1 && Global.getInstance().BLE.mParse.TotalDriveMileage.length()>=0)
                {
                    Global.getInstance().mFirstConnect = false;
                    mMainHandler.sendEmptyMessage(mMainLoop_BLE_Rdy);
                }

                // While logged in, every tick sends either Login_OK or Idle, depending on
                // mNeedToDBLoad.
                if (Global.getInstance().m_Res_LoginStatus.equals("LOGIN_OK")) {
                    mNeedToLogin = false;
                    if(mNeedToDBLoad)
                    {
                        mMainHandler.sendEmptyMessage(mMainLoop_Login_OK);
                    } else
                    {
                        mMainHandler.sendEmptyMessage(mMainLoop_Idle);
                    }
                }
                else {
                    // While not logged in, ticks alternate between sending a retry and re-arming
                    // the flag, so retries go out every two seconds.
                    if (mNeedToLogin) {
                        mNeedToLogin = false;
                        mMainHandler.sendEmptyMessage(mMainLoop_Retry_Login);
                        // The post-increment logs the old count; on the sixteenth retry the count
                        // becomes 16, which exceeds 15, and the service stops.
                        Log.i(TAG, "로그인 재시도 "+mLoginRetryCount++);
                        if(mLoginRetryCount >15)
                        {
                            Global.getInstance().m_bMainThreadRun = false;
                            stopSelf();
                        }
                    }
                    else
                        mNeedToLogin = true;
                }
            }
        };

        mScanTimer = new Timer();
        mMainTimer = new Timer();

        // Both tasks first run after 1 second and then every 1 second, each on its own Timer
        // thread.
        mScanTimer.schedule(mScanTask, 1000, 1000);
        mMainTimer.schedule(mMainTask, 1000, 1000);

        // Each task also runs once right away; their messages are handled on the main looper only
        // after onStartCommand returns, by which time the sensor fields below are set.
        mScanTask.run();
        mMainTask.run();

        // The sensor manager, sensor and listener are set up here; the idle branch later registers
        // or unregisters the same listener.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mAccLis = new AccelometerListener();

        if (Global.getInstance().m_bUseShockAlert) {
            if(!mSensorListenerEnable)
            {
                mSensorManager.registerListener(mAccLis, mAccelometerSensor, SensorManager.SENSOR_DELAY_UI);
                mSensorListenerEnable = true;
            }
        } else {
            if(mSensorListenerEnable) {
                mSensorManager.unregisterListener(mAccLis);
                mSensorListenerEnable = false;
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "서비스의 onTaskRemoved");
        Global.getInstance().m_bMainThreadRun = false;
        stopSelf();

    }

    /**
     * The previous accelerometer reading starts at 0,0,0, so the first event is measured against
     * zero rather than a real earlier value.
     */
    private long lastTime;
    private float lastX;
    private float lastY;
    private float lastZ;

    private long lastVolt;
    /**
     * Time of the last shock alert, used for the 10 second gap between alerts.
     */
    private long lastShock;
    /**
     * The consecutive low-voltage counter and its increment, used together as traced in the idle
     * branch.
     */
    private int LowBatteryAlarmCount = 0;
    private int LowBatteryAlarmCountInc = 0;

    /**
     * Raises a shock alert when the change in acceleration between readings exceeds the set
     * sensitivity while the car is locked and off.
     */
    private class AccelometerListener implements SensorEventListener {


        @Override
        public synchronized void onSensorChanged(SensorEvent event) {

            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){

                long currentTime = System.currentTimeMillis();
                long gapOfTime = currentTime - lastTime;
                // Events closer together than 10 ms are skipped, and lastTime moves only when an
                // event is processed.
                if (gapOfTime > 10) {
                    lastTime = currentTime;

                    //x, y, z축 가속도. 중력가속도 포함
                    //중력가속도(9.8m/s^2) 포함으로 increase된 가속도 값
                    float x = event.values[SensorManager.DATA_X];
                    float y = event.values[SensorManager.DATA_Y];
                    float z = event.values[SensorManager.DATA_Z];


                    // 이전 중력가속도로 부터 변화량 구하기
                    //절대값이 되도록..
                    float accellX = Math.abs(lastX - x);
                    float accellY = Math.abs(lastY - y);
                    float accellZ = Math.abs(lastZ - z);


                    //변화량의 크기 계산
                    float accellSqrt = (float) Math.sqrt((accellX * accellX) + (accellY * accellY) + (accellZ * accellZ));


                    // No alert while shock alerts are off or while a remote command is in
                    // progress.
                    if( Global.getInstance().m_bUseShockAlert)
                    if(!Global.getInstance().m_bProcessingJob)
                    if(accellSqrt > 0.1f* Global.getInstance().m_SensitiveShock )
                    {

                        Log.i("충격센서", "충격알림 임계점 초과됨");
                        // Alerts only when the module reports doors locked, ignition off and an
                        // engine state containing "0".
                        if (Global.getInstance().BLE.mParse.Car_Status_DoorLock_Data &&
                                !Global.getInstance().BLE.mParse.Car_Status_IGN_Data &&
                                Global.getInstance().BLE.mParse.EngineRun.contains("0")) // 시동이 꺼져있고, 잠금되어있다면
                        {
                            // A second shock within 10 seconds of the last alert is logged but not
                            // sent.
                            if(Math.abs(lastShock - System.currentTimeMillis())>1000*10)
                            {
                                Global.getInstance().AddShockAlert(String.format("차량에서 충격이 감지되었습니다. 강도 %.1f",accellSqrt));

                                lastShock = System.currentTimeMillis();
                                Log.i("충격센서", "충격 감지하고 서버에 전송");
                                // The horn sounds only when the horn option is set as well.
                                if(Global.getInstance().m_bUseShockAlertHorn)
                                    Global.getInstance().Set_Car_Act_Horn(true);
                            } else
                                Log.i("충격센서", "충격 감지는 했지만 10초 이내 동일 수행이라 서버에 알리지 않음" +   Math.abs(lastShock - System.currentTimeMillis()) );
                        }
                    }

                    // The baseline moves on every processed event, alert or not, so each
                    // comparison is against the reading just before.
                    lastX = x;
                    lastY = y;
                    lastZ = z;

                    Log.i("충격센서", String.format(" : %f", accellSqrt  ));
                }
            }

        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMainTask != null) {
            mMainTask.cancel();
        }
        if (mScanTask != null) {
            mScanTask.cancel();
        }
        new Alarm().setAlarm(this, AlarmTime );

        Log.d(TAG, "서비스의 onDestroy");
        if(Global.getInstance().BLE != null)
            if(Global.getInstance().BLE.mGatt != null)
                Global.getInstance().BLE.mGatt.close();

        stopForeground(true);
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Get the current process ID and kill it
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Shows a message that the network has a problem or the server is slow to answer, and asks the
     * user to restart the app.
     */
    public void ShowNetworkError()
    {
        Global.getInstance().MessageBox("네트워크 연결에 문제가 있거나 서버에서 응답이 지연되고 있습니다.\n앱을 종료 했다가 다시 실행해 주세요.");
    }

    /**
     * Only the date is compared: the module clock is reset to the phone's full date and time when
     * its Car_DateTime does not contain today's yyyy-MM-dd, so an error of a few hours on the same
     * day is left alone.
     */
    public void Module_CalibrateTime()
    {
        if (Global.getInstance().m_bConnected) {
            long now = System.currentTimeMillis();
            // 현재 시간을 Date 타입으로 변환
            Date date = new Date(now);
            // 날짜, 시간을 가독성이 좋게 포맷팅
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String s_date = simpleDateFormat.format(date);

            if (!Global.getInstance().BLE.mParse.Car_DateTime.contains(s_date)) {

                // 날짜, 시간을 가독성이 좋게 포맷팅
                SimpleDateFormat simpleDateFormat_Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String s_date_Time = simpleDateFormat_Time.format(date);
                Log.i(TAG, "단말기 시간이 다름으로 시간을 재설정.");
                Global.getInstance().Set_Car_Datetime(s_date_Time);
            }
        }
    }

    /**
     * A background thread hands each queued trip record to a main-looper handler that stores it
     * through AddDTGInfo, then removes the records it handed over.
     */
    public void Module_CheckDTG(){
        new Thread(new Runnable() {// 새 Thread 만들기

            Handler cHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message message) {

                    DTGList packet = (DTGList) message.obj;
                    Global.getInstance().AddDTGInfo(packet);

                }
            };

            @Override
            public void run() {
                int i;
                // The size is read again on each pass, so records added during the loop are sent
                // in the same run.
                for(i=0;i< Global.getInstance().DTG_List.size();i++)
                {
                    Log.i(TAG, "단말기로 부터 읽은 운행정보를 D/B에 저장" + String.format(" - %d", i));
                    Message message = new Message();
                    message.obj = Global.getInstance().DTG_List.get(i);
                    cHandler.sendMessage(message);
                }

                Global.getInstance().DTG_List.subList(0, i).clear(); // only those sent: a trip may have come meanwhile
            }
        }).start();

    }

    /**
     * Works the same way for fault codes: each queued entry goes to a main-looper handler that
     * stores it through AddDTC, then the sent entries are removed.
     */
    public void Module_CheckDTC(){
        new Thread(new Runnable() {// 새 Thread 만들기

            Handler cHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message message) {

                    DTCList packet = (DTCList) message.obj;
                    Global.getInstance().AddDTC(packet);

                }
            };

            @Override
            public void run() {
                int i;
                // As with trip records, entries added during the loop are included because the
                // size is read on every pass.
                for(i=0;i< Global.getInstance().DTC_List.size();i++)
                {
                    Log.i(TAG, "단말기로 부터 읽은 DTC 정보를 D/B에 저장" + String.format(" - %d", i));
                    Message message = new Message();
                    message.obj = Global.getInstance().DTC_List.get(i);
                    cHandler.sendMessage(message);
                }

                Global.getInstance().DTC_List.subList(0, i).clear(); // only those sent: a code may have come meanwhile
            }
        }).start();
    }

    /**
     * Once the module's packet log holds at least 128 characters, it is sent with an HH:mm:ss
     * prefix and then cleared.
     */
    public void Module_SendDebugPacket()
    {
        if(Global.getInstance().BLE.mParse.Packet_Log.length()>= 128)
        {
            long now = System.currentTimeMillis();
            // 현재 시간을 Date 타입으로 변환
            Date date = new Date(now);
            // 날짜, 시간을 가독성이 좋게 포맷팅
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss ");
            String s_date = simpleDateFormat.format(date);
            s_date += Global.getInstance().BLE.mParse.Packet_Log;
            Global.getInstance().SetDebugPacket(s_date);
            Global.getInstance().BLE.mParse.Packet_Log = "";
        }
    }

}
