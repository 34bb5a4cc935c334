// Stand-in for the QQ wallet open-pay SDK (not served): reads the pay answer that mobile QQ returns in an intent (extras retCode, retMsg).
package bv;

import android.content.Intent;

import bw.PayResult;

public class PayHandler {
	/** False when the intent carries no pay answer. */
	public boolean handleIntent(Intent intent, PayResultListener listener) {
		if (intent == null || !intent.hasExtra("retCode")) {
			return false;
		}
		PayResult result = new PayResult();
		result.retCode = intent.getIntExtra("retCode", -1);
		result.retMsg = intent.getStringExtra("retMsg");
		listener.onPayResult(result);
		return true;
	}
}
