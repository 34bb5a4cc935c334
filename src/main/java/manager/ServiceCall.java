/*
 * Carries every server service call. call builds the JSON envelope, posts it through
 * RawHttpPostTask and flattens the answer into a TaskResult whose Bundle holds either errorMessage
 * or the data. async runs call on a new thread; request runs it on the caller's thread and returns
 * two strings. input builds the inputData object. Code 0 means success; -1 covers no connection, a
 * bad answer and an unparseable server code.
 */
package manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.bellelor.android.superkfc.ui.ActionListener;
import com.bellelor.android.superkfc.ui.TaskResult;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.Constants;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * One call of a server service, as this version calls them: POST {server}{virtualDir}/mas/mobile/invokeService
 * with {deviceType, language, platform, mobilet, dataType, data:{serviceName, inputData}}; the answer
 * {status:"ok", data} or {status:"error", errorCode, message} becomes a TaskResult.
 */
final class ServiceCall {

	/** What happens with a result before the listener gets it. */
	interface OnResult {
		void onResult(TaskResult result);
	}

	private ServiceCall() {
	}

	static TaskResult call(Context context, String serviceName, JSONObject input) {
		Bundle data = new Bundle();
		try {
			JSONObject body = new JSONObject();
			body.put("serviceName", serviceName);
			body.put("inputData", input);
			JSONObject request = new JSONObject();
			request.put("deviceType", "Phone");
			request.put("language", "zh");
			request.put("platform", "Android");
			request.put("mobilet", AppProps.singleton().getMobiletId());
			request.put("dataType", "JSON");
			request.put("data", body);
			RawHttpPostTask task = new RawHttpPostTask(serviceName,
					AppProps.singleton().getBaseUrl() + Constants.INVOKE_SERVICE_PATH);
			task.setData(request.toString());
			// The post runs on the calling thread, and call waits here for its text.
			String text = task.execute(context);
			if (text == null) {
				data.putString("errorMessage", "无法连接服务器");
				return new TaskResult(-1, data);
			}
			JSONObject answer = new JSONObject(text);
			if (!"ok".equals(answer.optString("status"))) {
				data.putString("errorMessage", answer.optString("message", null));
				// A missing or non-numeric server error code maps to -1, the same code as a
				// connection failure.
				return new TaskResult(code(answer.optString("errorCode")), data);
			}
			Object value = answer.opt("data");
			// The whole data value is kept as text under "data". When it is an object, each string
			// field is also copied under its own key, so {"citycode":"010"} gives both data and
			// citycode; fields that are not strings appear only in the text.
			data.putString("data", value == null || value == JSONObject.NULL ? null : value.toString());
			if (value instanceof JSONObject) {
				JSONObject fields = (JSONObject) value;
				for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
					String key = keys.next();
					Object field = fields.opt(key);
					if (field instanceof String) {
						data.putString(key, (String) field);
					}
				}
				String captcha = fields.optString("captchaImage", null);
				if (captcha != null) {
					byte[] png = Base64.decode(captcha, Base64.DEFAULT);
					Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
					// The base64 string copied above is replaced by the decoded Bitmap, so
					// captchaImage becomes a Parcelable rather than a String; bad base64 throws
					// and ends in the -1 branch below.
					data.remove("captchaImage");
					data.putParcelable("captchaImage", image);
				}
			}
			return new TaskResult(0, data);
		} catch (Exception e) {
			data.putString("errorMessage", e.toString());
			return new TaskResult(-1, data);
		}
	}

	private static int code(String errorCode) {
		try {
			return Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The call on a thread of its own; the listener gets action(serviceName, result) there. */
	static void async(final Context context, final String serviceName, final JSONObject input,
			final ActionListener listener, final OnResult onResult) {
		new Thread(new Runnable() {
			public void run() {
				TaskResult result = call(context, serviceName, input);
				// onResult sees the result before the listener, and both run on the background
				// thread, not the UI thread.
				if (onResult != null) {
					onResult.onResult(result);
				}
				if (listener != null) {
					listener.action(serviceName, result);
				}
			}
		}, serviceName).start();
	}

	/** The call on the caller's thread: {status ("0" = ok, else the error code), the answer's data or the error message}. */
	static String[] request(Context context, String serviceName, JSONObject input) {
		TaskResult result = call(context, serviceName, input);
		// On error the second element may be null, because the server's message is optional.
		return new String[] { String.valueOf(result.getErrorCode()),
				result.getErrorCode() == 0 ? result.getData().getString("data") : result.getData().getString("errorMessage") };
	}

	/** A JSON object of alternating keys and values (a null value leaves its key out). */
	static JSONObject input(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			// Pairs are read two at a time, so a trailing key without a value is ignored; a key
			// that is not a String ends in IllegalArgumentException.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				o.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}
}
