/*
 * Scans for Bluetooth LE devices whose advertised name equals BLE_DEVICE_NAME or BLE_DEVICE_NAME2,
 * connects to one of them, and exchanges bytes over one characteristic. scanLeDevice(true)
 * collects distinct matches in DeviceList for SCAN_PERIOD ms. A delayed runnable then picks one
 * device and calls connectToDevice: the only match, the match whose address was saved in
 * SharedPreferences, or else the first match found. gattCallback discovers services, stores the TX
 * characteristic, enables notifications and sets the connection flags in Global. Notifications go
 * to BLE_Parse, and sendData writes outgoing bytes. mBluetoothAdapter, mLEScanner, filters and
 * settings are never assigned in this class, so the caller must set them before scanning.
 */
package kr.co.prideto.www.ble_daemon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLE_Service {
    private Context mContext;

    /**
     * The match in onScanResult uses equals, so it is exact and case-sensitive, and devices that
     * advertise no name are ignored.
     */
    public static String BLE_DEVICE_NAME = "HMSoft";
    public static String BLE_DEVICE_NAME2 = "CarFriend";


    public BluetoothGatt mGatt; // 연결된 블루투스 통신 GATT
    /**
     * Non-null only from service discovery until the disconnect callback; sendData uses it as its
     * "connected" gate.
     */
    public BluetoothGattCharacteristic mCharacteristicTX = null;
    public BLE_Parse mParse;
    // 블루투스 스캔과 관련 사용하는 변수들
    public final static long SCAN_PERIOD = 2000;




    // 블루투스 장치와 관련 사용하는 변수들 //
    public BluetoothAdapter mBluetoothAdapter; // 블루투스 어댑터
    public BluetoothLeScanner mLEScanner;
    public ScanSettings settings;
    public List<ScanFilter> filters;
    // 블루투스 장치와 관련 사용하는 변수들 //
    public boolean mNowScanning = false;
    /**
     * Cleared by connectToDevice; nothing in this class reads it.
     */
    public boolean mFirstConnect = true;
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();
            // Devices are deduplicated by address, so a device that advertises many times is
            // listed once until DeviceList is cleared on STATE_CONNECTED.
            if(!isExistingScanResult(btDevice)){
                if (btDevice.getName() != null) {
                    if( btDevice.getName().equals(BLE_DEVICE_NAME) || btDevice.getName().equals(BLE_DEVICE_NAME2) ){
                        DeviceList.add(btDevice);
                        Log.i("CarFriend-BLE", "단말기 스캔됨." + result.toString());
                    }
                }
            }

        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Kept in discovery order, which is what DeviceList.get(0) relies on when picking a device.
     */
    public List<BluetoothDevice> DeviceList;
    /**
     * Incremented at the end of each scan window and by each Reconnect, and reset by
     * scanLeDevice(false) and after service discovery; Reconnect only acts while it is 0, 1 or 2.
     */
    public int reConnectCount;

    // constructor
    BLE_Service(Context c) {
        // Every notification payload received in onCharacteristicChanged is passed to this parser.
        mParse = new BLE_Parse(c);

        // 초기화
        mContext = c;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }

        DeviceList = new ArrayList<>();
        reConnectCount = 0;


    }


    private void SaveMacToLocal(String Mac){
        SharedPreferences.Editor editor = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editor.putString("m_User_LastConnectedMAC", Mac);
        // commit writes synchronously, so the saved address is on disk before connectToDevice
        // runs.
        editor.commit();                     //완료한다.
    }

    private String ReadMacFromLocal(){
        // Returns "no data" when nothing has been saved; that matches no device address, so the
        // multi-device branch falls back to the first device.
        return mContext.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("m_User_LastConnectedMAC", "no data");
    }


    /**
     * The decision runnable is posted before the scan starts. It therefore runs after SCAN_PERIOD
     * even when the adapter is off and no scan began.
     */
    public synchronized void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public synchronized void run() {

                        // A device is chosen only while Global reports no connection, so a window
                        // that ends while connected just stops the scan.
                        if( !Global.getInstance().m_bConnected )    {
                            String LastConnectMac = ReadMacFromLocal();
                            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wl = pm.newWakeLock ( PowerManager. SCREEN_DIM_WAKE_LOCK | PowerManager. ACQUIRE_CAUSES_WAKEUP, "ble_daemon:ALock");
                            // The timeout releases the wake lock by itself after 30 s. The flags
                            // make the screen turn on dimmed while the connection is set up.
                            wl.acquire(30000);
                            Log.i("CarFriend-BLE", "단말기 스캔 시작");
                            Log.i("CarFriend-BLE", "로컬에 저장되어 있는 MAC " + LastConnectMac);
                            if( DeviceList.size() == 1)
                            {
                                Log.i("CarFriend-BLE", "단말기가 1개만 발견되었으며 즉시 연결하고 MAC 을 로걸에 저장 " + DeviceList.get(0).getAddress());
                                SaveMacToLocal(DeviceList.get(0).getAddress());
                                connectToDevice(DeviceList.get(0));
                            }
                            else
                            if(DeviceList.size() > 1)  {
                                Log.i("CarFriend-BLE", "단말기가 2개 이상 발견 되었음. ");
                                for( BluetoothDevice device : DeviceList )
                                {
                                    Log.i("CarFriend-BLE", "로컬에 저장되어 있던 MAC 과 동일한 단말기를 검색");
                                    if(device.getAddress().equals(LastConnectMac))
                                    {
                                        Log.i("CarFriend-BLE", "이전에 연결 성공한 단말기를 찾았으며 연결을 진행함");
                                        connectToDevice(device);
                                        mLEScanner.stopScan(mScanCallback);
                                        return;
                                    }
                                }
                                Log.i("CarFriend-BLE", "로컬에 저장되어 있던 MAC 과 동일한 단말기가 없으므로 신호가 가장 강한 단말기를 선택");
                                // Example: A then B were found and the saved address is C, so A is
                                // connected and its address saved, and the next multi-device scan
                                // prefers A.
                                connectToDevice(DeviceList.get(0));
                                Log.i("CarFriend-BLE", "신호가 가장 강한 단말기와 연결하고 MAC 을 로컬에 저장.");
                                SaveMacToLocal(DeviceList.get(0).getAddress());
                            }
                        }

                    // Also reached when nothing matched; the scan is stopped and the window counts
                    // toward reConnectCount.
                    if (mBluetoothAdapter.isEnabled()) {
                        mLEScanner.stopScan(mScanCallback);
                        mNowScanning = false;
                        reConnectCount++;
                    }
                }

            }, SCAN_PERIOD);
            // filters and settings are passed as they stand; a null mLEScanner means no scan, but
            // the posted runnable still runs.
            if (mBluetoothAdapter.isEnabled()) {
                if (mLEScanner != null) {
                    mNowScanning = true;
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
            }

        } else {
            // mLEScanner is used here without a null check, so it must be set before
            // scanLeDevice(false) or connectToDevice is called.
            reConnectCount = 0;
            mLEScanner.stopScan(mScanCallback);
            mNowScanning = false;
        }
    }

    private boolean isExistingScanResult(BluetoothDevice btDevice) {
        for (BluetoothDevice device : DeviceList) {
            if(device.getAddress().equals(btDevice.getAddress())){
                return true;
            }
        }
        return false;
    }

    // 블루투스 GATT 관련 핸들러 //


    public Handler mHandler = new Handler();

    public void connectToDevice(BluetoothDevice device) {
        scanLeDevice(false);// will stop after first device detection
        mFirstConnect = false;
        // autoConnect false makes this a direct connection attempt. The previous mGatt reference
        // is overwritten, not closed.
        mGatt = device.connectGatt(mContext, false, gattCallback);
        // 디바이스 선택에 맞춰서 연결



    }

    /**
     * Only disconnects; the STATE_DISCONNECTED callback closes the GATT and clears the flags, and
     * no new scan is started from here.
     */
    public void Reconnect() {
        if( reConnectCount <= 2) {
            Log.i("CarFriend-BLE",  "단말기 시간설정 실패로 재연결 시작. - 연결 끊음 - ");
            mGatt.disconnect();
            reConnectCount++;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() { // BLE 통신의 GATT 세팅에 대한 콜백
        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { // 연결 상태가 바뀌었을때
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: // 연결됨
                    // DeviceList is cleared on connect, so the next scan session starts with an
                    // empty list.
                    mGatt.discoverServices();
                    DeviceList.clear();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED: // 연결 끊김
                    Global.getInstance().mConnectStatus = "연결끊김";
                    Global.getInstance().m_bConnected = false;
                    Global.getInstance().mFirstConnect = true;
                    mGatt.close();
                    // Locks the same monitor as sendData, so a send either finishes first or sees
                    // the null and does nothing.
                    synchronized (BLE_Service.this) {
                        mCharacteristicTX = null; // nothing more is written to the closed connection
                    }
                    Log.i("CarFriend-BLE", "단말기 연결끊김.");
            }
        }

        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) { // 서비스가 발견 되었을 떄
            // Services and characteristics are matched by substring of their UUID strings; if
            // several characteristics match, the last one processed becomes mCharacteristicTX.
            for (BluetoothGattService service : gatt.getServices()) {
                String uuid = service.getUuid().toString();
                if (uuid != null && uuid.contains("0000ffe0")) { // 시리얼 통신을 사용하기 위한 TX RX Serivce UUID
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().contains("0000ffe1")){
                            mCharacteristicTX = characteristic; // TX를 위한 특성 저장
                            gatt.setCharacteristicNotification(characteristic, true); // RX 를 위한 Notify 통지 설정
                            // The remote only notifies once its client configuration descriptor says so.
                            BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(config);
                            Log.i("CarFriend-BLE", "FFE1 TX/RX Service 연결됨.");
                            Log.i("CarFriend-BLE", "TX" + mCharacteristicTX);
                            Global.getInstance().mConnectStatus = "연결됨";
                            Global.getInstance().m_bConnected = true;

                            // The boolean only says whether the MTU request was started; the
                            // negotiated size would arrive in onMtuChanged, which this callback
                            // does not override.
                            if(mGatt.requestMtu(512)) {
                                Log.i("CarFriend-BLE", "MTU 512 byte OK");
                            }
                            else {
                                Log.i("CarFriend-BLE", "MTU 512 byte FAIL");
                            }


                            Log.i("CarFriend-BLE", "단말기 연결 완료.");
                            // Resets the counter through the instance held by Global, not through
                            // this object's own field.
                            Global.getInstance().BLE.reConnectCount = 0;

                        }

                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { // 쓰기가 완료 되었을때
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { // 읽기가 완료 되었을때
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { // 특성 값이 바뀌었을때 (RX)
            // getValue returns the bytes of this notification, which the parser appends to its
            // buffer before the value is set to an empty string.
            mParse.AddStr(characteristic.getValue());
            characteristic.setValue(""); // flush data

        }
    };

    public synchronized void sendData(byte[] data) {
        // Does nothing until service discovery has set mCharacteristicTX. WRITE_TYPE_DEFAULT
        // requests a write with response. Only one GATT operation may be pending, so a write
        // refused while the previous one completes is made again, for up to a second.
        if (mCharacteristicTX != null) { // 연결이 되어서 특성이 있을때

                Log.i("CarFriend-Send", new String(data) );
                Log.i("CarFriend-Send", "패킷 송신됨 Gatt 번호" + mGatt + " " + mCharacteristicTX );
                mCharacteristicTX.setValue(data); // 데이터 설정
                mCharacteristicTX.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The loop stops at the first accepted write. Example: if the first two attempts
                // are refused and the third accepted, it sleeps 20 ms. If all 100 attempts are
                // refused, the method returns with no result, so callers cannot tell the data was
                // not sent.
                for (int i = 0; i < 100 && !mGatt.writeCharacteristic(mCharacteristicTX); i++) { // 데이터 쓰기
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

    }

    // 블루투스 GATT 관련 핸들러 //

}
