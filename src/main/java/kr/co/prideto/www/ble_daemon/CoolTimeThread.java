package kr.co.prideto.www.ble_daemon;

/**
 * Counts seconds in mCoolTime. The service's main loop reads the count and sets it back to 0.
 */
public class CoolTimeThread extends Thread {
    public int mCoolTime = 0;

    public CoolTimeThread() {
        setDaemon(true);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            mCoolTime++;
        }
    }
}
