// Stand-in for the Webtrends analytics SDK (not served): thrown for an event parameter it cannot take.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
