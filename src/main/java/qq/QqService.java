/*
 * Exposes QQ as a SocialService whose share, follow and bind calls fail at once, with a message
 * that depends on whether mobile QQ is installed. unbind always succeeds and isBound is always
 * false. The Tencent SDK instance, built once from the configured app id, serves the install
 * check. The service reports ready as soon as it is created.
 */
package qq;

import android.content.Context;

import com.bellelor.kfcmos3.AppProps;
import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.SocialService;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * QQ and Qzone (TENCENT_QQ_SERVICE) through the QQ open SDK. Sign-in goes through mobile QQ;
 * without it, or without its authorisation, nothing is bound and nothing is shared.
 */
public class QqService extends SmartMobileService implements SocialService {

	private final Tencent tencent;

	public QqService(IContextable context) {
		super(context);
		// getRawContext is cast to Context, so the IContextable passed in must wrap an Android
		// Context.
		tencent = Tencent.createInstance(AppProps.singleton().getTencentAppId(), (Context) context.getRawContext());
	}

	@Override
	protected void onCreate() {
		OnStatusChangeListener listener = getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	public boolean isAppInstalled(Context context) {
		return tencent.isAppInstalled(context);
	}

	/** The sign-in activity's answer, for the SDK. */
	public void handleActivityResult() {
	}

	private void notAuthorised(CallbackListener listener) {
		// The install check uses the service's own context, not one from the caller.
		listener.onFail(isAppInstalled((Context) getContext().getRawContext()) ? "not authorised"
				: "QQ is not installed");
	}

	@Override
	public void share(String content, String imagePath, CallbackListener listener) {
		notAuthorised(listener);
	}

	@Override
	public void share(String content, String imagePath, JSONObject options, CallbackListener listener) {
		notAuthorised(listener);
	}

	@Override
	public void follow(String id, CallbackListener listener) {
		notAuthorised(listener);
	}

	@Override
	public void bind(CallbackListener listener) {
		notAuthorised(listener);
	}

	@Override
	public void unbind(CallbackListener listener) {
		listener.onSuccess();
	}

	@Override
	public boolean isBound() {
		return false;
	}

	@Override
	public void onResp(String jsonString) {
	}
}
