/*
 * Handles the member login screen. A click copies the typed ID and password into the shared Global
 * object, calls Global's Login, shows a progress dialog and starts a CheckAndUpdateThread that
 * feeds messages to mCallback_Login. That callback reads Global's m_Res_LoginStatus; on LOGIN_OK
 * it stops the first thread, calls GetUserInfo and starts a second thread driving
 * mCallback_GetUserInfo. The second callback checks m_Res_GetUserInfo and passes the outcome to a
 * main-thread Handler. On success that Handler saves the user fields to SharedPreferences and
 * replaces the current activity with MainActivity.
 */
package kr.co.prideto.www.ble_daemon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class MemberLoginPage extends Fragment{

    /**
     * Assigned only after Login() has been called, so a callback arriving early can find it null;
     * the null checks before dismiss allow for that.
     */
    public ProgressDialog mDialog;
    View mView;
    Button button_LoginOK;
    EditText editText_ID;
    EditText editText_Password;

    /**
     * Each thread is stopped by its own callback, which clears mThread_run once a final answer is
     * seen; these fields hold the reference the callbacks need for that.
     */
    CheckAndUpdateThread thread_Login;
    CheckAndUpdateThread thread_GetUserInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_member_login_page, container, false);

        editText_ID = mView.findViewById(R.id.editText_ID);
        editText_Password = mView.findViewById(R.id.editText_Password);
        button_LoginOK = mView.findViewById(R.id.Button_Login_OK);

        button_LoginOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Login() takes no arguments, so the typed values are placed in Global before it
                // is called.
                Global.getInstance().m_User_Nick = editText_ID.getText().toString();
                Global.getInstance().m_User_Pass = editText_Password.getText().toString();
                Global.getInstance().Login();
                mDialog = ProgressDialog.show(getActivity(),"서버와 통신중.","잠시만 기다려 주세요.");

                // 로그인 응답을 주기적으로 확인하는 쓰레드 시작
                thread_Login =
                        new CheckAndUpdateThread("로그인", 1000, 4, mCallback_Login);
                thread_Login.start();

            }
        });

        return mView;
    }

    CheckAndUpdateThread.ThreadCallback mCallback_Login = new CheckAndUpdateThread.ThreadCallback()
    {
        @Override
        public void run(Message msg)
        {
            // msg.what 에 뭐가 있는가로 어디서 왔는지 구분해 본다.
            if (msg.what == 1)
            {
                // msg.what 1 shows the failure box and dismisses the dialog but does not return,
                // so the status checks below still run for the same message.
                Global.getInstance().MessageBox("로그인에 실패되었습니다.");
                if(mDialog != null) mDialog.dismiss();
            }

            // 서버의 로그인 응답 확인
            if(Global.getInstance().m_Res_LoginStatus.equals("LOGIN_OK"))
            {
                 // 쓰레드 중단
                thread_Login.mThread_run = false;

                Log.i("CarFriend-Main", "로그인 성공.");

                // 사용자 정보 가져오기
                Global.getInstance().GetUserInfo();

                Log.i("CarFriend-Main", "D/B 로부터 회원정보 요청.");

                // User info is checked the same way as login, with mCallback_GetUserInfo reading
                // m_Res_GetUserInfo instead of the login status.
                thread_GetUserInfo =
                        new CheckAndUpdateThread("사용자 정보를 D/B 에서 받아오기", 1000, 4, mCallback_GetUserInfo);
                thread_GetUserInfo.start();

            }
            else if(Global.getInstance().m_Res_LoginStatus.equals("LOGIN_FAIL"))
            {
                thread_Login.mThread_run = false;  // 쓰레드를 중단
                Global.getInstance().MessageBox("아이디 또는 비밀번호가 틀렸습니다.");
                mDialog.dismiss();
            }
            else
            {
                // Any other status, including one not yet set by a reply, stops nothing, so the
                // thread goes on checking.
                Log.i("CarFriend-Main", "로그인 응답을 기다리는중.");
            }
        }
    };

    /**
     * UI work is not done directly here; it is posted to a Handler on the main looper, so dialogs,
     * message boxes and activity changes happen on the UI thread whichever thread calls this
     * callback.
     */
    CheckAndUpdateThread.ThreadCallback mCallback_GetUserInfo = new CheckAndUpdateThread.ThreadCallback()
    {
        @Override
        public void run(Message msg)
        {
            //핸들러를 만들고 핸들메세지에서 처리.
            Handler mHandler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // what 0 is the failure path, sent both for a FAIL answer and for msg.what 1
                    // from the thread.
                    if(msg.what == 0)        //  뭔가 오류 발생
                    {
                        Log.i("CarFriend-Main", "사용자 정보를 가져오는데 실패.");
                        thread_GetUserInfo.mThread_run = false;
                        Global.getInstance().MessageBox("사용자 정보를 가져오는데 실패했습니다. \n 앱을 종료했다가 다시실행해 주세요.");
                        if(mDialog != null) mDialog.dismiss();
                    }
                    else if(msg.what == 1) // ok
                    {
                        // The thread is told to stop before anything is saved, as an OK answer is
                        // final.
                        thread_GetUserInfo.mThread_run = false;
                        if(mDialog != null) mDialog.dismiss();
                        Log.i("CarFriend-Main", "사용자 정보를 D/B에서 읽기 성공.");
                        if (getActivity() == null) return; // the user has left the login page
                        //  받아온 회원 정보를 로컬에 저장

                        SharedPreferences.Editor sf = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
                        sf.putString("NewUser","NO");  // 입력값을 저장한다
                        sf.putString("m_User_Nick", Global.getInstance().m_User_Nick);
                        sf.putString("m_User_Pass", Global.getInstance().m_User_Pass);
                        sf.putString("m_User_VehicleName", Global.getInstance().m_User_VehicleName);
                        sf.putString("m_User_VIN", Global.getInstance().m_User_VIN);
                        sf.putString("m_User_TotalMileage", Global.getInstance().m_User_TotalMileage);
                        sf.putString("m_User_AvgFuelMileage", Global.getInstance().m_User_AvgFuelMileage);
                        sf.putString("m_User_PinNo", Global.getInstance().m_User_PinNo);
                        sf.commit();

                        Log.i("CarFriend-Main", "D/B 로부터 받아온 회원정보를 로컬 변수에 저장.");

                        Global.getInstance().mNewUser = "NO";  //  가입정보 입력이 끝났다.

                        // Finishing the login activity and then starting MainActivity leaves
                        // MainActivity as the screen, with the login screen gone from the back
                        // stack.
                        getActivity().finish();

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                    }
                }
            };
            // 콜백함수에서 여기서 메세지를 받아서 핸들러로 쏴서 처리하도록 한다.

            if(Global.getInstance().m_Res_GetUserInfo.equals("OK"))
            {
                // OK is tested first, so an OK result wins even when msg.what is 1.
                mHandler.sendEmptyMessage(1);
            }
            else if(Global.getInstance().m_Res_GetUserInfo.equals("FAIL") || msg.what == 1) // or no answer in time
            {
                mHandler.sendEmptyMessage(0);
            }
            else
            {
                // Neither OK nor FAIL and no timeout signal: nothing is sent and the check
                // repeats.
                Log.i("CarFriend-Main", "서버로부터 응답을 기다리는중.");
            }
        }
    };

}
