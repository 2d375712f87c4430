/*
 * Builds one shared Retrofit instance for the API and keeps it in a static field. On the first
 * call, getClient puts a 10 MiB OkHttp disk cache in the app's cache directory, adds a network
 * interceptor that rewrites each response's Cache-Control header according to connectivity, and
 * adds a logger that logs bodies only when the app is debuggable. Gson maps only @Expose fields.
 * Later calls return the same instance, so the context and apiurl used on the first call stay in
 * effect.
 */
package org.zalnolio.naildesign.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.utils.NetworkUtil;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServerApi {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of response cache.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;
    private static Retrofit retrofit = null;

    private static OkHttpClient buildClient(final Context context) {

        Interceptor requestInterceptor = chain -> {

            Response originalResponse = chain.proceed(chain.request());

            if (NetworkUtil.hasNetwork(context))
            {
                // Online, the response may be served from the cache for 60 seconds before it is
                // fetched again.
                int cacheMaxAge = 60;
                return originalResponse.newBuilder()
                        .header("Cache-Control", "public, max-age=" + cacheMaxAge)
                        .build();
            } else {
                // 60 * 60 * 24 * 28 = 2,419,200 seconds, so a cached response may be up to 28 days
                // stale.
                int maxStale = 60 * 60 * 24 * 28;
                return originalResponse.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }

        };

        Cache cache = new Cache(context.getCacheDir(), CACHE_SIZE);
        return new OkHttpClient.Builder()
                .cache(cache)
                .addNetworkInterceptor(requestInterceptor)
                // Bodies, keys and tokens are logged only by a debuggable build.
                .addInterceptor(new HttpLoggingInterceptor().setLevel(
                        (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                .build();

    }

    public static Retrofit getClient(final Context context) {

        // Only the first call builds the client, so a different context passed later has no
        // effect.
        if( null == retrofit) {

            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            retrofit  = new Retrofit.Builder()
                    .client (buildClient(context))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl("https://" +  context.getString(R.string.apiurl) + "/api/v1/")
                    .build();
        }
        return retrofit;
    }
}
