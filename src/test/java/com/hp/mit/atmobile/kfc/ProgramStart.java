/*
 * Command-line entry. It starts StubServer and a broker on push.port (default 18830) and passes
 * the broker's log path to ProgramStartRun in start.brokerLog. It then runs that class with JUnit
 * in this JVM, stops both servers, prints each failure's trace and exits with 0 on success or 1
 * otherwise.
 */
package com.hp.mit.atmobile.kfc;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubserver.StubServer;

/**
 * The start command's entry point: starts the stand-in server and the MQTT broker, then runs the
 * app from its launcher on Robolectric (the host).
 * System properties start.activity and start.option (the "option" extra) start another activity
 * instead; start.answer=no answers alerts with no; start.wait=N keeps the app running N seconds
 * more for push messages.
 */
public class ProgramStart {

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer().start();
		int pushPort = Integer.getInteger("push.port", 18830);
		MqttBroker broker = new MqttBroker(pushPort);
		System.out.println("MQTT broker (mosquitto) on 127.0.0.1:" + pushPort + ", log " + broker.logFile());
		System.setProperty("start.brokerLog", broker.logFile().toString());
		// The run happens in this same JVM, so the system properties set here reach it.
		Result result = new JUnitCore().run(ProgramStartRun.class);
		broker.stop();
		server.stop();
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// System.exit also ends any non-daemon threads the run left behind.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
