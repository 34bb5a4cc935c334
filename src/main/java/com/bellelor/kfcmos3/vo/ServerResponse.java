package com.bellelor.kfcmos3.vo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ServerResponse<T> {
	
	public String serviceName;
	public String result;
	public String message;
	public T responseData;
	
	/**
	 * ServerResponse<T> with T named by dataType, so Gson reads responseData as that type.
	 */
	public Type getType(Class<T> dataType) {
		return TypeToken.getParameterized(ServerResponse.class, dataType).getType();
	}
	
	/**
	 * Subclassing TypeToken captures ServerResponse<T> as declared here, with T unresolved
	 * (Gson refuses it), which is why getType names T itself.
	 */
	public class ServerResponseTypeToken extends TypeToken<ServerResponse<T>> {}
}
