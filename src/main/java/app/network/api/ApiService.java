/*
 * Retrofit declaration of the backend endpoints for tokens, accounts, user and device binding, SMS
 * checks, blood-pressure records and habits. Each method returns an rx Observable of ResultMsg,
 * which RequestTransformer unwraps through ResultMapper, so subscribers see either the result or
 * an ApiException. Paths are relative and are resolved against the Retrofit base URL.
 */
package app.network.api;

import cn.com.elvodor.omronplus.vivo.model.BpDeviceInfo;
import cn.com.elvodor.omronplus.vivo.model.HabitBean;
import cn.com.elvodor.omronplus.vivo.model.MemberListInfo;
import cn.com.elvodor.omronplus.vivo.model.ResultMsg;
import cn.com.elvodor.omronplus.vivo.model.TokenInfo;
import cn.com.elvodor.omronplus.vivo.model.UserInfo;
import cn.com.elvodor.omronplus.vivo.model.UserStatus;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import cn.com.elvodor.omronplus.vivo.model.updateBpBack;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import rx.Observable;

import java.util.List;
import java.util.Map;

public interface ApiService {
    /**
     * 获取token
     */
    @POST("v1/Token/AppleAccessToken")
    Observable<ResultMsg<TokenInfo>> getAppleAccessToken(@Query("identityToken") String code);

    /**
     * 获取token
     */
    @POST("v1/Token/AccessToken/")
    Observable<ResultMsg<TokenInfo>> getAccessToken(@Body UserInfo userInfo);
    /**
     * 获取token
     */
    @FormUrlEncoded
    @POST("v1/Token/VivoAccessToken")
    Observable<ResultMsg<TokenInfo>> getVivoAccessToken(@Field("openid") String openId);

    /**
     * 检查账号是否存在
     */
    @POST("v1/Account/checkAccount")
    Observable<ResultMsg<String>> checkAccount(@Query("account") String account);
    /**
     * 将cell和phoneid与当前用户绑定
     */
    @POST("v3/VivoUser/synchronizationPhone")
    Observable<ResultMsg<String>> synchronizePhone(@Query("cell") String account, @Query("phoneid") String phoneId);

    /**
     * BpDeviceInfo is sent as the request body, serialized by the configured converter.
     */
    @POST("v1/member/cAppMemberDevice/Binding")
    Observable<ResultMsg<String>> bindBpDevice(@Body BpDeviceInfo bpdeviceInfo);

    /**
     * Its path contains AccessToken, so AccessTokenInterceptor sends it without the access_token
     * header, like the other Token endpoints.
     */
    @POST("v1/Token/WeChatAccessToken")
    Observable<ResultMsg<TokenInfo>> getWeChatAccessToken(@Query("code") String code);

    @POST("v1/VivoUser/Binding")
    Observable<ResultMsg<String>> bindVivoUser(@Body Map<String, String> vivoUserInfo);


    @POST("v1/VivoUser/ReRegisterBinding")
    Observable<ResultMsg<String>> reRegisterVivoUser(@Body Map<String, String> vivoUserInfo);

    /**
     * It takes no parameters, so the request carries only the access_token header that
     * AccessTokenInterceptor adds.
     */
    @GET("v1/VivoUser/GetMemberID")
    Observable<ResultMsg<String>> getMemberId();

    @GET("v1/VivoUser/GetUserInfoFromVivo")
    Observable<ResultMsg<VivoUserInfo>> getVivoUserInfo(@Query("code") String code);

    /**
     * All four values go as query parameters, and Retrofit leaves out any that are null.
     */
    @GET("v1/Account/GetUserDeviceStatus")
    Observable<ResultMsg<UserStatus>> getUserDeviceStatus(@Query("cell") String mobile, @Query("phoneid") String phoneid, @Query("openid") String openid, @Query("bpInfo") String bpInfo);

    @POST("v1/VivoUser/RegisterBinding")
    Observable<ResultMsg<String>> registerVivoUser(@Body Map<String, String> vivoUserInfo);

    @POST("v1/VivoUser/OplusBinding")
    Observable<ResultMsg<String>> bindOplusUser(@Body Map<String, String> vivoUserInfo);

    @FormUrlEncoded
    @HTTP(hasBody = true, method = "DELETE", path = "v1/VivoUser/OplusUnbound")
    Observable<ResultMsg<String>> unbindOplusUser(@FieldMap Map<String, String> vivoUserInfo);

    /**
     * 向手机发送验证码
     */
    @POST("v1/Sms")
    Observable<ResultMsg<String>> sendSms(@Query("cell") String cell);

    //验证code是否有效
    @POST("v1/Sms/checkVerifyCode")
    Observable<ResultMsg<String>> checkVerifyCode(@Body Map<String, String> phoneInfo);

    /**
     * 验证手机号用户是否存在
     */
    @POST("v1/Account/checkCell")
    Observable<ResultMsg<String>> checkCell(@Query("account") String account, @Query("cell") String cell);

    @POST("v1/Account/resetPassword")
    Observable<ResultMsg<String>> resetPassword(@Body Map<String, String> phoneInfo);

    @GET("v1/Member/VivoInfo")
    Observable<ResultMsg<MemberListInfo>> getVivoMemberInfo();
    /**
     * Same form-encoded DELETE pattern as unbindOplusUser: each map entry becomes one field in the
     * body.
     */
    @FormUrlEncoded
    @HTTP(hasBody = true, method = "DELETE", path = "v1/Bp/Index")
    Observable<ResultMsg<String>> deleteBp(@FieldMap Map<String, String> idList);

    /**
     * The list is sent as the body, with each map holding one record's fields as strings.
     */
    @POST("v1/Bp/Bps")
    Observable<ResultMsg<String>> saveBps(@Body List<Map<String, String>> bpList);
    /**
     * Same list-of-maps body as saveBps, but sent with PUT, and the result is a list of
     * updateBpBack rather than a string.
     */
    @PUT("v1/Bp/Index")
    Observable<ResultMsg<List<updateBpBack>>> uploadBp(@Body List<Map<String, String>> bpList);

    /**
     * All paging and range values are strings in the query, so callers must format numbers
     * themselves.
     */
    @GET("v1/Bp/Index")
    Observable<ResultMsg<String>> getBpIndex(@Query("memberId") String memberId, @Query("startAt") String startAt,
                                        @Query("compression") String compression,
                                        @Query("currentPage") String currentPage, @Query("pageSize") String pageSize);

    @POST("v1/AndroidLatestInfo")
    Observable<ResultMsg<String>> getLatestAppInfo(@Body Map<String, String> systemInfo);

    @GET("v1/Habits")
    Observable<ResultMsg<List<HabitBean>>> getHabits(@Query("memberId") String memberId, @Query("days") String days);


    /**
     * addHabit and updateHabit share the path and body shape and differ only in the verb, POST or
     * PUT.
     */
    @POST("v1/Habits")
    Observable<ResultMsg<HabitBean>> addHabit(@Body Map<String, String> habitInfo);


    @PUT("v1/Habits")
    Observable<ResultMsg<HabitBean>> updateHabit(@Body Map<String, String> habitInfo);
}
