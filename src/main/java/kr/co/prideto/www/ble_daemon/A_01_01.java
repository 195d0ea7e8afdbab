/*
 * A fragment that shows a status screen. It displays the user nickname, server and BLE link icons,
 * the last connection time, the firmware version, the VIN, the app version and a 14-frame animated
 * logo. While the fragment is resumed, a background thread wakes every 500 ms and posts a message
 * to a main-looper handler, and that handler redraws every field from the Global singleton.
 * onCreateView has to fill mView and ani_Logo before the first tick, because UpdateUserInfo reads
 * both of them. The setup button swaps this fragment for A_01_01_01 in fragment_container.
 */
package kr.co.prideto.www.ble_daemon;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class A_01_01 extends Fragment {
    private View mView;
    /**
     * Loop flag. It is written on the main thread in onResume and onPause, and the UpdateThread
     * loop polls it.
     */
    boolean thread_run;
    /**
     * Index of the next logo frame, from 0 to 13. Only UpdateUserInfo changes it, so the animation
     * picks up where it left off after a pause.
     */
    int ani_index = 0;
    Drawable ani_Logo[];
    /**
     * The thread started by the latest onResume. A loop whose own reference no longer matches this
     * field stops.
     */
    UpdateThread thread;
    public A_01_01() {
    }
    @Override
    public void onResume(){
        super.onResume();
        // Each resume makes a fresh thread. The previous loop exits on its next check, once
        // onPause has cleared thread_run or a newer thread has taken its place.
        thread_run = true;
        thread = new UpdateThread();
        thread.start();
    }
    @Override
    public void onPause(){
        super.onPause();
        thread_run = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_a_01_01, container, false);
        ImageButton SetupButton = mView.findViewById(R.id.SetupButton);

        // The array has fourteen frames, which matches the wrap past 13 in UpdateUserInfo.
        // Changing the frame count means changing both places.
        ani_Logo = new Drawable[14];
        ani_Logo[0] = getResources().getDrawable(R.drawable.a_icon_send01);
        ani_Logo[1] = getResources().getDrawable(R.drawable.a_icon_send02);
        ani_Logo[2] = getResources().getDrawable(R.drawable.a_icon_send03);
        ani_Logo[3] = getResources().getDrawable(R.drawable.a_icon_send04);
        ani_Logo[4] = getResources().getDrawable(R.drawable.a_icon_send05);
        ani_Logo[5] = getResources().getDrawable(R.drawable.a_icon_send06);
        ani_Logo[6] = getResources().getDrawable(R.drawable.a_icon_send07);
        ani_Logo[7] = getResources().getDrawable(R.drawable.a_icon_send08);
        ani_Logo[8] = getResources().getDrawable(R.drawable.a_icon_send09);
        ani_Logo[9] = getResources().getDrawable(R.drawable.a_icon_send10);
        ani_Logo[10] = getResources().getDrawable(R.drawable.a_icon_send11);
        ani_Logo[11] = getResources().getDrawable(R.drawable.a_icon_send12);
        ani_Logo[12] = getResources().getDrawable(R.drawable.a_icon_send13);
        ani_Logo[13] = getResources().getDrawable(R.drawable.a_icon_send14);


        SetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Replacing this fragment pauses it, and onPause then ends the refresh loop.
                ft.replace(R.id.fragment_container, new A_01_01_01());
                ft.commit();
            }
        });

        return mView;
    }

    /**
     * Runs on the main thread only, through the handler in UpdateThread. It looks the views up
     * again on each tick and copies the current Global values into them.
     */
    private void UpdateUserInfo(){
        TextView UserID = mView.findViewById(R.id.textView_UserID);
        ImageView Ani_Logo = mView.findViewById(R.id.imageView_Ani_logo);
        TextView MessageText = mView.findViewById(R.id.textView_Message);
        ImageView ServerLink = mView.findViewById(R.id.imageView_ServerLink);
        ImageView BLELink = mView.findViewById(R.id.imageView_BLELink);
        TextView LastConnectedTime = mView.findViewById(R.id.textView_Last_Connected_Time);
        TextView VIN = mView.findViewById(R.id.textView_VIN);
        TextView ver_textview = mView.findViewById(R.id.textView_Version);
        TextView Firmware_textview = mView.findViewById(R.id.textView_Version2);


        UserID.setText(Global.getInstance().m_User_Nick);
        // Any m_Res_Alive other than exactly "Alive", including an empty string, shows the
        // unlinked server icon and the reconnect message.
        if( !Global.getInstance().m_Res_Alive.equals("Alive")) {
            ServerLink.setBackgroundResource(R.drawable.a_link_server_unlink);
            MessageText.setText("서버와 연결을 재설정.");
        }
        else {
            ServerLink.setBackgroundResource(R.drawable.a_link_server_link);
            MessageText.setText("서버와 연결이 되었습니다.");
        }
        if( Global.getInstance().mConnectStatus.equals("연결됨") )
            BLELink.setBackgroundResource(R.drawable.a_link_ble_link);
        else
            BLELink.setBackgroundResource(R.drawable.a_link_ble_unlink);
        // With no BLE object, these three fields are left as they are, whether that is the layout
        // text or the last values written.
        if( Global.getInstance().BLE != null ){
            LastConnectedTime.setText(": " + Global.getInstance().m_LastConnectDateTime);
            Firmware_textview.setText(": " + Global.getInstance().BLE.mParse.FirmwareVersion);
            VIN.setText(": " + Global.getInstance().m_User_VIN);
        }
        ver_textview.setText(": " + Global.getInstance().versionName);

        // Shows one frame, then advances. After index 13 is shown the index resets to 0, so each
        // cycle is 14 ticks, about 7 s at 500 ms.
        Ani_Logo.setImageDrawable(ani_Logo[ani_index]);
        ani_index++;
        if( ani_index > 13 )
            ani_index = 0;
    }

    // Refreshes the status view on the main thread every 500 ms until paused
    class UpdateThread extends Thread{
        public void run(){
            // The handler is bound to the main looper so that handleMessage can touch views, which
            // is allowed only on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg){
                    UpdateUserInfo();
                }
            };
            // The flag is raised in onResume, before the thread starts.
            while( thread_run && thread == this ) {
                try {
                    // Sleeping before each send puts the first redraw about 500 ms after resume.
                    // An interrupt is only logged, and the loop carries on.
                    Thread.sleep(500);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                // The message code is ignored, because any message triggers one redraw.
                handler.sendEmptyMessage(0);
            }
        }
    }
}
