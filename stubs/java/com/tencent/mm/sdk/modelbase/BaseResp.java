// Stand-in for the old WeChat SDK (not served): WeChat's answer, read by IWXAPI.handleIntent from the intent's extras.
package com.tencent.mm.sdk.modelbase;

/**
 * Carries no errStr or transaction, unlike the SDK's BaseResp.
 */
public class BaseResp {
	/** Intent extras that carry an answer: the request type (5 = pay) and the error code (0 = done). */
	public static final String EXTRA_TYPE = "wx_resp_type";
	public static final String EXTRA_ERR_CODE = "wx_resp_err_code";

	public int errCode;
	private final int type;

	public BaseResp(int type, int errCode) {
		this.type = type;
		this.errCode = errCode;
	}

	public int getType() {
		return type;
	}
}
