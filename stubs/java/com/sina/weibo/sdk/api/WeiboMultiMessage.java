// Stand-in for the Sina Weibo SDK (not served): a message with text and an image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
