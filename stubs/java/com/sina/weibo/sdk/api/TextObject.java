// Stand-in for the Sina Weibo SDK (not served): shared text.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
	public String text;
}
