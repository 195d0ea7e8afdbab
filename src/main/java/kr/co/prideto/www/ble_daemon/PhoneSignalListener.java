/*
 * Turns phone signal-strength updates into a 0 to 100 value in Global's repeaterRssi by
 * multiplying the platform's signal level by 25.
 */
package kr.co.prideto.www.ble_daemon;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.lang.reflect.Method;

public class PhoneSignalListener extends PhoneStateListener{

    public Context cxAct;

    public PhoneSignalListener(Context cont){
        cxAct=cont;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // getLevel gives a level from 0 to 4, so the stored value is 0, 25, 50, 75 or 100; a
            // level of 3 becomes 75.
            int level = signalStrength.getLevel();

            Global.getInstance().repeaterRssi = level * 25;
        }
        else
        {
            int level = 0;

            // getLevel() is hidden before API 23, so call it through reflection
            try{
                Method getLevel = SignalStrength.class.getDeclaredMethod("getLevel", (Class[])null);
                getLevel.setAccessible(true);
                level = (Integer)getLevel.invoke(signalStrength, (Object[])null);
            }catch(Exception e){
                e.printStackTrace();
            }

            // If the reflective call throws, level stays 0 and repeaterRssi is set to 0.
            Global.getInstance().repeaterRssi = level * 25;
        }
    }

}
