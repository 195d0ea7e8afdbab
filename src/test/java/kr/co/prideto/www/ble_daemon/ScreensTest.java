/*
 * Builds MainActivity with Robolectric directly, so the background service is only recorded as
 * started and never runs. The tests check which fragment shows and how the status and settings
 * screens react. Global fields are set by hand to play the service's part. idle advances the main
 * looper in 20 ms steps between real sleeps, so the status screen's refresh thread and the UI work
 * it posts both get to run. Drawables are compared by the resource they were loaded from.
 */
package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** The screens alone: the background service the launcher asks for is left unstarted here. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Host host;
    private SharedPreferences pref;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        pref = host.app.getSharedPreferences("pref", 0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        // setup takes the activity through create, start and resume.
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity = (MainActivity) host.activity.get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void idle(long ms) throws InterruptedException {
        // The refresh loop runs on its own thread in real time, while the UI work it posts waits
        // for the main looper to be advanced.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private int background(int id) {
        return res(view(id).getBackground());
    }

    private static int res(Drawable d) {
        // Robolectric records the resource id each drawable was created from.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void newUserSeesLoginPageAndTheServiceIsStarted() {
        open();
        assertTrue(shown() instanceof MemberLoginPage);
        // The started service is only recorded here, so this reads its intent back.
        assertEquals(CarFriends_LTE_BackgroundService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void statusScreenShowsTheLinksAndOpensSettings() throws Exception {
        pref.edit().putString("NewUser", "NO").commit();
        open();
        assertTrue(shown() instanceof A_01_01);

        Global g = Global.getInstance();
        g.m_User_Nick = "demo";
        g.versionName = "3.8.1";
        g.m_Res_Alive = "Alive";
        g.mConnectStatus = "연결됨";
        // A new BLE_Service gives the screen a parser to hold the firmware version.
        g.BLE = new BLE_Service(host.app);
        g.BLE.mParse.FirmwareVersion = "2.1.4";
        g.m_User_VIN = "KMHEU41DBHA000001";
        g.m_LastConnectDateTime = "2026-12-17 09:00:00";
        // 600 ms lets the status screen's refresh pick up the values just set.
        idle(600);
        assertEquals("demo", text(R.id.textView_UserID));
        assertEquals("서버와 연결이 되었습니다.", text(R.id.textView_Message));
        assertEquals(R.drawable.a_link_server_link, background(R.id.imageView_ServerLink));
        assertEquals(R.drawable.a_link_ble_link, background(R.id.imageView_BLELink));
        assertEquals(": 2.1.4", text(R.id.textView_Version2));
        assertEquals(": KMHEU41DBHA000001", text(R.id.textView_VIN));
        assertEquals(": 2026-12-17 09:00:00", text(R.id.textView_Last_Connected_Time));
        assertEquals(": 3.8.1", text(R.id.textView_Version));
        // The logo frame is kept to show that the animation has moved on by the later check.
        int frame = res(this.<ImageView>view(R.id.imageView_Ani_logo).getDrawable());

        g.m_Res_Alive = "Die";
        g.mConnectStatus = "연결끊김";
        idle(600);
        assertEquals("서버와 연결을 재설정.", text(R.id.textView_Message));
        assertEquals(R.drawable.a_link_server_unlink, background(R.id.imageView_ServerLink));
        assertEquals(R.drawable.a_link_ble_unlink, background(R.id.imageView_BLELink));
        // The logo drawable has changed during the second 600 ms.
        assertNotEquals(frame, res(this.<ImageView>view(R.id.imageView_Ani_logo).getDrawable()));

        this.<View>view(R.id.SetupButton).performClick();
        idle(100);
        assertTrue(shown() instanceof A_01_01_01);
    }

    @Test
    public void theStatusScreenRefreshesWithOneLoopWhileShownAndNoneWhenLeft() throws Exception {
        pref.edit().putString("NewUser", "NO").commit();
        open();
        idle(100);
        // Pausing and resuming within one tick must not leave two refresh loops running.
        host.activity.pause().resume(); // left and back within one tick
        idle(1200);
        // Exactly one UpdateThread is alive while the screen is shown.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof A_01_01.UpdateThread).count());
        host.activity.pause();
        idle(1200);
        // After a pause the loop ends within 1200 ms.
        assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof A_01_01.UpdateThread).count());
    }

    @Test
    public void settingsAreSavedAsTheyChangeAndOkGoesBack() throws Exception {
        pref.edit().putString("NewUser", "NO").commit();
        open();
        this.<View>view(R.id.SetupButton).performClick();
        idle(100);
        assertTrue(shown() instanceof A_01_01_01);
        // Showing the saved values writes nothing back.
        assertFalse(pref.contains("SensitiveShock") || pref.contains("LowBattAlertThreshold"));

        Switch shock = view(R.id.switch1);
        SeekBar sensitivity = view(R.id.SensitiveSeekBar);
        // By default the shock alert is on and its sensitivity bar is enabled.
        assertTrue(shock.isChecked() && sensitivity.isEnabled());
        // Each change is saved at once; OK is not needed to keep it.
        shock.setChecked(false);
        assertFalse(pref.getBoolean("bUseShockAlert", true));
        assertFalse(sensitivity.isEnabled());
        this.<Switch>view(R.id.switch2).setChecked(true);
        assertTrue(pref.getBoolean("bUseShockAlertHorn", false));
        // Turning the horn on does not enable the sensitivity bar again while the shock alert is
        // off.
        assertFalse(sensitivity.isEnabled());
        // The progress is stored as given and shown divided by ten: 23 shows as 2.3.
        sensitivity.setProgress(23);
        assertEquals(23, pref.getInt("SensitiveShock", 0));
        assertEquals("값 : 2.3", text(R.id.SensitiveThreshold_Text));

        EditText low = view(R.id.LowBattThreshold_Edit);
        low.setText("12.1");
        assertEquals(12.1f, pref.getFloat("LowBattAlertThreshold", 0), 0.001);
        // "12.1v" does not parse, so the saved value and Global's copy keep 12.1.
        low.setText("12.1v");
        assertEquals(12.1f, pref.getFloat("LowBattAlertThreshold", 0), 0.001);
        assertEquals(12.1f, Global.getInstance().m_LowBattAlertThreshold, 0.001);
        this.<EditText>view(R.id.HighBattTempThreshold_Edit).setText("45.5");
        assertEquals(45.5f, pref.getFloat("HighBattTempThreshold", 0), 0.001);
        this.<EditText>view(R.id.MinBattLevelThreshold_Edit).setText("15");
        assertEquals(15f, pref.getFloat("MinBattLevelThreshold", 0), 0.001);

        low.setText("11.5");
        // OK returns to the status screen; 11.5 was already saved while it was typed.
        this.<View>view(R.id.button_OK).performClick();
        idle(100);
        assertTrue(shown() instanceof A_01_01);
        assertEquals(11.5f, pref.getFloat("LowBattAlertThreshold", 0), 0.001);
    }
}
