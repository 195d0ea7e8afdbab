/*
 * Feeds text straight into BLE_Parse.AddStr and checks the fields it fills, with no service or
 * dongle involved. Each line is "[TAG]=value" ended by CR LF. Depending on checks of form and
 * length, each value is kept, replaced by a default, or ignored. Trouble codes and finished trips
 * go into Global's DTC_List and DTG_List. Global is one shared instance, so setUp empties both
 * lists before every test.
 */
package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleParseTest {
    private BLE_Parse parse;
    /**
     * Both lists are fields of the shared Global, so these references see what the parser adds.
     */
    private final List<DTCList> dtcs = Global.getInstance().DTC_List;
    private final List<DTGList> trips = Global.getInstance().DTG_List;

    @Before
    public void setUp() {
        // A new parser for each test, so its fields start from their defaults.
        parse = new BLE_Parse(RuntimeEnvironment.getApplication());
        // Entries from an earlier test would otherwise stay in the shared lists.
        dtcs.clear();
        trips.clear();
    }

    private void feed(String... lines) {
        // The CR LF ends each line; AddStr only acts on a line once its end has arrived.
        for (String line : lines) parse.AddStr((line + "\r\n").getBytes());
    }

    @Test
    public void readsEveryTagItKnows() {
        feed("[TOTAL_MILEAGE]=35120.5", "[VIN]=KMHEU41DBHA000001", "[WEEK_MILEAGE]=120", "[TOTAL_MPG]=12.5",
                "[WEEK_MPG]=11.9", "[MONTH_MPG]=12.2", "[TPMS-FL]=35", "[TPMS-FR]=36", "[TPMS-RL]=33", "[TPMS-RR]=34",
                "[BATT]=12.6", "[FUEL]=55", "[DATETIME]=2026-12-17 09:00:00", "[HATCH]=1", "[WINDOW]=1",
                "[SUNROOF]=1", "[RVS]=1", "[KEYON]=0", "[SEED]=A1", "[KEY]=B2", "[SEC]=1", "[PIN_CODE]=4321",
                "[LOCKFOLDING]=1", "[AUTOWINDOWS]=1", "[AUTOSUNROOF]=1", "[REV_WINDOW]=1", "[RES_RVS_TIME]=07:30:00",
                "[RES_RVS]=1", "[IN_TEMP]=21.5", "[DRIVEABLE]=1", "[ERROR]=PINCODE", "[FW_VERSION]=2.1.4",
                "[REMAIN_RVS]=1", "[LAST_START]=2026-12-17 08:00:00", "[LAST_STOP]=2026-12-17 08:30:00",
                "[LAST_DRIVE_MILEAGE]=14.2", "[LAST_FUEL_MILEAGE]=13.1");
        assertEquals("35120.5", parse.TotalDriveMileage);
        assertEquals("KMHEU41DBHA000001", parse.VIN);
        assertEquals("120", parse.ThisWeekDriveMileage);
        assertEquals("12.5", parse.AvgFuelMileage);
        assertEquals("11.9", parse.ThisWeekFuelMileage);
        assertEquals("12.2", parse.ThisMonthFuelMileage);
        assertEquals("35 36 33 34", parse.TPMS_FL + " " + parse.TPMS_FR + " " + parse.TPMS_RL + " " + parse.TPMS_RR);
        assertEquals("12.6", parse.BattVoltage);
        assertEquals("55", parse.FuelTank);
        assertEquals("2026-12-17 09:00:00", parse.Car_DateTime);
        assertTrue(parse.Car_Status_Hatch_Data && parse.Car_Status_Window_Data && parse.Car_Status_Sunroof_Data);
        assertTrue(parse.Car_Status_RVS_Data);
        // [KEYON]=0 clears the ignition flag; [SEED], [KEY] and [SEC] fill their own fields.
        assertFalse(parse.Car_Status_IGN_Data);
        assertEquals("A1 B2 1", parse.Car_Status_Seed + " " + parse.Car_Status_Key + " " + parse.Car_Status_Security);
        assertEquals("4321", parse.Car_PinCode);
        assertTrue(parse.Car_Func_LockFolding_Data && parse.Car_Func_AutoWindowClose_Data
                && parse.Car_Func_AutoSunroofClose_Data && parse.Car_Func_AutoWindowOpen_Data && parse.Car_Func_RES_RVS_Data);
        assertEquals("07:30:00", parse.Car_Status_ReservedRVSTime);
        assertEquals("21.5", parse.InsideTemp);
        assertEquals("1", parse.Driveable);
        assertEquals("PINCODE", parse.Error);
        assertEquals("2.1.4", parse.FirmwareVersion);
        assertEquals("1", parse.Car_RemainRVS);
        assertEquals("2026-12-17 08:00:00 2026-12-17 08:30:00 14.2 13.1", parse.Car_Start_Time + " "
                + parse.Car_Stop_Time + " " + parse.Car_This_DriveMileage + " " + parse.Car_This_FuelMileage);
    }

    @Test
    public void numbersAreKeptOrRefusedAndLengthsChecked() {
        feed("[BATT]=12.4", "[BATT]=low", "[TOTAL_MILEAGE]=", "[FUEL]=1e2", "[VIN]=KMHEU41DBHA", "[PIN_CODE]=12345",
                "[RES_RVS_TIME]=7:30", "[IN_TEMP]=warm", "[DRIVEABLE]=yes", "[ENGINE_RUN]=on", "[HATCH]=open");
        // "low" is refused, so the 12.4 read just before stays.
        assertEquals("12.4", parse.BattVoltage);
        // An empty value stores "-1".
        assertEquals("-1", parse.TotalDriveMileage);
        // "1e2" is kept as sent.
        assertEquals("1e2", parse.FuelTank);
        // An 11-character VIN is refused for its length and stored as "unknown".
        assertEquals("unknown", parse.VIN);
        // A five-digit pin gives "9999".
        assertEquals("9999", parse.Car_PinCode);
        // "7:30" does not match the hh:mm:ss form, so the time falls back to "00:00".
        assertEquals("00:00", parse.Car_Status_ReservedRVSTime);
        assertEquals("", parse.InsideTemp);
        // A word for DRIVEABLE stores "0", while "on" for ENGINE_RUN reads as running ("1").
        assertEquals("0", parse.Driveable);
        assertEquals("1", parse.EngineRun);
        assertEquals("0", parse.Car_Status_Hatch);

        // The U+FFFD characters around the pin are dropped, leaving 1234; a temperature of -40 is
        // shown as the "none" text.
        feed("[PIN_CODE]=\uFFFD1234\uFFFD", "[IN_TEMP]=-40", "[AUTOSUNROOF]=x");
        assertEquals("1234", parse.Car_PinCode);
        assertEquals("없음", parse.InsideTemp);
        // A field that starts empty stores "0" on its first bad value.
        assertEquals("0", parse.Car_Func_AutoSunroofClose);
    }

    @Test
    public void doorLockZeroSetsTheFlagOneAndTwoClearIt() {
        // 0 is locked and sets the flag; 1 and 2 both clear it.
        feed("[DOORLOCK]=0");
        assertTrue(parse.Car_Status_DoorLock_Data);
        feed("[DOORLOCK]=1");
        assertFalse(parse.Car_Status_DoorLock_Data);
        assertEquals("1", parse.Car_Status_DoorLock);
        feed("[DOORLOCK]=0");
        feed("[DOORLOCK]=2");
        assertFalse(parse.Car_Status_DoorLock_Data);
        // "?" is refused, so the 2 read before stays.
        feed("[DOORLOCK]=?");
        assertEquals("2", parse.Car_Status_DoorLock);
    }

    @Test
    public void linesMayArriveInPiecesAfterAScreenClear() {
        // A tag split across two reads is joined; a lone "\n" also ends a line.
        parse.AddStr("[BA".getBytes());
        // The ESC[1;1H and ESC[2J screen sequences are dropped. [FUEL] only parses once the later
        // "\r" ends its line, so FuelTank first keeps its "0" default.
        parse.AddStr("TT]=11.9\n\u001b[1;1H\u001b[2J[FUEL]=40".getBytes());
        assertEquals("11.9", parse.BattVoltage);
        assertEquals("0", parse.FuelTank);
        parse.AddStr("\r".getBytes());
        assertEquals("40", parse.FuelTank);
    }

    @Test
    public void troubleCodesAreBufferedWithoutDuplicates() {
        // A code read twice with the same date is kept once and with a new date is kept again; the
        // short "P04200" is dropped, which leaves 3.
        feed("[DTC]=P0301000 2026-12-01", "[DTC]=P0301000 2026-12-01", "[DTC]=P0301000 2026-12-02",
                "[DTC]=P0420000 2026-12-01", "[DTC]=P04200");
        assertEquals(3, dtcs.size());
        assertEquals("P0301000", dtcs.get(0).PCode);
        assertEquals("2026-12-01", dtcs.get(0).Diag_Date);
        assertEquals("2026-12-02", dtcs.get(1).Diag_Date);
        assertEquals("P0420000", dtcs.get(2).PCode);
    }

    @Test
    public void aTripIsSavedWhenTheEngineStops() {
        // A stop with no run before it saves no trip.
        feed("[ENGINE_RUN]=0");
        assertTrue(trips.isEmpty());
        // Only the change from running to stopped saves a trip, so the second ENGINE_RUN=0 adds
        // none.
        feed("[ENGINE_RUN]=1", "[LAST_START]=2026-12-17 08:00:00", "[LAST_STOP]=2026-12-17 08:30:00",
                "[LAST_DRIVE_MILEAGE]=14.2", "[LAST_FUEL_MILEAGE]=13.1", "[ENGINE_RUN]=0", "[ENGINE_RUN]=0");
        assertEquals(1, trips.size());
        DTGList trip = trips.get(0);
        // MPG comes from LAST_FUEL_MILEAGE and Mileage from LAST_DRIVE_MILEAGE.
        assertEquals("2026-12-17 08:00:00 2026-12-17 08:30:00 13.1 14.2",
                trip.Start_Time + " " + trip.Stop_Time + " " + trip.MPG + " " + trip.Mileage);
    }

    @Test
    public void aStopTimePlaceholderHoldsTheTripUntilItIsReal() {
        // A stop time made of dashes holds the trip back and leaves needToSendDriveInfo false.
        feed("[ENGINE_RUN]=1", "[LAST_STOP]=----/--/-- --:--:--", "[ENGINE_RUN]=0");
        assertTrue(trips.isEmpty());
        assertFalse(parse.needToSendDriveInfo);
        // Once a real stop time has arrived, the next ENGINE_RUN=0 saves the held trip.
        feed("[LAST_STOP]=2026-12-17 08:30:00", "[ENGINE_RUN]=0");
        assertEquals(1, trips.size());
        assertEquals("2026-12-17 08:30:00", trips.get(0).Stop_Time);
    }
}
