package kr.co.prideto.www.ble_daemon;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Keeps the name=value part of each Set-Cookie header of a response in the "pref"
 * SharedPreferences, replacing the cookies kept before.
 */
public class RecievedCookiesInterceptor implements Interceptor {
    private Context mContext;

    public RecievedCookiesInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.headers("Set-Cookie").isEmpty()) {
            HashSet<String> cookies = new HashSet<>();
            for (String header : response.headers("Set-Cookie")) {
                cookies.add(header.split(";")[0]);
            }
            mContext.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    .putStringSet("cookies", cookies).commit();
        }
        return response;
    }
}
