/*
 * Base value object holding a numeric id that stays 0 until setId is called.
 */
package com.bellelor.kfcmos3.vo;

import java.io.Serializable;

public class AtmobileObject implements Serializable {	
	private long _id;
	public AtmobileObject() {
		_id = 0;
	}
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		_id = id;
	}

}
