// Stand-in for android.net.http.AndroidHttpClient (removed from the Android SDK): httpclient 4.5's DefaultHttpClient with a User-Agent and close().
package android.net.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {
	private static final int TIMEOUT_MS = 60 * 1000;

	private AndroidHttpClient(String userAgent) {
		HttpParams params = getParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
	}

	/**
	 * The context is ignored here; Android's AndroidHttpClient used it for an SSL session cache.
	 */
	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		return new AndroidHttpClient(userAgent);
	}

	/** Shuts the connections down; the client is not used afterwards. */
	public void close() {
		getConnectionManager().shutdown();
	}
}
