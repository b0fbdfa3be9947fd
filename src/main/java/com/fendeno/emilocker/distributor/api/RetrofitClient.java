package com.fendeno.emilocker.distributor.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide Retrofit client of the distributor API. JSON names are the model fields in
 * snake_case (firstName is first_name). Callbacks run on the main looper, as the screens update
 * views from them.
 */
public class RetrofitClient {
    private static RetrofitClient instance;
    private final ApiInterface api;

    /**
     * The API base URL: the system property "distributor.api.url", else the production server.
     */
    public static String apiUrl() {
        return System.getProperty("distributor.api.url", "https://portal.example/api/v2/");
    }

    private RetrofitClient() {
        Handler main = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(apiUrl())
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                .build()
                .create(ApiInterface.class);
    }

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public ApiInterface getApi() {
        return api;
    }
}
