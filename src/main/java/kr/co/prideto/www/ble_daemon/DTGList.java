/*
 * Holds five string fields for one record, each defaulting to "0".
 */
package kr.co.prideto.www.ble_daemon;

public class DTGList {
    String Start_Time   =    "0";
    String Stop_Time   =    "0";
    String MPG   =    "0";
    String Mileage     =    "0";
    String SavedOK     =    "0";
}
