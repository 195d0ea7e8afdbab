/*
 * These Robolectric tests run the app against a simulated BLE car dongle (CarDongle), a real
 * mosquitto broker (Broker) and a remote MQTT client, all inherited from LiveCar along with host,
 * g, dongle, MAC and remote. Each test advances the app with host.run, or polls with host.runUntil
 * within a millisecond budget. It then asserts on the global object g, the commands the dongle
 * recorded, shared preferences and MainActivity's views. The four tests cover linking and the
 * ready sequence, choosing among dongles by the saved MAC, the alarm that starts and re-arms the
 * service, and losing and regaining the broker.
 */
package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.Broker;
import stubs.CarDongle;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends LiveCar {

    @Test
    public void linksToTheOneDongleInRangeAndRunsTheReadySequence() throws Exception {
        startWithCar();
        // The service must be in the foreground, and its last notification must use the custom
        // notification layout.
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(R.layout.notification, n.contentView.getLayoutId());
        assertEquals(Host.DEVICE_ID, g.m_IMEI);
        assertEquals("3.8.1", g.versionName);
        // The linked dongle's MAC is stored in the "pref" file under m_User_LastConnectedMAC, the
        // key the second test presets to choose a dongle.
        assertEquals(MAC, host.app.getSharedPreferences("pref", 0).getString("m_User_LastConnectedMAC", ""));
        // The ready sequence: the dongle's PIN asked, its clock set with the server's PIN, the car copied.
        assertTrue(dongle.received.contains("[GET_PIN_CODE]=1!"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // CarDongle accepts DATETIME only with the current PIN first ("1234"); a wrong PIN gets
        // [ERROR]=PINCODE and leaves its clock at year 2000.
        assertTrue(dongle.received.stream().anyMatch(c -> c.startsWith("[DATETIME]=1234 " + today)));
        // The dongle echoes its reset clock, and the app has up to 5000 ms to parse it into
        // Car_DateTime.
        assertTrue(host.runUntil(() -> g.BLE.mParse.Car_DateTime.startsWith(today), 5000));
        assertEquals("1234", g.m_User_PinNo);
        assertEquals(dongle.vin, g.m_User_VIN);
        // CarDongle formats numbers to one decimal, so its 35120.0 km total and 12.5 km per litre
        // arrive as "35120.0" and "12.5".
        assertEquals("35120.0", g.m_User_TotalMileage);
        assertEquals("12.5", g.m_User_AvgFuelMileage);

        host.run(700);
        MainActivity screen = (MainActivity) host.activity.get();
        // The link icons are identified by the resource id their background drawable was created
        // from.
        assertEquals(R.drawable.a_link_ble_link, shadowOf(((ImageView) screen.findViewById(R.id.imageView_BLELink))
                .getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.a_link_server_link, shadowOf(((ImageView) screen.findViewById(R.id.imageView_ServerLink))
                .getBackground()).getCreatedFromResId());
        assertEquals(": " + dongle.firmware, ((TextView) screen.findViewById(R.id.textView_Version2)).getText().toString());
        assertEquals(": " + dongle.vin, ((TextView) screen.findViewById(R.id.textView_VIN)).getText().toString());
        assertEquals(": " + g.m_LastConnectDateTime,
                ((TextView) screen.findViewById(R.id.textView_Last_Connected_Time)).getText().toString());

        // dropLink only posts a disconnection while linked and leaves advertising on, so the app
        // must first report the drop and then relink within 15 s.
        dongle.dropLink();
        assertTrue(host.runUntil(() -> !g.m_bConnected && g.mConnectStatus.equals("연결끊김"), 5000));
        assertTrue("relinked", host.runUntil(() -> g.m_bConnected && dongle.isConnected(), 15000));
    }

    @Test
    public void amongSeveralDonglesTheLastLinkedOneIsChosen() {
        CarDongle other = host.addDongle("00:11:22:33:44:66", "HMSoft");
        // The preference is set before launch, while both dongles advertise every 200 ms until
        // connected.
        host.setPref("m_User_LastConnectedMAC", MAC);
        dongle = host.addDongle(MAC, "CarFriend");
        host.launch();
        assertTrue(host.runUntil(() -> g.m_bConnected, 20000));
        assertTrue(dongle.isConnected());
        assertFalse(other.isConnected());
    }

    @Test
    public void theAlarmStartsTheServiceAndTheLoopKeepsItArmed() {
        // The alarm shadow keeps every scheduled alarm, so trigger times and the wrapped intents
        // can be inspected.
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // Nothing is launched here, so only the alarm can bring the service up.
        new Alarm().setAlarm(host.app, 0);
        assertTrue(host.runUntil(() -> host.service != null, 3000));
        assertTrue(host.runUntil(() -> g.m_Res_LoginStatus.equals("LOGIN_OK"), 5000));
        // Every tenth tick of the main loop the alarm is set again, 30 s ahead.
        assertTrue("re-armed", host.runUntil(() -> alarms.getScheduledAlarms().stream().anyMatch(a ->
                a.triggerAtTime > System.currentTimeMillis() + 20000
                        && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(Alarm.class.getName())), 15000));
        new Alarm().releaseAlarm(host.app);
        // An alarm whose saved intent has no component compares as null and so never matches
        // Alarm's class name.
        assertTrue(alarms.getScheduledAlarms().stream().noneMatch(a -> a.operation != null
                && Alarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent() == null ? null
                        : shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void theServerLinkDiesWithTheBrokerAndComesBack() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> "Alive".equals(g.m_Res_Alive), 15000));
        // The port is kept so the replacement broker listens where the app's client already
        // points.
        int port = host.broker.port;
        host.broker.close();
        assertTrue(host.runUntil(() -> "Die".equals(g.m_Res_Alive), 15000));
        // Broker's constructor returns once a socket connects, or throws after 100 tries spaced 50
        // ms apart.
        host.broker = new Broker(port);
        assertTrue(host.runUntil(() -> "Alive".equals(g.m_Res_Alive), 20000));
        // Each new client let go of the one it replaced: one binding to paho's service is left.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // The server's alive signal on CARFRIENDS/TO_MODEM/ sets the loop's tick count back.
        assertTrue(host.runUntil(() -> host.service.get().MainThreadDelayCooltime.mCoolTime >= 3, 10000));
        // The remote client is reconnected before publishing.
        remote.reconnect();
        assertTrue(host.runUntil(remote::isConnected, 5000));
        remote.publish("CARFRIENDS/TO_MODEM/", "alive".getBytes(), 1, false);
        // A count below 2 after the publish shows the alive message reset the loop's tick count.
        assertTrue(host.runUntil(() -> host.service.get().MainThreadDelayCooltime.mCoolTime < 2, 5000));
    }
}
