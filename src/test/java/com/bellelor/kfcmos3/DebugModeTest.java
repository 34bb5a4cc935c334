/*
 * Tests the debug console, first end to end and then at the parser. The first test turns debug
 * mode on and starts the launcher screen against a local StubServer. It types commands into the
 * splash console, follows goto into MainActivity, checks the debug page URL built from the
 * server's port, then drives that screen's console and web view with more commands. The second
 * test calls Commands.doCommand directly and checks its true/false result and the broadcast
 * intents it sends.
 */
package com.bellelor.kfcmos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;

import stubserver.StubServer;

/**
 * NATIVE graphics mode makes Robolectric really draw the views, so AppDriver.screenshot captures
 * rendered pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugModeTest extends AppTest {

	/** Debug mode as a new user tries it: the console on the splash screen, typed commands, goto, the debug page. */
	@Test
	public void consoleCommandsDriveTheContainer() throws Exception {
		// This test starts its own server. The finally block stops it even when an assertion
		// fails.
		StubServer server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"),
				Files.createTempDirectory("data")), Integer.getInteger("stub.server.port", 18080), "/kfc").start();
		try {
			// Debug mode is switched on before the splash is created, because the splash's
			// debug_console is read right after start.
			SmartMobile.singleton().getSmartMobileSettings().setDebugMode(true);
			SplashAct splash = AppDriver.start(SplashAct.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			TextView splashConsole = (TextView) splash.findViewById(R.id.debug_console);
			assertTrue(AppDriver.idleUntil(() -> splashConsole.getText().toString().contains("SmartMobile is ready."), 30000));
			AppDriver.screenshot(splash.getWindow().getDecorView(), "SplashAct-debug");

			AppDriver.typeCommand(splash, "help");
			assertTrue(splashConsole.getText().toString().contains("goto[g]:goto activity."));
			// An unknown command shows a toast and leaves its text in the input field.
			AppDriver.typeCommand(splash, "gogo");
			assertEquals("Unknown command", ShadowToast.getTextOfLatestToast());
			assertEquals("gogo", ((EditText) splash.findViewById(R.id.debug_input)).getText().toString());
			AppDriver.typeCommand(splash, "cc");
			assertEquals("", splashConsole.getText().toString());

			AppDriver.typeCommand(splash, "goto");
			// goto starts a new activity; followStarted returns it so the rest of the test works
			// on that screen.
			Activity main = AppDriver.followStarted();
			assertTrue(main instanceof MainActivity);
			String page = AppProps.singleton().getDebugPageUrl();
			assertEquals("http://127.0.0.1:" + server.port() + "/kfc/debug/index.html", page);
			// The loaded page shows up among the view texts as "[page] " followed by its URL.
			assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(main.getWindow().getDecorView()).contains("[page] " + page), 10000));
			// Fetching the page straight over HTTP checks that the server itself serves it.
			try (InputStream in = new URL(page).openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("KFC debug page"));
			}

			TextView console = (TextView) main.findViewById(R.id.debug_console);
			// The words after "e" are expected to appear in the console.
			AppDriver.typeCommand(main, "e hi there");
			assertTrue(AppDriver.idleUntil(() -> console.getText().toString().contains("hi there"), 10000));
			AppDriver.screenshot(main.getWindow().getDecorView(), "MainActivity-debug");
			// The short form hc and the long form showconsole act on the same console.
			AppDriver.typeCommand(main, "hc");
			assertEquals(View.GONE, console.getVisibility());
			AppDriver.typeCommand(main, "showconsole");
			assertEquals(View.VISIBLE, console.getVisibility());
			AppDriver.typeCommand(main, "clearconsole");
			assertEquals("", console.getText().toString());
			String other = "http://127.0.0.1:" + server.port() + "/kfc/other.html";
			AppDriver.typeCommand(main, "load " + other);
			assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(main.getWindow().getDecorView()).contains("[page] " + other), 10000));
			// The shadow counts reloads, so exactly one reload shows that r reached the app view
			// once.
			AppDriver.typeCommand(main, "r");
			assertEquals(1, shadowOf(AppDriver.appView((MainActivity) main)).getReloadInvocations());
		} finally {
			server.stop();
		}
	}

	/** Long and short forms; help alone is case-sensitive; load sends its words, not without one. */
	@Test
	public void commandParser() {
		// An empty line, upper-case HELP and loadx (which only starts like load) are all rejected,
		// while h is accepted.
		android.app.Application app = AppDriver.app();
		assertFalse(Commands.doCommand(app, ""));
		assertFalse(Commands.doCommand(app, "HELP"));
		assertFalse(Commands.doCommand(app, "loadx a"));
		assertTrue(Commands.doCommand(app, "h"));

		// Case does not matter for load. "LOAD a b" gives argsLen 2, and the second word "b"
		// arrives as arg1.
		assertTrue(Commands.doCommand(app, "LOAD a b"));
		// A bare l returns true but sends nothing, so only one broadcast is counted afterwards.
		assertTrue(Commands.doCommand(app, "l"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(Commands.BROADCAST_ACTION_LOAD, sent.get(0).getAction());
		assertEquals(2, sent.get(0).getIntExtra("argsLen", 0));
		assertEquals("b", sent.get(0).getStringExtra("arg1"));

		// These commands accept any case and ignore extra words, as "hideconsole x" shows.
		String[][] bare = { { "R", Commands.BROADCAST_ACTION_REFRESH }, { "Sc", Commands.BROADCAST_ACTION_SHOW_CONSOLE },
				{ "hideconsole x", Commands.BROADCAST_ACTION_HIDE_CONSOLE }, { "cc", Commands.BROADCAST_ACTION_CLEAR_CONSOLE } };
		for (String[] c : bare) {
			// The broadcast list is cleared each time, so get(0) is the intent sent by this
			// command.
			shadowOf(app).clearBroadcastIntents();
			assertTrue(Commands.doCommand(app, c[0]));
			assertEquals(c[1], shadowOf(app).getBroadcastIntents().get(0).getAction());
		}

	}
}
