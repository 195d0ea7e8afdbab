/*
 * Runs the whole app through LiveCar's Host, WebServer and CarDongle to check the alerts the
 * service uploads and the remaining public calls on Global. Each test first sets preferences or
 * host readings, then launches. Uploads and car replies arrive on other threads, so every check
 * waits through serverGot or host.runUntil and then compares the text the server received.
 */
package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's alerts, and the other calls the app offers, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends LiveCar {

    @Test
    public void theRepeatersLowAndHotBatteryAreAlerted() {
        // A 5 percent level and 45.0 degrees cross the level and temperature thresholds together,
        // so two AddLowBatteryAlert uploads are awaited, one for each text.
        host.setBattery(5, 45.0f);
        host.launch();
        List<Map<String, String>> alerts = serverGot("AddLowBatteryAlert", 2);
        assertTrue(alerts.stream().anyMatch(a -> a.get("Volt").startsWith("중계기 베터리 잔량 알림. 현재 5.0 %")));
        assertTrue(alerts.stream().anyMatch(a -> a.get("Volt").startsWith("중계기 베터리 과열 알림. 베터리가 45.0 도")));
        // The answer field must become all digits, which only the server's reply gives; a pending
        // marker would not match.
        assertTrue(host.runUntil(() -> g.m_Res_AddLowBatteryAlert.matches("\\d+"), 5000));
    }

    @Test
    public void aLowCarBatteryIsAlertedAfterFiveReadingsUnderTheSavedThreshold() {
        // Saved before launch so the service starts with 11.8; the 11.5 reported later falls under
        // it.
        host.app.getSharedPreferences("pref", 0).edit().putFloat("LowBattAlertThreshold", 11.8f).commit();
        startWithCar();
        // Three seconds of the dongle's usual readings must bring no alert.
        host.run(3000);
        assertTrue(server.received("AddLowBatteryAlert").isEmpty());
        dongle.report("[BATT]=11.5");
        String alert = serverGot("AddLowBatteryAlert", 1).get(0).get("Volt");
        assertEquals("차량 배터리 저전압 알림. 11.5 v 이하 감지", alert);
        assertFalse(g.m_bUseShockAlert);
    }

    @Test
    public void aKnockOnTheParkedCarIsAlertedOnceInTenSecondsWithTheHorn() {
        // The sensitivity is stored in tenths, so 35 means 3.5: a jolt of 3 stays under it and one
        // of 8 goes over.
        host.app.getSharedPreferences("pref", 0).edit().putBoolean("bUseShockAlertHorn", true)
                .putInt("SensitiveShock", 35).commit();
        startWithCar();
        dongle.report("[DOORLOCK]=2"); // unlocked: the phone settles in its holder
        host.run(300);
        // Gravity alone on z is the resting reading taken while the phone sits in its holder.
        host.accelerate(0, 0, 9.8f);
        host.run(100);
        dongle.report("[DOORLOCK]=0"); // parked and locked, engine and ignition off
        host.run(300);
        host.accelerate(3, 0, 9.8f); // under the sensitivity of 3.5
        host.run(100);
        host.accelerate(0, 0, 9.8f);
        host.run(1000);
        assertTrue(server.received("AddShockAlert").isEmpty());

        // 8 is above 3.5, so one alert is sent carrying the strength as 8.0.
        host.accelerate(8, 0, 9.8f);
        host.run(100);
        host.accelerate(0, 0, 9.8f);
        assertEquals("차량에서 충격이 감지되었습니다. 강도 8.0", serverGot("AddShockAlert", 1).get(0).get("Shock"));
        // With bUseShockAlertHorn saved, the alert also sends [PANIC]=1! to the dongle.
        assertTrue(host.runUntil(() -> dongle.received.contains("[PANIC]=1!"), 3000));
        // Two more seconds, still inside the ten-second window, must add no second upload.
        host.run(2000);
        assertEquals(1, server.received("AddShockAlert").size());
    }

    @Test
    public void theOtherPublicCallsReachTheCarAndTheServer() throws Exception {
        startWithCar();
        g.Set_Car_Config_SeedKey("A1B2");
        // Sent without waiting, so the ignition command has to queue behind the seed-key write.
        g.Set_Car_Act_IGN_On(true); // while the first write waits for its response
        assertTrue(host.runUntil(() -> g.BLE.mParse.Car_Status_Key.equals("A1B2"), 3000));
        assertTrue(host.runUntil(() -> g.BLE.mParse.Car_Status_IGN_Data && dongle.keyOn.equals("1"), 3000));
        // Set before asking, so the reply the parser reads is 1.
        dongle.remainRvs = 1;
        g.Get_RVS_Remain();
        assertTrue(host.runUntil(() -> g.BLE.mParse.Car_RemainRVS.equals("1"), 5000));
        g.Set_Car_Reset();
        assertTrue(host.runUntil(() -> dongle.received.contains("[RESET]=1!"), 3000));

        answers.clear();
        g.Set_LTE_Car_Act_SunroofOpen(true);
        assertTrue(host.runUntil(() -> !answers.isEmpty(), 10000));
        assertEquals("[OK]=명령 성공", answers.take());
        assertEquals("1", dongle.sunroof);

        // Module_SendDebugPacket uploads the log after a space, then empties Packet_Log.
        g.BLE.mParse.Packet_Log = "x".repeat(128);
        host.service.get().Module_SendDebugPacket();
        assertTrue(serverGot("SetDebugPacket", 1).get(0).get("Packet").endsWith(" " + "x".repeat(128)));
        assertEquals("", g.BLE.mParse.Packet_Log);

        // Reconnect first drops the link; the longer wait then covers the rescan and relink.
        g.BLE.Reconnect();
        assertTrue(host.runUntil(() -> !g.m_bConnected, 3000));
        assertTrue("relinked", host.runUntil(() -> g.m_bConnected, 15000));
    }
}
