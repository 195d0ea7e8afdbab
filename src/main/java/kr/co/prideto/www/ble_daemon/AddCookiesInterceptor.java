package kr.co.prideto.www.ble_daemon;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the cookies that RecievedCookiesInterceptor kept in the "pref" SharedPreferences back with
 * every request, so the server's login session carries over to database.php.
 */
public class AddCookiesInterceptor implements Interceptor {
    private Context mContext;

    public AddCookiesInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (String cookie : mContext.getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getStringSet("cookies", new HashSet<String>())) {
            builder.addHeader("Cookie", cookie);
        }
        return chain.proceed(builder.build());
    }
}
