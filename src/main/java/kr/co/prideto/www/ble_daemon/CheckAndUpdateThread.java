package kr.co.prideto.www.ble_daemon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Sends message what=0 to the main thread every mPeriod ms, mRetryCount + 1 times, then one what=1
 * and ends. For example, RetryCount 3 sends four 0 messages, then one 1. msg.obj is this thread.
 */
class CheckAndUpdateThread extends Thread {
    public String mJobTitle;
    public int mPeriod;                 //주기
    public int mRetryCount;             //재시도 횟수
    public boolean mThread_run;         //시작과 끝
    public ThreadCallback mCallback;    //시작과 끝에 실행 될 매서드

    CheckAndUpdateThread(String JobTitle, int Period, int RetryCount, ThreadCallback Callback) {
        mJobTitle = JobTitle;
        mPeriod = Period;
        mRetryCount = RetryCount;
        mCallback = Callback;
    }

    public void run() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            // Handler는 메시지를 전달받을 메서드 handleMessage(msg)를 가지고 있다.
            // 이 메서드는 외부의 다른 쓰레드가 Handler를 통해 메시지를 전달했을 때 호출된다.
            // 이 메서드에 어떤 일을 할지만 내가 컨트롤하는것이고
            // 이 메서드를 호출하는것은 내가 제어할 수 없는 외부의 일이다.

            @Override
            public void handleMessage(Message msg) {
                // Runs on the main looper, not on this thread.
                mCallback.run(msg);
            }
        };

        mThread_run = true;
        int aCount = 0;
        Log.i("CarFriend-Main", mJobTitle + " 쓰레드 시작." );

        while (mThread_run) {
            // Because the test is <=, RetryCount 0 still sends one what=0 message before the
            // failure message.
            if ( aCount <= mRetryCount ) {
                handler.sendMessage(handler.obtainMessage(0, this));
                aCount++;
                try {
                    Thread.sleep(mPeriod);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                mThread_run = false;
                Log.i("CarFriend-Main", mJobTitle + " 실패." );
                handler.sendMessage(handler.obtainMessage(1, this));
            }
        }
        Log.i("CarFriend-Main", mJobTitle + " 쓰레드 종료." );
    }

    // Thread 안의 메인로직에서 외부로 던지기 위한것(콜백함수)
    public interface ThreadCallback {
        void run(Message msg);
    }
}
