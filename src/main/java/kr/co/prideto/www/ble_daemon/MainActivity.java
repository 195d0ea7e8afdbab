package kr.co.prideto.www.ble_daemon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Launcher. Shows the login page until a login has saved NewUser=NO, then the status screen, and
 * starts the background service either way.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The login page calls Global.Login at once, before the service has run Global.Init.
        Global.getInstance().Init(this);

        Fragment page;
        if (getSharedPreferences("pref", MODE_PRIVATE).getString("NewUser", "YES").equals("YES"))
            page = new MemberLoginPage();
        else
            page = new A_01_01();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commit();

        startService(new Intent(this, CarFriends_LTE_BackgroundService.class));
    }
}
