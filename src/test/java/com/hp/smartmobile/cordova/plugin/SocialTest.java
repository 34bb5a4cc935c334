/*
 * Runs each action of the Social Cordova plugin through AppDriver.exec on a freshly started
 * MainActivity and reads back the one PluginResult it sends, as a "status result content" string.
 * Before an exec, a test sets the static grant and install switches on WeiboShareSDK, AuthHelper
 * and WXAPIFactory. The @After method puts them back, so every test starts with nothing signed in.
 * Screens the plugin starts do not run by themselves. The test follows them with
 * AppDriver.followStarted or runForResult, or builds the activity from the next started intent and
 * hands its result back, and only then reads the answer.
 */
package com.hp.smartmobile.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bellelor.kfcmos3.MainActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.wxapi.WXPayEntryActivity;
import com.hp.smartmobile.service.ServiceAgentAct;
import com.hp.smartmobile.ui.WeiboShareAct;
import com.hp.smartmobile.ui.WeiboWebAct;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.ReAddActivity;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

/** The Social plugin's sites (sina, qqwb, weixin) run as cordova.js runs them, on the SDK stand-ins. */
public class SocialTest extends AppTest {
	/**
	 * Container activity started anew before each test; every exec sends its plugin call through
	 * it.
	 */
	private MainActivity main;

	@Before
	public void startContainer() {
		main = AppDriver.startContainer(new Intent()).get();
	}

	@After
	public void resetStandIns() {
		WeiboShareSDK.setGrant(null);
		WeiboShareSDK.setWeiboClient(0);
		AuthHelper.setGrant(null, null);
		WXAPIFactory.setWXAppInstalled(false);
		WXAPIFactory.createWXAPI(AppDriver.app(), null).unregisterApp();
	}

	@Test
	public void nothingIsAuthorisedByDefault() throws Exception {
		// With no grant set, the sina bind opens WeiboWebAct and answers ERROR with result -1 once
		// that screen has run; isBound then still reports false.
		List<PluginResult> sina = exec("bind", "sina");
		assertTrue(AppDriver.followStarted() instanceof WeiboWebAct);
		assertEquals("ERROR -1 User cancel!", answer(sina));
		assertEquals("OK 0 false", answer(exec("isBound", "sina")));

		List<PluginResult> qqwb = exec("bind", "qqwb");
		// runForResult runs Authorize with no token set, and its result comes back as a cancel.
		// For qqwb that gives status OK with result -1, not ERROR as sina gives.
		runForResult(Authorize.class);
		assertEquals("OK -1 User canceled", answer(qqwb));
		assertEquals("OK -1 Unimplements", answer(exec("follow", "qqwb")));

		// Without the app marked installed, the weixin share fails at registration, yet isBound
		// reports true for weixin with nothing bound.
		assertEquals("ERROR -1 regist error", answer(exec("shareTo", "weixin")));
		assertEquals("OK 0 true", answer(exec("isBound", "weixin")));
	}

	/** Sina sign-in on the web page; the REST calls answer "not authorised", the client shares. */
	@Test
	public void sinaSignInIsStoredAndUsed() throws Exception {
		// The grant the sina sign-in hands back on success; once it is set here, the sign-in
		// started by bind returns it and bind answers OK 0.
		Bundle grant = new Bundle();
		grant.putString("uid", "u1");
		grant.putString("access_token", "tok");
		grant.putString("expires_in", "3600");
		WeiboShareSDK.setGrant(grant);
		List<PluginResult> bind = exec("bind", "sina");
		AppDriver.followStarted();
		assertEquals("OK 0 null", answer(bind));
		assertEquals("OK 0 true", answer(exec("isBound", "sina")));

		// Signed in but with no client app set, share and follow go to the REST calls, which fail:
		// shareTo answers ERROR and follow answers OK, both with result -1.
		assertEquals("ERROR -1 weibo exception!", answer(exec("shareTo", "sina")));
		assertEquals("OK -1 weibo exception!", answer(exec("follow", "sina")));

		// Once a client is set, shareTo hands the message to WeiboShareAct instead of the REST
		// call.
		WeiboShareSDK.setWeiboClient(10351);
		List<PluginResult> share = exec("shareTo", "sina");
		// The share screen is started outside the test's own flow, so wait up to 10000 ms for its
		// intent, then build and set up the screen from that same intent.
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 10000);
		ActivityController<WeiboShareAct> client = Robolectric.buildActivity(WeiboShareAct.class,
				shadowOf(AppDriver.app()).getNextStartedActivity()).setup();
		// The request carries the content "hello" that exec puts in every call's options.
		assertEquals("hello", ((SendMultiMessageToWeiboRequest) WeiboShareSDK.getLastRequest()).multiMessage.textObject.text);
		// A new intent with error code 0 is the client's success answer; it settles the pending
		// share as OK 0.
		client.newIntent(new Intent().putExtra(BaseResponse.EXTRA_ERR_CODE, 0));
		assertEquals("OK 0 null", answer(share));

		assertEquals("OK 0 null", answer(exec("unbind", "sina")));
		assertEquals("OK 0 false", answer(exec("isBound", "sina")));
	}

	/** Tencent Weibo web sign-in (Authorize) and post (ReAddActivity), both through ServiceAgentAct. */
	@Test
	public void qqwbSignInIsStoredAndUsed() throws Exception {
		// expiresIn is an absolute time in milliseconds, one hour (3600000 ms) ahead of now.
		WeiboToken token = new WeiboToken();
		token.accessToken = "at";
		token.openID = "oid";
		token.omasKey = "ok";
		token.refreshToken = "rt";
		token.expiresIn = System.currentTimeMillis() + 3600000L;
		AuthHelper.setGrant("kfc", token);
		List<PluginResult> bind = exec("bind", "qqwb");
		// runForResult checks that ServiceAgentAct asked for Authorize, runs it and hands its
		// result back, which settles bind.
		runForResult(Authorize.class);
		assertEquals("OK 0 null", answer(bind));
		assertEquals("OK 0 true", answer(exec("isBound", "qqwb")));

		List<PluginResult> share = exec("shareTo", "qqwb");
		runForResult(ReAddActivity.class);
		assertEquals("OK 0 null", answer(share));

		assertEquals("OK 0 null", answer(exec("unbind", "qqwb")));
		assertEquals("OK 0 false", answer(exec("isBound", "qqwb")));
	}

	/** WeChat takes the share and answers through WXPayEntryActivity, which settles it. */
	@Test
	public void weixinShareIsAnswered() throws Exception {
		WXAPIFactory.setWXAppInstalled(true);
		// With the app marked installed, the share goes to WeChat and no answer is sent yet; the
		// plugin waits for WeChat's reply.
		List<PluginResult> share = exec("shareTo", "weixin");
		assertTrue(share.isEmpty());
		assertEquals("hello", ((WXTextObject) ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).message.mediaObject).text);
		// 2: the answer to a message sent to WeChat
		Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()
				.putExtra(BaseResp.EXTRA_TYPE, 2).putExtra(BaseResp.EXTRA_ERR_CODE, 0)).setup();
		assertEquals("OK 0 null", answer(share));
	}

	/** An agent recreated (rotation) while the sign-in screen shows starts no second one; that screen's result still comes back. */
	@Test
	public void recreatedAgentWaitsForItsScreen() throws Exception {
		List<PluginResult> qqwb = exec("bind", "qqwb");
		ActivityController<ServiceAgentAct> agent = Robolectric.buildActivity(ServiceAgentAct.class,
				shadowOf(AppDriver.app()).getNextStartedActivity()).setup();
		// Keep the sign-in request made by the first agent instance; its result is later delivered
		// to the recreated one.
		ShadowActivity.IntentForResult request = shadowOf(agent.get()).getNextStartedActivityForResult();
		// Clear the queue so the check after recreate sees only starts made by the new instance.
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		agent.recreate();
		// Recreating must not start the sign-in screen a second time.
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		// RESULT_CANCELED with no data reaches the recreated agent and settles bind as OK -1, the
		// same as a cancel from a screen that ran normally.
		shadowOf(agent.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("OK -1 User canceled", answer(qqwb));
	}

	private List<PluginResult> exec(String action, String site) throws Exception {
		// Every action gets the same options: site, content "hello", userId "42" and scene 0. The
		// args string is a JSON array holding this one object, e.g. [{"site":"sina",...}].
		JSONObject opts = new JSONObject().put("site", site).put("content", "hello").put("userId", "42").put("scene", 0);
		// The returned list collects what the plugin sends. It can still be empty here when the
		// answer waits on a screen or a reply.
		List<PluginResult> results = AppDriver.exec(main, "Social", action, "[" + opts + "]");
		// Let background work settle for up to 10000 ms before the caller follows any started
		// screen.
		AppDriver.awaitQuiet(10000);
		return results;
	}

	/** Android's part of ServiceAgentAct's startActivityForResult: the SDK screen runs, its result goes back. */
	private static void runForResult(Class<? extends Activity> screen) {
		Activity agent = AppDriver.followStarted();
		assertTrue(agent instanceof ServiceAgentAct);
		ShadowActivity.IntentForResult request = shadowOf(agent).getNextStartedActivityForResult();
		// The request's intent must resolve to the expected SDK screen, compared by class name.
		assertEquals(screen.getName(), agent.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
		// setup runs the SDK screen through its lifecycle; its result code and intent are then
		// delivered to the agent as Android would deliver them.
		Activity sdk = Robolectric.buildActivity(screen, request.intent).setup().get();
		shadowOf(agent).receiveResult(request.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		// Drop started intents so the next followStarted or check does not pick up this screen
		// again.
		shadowOf(AppDriver.app()).clearNextStartedActivities();
	}

	/** "status result content" of the one answer sent. */
	private static String answer(List<PluginResult> sent) throws Exception {
		// Wait up to 10000 ms for an answer, then require exactly one; a second send fails the
		// test.
		AppDriver.idleUntil(() -> !sent.isEmpty(), 10000);
		assertEquals(1, sent.size());
		JSONObject r = new JSONObject(sent.get(0).getMessage());
		// getStatus is an ordinal of PluginResult.Status, and content missing from the message
		// prints as null. For example, status OK, result 0 and no content give "OK 0 null".
		return PluginResult.Status.values()[sent.get(0).getStatus()] + " " + r.getInt("result") + " " + r.opt("content");
	}
}
