// Stand-in for the old WeChat SDK (not served): shared text.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements IMediaObject {
	public String text;
}
