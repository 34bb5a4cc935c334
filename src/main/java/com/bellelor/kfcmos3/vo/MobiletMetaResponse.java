/*
 * Holds a metadata response: top-level status, error and container fields, plus a nested Data
 * block. Data describes the apk and resource containers, their minimum versions, URLs, sizes and
 * diff sizes. Data is created with the object, so on a fresh instance it is non-null until someone
 * replaces it.
 */
package com.bellelor.kfcmos3.vo;

import java.io.Serializable;

public class MobiletMetaResponse implements Serializable {

	/**
	 * Every top-level field except data starts null.
	 */
	public String status;
	public String result;
	public String serviceName;
	public String errorCode;
	public String errorMessage;
	public String containerUrl;
	public String resouceContainerVersion;
	public String resouceId;
	public String syncTime;
	public Data data = new Data();
	
	public static class Data {
		public String apkId;
		public String resouceId;
		public String apkLabel;
		public String resouceLabel;
		public String minApkContainerVersion;
		public String minResouceVersion;
		public String apkContainerUrl;
		public String resouceContainerUrl;
		public String apkContainerVersion;
		public String resouceContainerVersion;
		public String apkDescription;
		public String resouceDescription;
		public String apkSize;
		public String resouceSize;
		/**
		 * The diff sizes are longs that default to 0, while the full sizes are kept as text.
		 */
		public long apkDiffSize;
		public long resouceDiffSize;
		@Override
		public String toString() {
			return "Data [apkContainerUrl=" + apkContainerUrl
					+ ", resouceContainerUrl=" + resouceContainerUrl
					+ ", apkContainerVersion=" + apkContainerVersion
					+ ", resouceContainerVersion=" + resouceContainerVersion
					+ ", apkDescription=" + apkDescription
					+ ", resouceDescription=" + resouceDescription
					+ ", apkDiffSize=" + apkDiffSize + ", resouceDiffSize="
					+ resouceDiffSize + ", apkId=" + apkId + ", resouceId="
					+ resouceId + ", apkLabel=" + apkLabel + ", resouceLabel="
					+ resouceLabel + ", minApkContainerVersion="
					+ minApkContainerVersion + ", minResouceVersion="
					+ minResouceVersion + ", apkSize=" + apkSize
					+ ", resouceSize=" + resouceSize + "]";
		}
		
	}

	/**
	 * syncTime is not included in this string; data is rendered through Data.toString.
	 */
	@Override
	public String toString() {
		return "MobiletMetaResponse [status=" + status + ", result=" + result
				+ ", serviceName=" + serviceName + ", errorCode=" + errorCode
				+ ", errorMessage=" + errorMessage + ", containerUrl="
				+ containerUrl + ", resouceContainerVersion="
				+ resouceContainerVersion + ", resouceId=" + resouceId
				+ ", data=" + data + "]";
	}
	
	
}
