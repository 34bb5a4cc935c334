package com.hp.mit.atmobile.kfc;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubserver.StubServer;

/**
 * The start command's entry point: starts the stand-in server, then runs the app from its
 * launcher on Robolectric (the host).
 * System properties start.activity and start.option (the "option" extra) start another activity
 * instead; start.answer=no answers alerts with no.
 */
public class ProgramStart {

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer().start();
		Result result = new JUnitCore().run(ProgramStartRun.class);
		server.stop();
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
