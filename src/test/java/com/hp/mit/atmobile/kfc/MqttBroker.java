/*
 * Starts a broker process from a config file written into a fresh temp directory, then blocks
 * until the port accepts a TCP connection. The log file stays readable through logFile and log.
 * The caller owns the process and ends it with stop, which kills it and waits for it to exit.
 */
package com.hp.mit.atmobile.kfc;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Debian's MQTT broker (mosquitto) on 127.0.0.1 and a port, for the tests and the start, with its
 * log kept in a file.
 */
public final class MqttBroker {

	private final Process process;
	private final Path log;

	public MqttBroker(int port) throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("mosquitto");
		Path conf = dir.resolve("mosquitto.conf");
		log = dir.resolve("mosquitto.log");
		// The app subscribes with QoS 0 on a persistent session and is connected only in short
		// windows: the broker keeps such messages for it until it comes back.
		Files.write(conf, Arrays.asList("listener " + port + " 127.0.0.1", "allow_anonymous true",
				"queue_qos0_messages true", "log_dest stderr", "log_type notice", "log_type subscribe"));
		// The broker logs to standard error, which is merged with standard output and written to
		// the log file.
		process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		// The port is tried up to 100 times, 50 ms apart, which is about 5 s. The first accepted
		// connection returns and is closed by the try-with-resources.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		// The exception carries the log so far, which shows why the broker did not start.
		throw new IOException("mosquitto did not start on port " + port + ": " + log());
	}

	public Path logFile() {
		return log;
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
