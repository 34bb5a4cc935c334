/*
 * Mirrors one PUSHMSG row: uuid is the _UUID primary key, appId the APP column, and createTime the
 * value of the CREATETIME column.
 */
package com.hp.smartmobile.push;

import java.util.Date;

/**
 * A push message waiting to be handed to the web app (a row of PUSHMSG); status 1 = on going.
 */
public class PushEvent {

	private String uuid;
	private String alert;
	private String type;
	private String data;
	private String appId;
	/**
	 * 0 until set; only the value 1 has a meaning.
	 */
	private int status;
	/**
	 * The Date is stored and returned as is, so callers share the same instance.
	 */
	private Date createTime;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
