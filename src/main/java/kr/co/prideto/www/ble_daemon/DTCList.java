/*
 * Holds three string fields for one record, each defaulting to "0".
 */
package kr.co.prideto.www.ble_daemon;

public class DTCList {
    String PCode    =    "0";
    String Diag_Date   =    "0";
    String SavedOK     =    "0";

}
