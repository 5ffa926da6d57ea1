/*
 * Collects the fixed values an OAuth client library shares: request and result key names, scope
 * strings, endpoint addresses, app version thresholds, and numeric result codes with their
 * messages. Apart from the OauthStyle enum's toString, nothing here has behaviour; other classes
 * read the fields directly. Numeric codes are grouped by nested class or name prefix, and the same
 * numbers recur across groups (1 is AUTH_FAILED_NET, AUTH_SIMPLIFY, AUTH_SUCCESS_H5, AUTH_SYSTEM
 * and CallbackCode.CODE_CLIENT_ERROR). A code therefore only has meaning together with the group
 * it came from.
 */
package com.evmerel.account.oauth.constant;

public class Constant {
	public static final String FROM = "SysOauthSdk";
	
	/** 假imei */
	public static final String DEFAULT_IMEI = "123456789012345";
	
	/**
	 * Holds the same value, 200, as STATUS.STATUS_SUCCESS.
	 */
	public static final int SERVER_STAT_SUCCESS = 200;
	/** 授权失败 网络错误 */
	public static final int AUTH_FAILED_NET = 1;
	/** 授权失败 取消验证原账号密码 */
	public static final int AUTH_FAILED_CANCEL_VERIFY_PASSWORD = 2;
	/** 授权失败 再次授权取消 */
	public static final int AUTH_FAILED_ACTIVE_CANCEL = 3;
	/** 授权失败 H5授权页取消 */
	public static final int AUTH_FAILED_H5_CANCEL = 4;
	/** 授权失败 授权服务断开 */
	public static final int AUTH_FAILED_SERVICE_DISCONNECTED = 5;
	/** 授权失败 账户登录取消 */
	public static final int AUTH_FAILED_LOGIN_CANCELED = 6;
	/** 冻结账户 */
	public static final int AUTH_FAILED_ACCOUNT_FREEZE = 7;
	/** 黑名单账户 */
	public static final int AUTH_FAILED_ACCOUNT_BLACK = 8;
	/** 标准授权 */
	public static final int AUTH_STANDARD = 0;
	/** 支持简化授权 */
	public static final int AUTH_SIMPLIFY = 1;
	/** H5授权 */
	public static final int AUTH_H5 = 2;
	/** 授权成功 H5 */
	public static final int AUTH_SUCCESS_H5 = 1;
	/** 授权成功 系统账户信息不变 可静默授权*/
	public static final int AUTH_SUCCESS_SYSTEM_SILENCE = 2;
	/** 授权成功 系统账户信息有变 需再次弹出授权页 */
	public static final int AUTH_SUCCESS_SYSTEM_ACTIVE = 3;
	/** 系统授权 */
	public static final int AUTH_SYSTEM = 1;
	
	/** 回调码 */
	public class CallbackCode{
		/**
		 * Codes and messages sit in pairs. CODE_NETWORK_CONNECT_FAILED shares 13 with
		 * STATUS.STATUS_NET_ERROR, while CODE_CLIENT_ERROR shares 1 with AUTH_FAILED_NET, so a
		 * value must be read within its own group.
		 */
		public static final int CODE_PWD_ERROR = 400;
		/** 密码错误提示 */
		public static final String MSG_PWD_ERROR = "密码错误，请重新输入";
		/** 客户端未知异常 */
		public static final int CODE_CLIENT_ERROR = 1;
		public static final String MSG_CLIENT_ERROR = "未知异常";
		/** 帐户版本不支持 */
		public static final int CODE_ACCOUNT_VERSION_NO_SUPPORT = -4;
		public static final String MSG_ACCOUNT_NOT_SUPPORT = "帐户版本不支持";
		/** 网络错误 */
		public static final int CODE_NETWORK_CONNECT_FAILED = 13;
		public static final String MSG_NETWORK_CONNECT_FAILED = "网络连接错误";
		/** 授权服务断开 */
		public static final int CODE_SERVICE_DISCONNECTED = -2;
		public static final String MSG_SERVICE_DISCONNECTED = "service_disconnected";
	}

	// 最小支持oauth授权回调服务的版本
	public static final int MIN_APK_OAUTH_SUPPORT = 4200;
	//最小支持返回手机号码的APK版本
	public static final int MIN_APK_OAUTH_PHONE_NUM_SUPPORT = 5654;
	
	/**
	 * String form of CallbackCode.CODE_SERVICE_DISCONNECTED (-2); the message below repeats the
	 * text of CallbackCode.MSG_SERVICE_DISCONNECTED.
	 */
	public static final String SERVICE_DISCONNECTED = "-2";
	public static final String MSG_SERVICE_DISCONNECTED = "service_disconnected";

	public static final String TAG_LOCALE = "locale";

	/**
	 * Same text as this package's root, and the prefix of ACTION_COMMAND_SERVICE.
	 */
	public static final String PKG_BBKACCOUNT = "com.evmerel.account";

	// oauth授权的签名
	public static final String SIGNATURE_MD5 = "cb3817d94474ee58ab37d0825bd25f69";
	
	/** 授权V1接口*/
	public static final String OAUTH_HOST="https://passport.vendor.example/oauth/2.0/authorize";
	/**
	 * Shares scheme, host and path prefix with OAUTH_HOST and differs only in the last segment, as
	 * does USERINFO_HOST.
	 */
	public static final String OAUTH_STATUS_URL="https://passport.vendor.example/oauth/2.0/authorized";
	public static final String USERINFO_HOST="https://passport.vendor.example/oauth/2.0/resourceOfUncheck";
	/**
	 * Points at a different host from the other V1 endpoints.
	 */
	public static final String AUTH_REPORT="https://st-usdk.vendor.example/sdk/click1";
	/**
	 * Same key text as KEY_IMEI. PARAM_KEY_MODEL_NUMBER likewise matches KEY_MODEL, but
	 * PARAM_KEY_FROM ("from") differs from KEY_FROM ("auth_from").
	 */
	public static final String PARAM_KEY_MIEI = "imei";
	public static final String PARAM_KEY_MODEL_NUMBER = "model";
	public static final String PARAM_KEY_REQUEST_SOURCE = "cs";
	public static final String PARAM_KEY_FROM = "from";
	public static final String PARAM_KEY_VACCSIGN = "s";

	/** 授权V2接口*/
	public static final String NEW_OAUTH_HOST="https://passport.vendor.example/oauth/v2/authorize";
	
	public static final String TAG_MESSAGE = "msg";

	public static final String TAG_STAT = "stat";

	/**
	 * Charset name in the form accepted by Charset.forName and URLEncoder.encode.
	 */
	public static final String UTF8 = "UTF-8";
	
	 //授权结果回调
	public static final String KEY_OPENID="vvc_openid";
	public static final String KEY_VIVOTOKEN="vvc_r";
	public static final String KEY_ERROR="error";
	public static final String KEY_URL="url";
	public static final String KEY_EXPIRIN="expires_in";
    public static final String KEY_ACCESSTOKEN="access_token";
    /**
     * In standard OAuth 2.0, this key carries the authorization code returned for response_type
     * code. KEY_ACCESSTOKEN and KEY_EXPIRIN carry the token result returned for response_type
     * token.
     */
    public static final String KEY_CODE="code";
    public static final String KEY_CLIENT_PKG_NAME = "client_pkgname";
    public static final String KEY_SDK_VERSION = "sdkVersion";
    public static final String KEY_KEEP_COOKIE = "keepcookie";

	/** 授权页回调页面*/
    public static final String KEY_OAUTH_CALLBACK = "webview_oauth_callback";

    //授权入参
	public static final String KEY_APPID="client_id";
	public static final String KEY_SCOPE = "scope";
	public static final String KEY_STATE = "state";
	public static final String KEY_REDIRECT_URI = "redirect_uri";
	/**
	 * Takes one of the OauthType values, token or code.
	 */
	public static final String KEY_RESPONE_TYPE = "response_type";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_CP_SIGNATURE = "cpSignature";
    public static final String KEY_MODEL = "model";
    /**
     * Same key text as TAG_LOCALE.
     */
    public static final String KEY_LOCALE = "locale";// en、tw
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_SCREEN_TYPE = "screen_type";

	public static final String KEY_EXTRA_VALUE = "oauth_extra_value";
	public static final String KEY_INDEX = "unique_index";
	/** 是否静默授权 */
	public static final String KEY_SILENT_AUTH = "slient_authorized";
	/** 是否是从新的接口过来 */
	public static final String KEY_FROM_NEW_OAUTH = "fromNewOauth";
	/** 授权结果 */
	public static final String KEY_OAUTH_RESULT = "oauth_result";
	/** 授权页面类型 手机号码授权或者其它授权页 */
	public static final String KEY_OAUTH_PAGE_TYPE = "oauth_page_type";
	/** 是否是切换过账号 */
	public static final String KEY_SWITCH_ACCOUNT = "switch_account";
	/** 是否使用默认账号*/
	public static final String KEY_USE_DEFAULT_ACCOUNT = "default_account_enabled";
	/**启动授权界面意图*/
	public static final String KEY_OAUTH_ACTIVITY = "oauth_activity_intent";
	/**是否是验证密码后重新拉起授权*/
	public static final String KEY_OAUTH_AGAIN = "pwd_ok_oauth_again";
	/**弹窗授权*/
	public static final String KEY_DIALOG_OAUTH = "dialog_oauth";
	/**oauth类型*/
	public static class OauthType{
		public static final String TYPE_ACCESSTOKEN = "token";
		public static final String TYPE_CODE = "code";
	}
	
	/**
	 * 简化授权接口返回码
	 */
	public static class AIDLSTATUS{
		/**
		 * These results are numbered on their own. Frozen and blacklisted accounts are 8 and 9
		 * here but 7 and 8 in AUTH_FAILED_ACCOUNT_FREEZE and AUTH_FAILED_ACCOUNT_BLACK, so moving
		 * a result from one set to the other takes an explicit translation.
		 */
		public static final int TOKEN_INVALID = 1;
		public static final int START_OAUTH_ACTIVITY = 3;
		public static final int ALERADY_OAUTH = 4;
		public static final int OAUTH_RESULT_SUCCESS = 5;
		public static final int OAUTH_RESULT_CANCEL = 6;
		public static final int EMPTY_INDEX_CANCEL = 7;
		public static final int ACCOUNT_FREEZE = 8;
		public static final int BLACK_ACCOUNT = 9;
	}

	/**授权范围  */
	public static class Scope{
		//可查询昵称、头像信息
        public static final String BASE_USERINFO = "user_baseinfo";
        //用户手机号
        public static final String PHONE_USERINFO = "phone_num";
        //用户邮箱
        public static final String EMAIL_USERINFO = "email";
        //用户地址
        public static final String ADDRESS_USERINFO = "delivery_address";
        //用户实名信息
        public static final String REALNAME_USERINFO = "realname_info";
        /**
         * Joined with a space, giving "user_baseinfo phone_num", the OAuth way of requesting
         * several scopes in one scope value.
         */
        public static final String BASE_PHONE_USERINFO = BASE_USERINFO+" "+PHONE_USERINFO;
	}
	public static final String VERSION_CODE_KEY = "verCode";
	public static final String VERSION_CODE_KEY_INT = "verCodeInt";

    public static final String VERSION_CODE_VAL = "SysOauthSdk_2.0.1.2";
    public static final String VERSION_CODE_VAL_INT = "2012";

	/** 全屏授权页样式 */
	public static final String OAUTH_STYLE_FULL_SCREEN = "1";
	/** 弹窗授权页样式 */
	public static final String OAUTH_STYLR_DIALOG = "2";

	/**
	 * 授权页样式
	 */
	public enum OauthStyle{
		/**
		 * Each constant's text equals OAUTH_STYLE_FULL_SCREEN or OAUTH_STYLR_DIALOG respectively.
		 */
		STYLE_FUNLLSCREEN("1"),STYEL_DIALOG("2");
		private String mName;
		private OauthStyle(String name) {
			mName = name;
		}
	 
		/**
		 * Returns the style code rather than the constant name, so String.valueOf or concatenation
		 * yields "1" or "2"; name() still gives the declared identifier.
		 */
		@Override
		public String toString() {
			return mName;
		}
	}
	
	/**
	 * Messages pair with the STATUS code of the same suffix; for example, STATUS_MSG_NET_ERROR
	 * goes with STATUS_NET_ERROR, 13. SERVICE_DISCONNECT_ERROR and the two verify-password
	 * messages have no STATUS code, and STATUS_OTHER_ERROR has no message.
	 */
	public static class STATUS_MSG{
		public static String STATUS_MSG_NET_ERROR = "Error: Oauth network error";
		public static String STATUS_MSG_USER_ABORT = "Error: Oauth abort by user";
		public static String STATUS_MSG_USER_ABORT_LOGIN = "Error: Abort login";
		public static String STATUS_MSG_SERVICE_ERROR = "Error: Bind oauth service error";
		public static String STATUS_MSG_SERVICE_DISCONNECT_ERROR = "Error: OauthService Disconnected";
		public static String STATUS_MSG_SUCCESS = "Success: oauth success";
		public static String STATUS_MSG_NO_PERMISSION = "Error: No GetAccount permission, dynamic permission required( Android 6.0 )";
		public static String STATUS_MSG_PERMISSION_DENIED = "Error: GetAccount permission denied by user";
		public static String STATUS_MSG_VERIFY_PWD_CANCEL = "Error: Cancel verify password for token";
		public static String STATUS_MSG_VERIFY_PWD_NO_NET_CANCEL = "Error: Cancel verify password for token no net";
	}
	
	/**
	 * These are plain static ints, not final, so they are not compile-time constants and cannot
	 * serve as switch case labels.
	 */
	public static class STATUS{
		public static int STATUS_NET_ERROR = 13;
		public static int STATUS_USER_ABORT = 12;
		public static int STATUS_SERVICE_ERROR = 15;
		public static int STATUS_OTHER_ERROR = 14;
		public static int STATUS_SUCCESS = 200;
		public static int STATUS_NO_PERMISSION = 17;
		public static int STATUS_USER_ABORT_LOGIN = 16;
		public static int STATUS_PERMISSION_DENIED = 18;
	}
	
	/**
	* 命令服务的action 
	*/
	public static final String ACTION_COMMAND_SERVICE = "com.evmerel.account.commandService";
	
	public static final int MIN_VERSON_SUPPORT_AIDL = 24;

	public static final int VERSION_CODES_ANDROID_Q = 29;//Android Q


	/**
	 * The three app version thresholds ascend: MIN_APK_OAUTH_SUPPORT 4200, this 5300, then
	 * MIN_APK_OAUTH_PHONE_NUM_SUPPORT 5654.
	 */
	public static final int MIN_NO_PERSSION_SUPPORT = 5300;
	/**
	 * Distinct from PARAM_KEY_FROM, whose key text is only "from".
	 */
	public static final String KEY_FROM = "auth_from";
}
