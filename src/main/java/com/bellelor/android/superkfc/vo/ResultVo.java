/*
 * Immutable pair of a code and a name, both stored as given, nulls included.
 */
package com.bellelor.android.superkfc.vo;

/**
 * A city: its code and name.
 */
public class ResultVo {
	private final String code;
	private final String name;

	public ResultVo(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
