/*
 * Robolectric tests that walk the login, SMS login, password-reset and registration screens
 * against a StubServer. Verification codes are not guessed: sms() reads them from the lines the
 * server logs under "sms". Before each test a plain BaseActivity is started as the caller, so each
 * test can check that finishing a flow closes its screens but never the caller. next() hands out
 * shown dialogs in order by keeping a count of those already consumed, so every expected alert
 * must be taken through next() or said(), or later ones come out of step.
 */
package com.bellelor.android.superkfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellelor.android.superkfc.vo.UserInfo;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;
import com.smart.sdk.android.ui.BaseActivity;

import cn.jpush.android.api.JPushInterface;
import manager.AuthApi;
import stubserver.StubServer;

/** The other version's log in, registration and password reset, on the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFlowTest extends AppTest {

	/**
	 * The phone the server data maps to user "u1001".
	 */
	private static final String KNOWN = "13800000001";
	private static final String SENT = "短信验证码已发送，请注意接收";

	private StubServer server;
	/** The screen the flow is opened from (as Home would); it stays when the flow closes. */
	private Activity caller;
	/**
	 * How many of ShadowDialog's shown dialogs next() has already handed out; it is also the index
	 * of the next one.
	 */
	private int dialogs;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data")),
				Integer.getInteger("stub.server.port", 18080), "/kfc").start();
		// The caller is started after the server, as home would open the flow.
		caller = AppDriver.start(BaseActivity.class, new Intent());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Intent phone(String phone) {
		// Builds the "option" extra that screens opened with a known phone expect: a JSON object
		// with a "phone" field.
		return new Intent().putExtra("option", "{\"phone\":\"" + phone + "\"}");
	}

	/** Waits for the next dialog the app shows. */
	private Dialog next() {
		// Waits until more dialogs have been shown than were consumed, then returns the first
		// unconsumed one and advances the count.
		assertTrue("dialog", AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs, 20000));
		return ShadowDialog.getShownDialogs().get(dialogs++);
	}

	/** The text of the next alert. */
	private String said() {
		return String.valueOf(shadowOf((AlertDialog) next()).getMessage());
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T started() {
		assertTrue("started", AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 20000));
		// Waits for a pending start, then AppDriver.followStarted turns it into the running
		// activity; the unchecked cast takes its type from the variable it is assigned to.
		return (T) AppDriver.followStarted();
	}

	/** The last SMS the server sent to the phone (or the last captcha, for "captcha"): its code. */
	private String sms(String to) throws Exception {
		// Every "sms" log line starts with the recipient and a space, and the code is the text
		// after the last space. The last matching line wins, so a resent code replaces earlier
		// ones; null when nothing was sent.
		String code = null;
		for (String line : server.received("sms")) {
			if (line.startsWith(to + " ")) {
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void shot(Activity a, String name) throws Exception {
		AppDriver.screenshot(a.getWindow().getDecorView(), name);
	}

	private static List<String> broadcasts() {
		List<String> out = new ArrayList<String>();
		// The actions of all broadcasts the app has sent, in sending order.
		for (Intent i : shadowOf(AppDriver.app()).getBroadcastIntents()) {
			out.add(i.getAction());
		}
		return out;
	}

	@Test
	public void aKnownPhoneLogsInWithTheCodeTheServerSentAndAWrongCodeIsRefused() throws Exception {
		LoginVerify1Activity verify1 = AppDriver.start(LoginVerify1Activity.class, new Intent());
		type(verify1, R.id.login_verify_hpone_et1, KNOWN);
		shot(verify1, "login_verify1");
		click(verify1, R.id.login_verify_bt1);
		assertEquals("已发送验证码到" + KNOWN, said());
		LoginVerify2Activity verify2 = started();
		assertEquals(KNOWN, text(verify2, R.id.login_verify_hpone_et1));
		String code = sms(KNOWN);

		// Picks a wrong code that surely differs from the real one: "111111" when the real code is
		// "000000", otherwise "000000".
		type(verify2, R.id.regist_step2_et4, code.equals("000000") ? "111111" : "000000");
		shot(verify2, "login_verify2");
		click(verify2, R.id.login_verify2_bt2);
		assertEquals("验证码错误", said());
		assertNull(AuthApi.getInstance().getUser(verify2));

		type(verify2, R.id.regist_step2_et4, code);
		click(verify2, R.id.login_verify2_bt2);
		assertEquals("登录成功", said());
		assertEquals("u1001", AuthApi.getInstance().getUser(verify2).getUserId());
		// Exactly one broadcast, so the refused code sent none.
		assertEquals(Collections.singletonList("ACTION_USER_LOGIN"), broadcasts());
		assertTrue(verify1.isFinishing() && verify2.isFinishing());
		assertFalse(caller.isFinishing());
	}

	@Test
	public void bySmsCountsDownResendsAndSendsTheCaptchaTheServerAsksFor() throws Exception {
		LoginBysms1Activity bysms = AppDriver.start(LoginBysms1Activity.class, phone(KNOWN));
		TextView resend = (TextView) bysms.findViewById(R.id.regist_step1_bt2);
		click(bysms, R.id.regist_step1_bt1);
		assertEquals(SENT, said());
		// The send button is disabled after sending, and the resend button counts down; 60 or 59
		// both pass, depending on whether a tick has run yet.
		assertFalse(bysms.findViewById(R.id.regist_step1_bt1).isEnabled());
		assertTrue(AppDriver.idleUntil(() -> resend.getText().toString().matches("重新发送\\((60|59)\\)"), 10000));

		click(bysms, R.id.regist_step1_bt2);
		assertEquals(SENT, said());
		// the third code in a row: the server asks for the captcha it drew
		click(bysms, R.id.regist_step1_bt2);
		AlertDialog captcha = (AlertDialog) next();
		AppDriver.screenshot(captcha.getWindow().getDecorView(), "login_captcha");
		((EditText) ((ViewGroup) shadowOf(captcha).getView()).getChildAt(1)).setText(sms("captcha"));
		AppDriver.answer(captcha, true);
		assertEquals(SENT, said());

		type(bysms, R.id.regist_step1_et2, sms(KNOWN));
		shot(bysms, "login_bysms1");
		click(bysms, R.id.login_verify2_bt2);
		assertEquals("登录成功", said());
		assertEquals("u1001", AuthApi.getInstance().getUser(bysms).getUserId());
		assertEquals(Collections.singletonList("ACTION_USER_LOGIN"), broadcasts());
		assertTrue(bysms.isFinishing());
	}

	@Test
	public void theCodeScreensCheckTheCodeWithThePhoneTypedInTheirField() throws Exception {
		// Opened with no phone extra, so the code is checked against the phone typed into the
		// field.
		LoginBysms1Activity bysms = AppDriver.start(LoginBysms1Activity.class, new Intent());
		type(bysms, R.id.regist_step1_et1, KNOWN);
		click(bysms, R.id.regist_step1_bt1);
		assertEquals(SENT, said());
		type(bysms, R.id.regist_step1_et2, sms(KNOWN));
		click(bysms, R.id.login_verify2_bt2);
		assertEquals("登录成功", said());

		LoginRestpsd1Activity reset1 = AppDriver.start(LoginRestpsd1Activity.class, new Intent());
		type(reset1, R.id.regist_step1_et1, KNOWN);
		click(reset1, R.id.regist_step1_bt1);
		assertEquals(SENT, said());
		type(reset1, R.id.regist_step1_et2, sms(KNOWN));
		click(reset1, R.id.login_verify2_bt2);
		// A correct code on the reset screen opens the second reset step instead of logging in.
		assertEquals(LoginRestpsd2Activity.class, started().getClass());

		// opened as the code screen opens it, with no phone
		RegistStep1Activity step1 = AppDriver.start(RegistStep1Activity.class, new Intent().putExtra("option", "{}"));
		// A phone the server does not know, so the correct code leads on to the last registration
		// step.
		type(step1, R.id.regist_step1_et1, "13900000003");
		click(step1, R.id.regist_step1_bt1);
		assertEquals(SENT, said());
		type(step1, R.id.regist_step1_et2, sms("13900000003"));
		click(step1, R.id.login_verify2_bt2);
		assertEquals(RegistStep3Activity.class, started().getClass());
	}

	@Test
	public void resetTakesTheCodeThenTwoMatchingPasswords() throws Exception {
		LoginRestpsd1Activity reset1 = AppDriver.start(LoginRestpsd1Activity.class, phone(KNOWN));
		click(reset1, R.id.regist_step1_bt1);
		assertEquals(SENT, said());
		// The confirm button stays disabled until a code is typed and is enabled as soon as the
		// field has one.
		assertFalse(reset1.findViewById(R.id.login_verify2_bt2).isEnabled());
		type(reset1, R.id.regist_step1_et2, sms(KNOWN));
		assertTrue(reset1.findViewById(R.id.login_verify2_bt2).isEnabled());
		shot(reset1, "login_restpsd1");
		click(reset1, R.id.login_verify2_bt2);
		LoginRestpsd2Activity reset2 = started();
		assertEquals(KNOWN, text(reset2, R.id.login_verify_hpone_et1));
		// its check of the reset token, sent on its own thread, is answered before the reset
		assertTrue(AppDriver.awaitQuiet(10000));

		type(reset2, R.id.login_restpsd_et2, "newpass1");
		type(reset2, R.id.login_restpsd_et3, "newpass2");
		shot(reset2, "login_restpsd2");
		click(reset2, R.id.login_verify2_bt1);
		// Mismatched passwords only raise an alert; the screen stays open for another try.
		assertEquals("两次输入的密码不一致", said());
		assertFalse(reset2.isFinishing());

		type(reset2, R.id.login_restpsd_et3, "newpass1");
		click(reset2, R.id.login_verify2_bt1);
		assertEquals("重置成功", said());
		assertEquals(Collections.singletonList("ACTION_USER_RESETPWD"), broadcasts());
		assertTrue(reset1.isFinishing() && reset2.isFinishing());
	}

	@Test
	public void anUnknownPhoneGoesThroughTheUnregisteredHubAndRegisters() throws Exception {
		String phone = "13900000002";
		LoginVerify1Activity verify1 = AppDriver.start(LoginVerify1Activity.class, new Intent());
		type(verify1, R.id.login_verify_hpone_et1, phone);
		click(verify1, R.id.login_verify_bt1);
		// The alert shown after sending is consumed unchecked, to keep next() in step.
		said();
		LoginUnrest1Activity hub = started();
		shot(hub, "login_unrest1");
		click(hub, R.id.login_unrest1_ll_1);

		RegistStep1Activity step1 = started();
		assertEquals(phone, text(step1, R.id.regist_step1_et1));
		click(step1, R.id.regist_step1_bt1);
		assertEquals(SENT, said());
		type(step1, R.id.regist_step1_et2, sms(phone));
		shot(step1, "regist_step1");
		click(step1, R.id.login_verify2_bt2);

		RegistStep3Activity step3 = started();
		assertEquals(phone, text(step3, R.id.regist_step2_et1));
		type(step3, R.id.regist_step3_email, "new@example.com");
		type(step3, R.id.regist_step3_nickname, "小红");
		type(step3, R.id.regist_step3_pwd, "secret1");
		type(step3, R.id.regist_step3_pwd2, "secret1");
		click(step3, R.id.regist_step2_rl11);
		DatePickerDialog birthday = (DatePickerDialog) next();
		// DatePicker months count from zero, so month index 4 shows as 5 in the month field.
		birthday.updateDate(1990, 4, 20);
		AppDriver.answer(birthday, true);
		assertEquals("1990 5 20", text(step3, R.id.regist_step3_tv5) + " " + text(step3, R.id.regist_step3_tv7) + " "
				+ text(step3, R.id.regist_step3_tv9));

		click(step3, R.id.regist_step3_rl_8);
		SearchListActivity cities = started();
		// The request step3 made for its result is taken so the list's answer can be delivered
		// back to it by hand.
		Intent request = shadowOf(step3).getNextStartedActivityForResult().intent;
		type(cities, R.id.search_edit, "shanghai");
		ShadowLooper.idleMainLooper();
		((ListView) cities.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// The list's result code and intent are fed into step3 as the answer to its request.
		shadowOf(step3).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("上海", text(step3, R.id.regist_step3_tv15));
		assertEquals(Collections.singleton("上海"), JPushInterface.getTags());
		assertNotNull(JPushInterface.getAlias());

		click(step3, R.id.regist_step2_iv9);
		AlertDialog portrait = (AlertDialog) next();
		((EditText) shadowOf(portrait).getView()).setText("superkfc/head.png");
		AppDriver.answer(portrait, true);
		shot(step3, "regist_step3");
		click(step3, R.id.regist_step2_rl14);
		assertEquals("注册成功", said());

		UserInfo user = AuthApi.getInstance().getUser(step3);
		assertEquals("小红", user.getNickName());
		assertEquals("superkfc/head.png", user.getHeadImageUrl());
		// The kept user carries the city code of the city picked in the list.
		assertEquals("310000", user.toJson().getString("citycode"));
		// City selection broadcasts before the registration, in that order.
		assertEquals(java.util.Arrays.asList("ACTION_CITY_SELECT", "ACTION_USER_REGIST"), broadcasts());
		// Every screen of the flow finishes, including the hub and the first login screen.
		assertTrue(verify1.isFinishing() && hub.isFinishing() && step1.isFinishing() && step3.isFinishing());
		assertFalse(caller.isFinishing());
	}
}
