/*
 * Three callback shapes a result can arrive through: by method name, by sender object, or by
 * action name with up to three extra parameters.
 */
package com.bellelor.android.superkfc.ui;

/**
 * Receives the result of a server call: action(serviceName, TaskResult), on the calling thread
 * of the request (not the UI thread).
 */
public interface ActionListener {
	public void action(String method, Object result);

	public void action(Object sender, Object result);

	public void action(String actionName, Object retObj, Object param1, Object param2, Object param3);
}
