// Stand-in for the Sina Weibo SDK (not served): the Weibo client's answer to a share, read from the intent's extras.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	/** Intent extras that carry an answer: the error code (0 done, 1 canceled, 2 failed) and message. */
	public static final String EXTRA_ERR_CODE = "weibo_resp_err_code";
	public static final String EXTRA_ERR_MSG = "weibo_resp_err_msg";

	public int errCode;
	public String errMsg;
}
