/*
 * Declares the Retrofit interface for the server. Each method posts form-encoded String fields and
 * returns a Call<ResponseBody> that does nothing until the caller executes or enqueues it, and
 * whose raw body the caller must read. Login goes to login.php and every other method to
 * database.php, both resolved against URL. Every method carries a Req field beside its data.
 */
package kr.co.prideto.www.ble_daemon;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitExService {

    /**
     * Base address for the Retrofit builder; Retrofit requires a base URL ending in a slash, and
     * relative paths such as login.php are resolved against it.
     */
    public static final String URL = "http://203.0.113.10/";

    @FormUrlEncoded
    @POST("login.php")
    public Call<ResponseBody> Login(@Field("Req") String req,
                                    @Field("ID") String UserID,
                                    @Field("Pass") String UserPass,
                                    @Field("Token_Repeater") String Token_Repeater,
                                    @Field("IMEI") String IMEI);

    /**
     * Sends only Req, so no user identity travels in this request's fields.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> GetUserInfo(@Field("Req") String req);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> GetLteCommandOK(@Field("Req") String req);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> SetLteResultCommand(@Field("Req") String req, @Field("Cmd") String cmd);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> InitLTE(@Field("Req") String req);

    /**
     * Numeric readings such as mileage are taken as Strings and sent as text, so the caller
     * chooses their format.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> SetTotalDriveMileage(@Field("Req") String req, @Field("DriveMileage") String DriveMileage);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> SetAvgFuelMileage(@Field("Req") String req, @Field("FuelMileage") String FuelMileage);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> SetVIN(@Field("Req") String req, @Field("VIN") String VIN);

    /**
     * Posts one record with start and stop times, MPG, mileage and cost, tagged with car model and
     * VIN; every parameter is a String, so the compiler cannot catch two arguments swapped.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> AddDTGInfo(@Field("Req") String req, @Field("Start_Time") String Start_Time, @Field("Stop_Time") String Stop_Time, @Field("MPG") String MPG, @Field("Mileage") String Mileage, @Field("Cost") String Cost, @Field("Car_Model") String Car_Model, @Field("VIN") String VIN);

    /**
     * Sends a diagnosis date and DTC string tagged with car model and VIN, in the same positional
     * String style as AddDTGInfo.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> AddDTC(@Field("Req") String req, @Field("Diag_Date") String Diag_Date, @Field("DTC") String DTC, @Field("Car_Model") String Car_Model, @Field("VIN") String VIN);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> AddShockAlert(@Field("Req") String req, @Field("Shock") String Shock);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> AddLowBatteryAlert(@Field("Req") String req, @Field("Volt") String Volt);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> SetPinNo(@Field("Req") String req, @Field("Pin") String Pin);

    /**
     * Pairs with SetPinNo, which writes the Pin field; this read sends only Req.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> GetPinNo(@Field("Req") String req);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> SetDebugPacket(@Field("Req") String req, @Field("Packet") String Packet);

    /**
     * Sends only Req, with the reply body left for the caller to judge.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> ServerCheck(@Field("Req") String req);

    /**
     * AddFuelMileage and AddDriveMileage share one shape, differing only in the value field name,
     * FuelMileage or DriveMileage.
     */
    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> AddFuelMileage(@Field("Req") String req,
                                             @Field("CheckDate") String CheckDate,
                                             @Field("FuelMileage") String FuelMileage,
                                             @Field("Car_Model") String Car_Model,
                                             @Field("VIN") String VIN);

    @FormUrlEncoded
    @POST("database.php")
    public Call<ResponseBody> AddDriveMileage(@Field("Req") String req,
                                             @Field("CheckDate") String CheckDate,
                                             @Field("DriveMileage") String DriveMileage,
                                             @Field("Car_Model") String Car_Model,
                                             @Field("VIN") String VIN);

}
