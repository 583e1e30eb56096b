/*
 * Holds the app-wide Retrofit client and the server constants. getClient lazily builds one
 * ApiInterface over OkHttp, with a Gson that writes nulls and reads and writes dates as
 * yyyyMMddHHmmss. Later calls return that same instance. Server error codes map to string
 * resources through a table filled on the first lookup, and trip photo URLs are formatted from the
 * base URL.
 */
package com.velbevex.mydrive.rest.retrofit;

import com.velbevex.mydrive.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    // The setting mydrive.api.url points the app at another server, such as a stand-in.
    private static String BASE_URL = System.getProperty("mydrive.api.url", "https://mobileapi.fleetapp.example");
    /**
     * Built once from BASE_URL when the class loads; for example, getTripPhotoUrl(12, 3) yields
     * the base URL followed by /mydrive/trip/image/12/3.
     */
    private static String TRIP_PHOTO_URL_TEMPLATE = BASE_URL + "/mydrive/trip/image/%d/%d";
    public static String SERVER_DATE_FORMAT = "yyyyMMddHHmmss";
    public static final String APP_NAME = "mydrive";
    public static final String OS = "android";
    public static final int ERROR_CONFIRMATION_CODE = -1009;
    private static ApiInterface apiInterface = null;

    /**
     * serializeNulls writes null fields as JSON null instead of dropping them, and the date
     * pattern applies to every Date, both sent and received.
     */
    private static Gson gson = new GsonBuilder()
            .serializeNulls()
            .setDateFormat(SERVER_DATE_FORMAT)
            .create();

    private static HashMap<Integer, Integer> mErrorStringHash;

    public static String getTripPhotoUrl(int tripId, int index) {
        return String.format(TRIP_PHOTO_URL_TEMPLATE, tripId, index);
    }

    private static void fillServerErrorStringHash() {
        mErrorStringHash = new HashMap<>();
        mErrorStringHash.put(-1000, R.string.commonError1000);
        // Codes -1002 and -1001 share the same message.
        mErrorStringHash.put(-1002, R.string.commonError1001);
        mErrorStringHash.put(-1001, R.string.commonError1001);
        mErrorStringHash.put(-1007, R.string.commonError1007);
        mErrorStringHash.put(-1006, R.string.oldPasswordIsNotCorrect);
    }

    public static int getServerErrorStringResource(int index) {
        if (mErrorStringHash == null) {
            fillServerErrorStringHash();
        }
        // Codes without an entry, such as -1234, fall back to unexpectedError, while -1006 gives
        // oldPasswordIsNotCorrect.
        return mErrorStringHash.get(index) != null ? mErrorStringHash.get(index) : R.string.unexpectedError;
    }

    public static ApiInterface getClient() {
        if (apiInterface == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // Bodies and headers carry passwords and session tokens, so only request lines are logged
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // The read, connect and write timeouts are each 300000 ms, which is five minutes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(300000, TimeUnit.MILLISECONDS)
                    .connectTimeout(300000, TimeUnit.MILLISECONDS)
                    .writeTimeout(300000, TimeUnit.MILLISECONDS)
                    .addInterceptor(logging)
                    .build();

            Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            apiInterface = retrofit.create(ApiInterface.class);
        }
        return apiInterface;
    }
}
