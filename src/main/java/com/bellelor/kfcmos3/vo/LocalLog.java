/*
 * Log entry that adds message text, a destination and a long timestamp to the id base, all set
 * through plain accessors.
 */
package com.bellelor.kfcmos3.vo;

public class LocalLog extends AtmobileObject {

	private String logString;
	private String logDest;
	private long logTime;
	
	public LocalLog() {	}

	public String getLogString() {
		return logString;
	}

	public void setLogString(String logString) {
		this.logString = logString;
	}

	public String getLogDest() {
		return logDest;
	}

	public void setLogDest(String logDest) {
		this.logDest = logDest;
	}

	public long getLogTime() {
		return logTime;
	}

	public void setLogTime(long logTime) {
		this.logTime = logTime;
	}
	
}
