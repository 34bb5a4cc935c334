// Stand-in for the QQ wallet open-pay SDK (not served; obfuscated name of its answer listener).
package bv;

import bw.PayResult;

public interface PayResultListener {
	public void onPayResult(PayResult result);
}
