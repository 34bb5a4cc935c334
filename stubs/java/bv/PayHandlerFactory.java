// Stand-in for the QQ wallet open-pay SDK (not served; obfuscated name of its API factory).
package bv;

import android.content.Context;

public class PayHandlerFactory {
	public static PayHandler create(Context context, String appId) {
		return new PayHandler();
	}
}
