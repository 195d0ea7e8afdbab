package kr.co.prideto.www.ble_daemon;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void newUserSeesLoginPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(f instanceof MemberLoginPage);
    }
}
