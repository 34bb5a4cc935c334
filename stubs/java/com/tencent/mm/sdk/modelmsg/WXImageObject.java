// Stand-in for the old WeChat SDK (not served): a shared image file.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements IMediaObject {
	public String imagePath;

	public void setImagePath(String path) {
		this.imagePath = path;
	}
}
