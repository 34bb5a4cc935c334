package com.hp.mit.atmobile.kfc;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.hp.smartmobile.SmartMobile;

import java.util.LinkedList;

/**
 * The program's run on Robolectric, as the start command drives it: the launcher (or the
 * activity named by start.activity, with start.option as its "option" extra), then every
 * activity it starts; alerts are answered with start.answer (yes/no). Not a test: ProgramStart
 * runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartRun extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		String name = System.getProperty("start.activity", "com.bellelor.kfcmos3.SplashAct");
		Intent intent = new Intent(AppDriver.app(), Class.forName(name));
		if (name.endsWith("kfcmos3.SplashAct")) {
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		String option = System.getProperty("start.option");
		if (option != null && option.length() > 0) {
			intent.putExtra("option", option);
		}
		boolean yes = !"no".equals(System.getProperty("start.answer"));
		// Debug mode: the settings' flag, set on the running settings before the launcher starts;
		// start.commands (separated by ';') are then typed into the console one after another.
		if (Boolean.getBoolean("start.debug")) {
			SmartMobile.singleton().getSmartMobileSettings().setDebugMode(true);
		}
		LinkedList<String> commands = new LinkedList<String>();
		for (String c : System.getProperty("start.commands", "").split(";")) {
			if (c.trim().length() > 0) {
				commands.add(c.trim());
			}
		}
		Activity current = AppDriver.start((Class<Activity>) Class.forName(name), intent);
		System.out.println("Started " + name);
		long quiet = System.currentTimeMillis() + 5000;
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < quiet && System.currentTimeMillis() < end) {
			AppDriver.idleUntil(() -> false, 200);
			Dialog d = AppDriver.shownDialog();
			if (d instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle() + " "
						+ shadowOf((AlertDialog) d).getMessage() + " -> " + (yes ? "yes" : "no"));
				AppDriver.answer(d, yes);
				quiet = System.currentTimeMillis() + 5000;
			}
			Activity next = AppDriver.followStarted();
			if (next != null) {
				current = next;
				System.out.println("Started " + next.getClass().getName());
				quiet = System.currentTimeMillis() + 5000;
			}
			if (!commands.isEmpty() && System.currentTimeMillis() > quiet - 3000
					&& current.findViewById(R.id.debug_input) != null) {
				Toast before = ShadowToast.getLatestToast();
				String line = commands.poll();
				System.out.println("Typed: " + line);
				AppDriver.typeCommand(current, line);
				if (ShadowToast.getLatestToast() != before) {
					System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				}
				quiet = System.currentTimeMillis() + 5000;
			}
		}
		System.out.println("Activity reached: " + current.getClass().getName()
				+ (current.isFinishing() ? " (finishing)" : ""));
		for (String text : AppDriver.texts(current.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("Screenshot: " + AppDriver.screenshot(current.getWindow().getDecorView(),
				current.getClass().getSimpleName()).getAbsolutePath());
	}
}
