/*
 * Builds Retrofit service proxies that share one OkHttpClient and turn bodies into strings via
 * ToStringConverterFactory. The base URL is mutable state that is read each time getServerApi
 * builds a proxy.
 */
package app.garvatia.VPNBD;

import android.text.TextUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiHelper {
    public static final String MEDIA_TYPE_IMAGE = "image/*";

    private static final String TAG = ApiHelper.class.getSimpleName();


    private OkHttpClient okHttpClient;
    private String baseUrl = "http://google.com/";

    public ApiHelper(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;

    }

    private Retrofit getRetrofit(String url) {
        String baseUrlToUse = TextUtils.isEmpty(url) ? this.baseUrl : url;
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrlToUse)
                .addConverterFactory(new ToStringConverterFactory())

                .build();
    }

    private <T> T getApi(Class<T> clazz) {
        // A new Retrofit is built on every call, so setBaseUrl affects only proxies created after
        // it, not ones already handed out.
        return getRetrofit(baseUrl).create(clazz);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ServerApi getServerApi() {
        return getApi(ServerApi.class);
    }
}
