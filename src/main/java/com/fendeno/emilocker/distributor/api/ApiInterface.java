package com.fendeno.emilocker.distributor.api;

import com.fendeno.emilocker.coreui.GeoModel;
import com.fendeno.emilocker.coreui.SessionListModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The distributor server's calls, relative to RetrofitClient's base URL. Posts are form-encoded;
 * the calls after login carry the distributor id and the login token.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("login_distributor")
    Call<LoginDistributorModel> login_distributor(
            @Field("mobile") String mobile,
            @Field("password") String password,
            @Field("device_label") String deviceLabel);

    @FormUrlEncoded
    @POST("distributor_request_otp")
    Call<OtpRequestModel> distributor_request_otp(@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("distributor_verify_otp")
    Call<LoginDistributorModel> distributor_verify_otp(
            @Field("mobile") String mobile,
            @Field("otp") String otp,
            @Field("referral") String referral,
            @Field("device_label") String deviceLabel);

    @FormUrlEncoded
    @POST("distributor_google")
    Call<LoginDistributorModel> distributor_google(
            @Field("id_token") String idToken,
            @Field("device_label") String deviceLabel);

    @FormUrlEncoded
    @POST("register_distributor")
    Call<RegisterDistributorModel> register_distributor(
            @Field("name") String name,
            @Field("business_name") String businessName,
            @Field("email") String email,
            @Field("mobile") String mobile,
            @Field("address") String address,
            @Field("city_id") int cityId,
            @Field("state_id") int stateId,
            @Field("pincode") String pincode,
            @Field("password") String password);

    @GET("geo_states")
    Call<List<GeoModel>> geo_states();

    @GET("geo_cities")
    Call<List<GeoModel>> geo_cities(@Query("state_id") int stateId);

    @FormUrlEncoded
    @POST("distributor_retailers")
    Call<InformationRetailerModel> distributor_retailers(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken);

    @FormUrlEncoded
    @POST("add_retailer")
    Call<RegisterDistributorModel> add_retailer(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("shop_name") String shopName,
            @Field("first_name") String firstName,
            @Field("last_name") String lastName,
            @Field("mobile") String mobile,
            @Field("email") String email,
            @Field("address") String address,
            @Field("city_id") String cityId,
            @Field("state_id") String stateId,
            @Field("pincode") String pincode,
            @Field("gst_no") String gstNo,
            @Field("password") String password);

    @FormUrlEncoded
    @POST("edit_retailer")
    Call<RegisterDistributorModel> edit_retailer(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("retailer_id") String retailerId,
            @Field("shop_name") String shopName,
            @Field("first_name") String firstName,
            @Field("last_name") String lastName,
            @Field("mobile") String mobile,
            @Field("email") String email,
            @Field("address") String address);

    @FormUrlEncoded
    @POST("add_key_retailer")
    Call<RegisterDistributorModel> add_key_retailer(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("mobile") String mobile,
            @Field("retailer_id") String retailerId,
            @Field("keys") String keys,
            @Field("price") String price);

    @FormUrlEncoded
    @POST("withdraw_key_retailer")
    Call<RegisterDistributorModel> withdraw_key_retailer(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("retailer_id") String retailerId,
            @Field("keys") String keys);

    @FormUrlEncoded
    @POST("retailer_status")
    Call<RegisterDistributorModel> retailer_status(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("retailer_id") String retailerId,
            @Field("status") String status);

    @FormUrlEncoded
    @POST("distributor_key_transfers")
    Call<LicensesHistoryModel> distributor_key_transfers(
            @Field("login_token") String loginToken,
            @Field("distributor_id") int distributorId,
            @Field("from_date") String fromDate,
            @Field("to_date") String toDate);

    @FormUrlEncoded
    @POST("distributor_sessions")
    Call<SessionListModel> distributor_sessions(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("device_label") String deviceLabel);

    @FormUrlEncoded
    @POST("distributor_logout_session")
    Call<RegisterDistributorModel> distributor_logout_session(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("session_id") int sessionId);

    @FormUrlEncoded
    @POST("retailer_devices")
    Call<RetailerDevicesModel> retailer_devices(
            @Field("distributor_id") int distributorId,
            @Field("login_token") String loginToken,
            @Field("retailer_id") String retailerId);
}
