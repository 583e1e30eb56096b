/*
 * Declares the server endpoints as Retrofit calls. The instance built by ApiClient.getClient turns
 * each method into a Call that sends nothing until execute or enqueue is called on it.
 * Authenticated endpoints take the Authorization header value as an argument on every call.
 * @FormUrlEncoded methods send form fields, @Body methods send JSON written by the client's Gson,
 * and each reply is decoded by that Gson into the declared response type.
 */
package com.velbevex.mydrive.rest.retrofit;

import com.velbevex.mydrive.rest.model.ArvResponse;
import com.velbevex.mydrive.rest.model.ChangePasswordRequest;
import com.velbevex.mydrive.rest.model.CurrentTripResponse;
import com.velbevex.mydrive.rest.model.DashboardInfoResponse;
import com.velbevex.mydrive.rest.model.DeviceListResponse;
import com.velbevex.mydrive.rest.model.GetDashboardInfoRequest;
import com.velbevex.mydrive.rest.model.GetDeviceLastOdometerResponse;
import com.velbevex.mydrive.rest.model.GetTripHistoryRequest;
import com.velbevex.mydrive.rest.model.GetTripListRequest;
import com.velbevex.mydrive.rest.model.GetTripListResponse;
import com.velbevex.mydrive.rest.model.LoginResponse;
import com.velbevex.mydrive.rest.model.SetTripAddressOptionsRequest;
import com.velbevex.mydrive.rest.model.StartAutomaticTripRequest;
import com.velbevex.mydrive.rest.model.StartManuelTripRequest;
import com.velbevex.mydrive.rest.model.Trip;
import com.velbevex.mydrive.rest.model.TripInfoResponse;
import com.velbevex.mydrive.rest.model.history.HistoryResponse;
import com.velbevex.mydrive.rest.model.pipe.PipeRequest;
import com.velbevex.mydrive.rest.model.pipe.PipeResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Paths that start with a slash resolve from the host root and drop any path in BASE_URL, while
 * the others resolve relative to BASE_URL; the two forms agree only while the base URL has no
 * path.
 */
public interface ApiInterface {
    //---------------- Auth ---------------------------------------------
    @GET("/mydrive/user/auth/session")
    Call<LoginResponse> loginWithSession(@Header(KEY_AUTHORIZATION_HEADER) String auth);

    @FormUrlEncoded
    @POST("/mydrive/user/auth/login")
    Call<LoginResponse> login(@Field("username") String userName,
                              @Field("password") String password,
                              @Field("appName") String appName,
                              @Field("timeZone") String timeZone,
                              @Field("clientLang") String clientLang,
                              @Field("token") String pushId,
                              @Field("OS") String os);

    /**
     * Sends only the Authorization header, with no body.
     */
    @POST("/mydrive/user/auth/logout")
    Call<ArvResponse> logout(@Header(KEY_AUTHORIZATION_HEADER) String auth);

    /**
     * This form uses userName in camel case, unlike login's username; each field name is sent
     * exactly as written.
     */
    @FormUrlEncoded
    @POST("/mydrive/user/auth/forgotpassword")
    Call<ArvResponse> forgotPassword(@Field("userName") String userName,
                                     @Field("userEmail") String userEmail,
                                     @Field("language") String language);

    /**
     * Form request with a code and no Authorization header; Java picks between the two
     * changePassword overloads by their argument types.
     */
    @FormUrlEncoded
    @POST("/mydrive/user/auth/changepassword")
    Call<ArvResponse> changePassword(@Field("code") String code,
                                     @Field("password") String password);

    /**
     * Authenticated overload that sends a JSON ChangePasswordRequest instead of form fields.
     */
    @Headers({"Content-Type: application/json"})
    @POST("mydrive/user/auth/changecurrentpassword")
    Call<ArvResponse> changePassword(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                     @Body ChangePasswordRequest request);

    //---------------- Dashboard ---------------------------------------------
    @POST("mydrive/node/info")
    Call<DashboardInfoResponse> getDashboardInfo(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                                 @Body GetDashboardInfoRequest request);

    //---------------- DeviceList ---------------------------------------------
    @POST("mydrive/user/deviceList")
    Call<DeviceListResponse> getDeviceList(@Header(KEY_AUTHORIZATION_HEADER) String auth);

    /**
     * The plate number is sent under the form field node.
     */
    @FormUrlEncoded
    @POST("mydrive/node/odometer")
    Call<GetDeviceLastOdometerResponse> getDeviceLastOdometer(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                                              @Field("node") String plateNumber);

    //---------------- History ---------------------------------------------
    @POST("device/history")
    Call<HistoryResponse> getDeviceHistory(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                           @Body GetTripHistoryRequest request);

    //---------------- CurrentTrip ---------------------------------------------
    @POST("mydrive/node/lastInfo")
    Call<CurrentTripResponse> getCurrentTrip(@Header(KEY_AUTHORIZATION_HEADER) String auth);

    //---------------- TripList ---------------------------------------------
    @POST("mydrive/trip/list")
    Call<GetTripListResponse> getTripList(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                          @Body GetTripListRequest request);

    //---------------- TripInfo ---------------------------------------------
    @FormUrlEncoded
    @POST("mydrive/trip/info")
    Call<TripInfoResponse> getTripInfo(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                       @Field("myDriveId") int myDriveId);

    //---------------- TripStart ---------------------------------------------
    @POST("mydrive/trip/start")
    Call<ArvResponse> startTripAutomatic(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                         @Body StartAutomaticTripRequest request);

    /**
     * Same header-plus-JSON shape as the automatic start, with a StartManuelTripRequest body.
     */
    @POST("mydrive/trip/manualStart")
    Call<ArvResponse> startTripManuel(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                      @Body StartManuelTripRequest request);

    //---------------- Trip Operations ---------------------------------------------
    @FormUrlEncoded
    @POST("mydrive/trip/pause")
    Call<ArvResponse> pauseTrip(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                @Field("myDriveId") int myDriveId);

    /**
     * The int myDriveId is sent as decimal text in the form body; resume and stop below use the
     * same shape.
     */
    @FormUrlEncoded
    @POST("mydrive/trip/cancel")
    Call<ArvResponse> cancelTrip(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                 @Field("myDriveId") int myDriveId);

    /**
     * Differs from cancel and stop only in its path.
     */
    @FormUrlEncoded
    @POST("mydrive/trip/resume")
    Call<ArvResponse> resumeTrip(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                 @Field("myDriveId") int myDriveId);

    /**
     * Differs from cancel and resume only in its path.
     */
    @FormUrlEncoded
    @POST("mydrive/trip/stop")
    Call<ArvResponse> stopTrip(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                               @Field("myDriveId") int myDriveId);


    /**
     * The whole Trip is serialized with the client's Gson, so null fields go out as JSON null and
     * dates use yyyyMMddHHmmss.
     */
    @POST("mydrive/trip/save")
    Call<ArvResponse> saveTrip(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                               @Body Trip trip);

    //---------------- Settings ---------------------------------------------
    @Headers({"Content-Type: application/json"})
    @POST("mydrive/user/setTripAddressOption")
    Call<ArvResponse> setTripAddressOption(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                           @Body SetTripAddressOptionsRequest request);

    //---------------- Notification ---------------------------------------------
    @Headers({"Content-Type: application/json"})
    @POST("mydrive/user/notificationList")
    Call<PipeResponse> getNotificationList(@Header(KEY_AUTHORIZATION_HEADER) String auth,
                                           @Body PipeRequest request);


    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant that
     * the annotations above may use even though it is declared after them.
     */
    String KEY_AUTHORIZATION_HEADER = "Authorization";
}
