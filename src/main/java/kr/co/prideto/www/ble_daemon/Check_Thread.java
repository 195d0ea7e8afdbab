/*
 * Runs a polling check on its own thread: Init is called once, then IsOK is called after each
 * mPeriod sleep until it returns true or mRetryCount checks have failed. Success sets
 * mThread_run_ok to true. On running out of retries, TimeOut and then Fail are called. All
 * callbacks run on this worker thread, not the UI thread.
 */
package kr.co.prideto.www.ble_daemon;

import android.util.Log;

class Check_Thread extends Thread {
    public static int Resp_Init = -1;
    public static int Resp_OK = 1;
    public static int Resp_Retry = 2;
    public static int Resp_Timeout = 3;
    public static int Resp_Fail = 0;

    public String mJobTitle;
    public int mPeriod;                 //주기
    public int mRetryCount;             //재시도 횟수
    public boolean mThread_run;         //시작과 끝
    public boolean mThread_run_ok;         //성공 여부
    public ThreadCallback mCallback;    //시작과 끝에 실행 될 매서드

    Check_Thread(String JobTitle, ThreadCallback Callback) {
        mJobTitle = JobTitle;
        mPeriod = 1000;
        // With a 1000 ms period, 15 false checks mean the limit is found on the 16th wake-up, so
        // TimeOut and Fail come about 16 s after start.
        mRetryCount = 15;
        mCallback = Callback;
        mThread_run_ok = false;
    }

    public void run() {

        mThread_run = true;
        int aCount = 0;
        Log.i("CarFriend-CheckThread", mJobTitle + " 쓰레드 시작." );

        mCallback.Init();
        // mThread_run is public, and clearing it from outside ends the loop after the current
        // sleep without calling TimeOut or Fail.
        while (mThread_run) {
            try {
                Thread.sleep(mPeriod);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ( aCount >= mRetryCount ) {
                mThread_run = false;
                Log.i("CarFriend-CheckThread", mJobTitle + " 재시도 " + String.format("%d", aCount)  + " 횟수 초과 및 쓰레드 실패." );
                mThread_run_ok = false;
                mCallback.TimeOut();
                mCallback.Fail();
            } else {
                if( mCallback.IsOK()) {
                    Log.i("CarFriend-CheckThread", mJobTitle + " 쓰레드 완료 조건 일치됨");
                    mThread_run = false;
                    mThread_run_ok = true;
                }
                else {
                    aCount++;
                    Log.i("CarFriend-CheckThread", mJobTitle + " 쓰레드 재시도 " + String.format("%d", aCount));
                }
            }
        }      }


    // Thread 안의 메인로직에서 외부로 던지기 위한것(콜백함수)
    public interface ThreadCallback {
        void Init();
        void TimeOut();
        void Fail();
        boolean IsOK();
    }
}
