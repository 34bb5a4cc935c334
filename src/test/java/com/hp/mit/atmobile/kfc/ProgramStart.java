package com.hp.mit.atmobile.kfc;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's entry point: runs the app from its launcher on Robolectric (the host).
 * System properties start.activity and start.option (the "option" extra) start another activity
 * instead; start.answer=no answers alerts with no.
 */
public class ProgramStart {

	public static void main(String[] args) throws Exception {
		Result result = new JUnitCore().run(ProgramStartRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
