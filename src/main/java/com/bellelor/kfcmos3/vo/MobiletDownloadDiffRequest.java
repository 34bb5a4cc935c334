/*
 * Public-field request naming a mobilet, its local version, platform, language and device type;
 * every field starts null and toString lists them all.
 */
package com.bellelor.kfcmos3.vo;

import java.io.Serializable;

public class MobiletDownloadDiffRequest implements Serializable {

	public String mobilet;
	public String localVer;
	public String platform;
	public String language;
	public String deviceType;
	
	@Override
	public String toString() {
		return "MobiletDownloadDiffRequest [mobilet=" + mobilet + ", localVer="
				+ localVer + ", platform=" + platform + ", language="
				+ language + ", deviceType=" + deviceType + "]";
	}
	
}
