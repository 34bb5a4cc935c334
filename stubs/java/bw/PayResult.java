// Stand-in for the QQ wallet open-pay SDK (not served; obfuscated name of its pay answer): retCode 0 is paid.
package bw;

public class PayResult {
	public int retCode = -1;
	public String retMsg;

	public boolean isSuccess() {
		return retCode == 0;
	}
}
