/*
 * Checks the login page and Global's server calls against WebServer, starting from a phone with no
 * saved login. logIn fills the page's ID and password fields and clicks login, and message reads
 * the latest dialog's text so each outcome can be matched. The last two tests call Global directly
 * after Init. They check that the session cookie saved under "cookies" goes back with later calls,
 * and that each server call's answer lands in its m_Res_ field.
 */
package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Host host;
    private WebServer server;
    private SharedPreferences pref;
    private final Global g = Global.getInstance();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.startServer();
        host.startBroker();
        // The same "pref" file that MainActivity and the cookie interceptors read.
        pref = host.app.getSharedPreferences("pref", 0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void logIn(String id, String password) {
        // With no NewUser saved, MainActivity shows the login page.
        FragmentActivity page = (FragmentActivity) host.launch();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MemberLoginPage);
        ((TextView) page.findViewById(R.id.editText_ID)).setText(id);
        ((TextView) page.findViewById(R.id.editText_Password)).setText(password);
        page.findViewById(R.id.Button_Login_OK).performClick();
    }

    private String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog, it is closed, or it has no standard message view, so
        // runUntil keeps polling.
        if (d == null || !d.isShowing() || d.findViewById(android.R.id.message) == null) return "";
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sampleAccountLogsInAndEndsOnTheStatusScreen() {
        logIn("demo", "demo1234");
        // A successful login ends back on MainActivity with A_01_01 in the container.
        assertTrue(host.runUntil(() -> host.activity.get() instanceof MainActivity
                && ((MainActivity) host.activity.get()).getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container) instanceof A_01_01, 15000));
        // The account's data fetched after login is saved, and NewUser=NO makes later launches
        // skip the login page.
        assertEquals("NO", pref.getString("NewUser", ""));
        assertEquals("demo", pref.getString("m_User_Nick", ""));
        assertEquals("demo1234", pref.getString("m_User_Pass", ""));
        assertEquals("SONATA", pref.getString("m_User_VehicleName", ""));
        assertEquals("KMHEU41DBHA000001", pref.getString("m_User_VIN", ""));
        assertEquals("35120", pref.getString("m_User_TotalMileage", ""));
        assertEquals("12.5", pref.getString("m_User_AvgFuelMileage", ""));
        assertEquals("1234", pref.getString("m_User_PinNo", ""));
    }

    @Test
    public void aWrongPasswordIsTold() {
        logIn("demo", "wrong");
        assertTrue(host.runUntil(() -> message().equals("아이디 또는 비밀번호가 틀렸습니다."), 10000));
        // A failed login leaves NewUser unset, so the next launch shows the login page again.
        assertFalse(pref.contains("NewUser"));
    }

    @Test
    public void withTheServerDownTheLoginFails() throws Exception {
        // The port is bound and then closed by try-with-resources, so ServerURL points at a port
        // nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            host.setPref("ServerURL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        logIn("demo", "demo1234");
        assertTrue(host.runUntil(() -> message().equals("로그인에 실패되었습니다."), 15000));
        assertFalse(pref.contains("NewUser"));
    }

    @Test
    public void noAnswerWithTheUserInfoIsTold() throws Exception {
        logIn("demo", "demo1234");
        // The looper stands still meanwhile, so the page has not yet asked for the user info.
        for (int i = 0; i < 500 && !g.m_Res_LoginStatus.equals("LOGIN_OK"); i++) Thread.sleep(10);
        server.stop();
        assertTrue(host.runUntil(() -> message().startsWith("사용자 정보를 가져오는데 실패했습니다."), 15000));
        MemberLoginPage page = (MemberLoginPage) ((FragmentActivity) host.activity.get()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The progress dialog is closed when fetching the user info fails.
        assertFalse(page.mDialog.isShowing());
        assertFalse(pref.contains("NewUser"));
    }

    @Test
    public void theSessionCookieCarriesTheLoginToTheDatabase() {
        g.Init(host.app);
        g.m_User_Nick = "demo";
        g.m_User_Pass = "demo1234";
        g.Login();
        assertTrue(host.runUntil(() -> g.m_Res_LoginStatus.equals("LOGIN_OK"), 5000));
        // Only the name=value part of the cookie is kept, and it carries PHPSESSID.
        assertTrue(pref.getStringSet("cookies", null).iterator().next().startsWith("PHPSESSID="));
        g.GetUserInfo();
        assertTrue(host.runUntil(() -> g.m_Res_GetUserInfo.equals("OK"), 5000));
        assertEquals("demo", server.received("GetUserInfo").get(0).get("Account"));

        // Without the saved cookie the request carries no session, and the server sees an empty
        // Account.
        pref.edit().remove("cookies").commit();
        g.GetUserInfo();
        assertTrue(host.runUntil(() -> server.received("GetUserInfo").size() == 2, 5000));
        assertEquals("", server.received("GetUserInfo").get(1).get("Account"));
    }

    @Test
    public void eachServerCallReachesItAndItsAnswerLandsInItsField() {
        g.Init(host.app);
        g.m_User_Nick = "demo";
        g.m_User_Pass = "demo1234";
        g.m_User_VehicleName = "SONATA";
        g.m_User_VIN = "KMHEU41DBHA000001";
        g.Login();
        assertTrue(host.runUntil(() -> g.m_Res_LoginStatus.equals("LOGIN_OK"), 5000));

        // ServerCheck's answer lands in m_Res_Alive, as the wait and the assert below show.
        g.ServerCheck();
        g.SetPinNo("4321");
        g.SetVIN("KMHEU41DBHA000002");
        g.SetAvgFuelMileage("13.0");
        g.SetTotalDriveMileage("36000");
        g.AddFuelMileage("2026-12-17", "11.0", "SONATA", "KMHEU41DBHA000002");
        g.AddDriveMileage("2026-12-17", "130", "SONATA", "KMHEU41DBHA000002");
        g.AddLowBatteryAlert("11.2");
        g.AddShockAlert("9.0");
        g.GetLteCommandOK();
        g.InitLTE();
        g.SetDebugPacket("packet");
        DTCList dtc = new DTCList();
        dtc.PCode = "P0301000";
        dtc.Diag_Date = "2026-12-01";
        g.AddDTC(dtc);
        DTGList trip = new DTGList();
        trip.Start_Time = "2026-12-17 08:00:00";
        trip.Stop_Time = "2026-12-17 08:30:00";
        trip.Mileage = "14";
        trip.MPG = "14";
        g.AddDTGInfo(trip);
        // Every answer field reads "Request" until its reply has landed, so this waits for all 14.
        assertTrue(host.runUntil(() -> !g.m_Res_AddDTGInfo.equals("Request") && !g.m_Res_AddDTC.equals("Request")
                && !g.m_Res_SetDebugPacket.equals("Request") && !g.m_Res_InitLTE.equals("Request")
                && !g.m_Res_GetLteCommandOK.equals("Request") && !g.m_Res_AddShockAlert.equals("Request")
                && !g.m_Res_AddLowBatteryAlert.equals("Request") && !g.m_Res_AddDriveMileage.equals("Request")
                && !g.m_Res_AddFuelMileage.equals("Request") && !g.m_Res_SetTotalDriveMileage.equals("Request")
                && !g.m_Res_SetAvgFuelMileage.equals("Request") && !g.m_Res_SetVIN.equals("Request")
                && !g.m_Res_SetPinNo.equals("Request") && !g.m_Res_Alive.equals("Request"), 5000));
        assertEquals("Alive", g.m_Res_Alive);
        assertEquals("OK OK OK OK OK OK OK OK OK OK OK", String.join(" ", g.m_Res_SetPinNo, g.m_Res_SetVIN,
                g.m_Res_SetAvgFuelMileage, g.m_Res_SetTotalDriveMileage, g.m_Res_AddFuelMileage, g.m_Res_AddDriveMileage,
                g.m_Res_AddShockAlert, g.m_Res_GetLteCommandOK, g.m_Res_SetDebugPacket, g.m_Res_AddDTC, g.m_Res_AddDTGInfo));
        // The low-battery alert answers with a number and InitLTE with READY; the others answer
        // OK.
        assertEquals("1", g.m_Res_AddLowBatteryAlert);
        assertEquals("READY", g.m_Res_InitLTE);
        Map<String, String> sentTrip = server.received("AddDTGInfo").get(0);
        // The trip goes up with a cost of 1400 for 14 and 14, and with the VIN set before login
        // rather than the one sent by SetVIN.
        assertEquals("1400", sentTrip.get("Cost"));
        assertEquals("KMHEU41DBHA000001", sentTrip.get("VIN"));
        assertEquals("P0301000", server.received("AddDTC").get(0).get("DTC"));

        String[] row = server.account("demo").row;
        // Columns 9, 4, 7 and 8 of the account row hold the pin, VIN, average fuel mileage and
        // total mileage.
        assertEquals("4321 KMHEU41DBHA000002 13.0 36000", row[9] + " " + row[4] + " " + row[7] + " " + row[8]);
        g.GetPinNo();
        assertTrue(host.runUntil(() -> g.m_User_PinNo.equals("4321"), 5000));
        List<Map<String, String>> all = server.received;
        // Each request names the account, except Alive and those carrying an ID.
        assertTrue(all.stream().allMatch(m -> m.get("Account").equals("demo") || m.get("Req").equals("Alive")
                || m.get("ID") != null));
    }
}
