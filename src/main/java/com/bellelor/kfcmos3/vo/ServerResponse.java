package com.bellelor.kfcmos3.vo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ServerResponse<T> {
	
	public String serviceName;
	public String result;
	public String message;
	public T responseData;
	
	public Type getType() {
		Type theType = new ServerResponseTypeToken().getType();
		return theType;
	}
	
	/**
	 * Subclassing TypeToken lets Gson capture the generic type ServerResponse<T> as declared here.
	 */
	public class ServerResponseTypeToken extends TypeToken<ServerResponse<T>> {}
}
