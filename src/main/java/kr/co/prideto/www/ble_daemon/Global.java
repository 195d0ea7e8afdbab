/*
 * Holds the app's shared user, vehicle and connection state in one lazily created instance. That
 * state feeds two kinds of traffic: Retrofit calls to the server, and bracketed text commands sent
 * to the car device through BLE.sendData. Each server method sets its m_Res_ field to "Request"
 * and overwrites it with the reply's value on success, so callers detect completion by polling
 * that field. Most Set_LTE_ methods reset a BLE.mParse field to a marker and start a Check_Thread
 * whose callback compares it with the expected value and resends on mismatch. The resulting [OK]
 * or [FAIL] report goes to SetLteResultCommand, which publishes it over MQTT and posts it to the
 * server.
 */
package kr.co.prideto.www.ble_daemon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Reachable only through getInstance because the constructor is private. Its fields are public or
 * package-visible state that other classes read and write directly. Code here writes them from
 * Retrofit callbacks and from Handlers bound to the main looper, with no locking beyond the two
 * synchronized lists.
 */
public class Global {

    /**
     * The synchronized wrappers make single add, get and remove calls atomic. Iterating either
     * list still needs a synchronized block on the list itself, or a concurrent add can break the
     * iteration.
     */
    public List<DTCList> DTC_List = Collections.synchronizedList(new ArrayList<DTCList>());
    public List<DTGList> DTG_List = Collections.synchronizedList(new ArrayList<DTGList>());

    public boolean m_bMainThreadRun = false;
    /**
     * This class only ever clears the flag, inside SetLteResultCommand: on Resp_OK, on a parsed
     * HTTP reply or on an HTTP failure. Setting it to true is left to callers.
     */
    public boolean m_bProcessingJob = false; // 현재 처리하고 있는 커맨드
    /**
     * Assigned by Init. SetLteCarStatus reads the battery broadcast through it and MessageBox
     * builds its dialog on it, so both fail with a null pointer if Init has not run.
     */
    public Context m_Context;

    // 설정값.
    public boolean m_bUseShockAlert = true;
    public boolean m_bUseShockAlertHorn = false;
    public float m_LowBattAlertThreshold = 11.8F;
    public float m_HighBattTempThreshold = 40.0F;
    public float m_MinBattLevelThreshold = 10.0F;
    public int m_SensitiveShock = 15;


    // 어플 저장값
    public String m_User_Nick = "";
    /**
     * Login sends m_User_Nick, m_User_Pass and m_User_Token together with m_IMEI. GetUserInfo
     * overwrites VehicleName, VIN, AvgFuelMileage, TotalMileage and PinNo from the server's Data
     * array.
     */
    public String m_User_Pass = "";
    public String m_User_VIN = "";
    public String m_User_VehicleName = "";
    public String m_User_TotalMileage = "";
    public String m_User_AvgFuelMileage = "";
    /**
     * Prefixes every PIN-guarded BLE command. It is replaced by GetUserInfo, by GetPinNo for
     * numeric replies only, by Set_LTE_Car_Pin_Code on confirmation, and by Get_Car_Pin_Code when
     * the device reports "0000".
     */
    public String m_User_PinNo = "";
    /**
     * Login sends "0" as the token until something else assigns this field.
     */
    public String m_User_Token = "0";

    // Data.
    public float m_User_Map_X;
    /**
     * m_User_Map_X and m_User_Map_Y go into the status report through "%f", which prints six
     * decimals, so 37.5 is sent as "37.500000".
     */
    public float m_User_Map_Y;

    // 전역변수
    public boolean m_bConnected = false;
    public boolean mFirstConnect = true;
    /**
     * SetLteCarStatus stores here the "yyyy-MM-dd HH:mm:ss" time it sends to the device, whether
     * or not the device confirms it.
     */
    public String m_LastConnectDateTime = "";

    // 받은 결과값.
    public String m_Res_LoginStatus = "";
    /**
     * Every m_Res_ field follows one rule. It becomes "Request" when its call is enqueued and
     * takes the reply's value only on an HTTP success whose body parses and has the key. HTTP
     * errors, network failures and bad bodies all leave "Request" in place, so a poller sees no
     * answer rather than an error text.
     */
    public String m_Res_SetPinNo = "";
    public String m_Res_GetPinNo = "";
    public String m_Res_SetVIN = "";
    public String m_Res_SetAvgFuelMileage = "";
    public String m_Res_SetTotalDriveMileage = "";
    public String m_Res_AddFuelMileage = "";
    public String m_Res_AddDriveMileage = "";
    public String m_Res_AddDTC = "";
    public String m_Res_GetUserInfo = "";
    public String m_Res_SetDebugPacket = "";
    public String m_Res_GetLteCommand = "";
    public String m_Res_GetLteCommandOK = "";
    public String m_Res_SetLteResultCommand = "";
    public String m_Res_SetLteCarStatus = "";
    public String m_Res_InitLTE = "";
    public String m_Res_AddDTGInfo = "";
    public String m_Res_AddShockAlert = "";
    public String m_Res_AddLowBatteryAlert = "";
    public String m_Res_Alive = "";

    // 자동차연결
    public String mConnectStatus = "연결끊김";     // 연결 상태
    /**
     * mConnectStatus, declared just above, goes into the status report unchanged as its BLE_ON
     * line.
     */
    public String mNewUser = "YES";

    //LTE 처리용
    RetrofitExService retrofitExService;
    /**
     * Must be created and connected before SetLteResultCommand runs, because its handler publishes
     * on this client without a null check. An MqttException from publish is only printed, and the
     * HTTP copy of the result is still sent.
     */
    public MqttAndroidClient mqttAndroidClient;
    public float m_User_Battery_Level;
    public float m_User_Battery_Temp;
    public String m_LteCmd = "READY";
    /**
     * Starts null. Every car-command method and SetLteCarStatus dereference it and its mParse
     * fields, so it must be assigned before any of them run.
     */
    public BLE_Service BLE = null;
    /**
     * Sent with Login, and appended to the MQTT topic that SetLteResultCommand publishes on, so
     * each device publishes to its own topic.
     */
    public String m_IMEI = "";
    public String versionName = "";
    /**
     * Reported in the status report as RPT_ANT, formatted with "%d".
     */
    public int repeaterRssi = 0;
    /**
     * Kept beside retrofitExService, the generated proxy that every server method calls. Init
     * rebuilds both each time it runs.
     */
    Retrofit retrofit;

    /**
     * Must run before any server method, since retrofitExService is null until then. The base URL
     * is read only here, so a changed "ServerURL" preference takes effect on the next Init.
     * Retrofit rejects a base URL that does not end in "/".
     */
    public void Init(Context con) {
        m_Context = con;
        // OkHttp runs application interceptors in the order they are added on the way out and in
        // reverse on the way back. A request therefore passes AddCookiesInterceptor before
        // RecievedCookiesInterceptor, and a response reaches them in the opposite order.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new AddCookiesInterceptor(con));
        builder.addInterceptor(new RecievedCookiesInterceptor(con));
        OkHttpClient client = builder.build();
        // The server's address is a setting, RetrofitExService.URL unless pref "ServerURL" names another.
        String url = con.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("ServerURL", RetrofitExService.URL);
        // Every call in this class is typed Call<ResponseBody> and parsed by hand with org.json,
        // so the Gson converter decodes none of these responses.
        retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).client(client).build();
        retrofitExService = retrofit.create(RetrofitExService.class);
    }

    /**
     * getInstance() returns this same singleton, so the credentials sent are this object's own
     * fields. The reply's "Result" becomes m_Res_LoginStatus.
     */
    public void Login() {
        m_Res_LoginStatus = "Request";
        Call<ResponseBody> call = retrofitExService.Login("Login", getInstance().m_User_Nick, getInstance().m_User_Pass, getInstance().m_User_Token, getInstance().m_IMEI);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        // body.string() reads the whole body and closes it, so it can be consumed
                        // only once. A body without "Result" throws JSONException, and the status
                        // stays "Request".
                        JSONObject object = new JSONObject(body.string());
                        m_Res_LoginStatus = object.getString("Result");
                        Log.i("Post&Response", "Login : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged, and m_Res_LoginStatus keeps "Request".
                Log.i("Post&Response", "Login : " + t.getMessage() );
            }
        });
    }

    /**
     * Unlike the other calls, this reply's key is "Res", which is copied into m_Res_Alive.
     * Failures are silent and leave "Request".
     */
    public void ServerCheck() {
        m_Res_Alive = "Request";
        Call<ResponseBody> call = retrofitExService.ServerCheck("Alive");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_Alive = object.getString("Res");
                        Log.i("Post&Response", "ServerCheck : " + object.getString("Res") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Set_LTE_Car_Pin_Code and Get_Car_Pin_Code call this to push a PIN they have accepted to the
     * server. The reply's "Result" lands in m_Res_SetPinNo.
     */
    public void SetPinNo(String PinNo) {
        m_Res_SetPinNo = "Request";
        Call<ResponseBody> call = retrofitExService.SetPinNo("SetPinNo", PinNo);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_SetPinNo = object.getString("Result");
                        Log.i("Post&Response", "SetPinNo : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * m_Res_GetPinNo always receives the raw "Result", while m_User_PinNo changes only when that
     * text is numeric.
     */
    public void GetPinNo() {
        m_Res_GetPinNo = "Request";
        Call<ResponseBody> call = retrofitExService.GetPinNo("GetPinNo");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_GetPinNo = object.getString("Result");
                        // 숫자인것만 바꿔라.
                        try {
                            // The parse serves only as a test. "4321" passes and is copied, while
                            // "abc" throws and the callback returns before both the copy and the
                            // log line. Double parsing also accepts forms such as "12.5".
                            Double.parseDouble(m_Res_GetPinNo);
                        }catch (NumberFormatException e) {
                            return;
                        }
                        // The numeric text is copied as a string, so leading zeros such as in
                        // "0012" survive.
                        m_User_PinNo = m_Res_GetPinNo;
                        Log.i("Post&Response", "GetPinNo : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * SetLteCarStatus calls this with the VIN the device last reported. Any string, including a
     * marker such as "req", is sent as given.
     */
    public void SetVIN(String VIN) {
        m_Res_SetVIN = "Request";
        Call<ResponseBody> call = retrofitExService.SetVIN("SetVIN", VIN);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_SetVIN = object.getString("Result");
                        Log.i("Post&Response", "SetVIN : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends Packet unchanged, and its answer lands in m_Res_SetDebugPacket. Nothing in this class
     * waits on that answer.
     */
    public void SetDebugPacket(String Packet) {
        m_Res_SetDebugPacket = "Request";
        Call<ResponseBody> call = retrofitExService.SetDebugPacket("SetDebugPacket", Packet);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_SetDebugPacket = object.getString("Result");
                        Log.i("Post&Response", "SetDebugPacket : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * SetLteCarStatus calls this and SetTotalDriveMileage with the device's totals taken straight
     * from BLE.mParse, so their format is whatever the device sent.
     */
    public void SetAvgFuelMileage(String FuelMileage) {
        m_Res_SetAvgFuelMileage = "Request";
        Call<ResponseBody> call = retrofitExService.SetAvgFuelMileage("SetAvgFuelMileage", FuelMileage);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_SetAvgFuelMileage = object.getString("Result");
                        Log.i("Post&Response", "SetAvgFuelMileage : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public void SetTotalDriveMileage(String DriveMileage) {
        m_Res_SetTotalDriveMileage = "Request";
        Call<ResponseBody> call = retrofitExService.SetTotalDriveMileage("SetTotalDriveMileage", DriveMileage);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_SetTotalDriveMileage = object.getString("Result");
                        Log.i("Post&Response", "SetTotalDriveMileage : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * The date string is passed through untouched. SetLteCarStatus supplies today's "yyyy-MM-dd"
     * with this week's figure, and AddDriveMileage below receives the same pair for distance.
     */
    public void AddFuelMileage(String Date, String FuelMileage, String Car_Model, String VIN) {
        m_Res_AddFuelMileage = "Request";
        Call<ResponseBody> call = retrofitExService.AddFuelMileage("AddFuelMileage", Date, FuelMileage, Car_Model, VIN);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_AddFuelMileage = object.getString("Result");
                        Log.i("Post&Response", "AddFuelMileage : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public void AddDriveMileage(String Date, String DriveMileage, String Car_Model, String VIN) {
        m_Res_AddDriveMileage = "Request";
        Call<ResponseBody> call = retrofitExService.AddDriveMileage("AddDriveMileage", Date, DriveMileage, Car_Model, VIN);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_AddDriveMileage = object.getString("Result");
                        Log.i("Post&Response", "AddDriveMileage : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Date and code come from the DTCList entry, but vehicle name and VIN come from this object.
     * GetUserInfo should therefore have filled them first, or empty strings go out. The entry is
     * not removed from DTC_List here.
     */
    public void AddDTC(DTCList Data) {
        m_Res_AddDTC = "Request";
        Call<ResponseBody> call = retrofitExService.AddDTC("AddDTC", Data.Diag_Date, Data.PCode, m_User_VehicleName, m_User_VIN);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_AddDTC = object.getString("Result");
                        Log.i("Post&Response", "AddDTC : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * This reply is read for "multicast_id" rather than "Result". A reply lacking that key throws
     * JSONException and leaves "Request".
     */
    public void AddLowBatteryAlert(String Volt) {
        m_Res_AddLowBatteryAlert = "Request";
        Call<ResponseBody> call = retrofitExService.AddLowBatteryAlert("AddLowBatteryAlert", Volt);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_AddLowBatteryAlert = object.getString("multicast_id");
                        Log.i("Post&Response", "AddLowBatteryAlert : " + m_Res_AddLowBatteryAlert );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends the Shock text as given, and the answer's "Result" goes to m_Res_AddShockAlert.
     */
    public void AddShockAlert(String Shock) {
        m_Res_AddShockAlert = "Request";
        Call<ResponseBody> call = retrofitExService.AddShockAlert("AddShockAlert", Shock);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_AddShockAlert = object.getString("Result");
                        Log.i("Post&Response", "AddShockAlert : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Derives a trip cost from the record before sending it. The record's own MPG and Mileage
     * strings are sent unchanged next to that cost. Data is final so the callback can log its
     * start and stop times.
     */
    public void AddDTGInfo(final DTGList Data) {
        m_Res_AddDTGInfo = "Request";

        // 운행기록 정보.
        float Mileage = 0.0F;
        float MPG = 0.0F;

        // Text that does not parse leaves the value at 0 instead of stopping the upload.
        try {
            Mileage = Float.parseFloat(Data.Mileage);
        } catch (NumberFormatException e) {
        }

        try {
            MPG = Float.parseFloat(Data.MPG);
        } catch (NumberFormatException e) {
        }

        // Cost is Mileage / MPG × 1400, truncated to an integer. For example, Mileage "42" and MPG
        // "14" give 3 × 1400, sent as "4200", while "10" and "3" give 4666.67, sent as "4666". MPG
        // of 0 or unparsable MPG sends "0" and avoids the division.
        float OneLiterRate = 1400.0F;
        float Cost = MPG > 0 ? Mileage / MPG : 0; // no fuel economy: no cost
        Cost = Cost * OneLiterRate;
        String strCost = String.format("%d", (int)Cost);

        Call<ResponseBody> call = retrofitExService.AddDTGInfo("AddDTGInfo", Data.Start_Time, Data.Stop_Time, Data.MPG, Data.Mileage, strCost, m_User_VehicleName, m_User_VIN);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_AddDTGInfo = object.getString("Result");
                        Log.i("Post&Response", "AddDTGInfo : " + Data.Start_Time + " " + Data.Stop_Time + "  " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Fills the user fields by position from "Data": index 2 vehicle name, 4 VIN, 7 average fuel
     * mileage, 8 total mileage, 9 PIN.
     */
    public void GetUserInfo() {
        m_Res_GetUserInfo = "Request";
        Call<ResponseBody> call = retrofitExService.GetUserInfo("GetUserInfo");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        // Result is stored before the array is read. A shorter array then throws
                        // at the first missing index, leaving the earlier fields overwritten and
                        // the later ones untouched, while m_Res_GetUserInfo already shows the
                        // server's answer.
                        m_Res_GetUserInfo = object.getString("Result");

                        JSONArray array = object.getJSONArray("Data");

                        m_User_VehicleName = array.getString(2);
                        m_User_VIN = array.getString(4);
                        m_User_AvgFuelMileage = array.getString(7);
                        m_User_TotalMileage = array.getString(8);
                        m_User_PinNo = array.getString(9);

                        Log.i("Post&Response", "GetUserInfo : " + object.getString("Data") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends the "GetLteCommandOK" action and keeps the reply's "Result" in m_Res_GetLteCommandOK.
     * Failures leave "Request".
     */
    public void GetLteCommandOK() {
        m_Res_GetLteCommandOK = "Request";
        Call<ResponseBody> call = retrofitExService.GetLteCommandOK("GetLteCommandOK");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_GetLteCommandOK = object.getString("Result");
                        Log.i("Post&Response", "GetLteCommandOK : " + object.getString("Result") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends a result report over two channels and repeats until the server answers the HTTP copy.
     * Init posts Resp_Retry, and the handler turns each Resp_Retry into one MQTT publish and one
     * HTTP post of Cmd. IsOK posts Resp_OK once m_Res_SetLteResultCommand leaves "Request", and
     * otherwise posts another Resp_Retry, so every unconfirmed check resends on both channels.
     */
    public void SetLteResultCommand(final String Cmd) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            // Bound to the main looper, so the publish and the enqueue for every attempt start on
            // the main thread, whichever thread posts the message.
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        // 타임어웃.
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        // Resp_OK arrives only after a parsed reply, which has already cleared the
                        // flag. Clearing it again here leaves it false either way.
                        m_bProcessingJob = false;
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        // 이때 mqtt로 보냄.
                        try {
                            String topic = "CARFRIENDS/TO_SERVER/" + m_IMEI;
                            // Uses QoS 1 and retained false: the broker delivers each publish at
                            // least once, and does not keep a copy for later subscribers.
                            Global.getInstance().mqttAndroidClient.publish(topic, Cmd.getBytes(), 1, false);
                            Log.d("MQTT", "publish " + topic);
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                        // The HTTP copy goes out even when the publish threw. Its "Result" is the
                        // value IsOK watches.
                        Call<ResponseBody> call = retrofitExService.SetLteResultCommand("SetLteResultCommand", Cmd);
                        call.enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if(response.isSuccessful()) {
                                    ResponseBody body = response.body();
                                    try {
                                        JSONObject object = new JSONObject(body.string());
                                        m_Res_SetLteResultCommand = object.getString("Result");
                                        m_bProcessingJob = false;
                                        Log.i("Post&Response", "SetLteResultCommand : " + object.getString("Result") );
                                    } catch (JSONException e) {

                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A network failure also clears the job flag, but the result stays
                                // "Request", so the next IsOK still posts another Resp_Retry.
                                m_bProcessingJob = false;
                            }
                        });
                    }
                }
            };
            public void Fail() {
            }
            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }
            // The first send goes through the handler rather than being made directly, so the
            // first attempt and the retries share one code path on the main thread.
            public void Init() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
            }
            // Any reply value counts as confirmation, including one the server sends to report an
            // error.
            public boolean IsOK() {
                if(m_Res_SetLteResultCommand.equals("Request") == false) {
                    cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                    return true;
                }
                cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                return false;
            }
        };
        // The marker is set before the thread starts, so a value left by an earlier upload cannot
        // satisfy the first check. All calls share this one field, so a call started while another
        // is pending resets it for both.
        m_Res_SetLteResultCommand = "Request";
        Check_Thread check_thread = new Check_Thread("SetLteResultCommand", th);
        // The period of 1000 and retry count of 1 are handed to Check_Thread. The other checks in
        // this class keep Check_Thread's own settings.
        check_thread.mPeriod = 1000;
        check_thread.mRetryCount = 1;
        check_thread.start();
    }

    /**
     * Answers a status request with the full car status. It then sets the device clock, asks for
     * trouble codes, and uploads mileage and VIN. Each step only starts asynchronous work, so none
     * waits for the ones before it.
     */
    public void SetLteCarStatus() {

        // 베터리 값 얻기.
        Intent batteryStatus = m_Context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // registerReceiver with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
        // without registering anything. A missing temperature or level extra becomes -999 or -1 in
        // the report.
        int TEMPERATURE = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -999);
        int LEVEL = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // The 43 placeholders are filled by position from the 43 arguments, which come in six
        // commented groups. A line added to one list must be added at the same place in the other,
        // or values shift under wrong keys or formatting throws. Some keys differ from their
        // sources: REV_WINDOW takes Car_Func_AutoWindowOpen, KEYON takes Car_Status_IGN, SEC takes
        // Car_Status_Security, and BLE_ON takes mConnectStatus.
        String send = String.format("[OK]=명령 성공\r\n" +
                        "[MAP_X]=%s\r\n" +
                        "[MAP_Y]=%s\r\n" +
                        "[RPT_VERSION]=v%s\r\n" +
                        "[RPT_BATTERY_TEMP]=%s\r\n" +
                        "[RPT_BATTERY]=%s\r\n" +
                        "[RPT_ANT]=%s\r\n" +
                        "[FW_VERSION]=%s\r\n" +
                        "[TOTAL_MILEAGE]=%s\r\n" +
                        "[WEEK_MILEAGE]=%s\r\n" +
                        "[MONTH_MILEAGE]=%s\r\n" +
                        "[TOTAL_MPG]=%s\r\n" +
                        "[WEEK_MPG]=%s\r\n" +
                        "[MONTH_MPG]=%s\r\n" +
                        "[TPMS-FL]=%s\r\n" +
                        "[TPMS-FR]=%s\r\n" +
                        "[TPMS-RL]=%s\r\n" +
                        "[TPMS-RR]=%s\r\n" +
                        "[BATT]=%s\r\n" +
                        "[FUEL]=%s\r\n" +
                        "[DATETIME]=%s\r\n" +
                        "[DOORLOCK]=%s\r\n" +
                        "[HATCH]=%s\r\n" +
                        "[WINDOW]=%s\r\n" +
                        "[SUNROOF]=%s\r\n" +
                        "[RVS]=%s\r\n" +
                        "[KEYON]=%s\r\n" +
                        "[SEED]=%s\r\n" +
                        "[KEY]=%s\r\n" +
                        "[SEC]=%s\r\n" +
                        "[LOCKFOLDING]=%s\r\n" +
                        "[AUTOWINDOWS]=%s\r\n" +
                        "[AUTOSUNROOF]=%s\r\n" +
                        "[REV_WINDOW]=%s\r\n" +
                        "[RES_RVS_TIME]=%s\r\n" +
                        "[RES_RVS]=%s\r\n" +
                        "[VIN]=%s\r\n" +
                        "[DRIVEABLE]=%s\r\n" +
                        "[IN_TEMP]=%s\r\n" +
                        "[ENGINE_RUN]=%s\r\n" +
                        "[REMAIN_RVS]=%s\r\n" +
                        "[BLE_ON]=%s\r\n" +
                        "[START_TIME]=%s\r\n" +
                        "[STOP_TIME]=%s\r\n",
                // 1.
                String.format("%f", m_User_Map_X),
                String.format("%f", m_User_Map_Y),
                versionName,
                String.format("%d", TEMPERATURE),
                String.format("%d", LEVEL),
                String.format("%d", repeaterRssi),
                // 2.
                BLE.mParse.FirmwareVersion,
                BLE.mParse.TotalDriveMileage,
                BLE.mParse.ThisWeekDriveMileage,
                BLE.mParse.ThisMonthDriveMileage,
                BLE.mParse.AvgFuelMileage,
                BLE.mParse.ThisWeekFuelMileage,
                BLE.mParse.ThisMonthFuelMileage,
                // 3.
                BLE.mParse.TPMS_FL,
                BLE.mParse.TPMS_FR,
                BLE.mParse.TPMS_RL,
                BLE.mParse.TPMS_RR,
                BLE.mParse.BattVoltage,
                BLE.mParse.FuelTank,
                // 4.
                BLE.mParse.Car_DateTime,
                BLE.mParse.Car_Status_DoorLock,
                BLE.mParse.Car_Status_Hatch,
                BLE.mParse.Car_Status_Window,
                BLE.mParse.Car_Status_Sunroof,
                BLE.mParse.Car_Status_RVS,
                BLE.mParse.Car_Status_IGN,
                BLE.mParse.Car_Status_Seed,
                BLE.mParse.Car_Status_Key,
                BLE.mParse.Car_Status_Security,
                // 5.
                BLE.mParse.Car_Func_LockFolding,
                BLE.mParse.Car_Func_AutoWindowClose,
                BLE.mParse.Car_Func_AutoSunroofClose,
                BLE.mParse.Car_Func_AutoWindowOpen,
                BLE.mParse.Car_Status_ReservedRVSTime,
                BLE.mParse.Car_Func_RES_RVS,
                BLE.mParse.VIN,
                BLE.mParse.Driveable,
                // 6.
                BLE.mParse.InsideTemp,
                BLE.mParse.EngineRun,
                BLE.mParse.Car_RemainRVS,
                mConnectStatus,
                BLE.mParse.Car_Start_Time,
                BLE.mParse.Car_Stop_Time);

        // The report text is already fixed here, so the device requests that follow cannot change
        // what this upload carries.
        SetLteResultCommand(send);


        // 차량 시간 업데이트.
        long now = System.currentTimeMillis();
        // One timestamp feeds both the day used for the mileage rows and the full time sent to the
        // device and stored as the last connect time.
        Date date = new Date(now);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormat_Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s_date = simpleDateFormat.format(date);
        String s_date_Time = simpleDateFormat_Time.format(date);

        // 날짜 시간설정.
        Set_Car_Datetime(s_date_Time);
        // Recorded as sent, before Set_Car_Datetime's check has confirmed the device accepted it.
        m_LastConnectDateTime = s_date_Time;

        // 여기서 실시간 DTC 가져옴.
        Log.i("CarFriend-Main", "단말기에게 DTC 요청.");
        // Only asks the device for its codes. This method returns without waiting for that reply.
        Get_Car_DTC_ALL();

        // 단말기로 부터 읽은 차량정보를 D/B 에 저장
        Log.i("CarFriend-Main", "단말기로 부터 읽은 차량정보를 D/B 에 저장");

        // The mileage values are the strings held in BLE.mParse at this moment. A field still
        // holding a "req" marker from a pending command is uploaded as that text.
        SetAvgFuelMileage(BLE.mParse.AvgFuelMileage);
        SetTotalDriveMileage(BLE.mParse.TotalDriveMileage);
        AddFuelMileage(s_date, BLE.mParse.ThisWeekFuelMileage, m_User_VehicleName, m_User_VIN);
        AddDriveMileage(s_date, BLE.mParse.ThisWeekDriveMileage, m_User_VehicleName, m_User_VIN);

        // getInstance().BLE is this object's own BLE field.
        SetVIN(getInstance().BLE.mParse.VIN);
    }

    /**
     * Uses the GetLteCommandOK service method with the action "InitLTE", and keeps the reply's
     * "Data" rather than "Result".
     */
    public void InitLTE() {
        m_Res_InitLTE = "Request";
        Call<ResponseBody> call = retrofitExService.GetLteCommandOK("InitLTE");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        JSONObject object = new JSONObject(body.string());
                        m_Res_InitLTE = object.getString("Data");
                        Log.i("Post&Response", "InitLTE : " + object.getString("Data") );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Device commands are ASCII text of the form "[NAME]=value!", with '!' closing each one. Reset
     * sends the fixed value 1 and waits for nothing.
     */
    public void Set_Car_Reset() {
        BLE.sendData(("[RESET]=1!").getBytes());
    }

    /**
     * Sends the time, then runs a check that resends it until the device's reported time matches
     * the current minute or a PIN error is seen.
     */
    public void Set_Car_Datetime(final String datetime) {
        // The PIN comes first, then a space, then the time. PIN "4321" with a time in "yyyy-MM-dd
        // HH:mm:ss" form gives "[DATETIME]=4321 yyyy-MM-dd HH:mm:ss!".
        String msg = "[DATETIME]=" + m_User_PinNo + " "+datetime+"!";
        BLE.sendData(msg.getBytes());
        // Error is reset so that a "PINCODE" left by an earlier command cannot stop this command's
        // first check.
        BLE.mParse.Error ="req";

        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        // 타임 아웃인 경우.
                        Log.i("CarFriend-Main", "단말기 시간설정 실패.");
                    } else {

                    }
                }
            };

            public void Fail() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
            }

            // The check uses the current minute in "yyyy-MM-dd HH:mm", not the datetime argument.
            // A device reply carrying the sent seconds therefore matches only while the check runs
            // in the same minute the reply shows.
            public boolean IsOK() {
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String s_date_Time = simpleDateFormat.format(date);

                if(BLE.mParse.Car_DateTime.contains(s_date_Time)) {
                    return true;
                }

                // A PIN rejection returns false without resending, so this path neither posts a
                // message nor sends the command again.
                if(BLE.mParse.Error.equals("PINCODE")==true) {
                    // 실패처리.
                    return false;
                }

                // Any other unconfirmed check resends the same command, so the device receives it
                // once per check until confirmation or timeout.
                String msg = "[DATETIME]=" + m_User_PinNo + " "+datetime+"!";
                BLE.sendData(msg.getBytes());

                return false;
            }
        };

        // mPeriod and mRetryCount are not set here, so this check keeps Check_Thread's own
        // settings.
        Check_Thread check_thread = new Check_Thread("Set_Car_Datetime", th);
        check_thread.start();
    }

    /**
     * The Set_Car_Config_ toggles send "1" or "0" with no PIN and no confirmation; true gives
     * "[AUTOWINDOWS]=1!". The Set_LTE_ variants below wrap them with a check.
     */
    public void Set_Car_Config_AutoWindowClose(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[AUTOWINDOWS]=1!";
        } else {
            msg = "[AUTOWINDOWS]=0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Config_AutoSunroofClose(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[AUTOSUNROOF]=1!";
        } else {
            msg = "[AUTOSUNROOF]=0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Config_AutoWindowOpen(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[REV_WINDOW]=1!";
        } else {
            msg = "[REV_WINDOW]=0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Config_AutoFoldingSideMirror(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[LOCKFOLDING]=1!";
        } else {
            msg = "[LOCKFOLDING]=0!";
        }

        BLE.sendData(msg.getBytes());
    }

    /**
     * Time is inserted verbatim, so for "0730" the device receives "[RES_RVS_TIME]=0730!".
     */
    public void Set_Car_Config_ReservedRVSTime(String Time) {
        String msg = "[RES_RVS_TIME]=" + Time + "!";
        BLE.sendData(msg.getBytes());
    }

    /**
     * Sends the toggle, waits for the device to report the requested state, and uploads an [OK] or
     * [FAIL] report. Init sends once, each unconfirmed IsOK posts Resp_Retry to resend, and
     * TimeOut posts Resp_Fail. The sibling Set_LTE_Car_Config_ methods below follow the same
     * scheme with their own key and field.
     */
    public void Set_LTE_Car_Config_AutoWindowClose(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The fail report carries the field's current value, which is still "req" if
                    // the device never answered.
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[AUTOWINDOWS]=" + BLE.mParse.Car_Func_AutoWindowClose;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=실패하였습니다. 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        // For sw true with the device reporting "1", the report reads "[OK]=명령
                        // 성공\r\n[AUTOWINDOWS]=1\r\n".
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[AUTOWINDOWS]=" + BLE.mParse.Car_Func_AutoWindowClose;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Config_AutoWindowClose(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Config_AutoWindowClose(sw);
            }

            // sw true needs exactly "1" and false needs exactly "0". "req" or any other value
            // posts a retry.
            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Func_AutoWindowClose.equals("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Func_AutoWindowClose.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        // The marker is set before the thread starts, so a value already matching sw cannot
        // confirm the command before the device answers it.
        BLE.mParse.Car_Func_AutoWindowClose ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Config_AutoWindowClose", th);
        check_thread.start();
    }

    /**
     * Same scheme as AutoWindowClose, using the AUTOSUNROOF key and Car_Func_AutoSunroofClose.
     */
    public void Set_LTE_Car_Config_AutoSunroofClose(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[AUTOSUNROOF]=" + BLE.mParse.Car_Func_AutoSunroofClose;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=실패하였습니다. 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[AUTOSUNROOF]=" + BLE.mParse.Car_Func_AutoSunroofClose;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Config_AutoSunroofClose(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Config_AutoSunroofClose(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Func_AutoSunroofClose.equals("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Func_AutoSunroofClose.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.Car_Func_AutoSunroofClose ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Config_AutoSunroofClose", th);
        check_thread.start();
    }

    /**
     * Same scheme for REV_WINDOW and Car_Func_AutoWindowOpen. Its fail report ends after the state
     * line and has no FAIL_MESSAGE line.
     */
    public void Set_LTE_Car_Config_AutoWindowOpen(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[REV_WINDOW]=" + BLE.mParse.Car_Func_AutoWindowOpen;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[REV_WINDOW]=" + BLE.mParse.Car_Func_AutoWindowOpen;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Config_AutoWindowOpen(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Config_AutoWindowOpen(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Func_AutoWindowOpen.equals("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Func_AutoWindowOpen.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.Car_Func_AutoWindowOpen ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Config_AutoWindowOpen", th);
        check_thread.start();
    }

    /**
     * Same scheme for LOCKFOLDING and Car_Func_LockFolding. The thread name given here is
     * "Set_Car_Config_AutoFoldingSideMirror".
     */
    public void Set_LTE_Car_Config_AutoFoldingSideMirror(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[LOCKFOLDING]=" + BLE.mParse.Car_Func_LockFolding;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=실패하였습니다. 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[LOCKFOLDING]=" + BLE.mParse.Car_Func_LockFolding;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Config_AutoFoldingSideMirror(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Config_AutoFoldingSideMirror(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Func_LockFolding.equals("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Func_LockFolding.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.Car_Func_LockFolding ="req";
        Check_Thread check_thread = new Check_Thread("Set_Car_Config_AutoFoldingSideMirror", th);
        check_thread.start();
    }

    /**
     * Confirms the reserved start time rather than a 1/0 flag. Both reports carry
     * Car_Status_ReservedRVSTime.
     */
    public void Set_LTE_Car_Config_ReservedRVSTime(final String Time) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[RES_RVS_TIME]=" + BLE.mParse.Car_Status_ReservedRVSTime;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=실패하였습니다. 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[RES_RVS_TIME]=" + BLE.mParse.Car_Status_ReservedRVSTime;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Config_ReservedRVSTime(Time);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Config_ReservedRVSTime(Time);
            }

            public boolean IsOK() {
                // The test uses contains rather than equals, so Time "0730" confirms on a device
                // value of "0730" or on any longer text that includes it.
                if(BLE.mParse.Car_Status_ReservedRVSTime.contains(Time)==true) {
                    cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                    return true;
                }
                cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                return false;
            }
        };
        BLE.mParse.Car_Status_ReservedRVSTime ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Config_ReservedRVSTime", th);
        check_thread.start();
    }

    /**
     * The Set_Car_Act_ commands that take a PIN put it before the value. With m_User_PinNo "4321",
     * sw true sends "[KEYON]=4321 1!". None of these waits for confirmation.
     */
    public void Set_Car_Act_IGN_On(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[KEYON]=" + m_User_PinNo + " 1!";
        } else {
            msg = "[KEYON]=" + m_User_PinNo + " 0!";
        }

        BLE.sendData(msg.getBytes());
    }

    /**
     * RES_RVS, like PANIC below, carries no PIN, only "1" or "0".
     */
    public void Set_Car_Act_Res_RVS(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[RES_RVS]=1!";
        } else {
            msg = "[RES_RVS]=0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Act_DoorLock(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[DOORLOCK]=" + m_User_PinNo + " 1!";
        } else {
            msg = "[DOORLOCK]=" + m_User_PinNo + " 0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Act_HatchOpen(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[HATCH]=" + m_User_PinNo + " 1!";
        } else {
            msg = "[HATCH]=" + m_User_PinNo + " 0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Act_WindowOpen(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[WINDOW]=" + m_User_PinNo + " 1!";
        } else {
            msg = "[WINDOW]=" + m_User_PinNo + " 0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Act_SunroofOpen(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[SUNROOF]=" + m_User_PinNo + " 1!";
        } else {
            msg = "[SUNROOF]=" + m_User_PinNo + " 0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Act_Horn(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[PANIC]=1!";
        } else {
            msg = "[PANIC]=0!";
        }

        BLE.sendData(msg.getBytes());
    }

    public void Set_Car_Act_RVS(boolean sw) {
        String msg = "";

        if(sw==true) {
            msg = "[RVS]=" + m_User_PinNo + " 1!";
        } else {
            msg = "[RVS]=" + m_User_PinNo + " 0!";
        }

        BLE.sendData(msg.getBytes());
    }

    /**
     * Same confirm-and-report scheme as the config toggles, checking Car_Func_RES_RVS against "1"
     * or "0". Its fail message reports no response from the device.
     */
    public void Set_LTE_Car_Act_Res_RVS(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[RES_RVS]=" + BLE.mParse.Car_Func_RES_RVS;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=단말기 응답 없음.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[RES_RVS]=" + BLE.mParse.Car_Func_RES_RVS;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_Res_RVS(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_Res_RVS(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Func_RES_RVS.equals("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Func_RES_RVS.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.Car_Func_RES_RVS ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Act_Res_RVS", th);
        check_thread.start();
    }

    /**
     * Resets no marker before starting. For either value of sw, confirmation reads the boolean
     * Car_Status_Sunroof_Data being true. The reports are only the bare "[OK]" or "[FAIL]" line,
     * without a trailing CRLF.
     */
    public void Set_LTE_Car_Act_SunroofOpen(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패");
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공");
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_SunroofOpen(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_SunroofOpen(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Status_Sunroof_Data==true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Status_Sunroof_Data==true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Act_SunroofOpen", th);
        check_thread.start();
    }

    /**
     * Confirms when Car_Status_Window equals "1" for open or "0" for close. The fail message
     * blames a wrong device password or a command rejected by the BCM.
     */
    public void Set_LTE_Car_Act_WindowOpen(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[WINDOW]=" + BLE.mParse.Car_Status_Window;
                        send += "\r\n";
                        // The '@' in the message separates lines within the single FAIL_MESSAGE
                        // value, since CRLF already ends each report entry.
                        send += "[FAIL_MESSAGE]=단말기 비밀번호가 틀리거나 BCM 에서 명령이 거부되었습니다.@잠시후에 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[WINDOW]=" + BLE.mParse.Car_Status_Window;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_WindowOpen(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_WindowOpen(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Status_Window.equals("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Status_Window.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.Car_Status_Window ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Act_WindowOpen", th);
        check_thread.start();
    }

    /**
     * IsOK confirms on the first check. The OK report therefore carries Car_Status_Hatch, which
     * was just set to "req" unless the device has replied by then.
     */
    public void Set_LTE_Car_Act_HatchOpen(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[HATCH]=" + BLE.mParse.Car_Status_Hatch;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=단말기 비밀번호가 틀리거나 BCM 에서 명령이 거부되었습니다.@잠시후에 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[HATCH]=" + BLE.mParse.Car_Status_Hatch;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_HatchOpen(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_HatchOpen(sw);
            }

            public boolean IsOK() {
                // 이것은 확인방법이 없음.
                cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                return true;
            }
        };
        BLE.mParse.Car_Status_Hatch ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Act_HatchOpen", th);
        check_thread.start();
    }

    /**
     * Lock (sw true) confirms when Car_Status_DoorLock reads "0", and unlock confirms when it
     * reads "2". Any other value, including "req", posts a retry.
     */
    public void Set_LTE_Car_Act_DoorLock(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[DOORLOCK]=" + BLE.mParse.Car_Status_DoorLock;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=단말기 비밀번호가 틀리거나 BCM 에서 명령이 거부되었습니다.@잠시후에 다시 시도해 주세요.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[DOORLOCK]=" + BLE.mParse.Car_Status_DoorLock;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_DoorLock(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_DoorLock(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.Car_Status_DoorLock.equals("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.Car_Status_DoorLock.equals("2") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.Car_Status_DoorLock ="req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Act_DoorLock", th);
        check_thread.start();
    }

    /**
     * Confirmation uses contains on EngineRun: "1" for start and "0" for stop. The marker "req"
     * contains neither, so it always retries. The OK report adds REMAIN_RVS and ENGINE_RUN, and
     * the fail report lists the conditions to check.
     */
    public void Set_LTE_Car_Act_RVS(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[REMAIN_RVS]=" + BLE.mParse.Car_RemainRVS;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=다음 사항을 확인해 주세요.";
                        send += "@- 2회의 원격시동 횟수 초과";
                        send += "@- 기어 P 위치 확인";
                        send += "@- 본넷 열림";
                        send += "@- 차량 내부에 키 보관";
                        send += "@- 엔진 체크 경고등 점등";
                        send += "@- 베터리 전압 부족";
                        send += "@- 연료탱크 잔량 10% 미만";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[REMAIN_RVS]=" + BLE.mParse.Car_RemainRVS;
                        send += "\r\n";
                        send += "[ENGINE_RUN]=" + BLE.mParse.EngineRun;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_RVS(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_RVS(sw);
            }

            public boolean IsOK() {
                if(sw==true) {
                    if (BLE.mParse.EngineRun.contains("1") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                } else {
                    if (BLE.mParse.EngineRun.contains("0") == true) {
                        cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                        return true;
                    }
                    cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                    return false;
                }
            }
        };
        BLE.mParse.EngineRun ="req";
        Check_Thread check_thread = new Check_Thread("Set_Car_Act_RVS", th);
        check_thread.start();
    }

    /**
     * IsOK confirms immediately after the PANIC command. EngineRun is still reset to "req", so the
     * OK report carries that marker unless the device has replied in between.
     */
    public void Set_LTE_Car_Act_Horn(final boolean sw) {
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[FAIL_MESSAGE]=단말기 응답 없음.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        send += "[REMAIN_RVS]=" + BLE.mParse.Car_RemainRVS;
                        send += "\r\n";
                        send += "[ENGINE_RUN]=" + BLE.mParse.EngineRun;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Act_Horn(sw);
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Act_Horn(sw);
            }

            public boolean IsOK() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                return true;
            }
        };
        BLE.mParse.EngineRun ="req";
        Check_Thread check_thread = new Check_Thread("Set_Car_Act_Horn", th);
        check_thread.start();
    }

    /**
     * Sends "[KEY]=" followed by Key, with no PIN and no confirmation.
     */
    public void Set_Car_Config_SeedKey(String Key) {
        String msg = "[KEY]=" + Key + "!";
        BLE.sendData(msg.getBytes());
    }

    // 리모콘 PIN NUMBER 세팅 및 조회.
    public void Set_Car_Pin_Code(final String Pin) {
        // Sends the new PIN without confirmation. Set_LTE_Car_Pin_Code wraps it with the old-PIN
        // test and a check.
        String msg = "[SET_PIN_CODE]=" + Pin + "!";
        BLE.sendData(msg.getBytes());
    }

    /**
     * Changes the device PIN only if oldPin matches the PIN the device last reported. The change
     * is then confirmed when the device reports newPin.
     */
    public void Set_LTE_Car_Pin_Code(final String oldPin, final String newPin) {
        // This test must come before Car_PinCode is overwritten with the marker below. If an
        // earlier PIN query is still unanswered, Car_PinCode holds "req" and every oldPin fails
        // here. A failure sends the fail report and returns without starting a thread.
        if(BLE.mParse.Car_PinCode.equals(oldPin) == false) {
            String send = String.format("[FAIL]=명령 실패\r\n");
            send += "[ERROR]=PINCODE " + BLE.mParse.Car_PinCode;
            send += "\r\n";
            send += "[FAIL_MESSAGE]=핀코드가 틀립니다.";
            send += "\r\n";
            SetLteResultCommand(send);
            return;
        }

        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        String send = String.format("[FAIL]=명령 실패\r\n");
                        send += "[ERROR]=PINCODE " + BLE.mParse.Car_PinCode;
                        send += "\r\n";
                        send += "[FAIL_MESSAGE]=핀코드가 틀립니다.";
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        String send = String.format("[OK]=명령 성공\r\n");
                        // On confirmation, the local PIN is set to newPin and pushed to the server
                        // before the OK report goes out.
                        m_User_PinNo = newPin;
                        // 사용자가 바꾼것이니 D/B에도 업데이트
                        Global.getInstance().SetPinNo(Global.getInstance().m_User_PinNo);
                        send += "[PIN_CODE]=" + m_User_PinNo;
                        send += "\r\n";
                        SetLteResultCommand(send);
                    } else if(msg.what == Check_Thread.Resp_Retry) {
                        Set_Car_Pin_Code(newPin);
                    }
                }
            };
            public void Fail() {
            }
            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                Set_Car_Pin_Code(newPin);
            }

            public boolean IsOK() {
                if(BLE.mParse.Car_PinCode.equals(newPin)==true) {
                    cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                    return true;
                }
                cHandler.sendEmptyMessage(Check_Thread.Resp_Retry);
                return false;
            }
        };
        // The marker guarantees that only a fresh device report equal to newPin can confirm the
        // change.
        BLE.mParse.Car_PinCode = "req";
        Check_Thread check_thread = new Check_Thread("Set_LTE_Car_Pin_Code", th);
        check_thread.start();
    }

    /**
     * Only sends the request, and waits for no reply here.
     */
    public void Get_Car_DTC_ALL() {
        BLE.sendData(("[READ_DTC_ALL]=1!").getBytes());
    }

    /**
     * Reads the remaining remote-start count into Car_RemainRVS. The marker is set before Init
     * sends the request, and each check resends until the field changes. A timeout is only logged
     * and produces no report.
     */
    public void Get_RVS_Remain() {
        BLE.mParse.Car_RemainRVS = "req";
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        // 에러 발생.
                        Log.i("CarFriend-Main", "Get_RVS_Remain 응답없음");
                    }
                }
            };

            public void Fail() {
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
                BLE.sendData(("[REMAIN_RVS]=1!").getBytes());
            }

            public boolean IsOK() {

                if(BLE.mParse.Car_RemainRVS.equals("req") == false) {
                    return true;
                }

                BLE.sendData(("[REMAIN_RVS]=1!").getBytes());
                return false;
            }
        };
        Check_Thread check_thread = new Check_Thread("Get_RVS_Remain", th);
        check_thread.start();
    }


    /**
     * Sends the query first and then sets the marker. Here an unconfirmed IsOK posts Resp_Fail,
     * whose handler logs and resends the query. So Resp_Fail means retry in this method, not give
     * up.
     */
    public void Get_Car_Pin_Code() {
        BLE.sendData(("[GET_PIN_CODE]=1!").getBytes());
        BLE.mParse.Car_PinCode = "req";
        Check_Thread.ThreadCallback th = new Check_Thread.ThreadCallback() {
            Handler cHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == Check_Thread.Resp_Fail) {
                        Log.i("CarFriend-Main", "단말기 비밀번호 응답없음");
                        BLE.sendData(("[GET_PIN_CODE]=1!").getBytes());
                    } else if(msg.what == Check_Thread.Resp_OK) {
                        // Only a device PIN of exactly "0000" is copied into m_User_PinNo and sent
                        // to the server. Any other PIN leaves the local value unchanged.
                        if(BLE.mParse.Car_PinCode.equals("0000")==true) {
                            m_User_PinNo = "0000";
                            SetPinNo(m_User_PinNo);
                        }
                    }
                }
            };

            public void Fail() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void TimeOut() {
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
            }

            public void Init() {
            }

            public boolean IsOK() {
                if(BLE.mParse.Car_PinCode.equals("req") == false) {
                    cHandler.sendEmptyMessage(Check_Thread.Resp_OK);
                    return true;
                }
                cHandler.sendEmptyMessage(Check_Thread.Resp_Fail);
                return false;
            }
        };
        Check_Thread check_thread = new Check_Thread("Get_Car_Pin_Code", th);
        check_thread.start();
    }

    /**
     * Shows Msg in a dialog built on m_Context. setCancelable(false) means back or outside taps do
     * not close it; only the confirm button, which dismisses it, does.
     */
    public void MessageBox(String Msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setMessage (Msg);
        builder.setCancelable(false);
        builder.show();
    }

    // 싱글톤 인스턴스 보관.
    private static class LazyHolder {
        /**
         * The holder class is initialised on the first getInstance call. JVM class initialisation
         * then guarantees a single instance across threads without explicit locking.
         */
        public static final Global INSTANCE = new Global();
    }
    public static Global getInstance() {
        return LazyHolder.INSTANCE;
    }
    /**
     * Fields take their declared defaults here. Context-dependent setup waits for Init.
     */
    private Global() {
    }
}
