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

import j.s.n;
import j.s.o;
import j.s.s;

import java.util.List;
import java.util.Map;

/**
 * Endpoint declarations. Every call returns a ResultMsg, which ResultMapper unwraps only when its
 * code is "200".
 */
public interface ApiService {
    /**
     * 获取token
     */
    @n("v1/Token/AppleAccessToken")
    k.d_2<ResultMsg<TokenInfo>> getAppleAccessToken(@s("identityToken") String code);

    /**
     * 获取token
     */
    @n("v1/Token/AccessToken/")
    k.d_2<ResultMsg<TokenInfo>> getAccessToken(@j.s.a_2 UserInfo userInfo);
    /**
     * 获取token
     */
    @j.s.e_2
    @n("v1/Token/VivoAccessToken")
    k.d_2<ResultMsg<TokenInfo>> getVivoAccessToken(@j.s.c_2("openid") String openId);

    /**
     * 检查账号是否存在
     */
    @n("v1/Account/checkAccount")
    k.d_2<ResultMsg<String>> checkAccount(@s("account") String account);
    /**
     * 将cell和phoneid与当前用户绑定
     */
    @n("v3/VivoUser/synchronizationPhone")
    k.d_2<ResultMsg<String>> synchronizePhone(@s("cell") String account, @s("phoneid") String phoneId);

    @n("v1/member/cAppMemberDevice/Binding")
    k.d_2<ResultMsg<String>> bindBpDevice(@j.s.a_2 BpDeviceInfo bpdeviceInfo);

    /**
     * This path and the other token paths contain "AccessToken", so AccessTokenInterceptor sends
     * them without the access_token header.
     */
    @n("v1/Token/WeChatAccessToken")
    k.d_2<ResultMsg<TokenInfo>> getWeChatAccessToken(@s("code") String code);

    @n("v1/VivoUser/Binding")
    k.d_2<ResultMsg<String>> bindVivoUser(@j.s.a_2 Map<String, String> vivoUserInfo);


    @n("v1/VivoUser/ReRegisterBinding")
    k.d_2<ResultMsg<String>> reRegisterVivoUser(@j.s.a_2 Map<String, String> vivoUserInfo);

    @j.s.f_2("v1/VivoUser/GetMemberID")
    k.d_2<ResultMsg<String>> getMemberId();

    @j.s.f_2("v1/VivoUser/GetUserInfoFromVivo")
    k.d_2<ResultMsg<VivoUserInfo>> getVivoUserInfo(@s("code") String code);

    @j.s.f_2("v1/Account/GetUserDeviceStatus")
    k.d_2<ResultMsg<UserStatus>> getUserDeviceStatus(@s("cell") String mobile, @s("phoneid") String phoneid, @s("openid") String openid, @s("bpInfo") String bpInfo);

    @n("v1/VivoUser/RegisterBinding")
    k.d_2<ResultMsg<String>> registerVivoUser(@j.s.a_2 Map<String, String> vivoUserInfo);

    @n("v1/VivoUser/OplusBinding")
    k.d_2<ResultMsg<String>> bindOplusUser(@j.s.a_2 Map<String, String> vivoUserInfo);

    /**
     * Declared as DELETE with hasBody = true so the map entries travel in the request body.
     */
    @j.s.e_2
    @j.s.h_2(hasBody = true, method = "DELETE", path = "v1/VivoUser/OplusUnbound")
    k.d_2<ResultMsg<String>> unbindOplusUser(@j.s.d_2 Map<String, String> vivoUserInfo);

    /**
     * 向手机发送验证码
     */
    @n("v1/Sms")
    k.d_2<ResultMsg<String>> sendSms(@s("cell") String cell);

    //验证code是否有效
    @n("v1/Sms/checkVerifyCode")
    k.d_2<ResultMsg<String>> checkVerifyCode(@j.s.a_2 Map<String, String> phoneInfo);

    /**
     * 验证手机号用户是否存在
     */
    @n("v1/Account/checkCell")
    k.d_2<ResultMsg<String>> checkCell(@s("account") String account, @s("cell") String cell);

    @n("v1/Account/resetPassword")
    k.d_2<ResultMsg<String>> resetPassword(@j.s.a_2 Map<String, String> phoneInfo);

    @j.s.f_2("v1/Member/VivoInfo")
    k.d_2<ResultMsg<MemberListInfo>> getVivoMemberInfo();
    /**
     * Same DELETE-with-body form as unbindOplusUser; the map carries the ids to delete.
     */
    @j.s.e_2
    @j.s.h_2(hasBody = true, method = "DELETE", path = "v1/Bp/Index")
    k.d_2<ResultMsg<String>> deleteBp(@j.s.d_2 Map<String, String> idList);

    @n("v1/Bp/Bps")
    k.d_2<ResultMsg<String>> saveBps(@j.s.a_2 List<Map<String, String>> bpList);
    /**
     * Shares its path with deleteBp and getBpIndex; only the method annotation tells the three
     * apart.
     */
    @o("v1/Bp/Index")
    k.d_2<ResultMsg<List<updateBpBack>>> uploadBp(@j.s.a_2 List<Map<String, String>> bpList);

    /**
     * All query values are strings, so callers format numbers themselves, e.g. pageSize "20" and
     * currentPage "1".
     */
    @j.s.f_2("v1/Bp/Index")
    k.d_2<ResultMsg<String>> getBpIndex(@s("memberId") String memberId, @s("startAt") String startAt,
                                        @s("compression") String compression,
                                        @s("currentPage") String currentPage, @s("pageSize") String pageSize);

    @n("v1/AndroidLatestInfo")
    k.d_2<ResultMsg<String>> getLatestAppInfo(@j.s.a_2 Map<String, String> systemInfo);

    @j.s.f_2("v1/Habits")
    k.d_2<ResultMsg<List<HabitBean>>> getHabits(@s("memberId") String memberId, @s("days") String days);


    @n("v1/Habits")
    k.d_2<ResultMsg<HabitBean>> addHabit(@j.s.a_2 Map<String, String> habitInfo);


    @o("v1/Habits")
    k.d_2<ResultMsg<HabitBean>> updateHabit(@j.s.a_2 Map<String, String> habitInfo);
}
