// Stand-in for the old WeChat SDK (not served): a shared web page link.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;
}
