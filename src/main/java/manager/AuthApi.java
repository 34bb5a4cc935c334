/*
 * Singleton front for the account calls; each is sent through ServiceCall.async to a named server
 * service and answered on the caller's listener. It holds the state that spans calls. That state
 * is the phone, listener and form id of the last code request, so submitCaptcha can repeat it, and
 * the reset token that resetPassword sends. UserSaver stores the user JSON of successful login,
 * registration and detail calls under one preference key, which getUser reads back and clearUser
 * removes.
 */
package manager;

import android.app.Activity;
import android.content.Context;

import com.bellelor.android.superkfc.ui.ActionListener;
import com.bellelor.android.superkfc.ui.TaskResult;
import com.bellelor.android.superkfc.vo.UserInfo;

import org.json.JSONObject;

import prefs.PrefsUtil;

/**
 * Log in, registration and password reset against the server. Each call answers its listener
 * with a TaskResult (error code 0 = ok; -102 phone not / already registered; -405 too many
 * wrong codes). The user of a successful log in or registration is kept in the preferences.
 */
public class AuthApi {

	/**
	 * Preference key of the stored user JSON, shared by getUser, clearUser and UserSaver.
	 */
	private static final String KEY_USER = "superkfc_user";

	private static AuthApi instance;

	// The code request that a captcha answers, and the server's form of that captcha.
	private String codePhone;
	/**
	 * Kept so a captcha answer reaches the same listener as the original request.
	 */
	private ActionListener codeListener;
	private String formId;
	// The token of the code that was verified for a password reset.
	private String resetToken;

	public static synchronized AuthApi getInstance() {
		if (instance == null) {
			instance = new AuthApi();
		}
		return instance;
	}

	/** Forgets the state of a code request of an earlier screen. */
	public void prepare() {
		// Without this, a captcha submitted on a new screen would resend the old phone and answer
		// the old listener.
		codePhone = null;
		codeListener = null;
		formId = null;
	}

	/** Asks for a log in code: a known phone gets nextStep "reset" and the token of the log in; else -102. */
	public void sendLoginCode(Activity activity, String phone, ActionListener listener) {
		ServiceCall.async(activity, "sendLoginCode", ServiceCall.input("phone", phone), listener, null);
	}

	/**
	 * Sends a code by SMS (nextStep "verify1"). When the server asks for a captcha, the result has
	 * "captchaImage" and "formId"; submitCaptcha sends the request again with it.
	 */
	public void sendVerifyCode(Activity activity, String phone, String captcha, ActionListener listener) {
		// Stored before the call so submitCaptcha can repeat this request with the same phone and
		// listener.
		codePhone = phone;
		codeListener = listener;
		// The form id is sent only along with a captcha; a first request without one goes out with
		// a null form id.
		ServiceCall.async(activity, "sendSmsCode",
				ServiceCall.input("phone", phone, "captcha", captcha, "formId", captcha == null ? null : formId),
				listener, new ServiceCall.OnResult() {
					public void onResult(TaskResult result) {
						// An answer without a form id leaves the previous one in place.
						if (result.getData().getString("formId") != null) {
							formId = result.getData().getString("formId");
						}
					}
				});
	}

	/** The last code request again, with the captcha typed for the form. */
	public void submitCaptcha(Activity activity, String formId, String captcha) {
		// A null form id keeps the one from the last answer.
		if (formId != null) {
			this.formId = formId;
		}
		// Needs an earlier sendVerifyCode; otherwise the phone and the listener are null.
		sendVerifyCode(activity, codePhone, captcha, codeListener);
	}

	/** Sets a new password with the token of the verified reset code. */
	public void resetPassword(Activity activity, String phone, String password, String confirmPassword, ActionListener listener) {
		// The token comes from checkResetCode or checkResetToken, whichever stored last; without
		// either it is null.
		ServiceCall.async(activity, "resetPassword", ServiceCall.input("phone", phone, "password", password,
				"confirmPassword", confirmPassword, "token", resetToken), listener, null);
	}

	/** Logs in with the token of the log in and the code sent to the phone (or the password). */
	public void login(final Activity activity, String phone, String token, String code, String password,
			ActionListener listener) {
		// UserSaver stores the user of a successful answer.
		ServiceCall.async(activity, "login",
				ServiceCall.input("phone", phone, "token", token, "code", code, "password", password), listener,
				new UserSaver(activity));
	}

	/** Checks a reset token. */
	public void checkResetToken(Activity activity, String token, ActionListener listener) {
		// Stored before the server answers, so even a rejected token is what resetPassword later
		// sends.
		resetToken = token;
		ServiceCall.async(activity, "checkResetToken", ServiceCall.input("token", token), listener, null);
	}

	/** Verifies the code of a password reset; the result has its "token". */
	public void checkResetCode(Activity activity, String phone, String code, ActionListener listener) {
		ServiceCall.async(activity, "checkResetCode", ServiceCall.input("phone", phone, "code", code), listener,
				new ServiceCall.OnResult() {
					public void onResult(TaskResult result) {
						// A failed check leaves the earlier token.
						if (result.getErrorCode() == 0) {
							resetToken = result.getData().getString("token");
						}
					}
				});
	}

	/** Logs in with the code sent by SMS. */
	public void loginBySms(Activity activity, String phone, String code, ActionListener listener) {
		ServiceCall.async(activity, "loginBySms", ServiceCall.input("phone", phone, "code", code), listener,
				new UserSaver(activity));
	}

	/** Verifies the code of a registration; the result has the "token" of the registration. */
	public void checkVerifyCode(Activity activity, String phone, String code, ActionListener listener) {
		// Unlike checkResetCode, the token in this answer is not stored; the caller passes it to
		// register.
		ServiceCall.async(activity, "checkRegistCode", ServiceCall.input("phone", phone, "code", code), listener,
				null);
	}

	public void register(Activity activity, String email, String password, String confirmPassword, String phone,
			String nickName, String year, String month, String day, String city, String cityCode, String token,
			String portrait, String friendCode, ActionListener listener) {
		ServiceCall.async(activity, "register",
				ServiceCall.input("email", email, "password", password, "confirmPassword", confirmPassword, "phone",
						phone, "nickName", nickName, "year", year, "month", month, "day", day, "city", city,
						"citycode", cityCode, "token", token, "portrait", portrait, "friendCode", friendCode),
				listener, new UserSaver(activity));
	}

	/** The logged-in user, or null. */
	public UserInfo getUser(Context context) {
		// Nothing stored gives null.
		String json = PrefsUtil.get(KEY_USER, context);
		try {
			return json == null ? null : new UserInfo(new JSONObject(json));
		} catch (Exception e) {
			// Malformed stored JSON is treated as logged out.
			return null;
		}
	}

	public void clearUser(Context context) {
		PrefsUtil.remove(KEY_USER, context);
	}

	/** The user's details (kgold, portrait ...) from the server; they replace the kept ones. */
	public void requestUserDetail(Activity activity, String userId, ActionListener listener) {
		ServiceCall.async(activity, "getUserDetail", ServiceCall.input("userId", userId), listener,
				new UserSaver(activity));
	}

	/** Keeps the user that a successful call answers with. */
	private static final class UserSaver implements ServiceCall.OnResult {
		private final Context context;

		UserSaver(Context context) {
			// The application context is kept so a pending call does not hold on to the activity.
			this.context = context.getApplicationContext();
		}

		public void onResult(TaskResult result) {
			// Needs both a zero error code and a data string; otherwise the stored user stays.
			if (result.getErrorCode() == 0 && result.getData().getString("data") != null) {
				PrefsUtil.put(KEY_USER, result.getData().getString("data"), context);
			}
		}
	}
}
