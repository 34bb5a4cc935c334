/*
 * Metadata request with defaults for an Android phone, default language and JSON. It wraps a
 * nested Data block whose serviceName is mobiletMeta.
 */
package com.bellelor.kfcmos3.vo;

import java.io.Serializable;

public class MobiletMetaRequest implements Serializable{

	public String deviceType = "Phone";
	public String language = "default";
	public String platform = "Android";
	public String mobilet = "";
	public String dataType = "JSON";
	public Data data = new Data();
	
	//app版本
	public String apkVersion;
	//资源版本
	public String resouceVersion;
	
	public static class Data {
		public String serviceName = "mobiletMeta"; 
		public String pix = "";
		@Override
		public String toString() {
			return "Data [serviceName=" + serviceName + ", pix=" + pix + "]";
		}
		
	}

	/**
	 * apkVersion and resouceVersion are not included in this string.
	 */
	@Override
	public String toString() {
		return "MobiletMetaRequest [deviceType=" + deviceType + ", language="
				+ language + ", platform=" + platform + ", mobilet=" + mobilet
				+ ", dataType=" + dataType + ", data=" + data + "]";
	}
	
}
