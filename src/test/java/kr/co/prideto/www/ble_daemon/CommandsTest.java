/*
 * Sends remote commands over the broker the way the server would, through LiveCar.command. Each
 * test checks the text answer the app publishes back and what the app uploads to WebServer. The
 * tests group commands by how Global answers them: after reading the car's state, after the car
 * confirms a change, at once, or with a failure. An answer is one string holding several
 * "[TAG]=value" parts, so has checks for substrings rather than full equality.
 */
package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote commands from the server, grouped by the path each takes in Global, and the uploads they cause. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends LiveCar {

    /**
     * The whole answer is the failure message, so a missing part shows what came back instead.
     */
    private static void has(String answer, String... parts) {
        for (String part : parts) assertTrue(answer, answer.contains(part));
    }

    @Test
    public void stateReportsTheCarAndThePhoneAndUploadsTheCar() throws Exception {
        startWithCar();
        // -90 is reported as level 3 of 4, which the answer gives as [RPT_ANT]=75, that is 3/4 as
        // a percentage.
        host.setSignal(-90); // level 3 of 4
        dongle.dtcs.add("P0301000 2026-12-01");
        dongle.dtcs.add("P0420000 2026-12-02");
        String state = command("[STATE]=1!");
        has(state, "[OK]=명령 성공", "[RPT_VERSION]=v3.8.1", "[RPT_BATTERY]=80", "[RPT_ANT]=75", "[FW_VERSION]=2.1.4",
                "[TOTAL_MILEAGE]=35120.0", "[BATT]=12.6", "[DOORLOCK]=0", "[VIN]=KMHEU41DBHA000001", "[IN_TEMP]=21.0",
                "[REMAIN_RVS]=2", "[BLE_ON]=연결됨");
        // The answer text is uploaded unchanged as SetLteResultCommand, and GetLteCommandOK is
        // sent once.
        assertEquals(state, serverGot("SetLteResultCommand", 1).get(0).get("Cmd"));
        assertEquals(1, serverGot("GetLteCommandOK", 1).size());
        assertEquals("12.5", serverGot("SetAvgFuelMileage", 1).get(0).get("FuelMileage"));
        assertEquals("35120.0", serverGot("SetTotalDriveMileage", 1).get(0).get("DriveMileage"));
        assertEquals("11.9", serverGot("AddFuelMileage", 1).get(0).get("FuelMileage"));
        assertEquals("120.0", serverGot("AddDriveMileage", 1).get(0).get("DriveMileage"));
        assertEquals(dongle.vin, serverGot("SetVIN", 1).get(0).get("VIN"));
        // The trouble codes read with it reach the server once each.
        List<Map<String, String>> dtcs = serverGot("AddDTC", 2);
        assertEquals("[P0301000 2026-12-01, P0420000 2026-12-02]", dtcs.stream()
                .map(d -> d.get("DTC") + " " + d.get("Diag_Date")).sorted().collect(Collectors.toList()).toString());
        // Three more seconds must bring no repeat upload of the same codes.
        host.run(3000);
        assertEquals(2, server.received("AddDTC").size());
    }

    @Test
    public void commandsTheCarConfirmsAnswerWithItsNewState() throws Exception {
        startWithCar();
        // The new state reads 2 (unlocked) after an unlock command and 0 (locked) after a lock
        // command.
        has(command("[DOORLOCK]=0!"), "[OK]=명령 성공", "[DOORLOCK]=2");
        has(command("[DOORLOCK]=1!"), "[OK]=명령 성공", "[DOORLOCK]=0");
        has(command("[WINDOW]=1!"), "[OK]=명령 성공", "[WINDOW]=1");
        has(command("[RES_RVS]=1!"), "[OK]=명령 성공", "[RES_RVS]=1");
        has(command("[RES_RVS_TIME]=06:45:00!"), "[OK]=명령 성공", "[RES_RVS_TIME]=06:45:00");
        has(command("[LOCKFOLDING]=1!"), "[OK]=명령 성공", "[LOCKFOLDING]=1");
        has(command("[REV_WINDOW]=1!"), "[OK]=명령 성공", "[REV_WINDOW]=1");
        has(command("[AUTOSUNROOF]=1!"), "[OK]=명령 성공", "[AUTOSUNROOF]=1");
        has(command("[AUTOWINDOWS]=0!"), "[OK]=명령 성공", "[AUTOWINDOWS]=0");
        // After the second door command the dongle holds "0", its locked state.
        assertEquals("2 1 1 06:45:00 1 1 1 0", String.join(" ", dongle.doorLock.equals("0") ? "2" : "?", dongle.window,
                dongle.resRvs, dongle.resRvsTime, dongle.lockFolding, dongle.revWindow, dongle.autoSunroof, dongle.autoWindows));

        // A remote start and stop is a trip, uploaded with its cost.
        has(command("[RVS]=1!"), "[OK]=명령 성공", "[ENGINE_RUN]=1", "[REMAIN_RVS]=1");
        // A 14-unit trip at 14 to the unit; the stop then uploads it as AddDTGInfo with the saved
        // vehicle name.
        dongle.drive(14, 14);
        has(command("[RVS]=0!"), "[OK]=명령 성공", "[ENGINE_RUN]=0");
        Map<String, String> trip = serverGot("AddDTGInfo", 1).get(0);
        assertEquals("14.0 14.0 1400 SONATA", trip.get("Mileage") + " " + trip.get("MPG") + " " + trip.get("Cost")
                + " " + trip.get("Car_Model"));
        // Nine setting commands plus the remote start and stop make 11 uploaded answers.
        assertEquals(11, serverGot("SetLteResultCommand", 11).size());
    }

    @Test
    public void commandsWithoutAConfirmationAnswerAtOnce() throws Exception {
        startWithCar();
        has(command("[HATCH]=1!"), "[OK]=명령 성공", "[HATCH]=1");
        // The horn answer still carries the remaining starts and the engine state; the dongle
        // counts one press.
        has(command("[HORN]=1!"), "[OK]=명령 성공", "[REMAIN_RVS]=2", "[ENGINE_RUN]=0");
        assertEquals(1, dongle.horns);
    }

    @Test
    public void aRefusedRemoteStartFailsWhenItsChecksRunOut() throws Exception {
        startWithCar();
        dongle.remainRvs = 0;
        // With no starts left, the answer carries the failure, REMAIN_RVS=0 and the limit text,
        // and the engine stays off.
        has(command("[RVS]=1!"), "[FAIL]=명령 실패", "[REMAIN_RVS]=0", "2회의 원격시동 횟수 초과");
        assertEquals("0", dongle.engine);
    }

    @Test
    public void thePinChangesOnlyWithTheOldPin() throws Exception {
        startWithCar();
        // A wrong old pin is refused; the error part names the pin the car still holds.
        has(command("[SET_PIN_CODE]=9999 4321!"), "[FAIL]=명령 실패", "[ERROR]=PINCODE 1234", "핀코드가 틀립니다.");
        assertEquals("1234", dongle.pin);
        // With the right old pin the change reaches the dongle, the server as SetPinNo, and
        // Global.
        has(command("[SET_PIN_CODE]=1234 4321!"), "[OK]=명령 성공", "[PIN_CODE]=4321");
        assertEquals("4321", dongle.pin);
        assertEquals("4321", serverGot("SetPinNo", 1).get(0).get("Pin"));
        assertEquals("4321", g.m_User_PinNo);
    }

    @Test
    public void withTheLinkDownCommandsFailAndUnknownOnesResetTheServer() throws Exception {
        startWithCar();
        // With advertising off the dropped link cannot come back, so the command fails and the
        // lock is unchanged.
        dongle.advertising = false;
        dongle.dropLink();
        assertTrue(host.runUntil(() -> !g.m_bConnected, 5000));
        has(command("[DOORLOCK]=1!"), "[FAIL]=명령 실패", "블루투스 연결이 끊어져있습니다");
        assertEquals("0", dongle.doorLock);

        dongle.advertising = true;
        assertTrue(host.runUntil(() -> g.m_bConnected, 15000));
        // Published directly rather than through command(), which would wait for an answer; the
        // check here is the InitLTE upload that follows.
        remote.publish("CARFRIENDS/TO_MODEM/" + stubs.Host.DEVICE_ID, "[PING]=1!".getBytes(), 1, false);
        assertEquals(1, serverGot("InitLTE", 1).size());
        assertTrue(host.runUntil(() -> "READY".equals(g.m_Res_InitLTE), 5000));
    }
}
