/*
 * Rebuilds lines from a chunked text stream sent by a connected vehicle device and turns each
 * line's bracketed tag and value into public car-state fields. Callers pass raw byte chunks to
 * AddStr, which buffers characters in mPacket until a CR or LF and then hands the finished line to
 * Decode. Decode strips a terminal escape sequence and line breaks, handles the first tag in its
 * else-if chain that the line contains, and stores the text after that tag, usually only after
 * checking that it parses as a float. Fault codes and finished trips are added to lists shared
 * through Global.getInstance(). Trip records need the LAST_* lines to arrive before ENGINE_RUN=0.
 */
package kr.co.prideto.www.ble_daemon;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the latest accepted value for each tag as a public string, plus a boolean for each on/off
 * style tag; callers read the fields directly after feeding data through AddStr.
 */
public class BLE_Parse {
    /**
     * String fields hold the raw value text. Numeric tags are checked with Float.parseFloat but
     * stored as received, so " 12.5" keeps its leading space, because parseFloat trims whitespace
     * before it validates.
     */
    public String VIN = "unknown";
    /**
     * Stays "-1" until a TOTAL_MILEAGE line with a parseable value arrives.
     */
    public String TotalDriveMileage = "-1";
    public String ThisWeekDriveMileage = "0";
    public String ThisMonthDriveMileage = "0";

    public String AvgFuelMileage = "0";
    public String ThisWeekFuelMileage = "0";
    public String ThisMonthFuelMileage = "0";

    public String TPMS_FL = "0";
    public String TPMS_FR = "0";
    public String TPMS_RL = "0";
    public String TPMS_RR = "0";

    public String BattVoltage = "12";
    public String FuelTank = "0";
    /**
     * Empty until the first numeric IN_TEMP line, which sets either the number or a fixed Korean
     * text meaning "none".
     */
    public String InsideTemp = "";
    public String Driveable = "0";
    public String EngineRun = "1";
    public String Error = "0";
    public String FirmwareVersion = "0.0";

    public String Car_DateTime = "0";
    public String Car_Status_DoorLock = "1";
    public String Car_Status_Hatch = "0";
    public String Car_Status_Window = "0";
    public String Car_Status_Sunroof = "0";
    public String Car_Status_RVS = "0";
    public String Car_Status_IGN = "1";
    /**
     * The seed, key and security strings take any text after their tag with no numeric check; an
     * empty value is stored as "0".
     */
    public String Car_Status_Seed = "";
    public String Car_Status_Key = "";
    public String Car_Status_Security = "";
    public String Car_Func_LockFolding = "";
    public String Car_Func_AutoWindowClose = "";
    public String Car_Func_AutoSunroofClose = "";
    public String Car_Func_AutoWindowOpen = "";
    /**
     * RES_RVS_TIME accepts only values of exactly 8 characters, so this 5-character default stays
     * until such a value arrives.
     */
    public String Car_Status_ReservedRVSTime = "00:00";
    public String Car_Func_RES_RVS = "";
    /**
     * Replaced only by a 4-character value that parses as a number, so it always keeps a length of
     * 4.
     */
    public String Car_PinCode = "9999";
    public String Car_RemainRVS = "2";
    /**
     * The start and stop times and the two LAST_* mileage strings are filled by their LAST_* tags
     * and copied into a DTGList when ENGINE_RUN goes from 1 to 0.
     */
    public String Car_Start_Time = "";
    public String Car_Stop_Time = "";
    public String Car_This_FuelMileage = "";
    public String Car_This_DriveMileage = "";

    public String LastSavedTime = "";
    /**
     * Set to false by ENGINE_RUN=1 while a trip runs. Set back to true once that trip's record is
     * queued, so repeated ENGINE_RUN=0 lines cannot queue the same trip twice. Starting true means
     * a 0 before any 1 queues nothing.
     */
    public boolean needToSendDriveInfo = true;

    public boolean Car_Status_DoorLock_Data = false; // true = unlock, false = lock
    public boolean Car_Status_Hatch_Data = false; // true = open, false = close
    /**
     * Each boolean changes only when its string is exactly "0" or "1"; other numeric text such as
     * "2" or "1.0" is stored but leaves the boolean as it was.
     */
    public boolean Car_Status_Window_Data = false;
    public boolean Car_Status_Sunroof_Data = false;
    public boolean Car_Status_RVS_Data = false;
    /**
     * Starts true to match Car_Status_IGN's initial "1".
     */
    public boolean Car_Status_IGN_Data = true;

    public boolean Car_Func_LockFolding_Data = false;
    public boolean Car_Func_AutoWindowClose_Data = false;
    public boolean Car_Func_AutoSunroofClose_Data = false;
    public boolean Car_Func_AutoWindowOpen_Data = false;
    public boolean Car_Func_RES_RVS_Data = false;

    public String Packet_Log = "";

    /**
     * Carries an unfinished line from one AddStr call to the next.
     */
    private String mPacket;
    private Context mContext;

    /**
     * Starts with an empty line buffer, so the first chunk begins a new line.
     */
    BLE_Parse(Context mContext) {
        this.mContext = mContext;
        mPacket = "";
    }

    /**
     * CR and LF each end a line separately, so a CRLF ending yields the line and then a lone LF.
     * Decode reduces the lone LF to an empty string that matches no tag. Text after the last break
     * stays buffered, so a tag split across two chunks is still decoded as one line.
     */
    public void AddStr(byte[] bytes) {
        // Uses the platform default charset; bytes it cannot map become U+FFFD, which the PIN_CODE
        // branch removes.
        String str = new String(bytes);

        for(int i = 0; i < str.length(); i++) {
            mPacket += str.charAt(i);

            if(str.charAt(i) == '\n' || str.charAt(i) == '\r') {
                // The line still ends with its CR or LF here; Decode strips it.
                Decode(mPacket);
                mPacket = "";
            }
        }
    }

    /**
     * Handles only the first tag matched in chain order, so a line holding two tags updates one
     * field. The value is everything after the tag's first occurrence, and any text before the tag
     * is dropped: "xx[BATT]=12.4" gives "12.4". Because replace removes every copy of the tag,
     * "[BATT]=1[BATT]=2" gives "12".
     */
    private void Decode(String Packet) {
        // Removes the ANSI cursor-home plus clear-screen sequence that can precede a line in the
        // stream.
        Packet = Packet.replace("\033[1;1H\033[2J", "");
        Packet = Packet.replace("\r", "");
        Packet = Packet.replace("\n", "");
        String Data = "";

        // In the numeric branches, a parse failure makes catch put the old value into Data and
        // return. The finally block still runs and writes Data back, so the field is unchanged. On
        // success, finally stores the new text. Empty text throws, so it also keeps the old value.
        if(Packet.contains("[TOTAL_MILEAGE]=")) {
            // 총 주행거리
            Data = Packet.substring(Packet.indexOf("[TOTAL_MILEAGE]="), Packet.length());
            Data = Data.replace("[TOTAL_MILEAGE]=", "");

            try {
                // The parsed result is discarded; the call only validates. It also accepts forms
                // such as "NaN", "Infinity" or "3.5f", which are then stored as written.
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                // keep the previous value
                Data = this.TotalDriveMileage;
                return;
            }
            finally {
                this.TotalDriveMileage = Data;
            }
        }
        else if(Packet.contains("[VIN]=")) {
            // 차대번호
            Data = Packet.substring(Packet.indexOf("[VIN]="), Packet.length());
            Data = Data.replace("[VIN]=", "");

            // Shorter values are ignored; longer ones are kept whole, so a 20-character value is
            // stored as it is.
            if(Data.length() >= 17) {
                this.VIN = Data;
            }
        }
        else if(Packet.contains("[WEEK_MILEAGE]=")) {
            // 이번 주
            Data = Packet.substring(Packet.indexOf("[WEEK_MILEAGE]="), Packet.length());
            Data = Data.replace("[WEEK_MILEAGE]=", "");

            // Same validate-then-store pattern as TOTAL_MILEAGE, applied to the weekly mileage.
            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.ThisWeekDriveMileage;
                return;
            }
            finally {
                this.ThisWeekDriveMileage = Data;
            }
        }
        else if(Packet.contains("[TOTAL_MPG]=")) {
            // 총 연비
            Data = Packet.substring(Packet.indexOf("[TOTAL_MPG]="), Packet.length());
            Data = Data.replace("[TOTAL_MPG]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.AvgFuelMileage;
                return;
            }
            finally {
                this.AvgFuelMileage = Data;
            }
        }
        else if(Packet.contains("[WEEK_MPG]=")) {
            // 이번 주
            Data = Packet.substring(Packet.indexOf("[WEEK_MPG]="), Packet.length());
            Data = Data.replace("[WEEK_MPG]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.ThisWeekFuelMileage;
                return;
            }
            finally {
                this.ThisWeekFuelMileage = Data;
            }
        }
        else if(Packet.contains("[MONTH_MPG]=")) {
            // 이번 달
            Data = Packet.substring(Packet.indexOf("[MONTH_MPG]="), Packet.length());
            Data = Data.replace("[MONTH_MPG]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.ThisMonthFuelMileage;
                return;
            }
            finally {
                this.ThisMonthFuelMileage = Data;
            }
        }
        else if(Packet.contains("[TPMS-FL]=")) {
            // 타이어 공기압[Front Left]
            Data = Packet.substring(Packet.indexOf("[TPMS-FL]="), Packet.length());
            Data = Data.replace("[TPMS-FL]=", "");

            // The four TPMS branches differ only in tag and target field; each keeps its old value
            // when the text is not numeric.
            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.TPMS_FL;
                return;
            }
            finally {
                this.TPMS_FL = Data;
            }
        }
        else if(Packet.contains("[TPMS-FR]=")) {
            // 타이어 공기압[Front Right]
            Data = Packet.substring(Packet.indexOf("[TPMS-FR]="), Packet.length());
            Data = Data.replace("[TPMS-FR]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.TPMS_FR;
                return;
            }
            finally {
                this.TPMS_FR = Data;
            }
        }
        else if(Packet.contains("[TPMS-RL]=")) {
            // 타이어 공기압[Rear Left]
            Data = Packet.substring(Packet.indexOf("[TPMS-RL]="), Packet.length());
            Data = Data.replace("[TPMS-RL]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.TPMS_RL;
                return;
            }
            finally {
                this.TPMS_RL = Data;
            }
        }
        else if(Packet.contains("[TPMS-RR]=")) {
            // 타이어 공기압[Rear Right]
            Data = Packet.substring(Packet.indexOf("[TPMS-RR]="), Packet.length());
            Data = Data.replace("[TPMS-RR]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.TPMS_RR;
                return;
            }
            finally {
                this.TPMS_RR = Data;
            }
        }
        else if(Packet.contains("[BATT]=")) {
            // 배터리 전압
            Data = Packet.substring(Packet.indexOf("[BATT]="), Packet.length());
            Data = Data.replace("[BATT]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.BattVoltage;
                return;
            }
            finally {
                this.BattVoltage = Data;
            }
        }

        else if(Packet.contains("[FUEL]=")) {
            // 연료 게이지
            Data = Packet.substring(Packet.indexOf("[FUEL]="), Packet.length());
            Data = Data.replace("[FUEL]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                Data = this.FuelTank;
                return;
            }
            finally {
                this.FuelTank = Data;
            }
        }
        else if(Packet.contains("[DATETIME]=")) {
            // 시계
            Data = Packet.substring(Packet.indexOf("[DATETIME]="), Packet.length());
            // Stored with no validation, so an empty value clears the previous date-time text.
            Car_DateTime = Data.replace("[DATETIME]=", "");
        }
        else if(Packet.contains("[DOORLOCK]=")) {
            // 자동차 상태(도어 잠금 상태)
            Data = Packet.substring(Packet.indexOf("[DOORLOCK]="), Packet.length());
            Data = Data.replace("[DOORLOCK]=", "");
            // "0" sets the boolean to true (unlock), "1" (lock) and "2" set it to false. Any other
            // number such as "1.0" leaves the boolean as it was. Empty or non-numeric text keeps
            // the previous string.
            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Status_DoorLock;
            } finally {
                // Unlike the numeric branches there is no return here, so the mapping below always
                // runs. Both "1" and "2" give false, so the boolean cannot tell a locked state
                // from "2".
                Car_Status_DoorLock = Data;

                if(Car_Status_DoorLock.equals("2")) {
                    Car_Status_DoorLock_Data = false; // Unknown
                }
                else if(Car_Status_DoorLock.equals("0")) {
                    Car_Status_DoorLock_Data = true; // Unlock
                }
                else if(Car_Status_DoorLock.equals("1")) {
                    Car_Status_DoorLock_Data = false; // Lock
                }
            }
        }
        else if(Packet.contains("[HATCH]=")) {
            // 자동차 상태(해치 상태)
            Data = Packet.substring(Packet.indexOf("[HATCH]="), Packet.length());
            Data = Data.replace("[HATCH]=", "");
            // No return in catch: the previous string is reused and still passes through the empty
            // check and the mapping below.
            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Status_Hatch;
            } finally {
                // Data can be empty here only when the previous string was empty, because empty
                // input fails parsing and falls back to it; the empty case is then stored as "0".
                if(Data.equals("")) {
                    Car_Status_Hatch = "0";
                }
                else {
                    Car_Status_Hatch = Data;
                }

                // A value such as "2" is stored in the string but leaves the boolean as it was.
                if(Car_Status_Hatch.equals("0")) {
                    Car_Status_Hatch_Data = false; // Close
                }
                else if(Car_Status_Hatch.equals("1")) {
                    Car_Status_Hatch_Data = true; // Open
                }
            }
        }
        else if(Packet.contains("[WINDOW]=")) {
            // 자동차 상태(창문 상태)
            Data = Packet.substring(Packet.indexOf("[WINDOW]="), Packet.length());
            Data = Data.replace("[WINDOW]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Status_Window;
            } finally {
                if(Data.equals("")) {
                    Car_Status_Window = "0";
                }
                else {
                    Car_Status_Window = Data;
                }

                if(Car_Status_Window.equals("0")) {
                    Car_Status_Window_Data = false; // Close
                }
                else if(Car_Status_Window.equals("1")) {
                    Car_Status_Window_Data = true; // Open
                }
            }
        }
        else if(Packet.contains("[SUNROOF]=")) {
            // 자동차 상태(썬루프 상태)
            Data = Packet.substring(Packet.indexOf("[SUNROOF]="), Packet.length());
            Data = Data.replace("[SUNROOF]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Status_Sunroof;
            } finally {
                if(Data.equals("")) {
                    Car_Status_Sunroof = "0";
                }
                else {
                    Car_Status_Sunroof = Data;
                }

                if(Car_Status_Sunroof.equals("0")) {
                    Car_Status_Sunroof_Data = false; // Close
                }
                else if(Car_Status_Sunroof.equals("1")) {
                    Car_Status_Sunroof_Data = true; // Open
                }
            }
        }
        else if(Packet.contains("[RVS]=")) {
            // 자동차 상태(RVS 상태)
            Data = Packet.substring(Packet.indexOf("[RVS]="), Packet.length());
            Data = Data.replace("[RVS]=", "");
            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Status_RVS;
            } finally {
                // Same fallback as HATCH: a non-numeric value reuses the previous string, and an
                // empty result becomes "0" before the mapping.
                if(Data.equals("")) {
                    Car_Status_RVS = "0";
                }
                else {
                    Car_Status_RVS = Data;
                }

                if(Car_Status_RVS.equals("0")) {
                    Car_Status_RVS_Data = false; // OFF
                }
                else if(Car_Status_RVS.equals("1")) {
                    Car_Status_RVS_Data = true; // ON
                }
            }
        }
        else if(Packet.contains("[KEYON]=")) {
            // 자동차 상태 IGN
            Data = Packet.substring(Packet.indexOf("[KEYON]="), Packet.length());
            Data = Data.replace("[KEYON]=", "");
            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Status_IGN;
            } finally {
                // Same fallback as the other status tags; because the field starts at "1",
                // non-numeric input keeps the ignition marked on until a "0" arrives.
                if(Data.equals("")) {
                    Car_Status_IGN = "0";
                }
                else {
                    Car_Status_IGN = Data;
                }

                if(Car_Status_IGN.equals("0")) {
                    Car_Status_IGN_Data = false; // OFF
                }
                else if(Car_Status_IGN.equals("1")) {
                    Car_Status_IGN_Data = true; // ON
                }
            }
        }
        else if(Packet.contains("[SEED]=")) {
            // 원격 제어용 Seed
            Data = Packet.substring(Packet.indexOf("[SEED]="), Packet.length());
            Data = Data.replace("[SEED]=", "");
            // Any text is accepted, including non-numeric text; only an empty value is rewritten
            // to "0".
            if(Data.equals("")) {
                Car_Status_Seed = "0";
            }
            else {
                Car_Status_Seed = Data;
            }
        }
        else if(Packet.contains("[KEY]=")) {
            // 원격 제어용 Key
            Data = Packet.substring(Packet.indexOf("[KEY]="), Packet.length());
            Data = Data.replace("[KEY]=", "");
            if(Data.equals("")) {
                Car_Status_Key = "0";
            }
            else {
                Car_Status_Key = Data;
            }
        }
        else if(Packet.contains("[SEC]=")) {
            // 원격 제어용 보안 확인값
            Data = Packet.substring(Packet.indexOf("[SEC]="), Packet.length());
            Data = Data.replace("[SEC]=", "");
            if(Data.equals("")) {
                Car_Status_Security = "0";
            }
            else {
                Car_Status_Security = Data;
            }
        }
        else if(Packet.contains("[PIN_CODE]=")) {
            // 자동차 출고 시 PIN CODE
            Data = Packet.substring(Packet.indexOf("[PIN_CODE]="), Packet.length());
            Data = Data.replace("[PIN_CODE]=", "");
            // (char)65533 is U+FFFD, the Unicode replacement character that byte decoding inserts
            // for unmappable bytes; every copy is removed before the length check.
            Data = Data.replace("" + (char)65533, "");
            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_PinCode;
            } finally {
                // "12345" parses but has 5 characters and is ignored. After a parse failure Data
                // is the previous PIN, which already has 4 characters, so it is simply written
                // back.
                if(Data.length() == 4) {
                    Car_PinCode = Data;
                }
            }
        }
        else if(Packet.contains("[LOCKFOLDING]=")) {
            // 자동차 상태(자동접이 상태)
            Data = Packet.substring(Packet.indexOf("[LOCKFOLDING]="), Packet.length());
            Data = Data.replace("[LOCKFOLDING]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Func_LockFolding;
            } finally {
                // LOCKFOLDING starts as "". A first "[LOCKFOLDING]=abc" fails parsing, falls back
                // to "", and is stored as "0", which sets the boolean to false.
                if(Data.equals("")) {
                    Car_Func_LockFolding = "0";
                }
                else {
                    Car_Func_LockFolding = Data;
                }

                if(Car_Func_LockFolding.equals("0")) {
                    Car_Func_LockFolding_Data = false; // Off
                }
                else if(Car_Func_LockFolding.equals("1")) {
                    Car_Func_LockFolding_Data = true; // On
                }
            }
        }
        else if(Packet.contains("[AUTOWINDOWS]=")) {
            // 자동차 상태(자동 창문 닫힘 상태)
            Data = Packet.substring(Packet.indexOf("[AUTOWINDOWS]="), Packet.length());
            Data = Data.replace("[AUTOWINDOWS]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Func_AutoWindowClose;
            } finally {
                // Same fallback as LOCKFOLDING; this field also starts empty, so a first
                // non-numeric or empty value becomes "0".
                if(Data.equals("")) {
                    Car_Func_AutoWindowClose = "0";
                }
                else {
                    Car_Func_AutoWindowClose = Data;
                }

                if(Car_Func_AutoWindowClose.equals("0")) {
                    Car_Func_AutoWindowClose_Data = false; // Off
                }
                else if(Car_Func_AutoWindowClose.equals("1")) {
                    Car_Func_AutoWindowClose_Data = true; // On
                }
            }
        }
        else if(Packet.contains("[AUTOSUNROOF]=")) {
            // 자동차 상태(자동 선루프 닫힘 상태)
            Data = Packet.substring(Packet.indexOf("[AUTOSUNROOF]="), Packet.length());
            Data = Data.replace("[AUTOSUNROOF]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Func_AutoSunroofClose;
            } finally {
                if(Data.equals("")) {
                    Car_Func_AutoSunroofClose = "0";
                }
                else {
                    Car_Func_AutoSunroofClose = Data;
                }

                if(Car_Func_AutoSunroofClose.equals("0")) {
                    Car_Func_AutoSunroofClose_Data = false; // Off
                }
                else if(Car_Func_AutoSunroofClose.equals("1")) {
                    Car_Func_AutoSunroofClose_Data = true; // On
                }
            }
        }
        else if(Packet.contains("[REV_WINDOW]=")) {
            // 자동차 상태(자동 창문 열림 상태)
            Data = Packet.substring(Packet.indexOf("[REV_WINDOW]="), Packet.length());
            Data = Data.replace("[REV_WINDOW]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Func_AutoWindowOpen;
            } finally {
                if(Data.equals("")) {
                    Car_Func_AutoWindowOpen = "0";
                }
                else {
                    Car_Func_AutoWindowOpen = Data;
                }

                if(Car_Func_AutoWindowOpen.equals("0")) {
                    Car_Func_AutoWindowOpen_Data = false; // Off
                }
                else if(Car_Func_AutoWindowOpen.equals("1")) {
                    Car_Func_AutoWindowOpen_Data = true; // On
                }
            }
        }
        else if(Packet.contains("[RES_RVS_TIME]=")) {
            // RVS 예약 시간
            Data = Packet.substring(Packet.indexOf("[RES_RVS_TIME]="), Packet.length());
            Data = Data.replace("[RES_RVS_TIME]=", "");
            // Any other length, including an empty value, leaves the previous time; there is no
            // format check beyond the length.
            if(Data.length() == 8) {
                Car_Status_ReservedRVSTime = Data;
            }
        }
        else if(Packet.contains("[RES_RVS]=")) {
            // 자동차 상태(RVS 예약 상태)
            Data = Packet.substring(Packet.indexOf("[RES_RVS]="), Packet.length());
            Data = Data.replace("[RES_RVS]=", "");

            try {
                Float.parseFloat(Data);
            } catch (NumberFormatException e) {
                Data = Car_Func_RES_RVS;
            } finally {
                if(Data.equals("")) {
                    Car_Func_RES_RVS = "0";
                }
                else {
                    Car_Func_RES_RVS = Data;
                }

                if(Car_Func_RES_RVS.equals("0")) {
                    Car_Func_RES_RVS_Data = false; // Off
                }
                else if(Car_Func_RES_RVS.equals("1")) {
                    Car_Func_RES_RVS_Data = true; // On
                }
            }
        }
        else if(Packet.contains("[DTC]=")) {
            // 차량고장정보
            Data = Packet.substring(Packet.indexOf("[DTC]="), Packet.length());
            Data = Data.replace("[DTC]=", "");

            // At least 8 characters are needed for the fault code; shorter lines are dropped and
            // nothing is logged.
            if(Data.length() < 8) {
                return;
            }

            // The first 8 characters form the code. The date is the remaining text after every
            // copy of the code followed by a space is removed: "ABCDEFGH xyz" gives code
            // "ABCDEFGH" and date "xyz". With no space, as in "ABCDEFGHxyz", the date stays the
            // whole text.
            String PCode = Data.substring(0, 8);
            String Diag_Date = Data.replace(PCode + " ", "");
            DTCList tmpList;
            boolean isCopy = false;

            // Scans the whole shared list. An entry counts as a duplicate only when both code and
            // date match, so the same code with a new date is added again.
            for(int i = 0; i < Global.getInstance().DTC_List.size(); i++) {
                tmpList = Global.getInstance().DTC_List.get(i);

                if(tmpList.PCode.equals(PCode) && tmpList.Diag_Date.equals(Diag_Date)) {
                    isCopy = true;
                }
            }

            if(isCopy == false){
                tmpList = new DTCList();

                tmpList.Diag_Date = Diag_Date;
                tmpList.PCode = PCode;

                Global.getInstance().DTC_List.add(tmpList);

                Log.i("CarFriend-DTC", "단말기로 부터 읽은 차량고장정보를 버퍼에 저장" + PCode);
            }
            else {
                Log.i("CarFriend-DTC", "단말기로 부터 읽은 차량고장정보가 중복임." + PCode);
            }
        }
        else if(Packet.contains("[IN_TEMP]=")) {
            // 실내온도(난방 쿨러) 0단계일 때 값은 -40
            Data = Packet.substring(Packet.indexOf("[IN_TEMP]="), Packet.length());
            Data = Data.replace("[IN_TEMP]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                // Plain return with no finally, so a non-numeric value leaves InsideTemp as it
                // was.
                return;
            }

            // Uses contains, not equals, so "-40.0" or "-400" also become the fixed text. After
            // that InsideTemp is no longer numeric.
            if(Data.contains("-40")) {
                InsideTemp = "없음";
            }
            else {
                InsideTemp = Data;
            }
        }
        else if(Packet.contains("[DRIVEABLE]=")) {
            // 운행 가능 상태
            Data = Packet.substring(Packet.indexOf("[DRIVEABLE]="), Packet.length());
            Data = Data.replace("[DRIVEABLE]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                return;
            }

            // Any parseable value is stored, including numbers other than 0 and 1.
            this.Driveable = Data;
        }
        else if(Packet.contains("[ENGINE_RUN]=")) {
            // 엔진 작동 상태
            Data = Packet.substring(Packet.indexOf("[ENGINE_RUN]="), Packet.length());
            Data = Data.replace("[ENGINE_RUN]=", "");

            try {
                Float.parseFloat(Data);
            }
            catch (NumberFormatException e)
            {
                return;
            }

            // Stored before the transition checks, so other numeric values such as "2" update
            // EngineRun but leave needToSendDriveInfo unchanged.
            this.EngineRun = Data;

            // A "1" marks a trip as running and makes the next "0" eligible to queue a record.
            if(EngineRun.equals("1")) {
                // 주행시작됨
                needToSendDriveInfo = false;
            }
            else if(EngineRun.equals("0") == true) {
                // Only the first "0" after a "1" can queue a record; later "0" lines find the flag
                // already true.
                if(needToSendDriveInfo == false) {
                    // A stop time containing this dash pattern skips the record and leaves the
                    // flag false, so a later "0" arriving after a new LAST_STOP can still queue
                    // the trip.
                    if(!Car_Stop_Time.contains("----/--/--")) {
                        // 주행 완료됨
                        DTGList list = new DTGList();

                        // Copies whatever LAST_* values were last received, so those lines must
                        // come before ENGINE_RUN=0. Otherwise the record holds empty text or the
                        // previous trip's values.
                        list.Start_Time = Car_Start_Time;
                        list.Stop_Time = Car_Stop_Time;
                        list.MPG = Car_This_FuelMileage;
                        list.Mileage = Car_This_DriveMileage;

                        // Added to the list shared through Global.getInstance(), the same holder
                        // that collects fault codes above.
                        Global.getInstance().DTG_List.add(list);
                        Log.i("CarFriend-Main", "단말기로 부터 읽은 차량운행정보를 버퍼에 저장");
                        Log.i("CarFriend-Main", Car_Start_Time);
                        Log.i("CarFriend-Main", Car_Stop_Time);
                        needToSendDriveInfo = true;
                    }
                }
            }
        }
        else if(Packet.contains("[ERROR]=")) {
            // 에러 코드
            Error = Packet.substring(Packet.indexOf("[ERROR]="), Packet.length());
            // The error code, firmware version, remaining RVS count and LAST_* values are stored
            // as raw text with no validation, so an empty value clears them.
            Error = Error.replace("[ERROR]=", "");
        }
        else if(Packet.contains("[FW_VERSION]=")) {
            // 펌웨어 버전
            FirmwareVersion = Packet.substring(Packet.indexOf("[FW_VERSION]="), Packet.length());
            FirmwareVersion = FirmwareVersion.replace("[FW_VERSION]=", "");
        }
        else if(Packet.contains("[REMAIN_RVS]=")) {
            // Replaces the default "2" with whatever text follows the tag, numeric or not.
            Car_RemainRVS = Packet.substring(Packet.indexOf("[REMAIN_RVS]="), Packet.length());
            Car_RemainRVS = Car_RemainRVS.replace("[REMAIN_RVS]=", "");
        }
        else if(Packet.contains("[LAST_START]=")) {
            // Read by the ENGINE_RUN branch when it builds a trip record, so its latest value is
            // the one queued.
            Car_Start_Time = Packet.substring(Packet.indexOf("[LAST_START]="), Packet.length());
            Car_Start_Time = Car_Start_Time.replace("[LAST_START]=", "");
        }
        else if(Packet.contains("[LAST_STOP]=")) {
            Car_Stop_Time = Packet.substring(Packet.indexOf("[LAST_STOP]="), Packet.length());
            Car_Stop_Time = Car_Stop_Time.replace("[LAST_STOP]=", "");
        }
        else if(Packet.contains("[LAST_DRIVE_MILEAGE]=")) {
            Car_This_DriveMileage = Packet.substring(Packet.indexOf("[LAST_DRIVE_MILEAGE]="), Packet.length());
            Car_This_DriveMileage = Car_This_DriveMileage.replace("[LAST_DRIVE_MILEAGE]=", "");
        }
        else if(Packet.contains("[LAST_FUEL_MILEAGE]=")) {
            // Becomes the MPG of the next queued trip record.
            Car_This_FuelMileage = Packet.substring(Packet.indexOf("[LAST_FUEL_MILEAGE]="), Packet.length());
            Car_This_FuelMileage = Car_This_FuelMileage.replace("[LAST_FUEL_MILEAGE]=", "");
        }
    }
}
