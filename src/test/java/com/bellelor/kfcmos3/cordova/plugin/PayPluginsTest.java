/*
 * Runs PayPlugin and WxPayPlugin actions in a MainActivity container built by
 * AppDriver.startContainer, with MobileSecurePayHelper, Tenpay and WXAPIFactory reporting whatever
 * their static setters chose. Each exec waits until the app is quiet, and then content,
 * errorContent and result decode the first PluginResult. script reads the JavaScript the plugins
 * pushed to the page, reduced to its last statement. The setters' state is static, so the @After
 * method restores the defaults for the next test.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import static org.junit.Assert.assertEquals;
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

import android.content.Intent;
import android.net.Uri;

import com.bellelor.kfcmos3.MainActivity;
import com.bellelor.mos.atmobile.alipay.MobileSecurePayHelper;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tenpay.paybyqq.Tenpay;

/** PayPlugin, WxPayPlugin and WXRegister run as cordova.js runs them, on the stand-ins' answers. */
public class PayPluginsTest extends AppTest {
	/**
	 * The start of the call the page receives with a payment outcome; tests append the code and an
	 * empty string, giving "-1,'')" when nothing is installed and "0,'')" once paid.
	 */
	private static final String VERIFY = "kfcmos.page.accountingCenter.verifyPaymentInfo(";

	private ActivityController<MainActivity> container;
	private MainActivity main;

	@Before
	public void startContainer() {
		container = AppDriver.startContainer(new Intent());
		main = container.get();
	}

	@After
	public void resetStandIns() {
		// These values outlive the activity, so without this a test that marks a service installed
		// or paid would change the next test's answers.
		MobileSecurePayHelper.setInstalledService(null);
		MobileSecurePayHelper.setPaid(false);
		Tenpay.setMobileQQVersion(null);
		WXAPIFactory.setWXAppInstalled(false);
		WXAPIFactory.setWXAppSupportAPI(true);
	}

	@Test
	public void alipayNotInstalled() throws Exception {
		assertEquals(false, content(exec("PayPlugin", "securepay", "[]")).getBoolean("isInstalled"));
		String order = content(exec("PayPlugin", "prepareinfo", "[{}]")).getString("orderInfo");
		assertTrue(order, order.matches("partner=\"\"&seller=\"\"&out_trade_no=\"\\d{10}[-\\d]{5}\".*"
				+ "&notify_url=\"[^\"]+\"&sign=\"\"&sign_type=\"RSA\""));
		// reqpay itself answers 0 even with nothing installed; the -1 outcome reaches the page
		// only as a script.
		assertEquals(0, result(exec("PayPlugin", "reqpay", "[{\"info\":" + JSONObject.quote(order) + "}]")));
		assertEquals("\"not installed\" reaches the page", VERIFY + "-1,'')", script());
	}

	@Test
	public void alipayPaid() throws Exception {
		MobileSecurePayHelper.setInstalledService(MobileSecurePayHelper.MOBILE_SP);
		MobileSecurePayHelper.setPaid(true);
		// The upper-case "SECUREPAY" is accepted, so PayPlugin matches action names without regard
		// to case.
		assertEquals(true, content(exec("PayPlugin", "SECUREPAY", "[]")).getBoolean("isInstalled"));
		exec("PayPlugin", "reqpay", "[{\"info\":\"order\",\"from\":1}]");
		assertEquals(VERIFY + "0,'')", script());
	}

	@Test
	public void tencentPayWithoutQQ() throws Exception {
		assertEquals("false", new JSONObject(exec("PayPlugin", "isTencentPayAvailable", "[]").get(0).getMessage())
				.getString("available"));
		// With no mobile QQ version set, a request carrying a tokenId gets no result at all, while
		// one without a tokenId is refused with -1.
		assertTrue("no answer without QQ", exec("PayPlugin", "requestTencentPay", "[{\"tokenId\":\"t1\"}]").isEmpty());
		assertEquals(-1, result(exec("PayPlugin", "requestTencentPay", "[{}]")));
	}

	/** QQ pays and opens the app's return URL, which reaches the stored JS callback. */
	@Test
	public void tencentPayReturnsToTheCallback() throws Exception {
		Tenpay.setMobileQQVersion("5.0");
		assertEquals("true", new JSONObject(exec("PayPlugin", "isTencentPayAvailable", "[]").get(0).getMessage())
				.getString("available"));
		assertEquals(0, result(exec("PayPlugin", "requestTencentPay", "[{\"tokenId\":\"t1\",\"callback\":\"onQQPay\"}]")));
		// Reading the messages here drains them, so the script read after the return intent holds
		// only the callback's call.
		AppDriver.jsMessages(main);

		Intent back = new Intent(Intent.ACTION_VIEW,
				Uri.parse("tencentcom.yum.mos.kfc://pay?response=%7Bretcode%3A0%2C%20data%3Apaid%20ok%7D"));
		assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(back, 0).activityInfo.name);
		container.newIntent(back);
		assertEquals("onQQPay('paid\\u0020ok')", script());

		// the container is made anew (rotation): the next answer reaches the new one
		container.pause().stop().destroy();
		container = AppDriver.startContainer(new Intent());
		main = container.get();
		container.newIntent(back);
		assertEquals("onQQPay('paid\\u0020ok')", script());
	}

	@Test
	public void wxPayWithoutWeChat() throws Exception {
		assertEquals(1001, errorContent(exec("WxPayPlugin", "checkwxpay", "[]")).getInt("wx_status"));
		assertEquals(-1, result(exec("WxPayPlugin", "wxpayment", "[{\"info\":" + JSONObject.quote(payInfo()) + "}]")));
		assertTrue(exec("WxPayPlugin", "startwx", "[]").isEmpty());

		// The refresh broadcast leads to an app id being registered with WXAPIFactory; the wait
		// ends as soon as any id is recorded.
		AppDriver.app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		AppDriver.idleUntil(() -> WXAPIFactory.getRegisteredAppId() != null, 10000);
		assertEquals("the configured (empty) app id", "", WXAPIFactory.getRegisteredAppId());
	}

	/** WeChat takes the PayReq and answers through WXPayEntryActivity; the result reaches the page. */
	@Test
	public void wxPayPaid() throws Exception {
		WXAPIFactory.setWXAppInstalled(true);
		WXAPIFactory.setWXAppSupportAPI(false);
		// Installed but without API support gives wx_status 1002 as an error, and with support it
		// gives 1003 as an OK result.
		assertEquals(1002, errorContent(exec("WxPayPlugin", "checkwxpay", "[]")).getInt("wx_status"));
		WXAPIFactory.setWXAppSupportAPI(true);
		assertEquals(1003, content(exec("WxPayPlugin", "checkwxpay", "[]")).getInt("wx_status"));
		// pay data with an empty encryptedInfo: nothing goes to WeChat, and the page is told so
		String empty = new JSONObject().put("status", "ok").put("data",
				new JSONObject().put("payId", "prepay9").put("encryptedInfo", "").toString()).toString();
		List<PluginResult> refused = exec("WxPayPlugin", "wxpayment", "[{\"info\":" + JSONObject.quote(empty) + "}]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.get(0).getStatus());
		assertEquals(-1, result(refused));

		List<PluginResult> sent = exec("WxPayPlugin", "wxpayment", "[{\"info\":" + JSONObject.quote(payInfo()) + "}]");
		assertEquals(PluginResult.Status.OK.ordinal(), sent.get(0).getStatus());
		PayReq req = (PayReq) WXAPIFactory.getLastReq();
		// partnerId, nonceStr, timeStamp and sign come from encryptedInfo, prepayId comes from
		// payId, and packageValue is the fixed "Sign=WXPay".
		assertEquals("p1/prepay9/Sign=WXPay/n1/1400000000/s1",
				req.partnerId + "/" + req.prepayId + "/" + req.packageValue + "/" + req.nonceStr + "/"
						+ req.timeStamp + "/" + req.sign);
		AppDriver.jsMessages(main);

		Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()
				.putExtra(BaseResp.EXTRA_TYPE, 5).putExtra(BaseResp.EXTRA_ERR_CODE, 0)).setup();
		assertEquals(VERIFY + "0,'')", script());
	}

	/**
	 * Both data and encryptedInfo are nested as JSON text, not objects, so the plugin has to parse
	 * two string layers to reach the pay fields.
	 */
	private static String payInfo() throws Exception {
		JSONObject encrypted = new JSONObject().put("partnerId", "p1").put("nonceStr", "n1")
				.put("timeStamp", "1400000000").put("sign", "s1");
		JSONObject data = new JSONObject().put("payId", "prepay9").put("encryptedInfo", encrypted.toString());
		return new JSONObject().put("status", "ok").put("data", data.toString()).toString();
	}

	private List<PluginResult> exec(String feature, String action, String args) throws Exception {
		List<PluginResult> results = AppDriver.exec(main, feature, action, args);
		// Waiting for quiet lets the plugin's background work and posted results finish before the
		// caller reads the list.
		AppDriver.awaitQuiet(10000);
		return results;
	}

	/** The one JavaScript statement the page received since the last read. */
	private String script() {
		StringBuilder sent = new StringBuilder();
		AppDriver.idleUntil(() -> sent.append(AppDriver.jsMessages(main)).length() > 0, 10000);
		String messages = sent.toString();
		// Only the text after the last " J" is kept, so when several messages were read just the
		// latest statement is compared; with no " J" the whole text is returned.
		int j = messages.lastIndexOf(" J");
		return j < 0 ? messages : messages.substring(j + 2);
	}

	private static int result(List<PluginResult> sent) throws Exception {
		return new JSONObject(sent.get(0).getMessage()).getInt("result");
	}

	private static JSONObject content(List<PluginResult> sent) throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), sent.get(0).getStatus());
		return new JSONObject(sent.get(0).getMessage()).getJSONObject("content");
	}

	private static JSONObject errorContent(List<PluginResult> sent) throws Exception {
		assertEquals(PluginResult.Status.ERROR.ordinal(), sent.get(0).getStatus());
		return new JSONObject(sent.get(0).getMessage()).getJSONObject("content");
	}
}
