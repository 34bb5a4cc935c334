/*
 * Connects Cordova JavaScript actions to Android payment services. execute matches each action
 * name, ignoring case, to a handler that reads the first argument object and looks a payment
 * service up by name in the SmartMobile service locator. It then passes that service a callback
 * object holding the CallbackContext. The callback classes answer later with a PluginResult whose
 * payload is a ClientResult JSON object, coded 0 for success and -1 for failure, except that
 * Alipay answers carry their own parsed status code. Alipay returns one semicolon-separated
 * string, which getPayResult splits into status, result and memo; checkSecurePay records the
 * detected Alipay package in methodPayApp.
 */
package com.bellelor.brandkfc.cordova.plugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bellelor.mos.atmobile.alipay.MobileSecurePayHelper;
import com.bellelor.mos.atmobile.alipay.Rsa;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.AlipayManager;
import com.hp.smartmobile.service.IPayService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import weixin.WeixinPayService;
import qqpay.QqPayService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin extends CordovaPlugin {
	/**
	 * Action names compared case-insensitively in execute; the Chinese notes give each action's
	 * purpose.
	 */
	public static final String ACTION_SECUREPAY = "securepay"; //检查支付安全环境
	public static final String ACTION_PREPARE = "prepareinfo"; //准备加密支付信息
	public static final String ACTION_REQPAY = "reqpay"; //发起支付请求

	public static final String ACTION_ALIPAY = "alipay"; //启用支付宝支付
	public static final String ACTION_WXPAY = "wxpay";  //微信支付
	public static final String ACTION_QQPAY = "qqpay";  //qq支付


	public static final String KEY_FROM = "from";
	public static final int FROM_OUT_PACK = 1;
	public static final int FROM_OUT_TACK = 2;
	/**
	 * Set by pay from the "from" key and kept across calls; it stays 0 until a request carries
	 * that key.
	 */
	int from;

	/**
	 * Interface names of the two Alipay packages; checkSecurePay stores these same strings as
	 * literals in methodPayApp.
	 */
	public static final String Mobile_sp="com.alipay.android.app.IAlixPay";
	public static final String AlipayGphone="com.eg.android.AlipayGphone.IAlixPay";

    public String cb;

	/**
	 * Bound to the main looper by PayHandler's constructor, which does not keep the plugin
	 * reference.
	 */
	private Handler mHandler = new PayHandler(this);
	/**
	 * Null until checkSecurePay detects one of the two Alipay packages; a later call that finds
	 * neither leaves the previous value in place.
	 */
	private String methodPayApp = null;

	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {

        // Each matched action returns true and answers later through callbackContext; unknown
        // actions fall through to CordovaPlugin.execute, which by default returns false so the
        // bridge reports an invalid action.
        if (ACTION_SECUREPAY.equalsIgnoreCase(action)) {
			return this.checkSecurePay(args, callbackContext);
		} else if (ACTION_PREPARE.equalsIgnoreCase(action)) {
			return this.prepareOrderInfo(args, callbackContext);
		} else if (ACTION_REQPAY.equalsIgnoreCase(action)) {
			return this.pay(args, callbackContext);
		}

		else if (ACTION_ALIPAY.equalsIgnoreCase(action)) {
			return this.alipay(args, callbackContext);
		}else if (ACTION_WXPAY.equalsIgnoreCase(action)){
			return this.wxpay(args,callbackContext);
		}else if(ACTION_QQPAY.equalsIgnoreCase(action)){
			return this.qqpay(args,callbackContext);
		}


		return super.execute(action, args, callbackContext);
	}

	//使用QQ支付
	private boolean myqqopenpay(JSONArray args,CallbackContext callbackContext){
		// Like qqpay but calls openPay with a QqOpenPayCallback; when the service lookup returns
		// null nothing is sent, so the JavaScript side gets no answer.
		try{
			JSONObject paramObj = args.getJSONObject(0);
			QqPayService qqPayService = (QqPayService) SmartMobile.singleton().getServiceLocator().lookupService("TENCENT_QQPAY_SERVICE");
			if(qqPayService != null){
				qqPayService.openPay(paramObj.toString(),cordova.getActivity(), new QqOpenPayCallback(this,callbackContext));
			}
		}catch (Exception e){
			e.printStackTrace();
			// Any failure, such as a missing first argument or a failed cast of the looked-up
			// service, is reported as code -1 with message "error".
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
		}
		return true;
	}
	private boolean qqpay(JSONArray args,CallbackContext callbackContext){
		try{
			JSONObject paramObj = args.getJSONObject(0);
			// The service is found by this registry key; a null lookup is answered with the same
			// -1 error as an exception.
			QqPayService qqPayService = (QqPayService) SmartMobile.singleton().getServiceLocator().lookupService("TENCENT_QQPAY_SERVICE");
			if(qqPayService != null){
				// The whole parameter object is passed as a JSON string together with the current
				// activity, and QqPayCallback later maps the outcome to OK or ERROR.
				qqPayService.pay(paramObj.toString(),cordova.getActivity(), new QqPayCallback(this,callbackContext));
			}else{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
			}
		}catch (Exception e){
			e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
		}

		// Returns true on every path because the outcome always travels through callbackContext,
		// never through the return value.
		return true;
	}

	//微信支付
	private boolean wxpay(JSONArray args,CallbackContext callbackContext){
		try{
			JSONObject paramObj = args.getJSONObject(0);
			WeixinPayService weixinPayService = (WeixinPayService) SmartMobile.singleton().getServiceLocator().lookupService("TENCENT_WEIXIN_SERVICE");
			if(weixinPayService != null){
				// The WeChat service gets only the JSON string and the callback, without the
				// activity.
				weixinPayService.pay(paramObj.toString(),new WeixinPayCallback(this,callbackContext));
			}else{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
			}
		}catch (Exception e){
			e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
		}


		return true;
	}

	//使用支付宝支付
	private boolean alipay(JSONArray args,CallbackContext callbackContext){
		try{
			JSONObject paramObj = args.getJSONObject(0);
			// isNull is true both for a missing key and for JSON null, so {"payData":null} or {}
			// is rejected with -1 before any service lookup.
			if(paramObj.isNull("payData") || paramObj.get("payData")==null || paramObj.get("payData")==JSONObject.NULL){
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
			}else{
				String orderInfo = paramObj.getString("payData");
				AlipayManager mgr = (AlipayManager) SmartMobile.singleton().getServiceLocator().lookupService("SMARTMOBILEALIPAY_MANAGER");
				// If the manager lookup returns null, this call throws a NullPointerException,
				// which the catch below reports as a -1 error.
				mgr.pay(cordova.getActivity(), orderInfo,new AlipayCallback(this, callbackContext));
			}
		}catch (Exception e){
			e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(-1, null, "error").toJSONObject()));
		}
		return true;
	}

    //监测支付安全环境
    private boolean checkSecurePay(JSONArray args,CallbackContext callbackContext){

    	// Tries the AlipayGphone package first and the Mobile_sp package only if that fails;
    	// isInstalled is true when either is found, and the first match wins.
    	HashMap<String, Object> out = new HashMap<String, Object>();

        try{
           	MobileSecurePayHelper insCheck = new MobileSecurePayHelper(this.cordova.getActivity());
            boolean installed = insCheck.detectAlipayGphone();
            if(installed){
            	this.methodPayApp = "com.eg.android.AlipayGphone.IAlixPay";
            }else{
                installed = insCheck.detectMobile_sp();
                if(installed){
                	this.methodPayApp = "com.alipay.android.app.IAlixPay";
                }
            }

            out.put("isInstalled", installed);


            ClientResult cr = ClientResult.generateClientResult(cordova.getActivity(), 0, out);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, cr.toJSONObject()));

        }catch (Exception e){
        	// On failure the exception's text becomes the ClientResult message with code -1.
        	ClientResult cr = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, cr.toJSONObject()));
        }


        return true;
    }

	/**
	 * create the order info. 创建订单信息
	 *
	 */
	String getOrderInfo(JSONObject orderMap) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller=" + "\"" + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + "    ####  商品名称    ####    " + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + "    ####  商品描述   ####    " + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + "    ####  交易金额   ####    " + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + "http://notify.example/index.jsp" + "\"";

		return orderInfo;
	}

	/**
	 * get the out_trade_no for an order. 获取外部订单号
	 *
	 */
	String getOutTradeNo() {
		// The key is ten characters of month, day, hour, minute and second followed by a random
		// int, cut to 15 characters; e.g. 0312143005 plus 1234567890 gives "031214300512345".
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key += r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 *
	 */
	String getSignType() {
		// The whole sign_type pair is returned, so prepareOrderInfo can both pass it to sign and
		// append it verbatim.
		return "sign_type=" + "\"" + "RSA" + "\"";
	}

	String sign(String type, String content) {
		// Signs content with Rsa.sign; the type argument is not passed on.
		return Rsa.sign(content, "");
	}

	/**
	 * 准备支付Order
	 */
	private boolean prepareOrderInfo(JSONArray args,CallbackContext callbackContext){
		HashMap<String, Object> out = new HashMap<String, Object>();


		try{
			JSONObject paramObj = args.getJSONObject(0);
			String orderInfo = getOrderInfo(paramObj);

			// 对订单做RSA 签名
			String sign = sign(getSignType(), orderInfo);
			Log.v("sign:", sign);

			// URL-encodes the signature with the platform default charset, so reserved characters
			// in it cannot break the '&'-separated format.
			sign = URLEncoder.encode(sign);

			orderInfo += "&sign=" + "\"" + sign + "\"" + "&" + getSignType();

			Log.v("orderInfo:", orderInfo);

			out.put("orderInfo", orderInfo);
			ClientResult cr = ClientResult.generateClientResult(cordova.getActivity(), 0, out);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, cr.toJSONObject()));
		}catch(JSONException e){
			ClientResult cr = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, cr.toJSONObject()));
		}


		return true;
	}

	/**
	 * Reads the optional integer "from" into the field and requires an "info" string; a missing
	 * "info" throws and is answered with -1, while success sends no result at all.
	 */
	private boolean pay(JSONArray args,CallbackContext callbackContext){
		try{
			JSONObject paramObj = args.getJSONObject(0);

			if(paramObj.has(KEY_FROM)){
				this.from = paramObj.getInt(KEY_FROM);
			}

			paramObj.getString("info");

		}catch(JSONException e){
			ClientResult cr = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, cr.toJSONObject()));
		}

		return true;
	}

	//解析支付结果
	final PayResult getPayResult(String result){
		// Null or empty input returns null, which AlipayCallback turns into status -1 and message
		// "error"; otherwise the string is split on ';' and each segment's braced value fills the
		// matching field.
		if(TextUtils.isEmpty(result)){
			return null;
		}

		String[]s = result.split(";");
		PayResult payRes = new PayResult(this);
		for(String ss : s){
			if(ss.startsWith("resultStatus")){
				//如果以resultStatus起始，则获取状态
				String[]s1 = ss.split("=");
				// The value must start with '{' and end with '}'; e.g. "resultStatus={6001}"
				// stores "6001", while "resultStatus=6001" or "resultStatus={}" leaves the field
				// null.
				if(s1 !=null && s1.length >1 && s1[1].startsWith("{")){
					String tmpStatus = s1[1].substring(1);
					if(s1[1].endsWith("}")){
						tmpStatus = tmpStatus.substring(0, tmpStatus.length()-1);

						if(!TextUtils.isEmpty(tmpStatus)){
							payRes.resultStatus = tmpStatus;
						}
					}
				}
			}

			// Only the "result" segment itself; its value may hold '=' (key=value pairs).
			if(ss.startsWith("result=")){
				String[]s1 = ss.split("=", 2);
				// A value like "{a=1&b=2}" keeps its inner '=' signs and is stored as "a=1&b=2".
				if(s1 != null && s1.length>1 && !TextUtils.isEmpty(s1[1])
						&& s1[1].startsWith("{")){//非空，并且以{开头
					String tmpStatus = s1[1].substring(1);
					if(s1[1].endsWith("}")){
						tmpStatus = tmpStatus.substring(0, tmpStatus.length()-1);
						if(!TextUtils.isEmpty(tmpStatus)){
							payRes.result = tmpStatus;
						}
					}
				}
			}

			// Same brace stripping as resultStatus; an empty pair such as "memo={}" leaves memo
			// null.
			if(ss.startsWith("memo")){
				String[]s1 = ss.split("=");
				if(s1 != null && s1.length>1 && !TextUtils.isEmpty(s1[1])
						&& s1[1].startsWith("{")){
					String tmpStatus = s1[1].substring(1);
					if(s1[1].endsWith("}")){
						tmpStatus = tmpStatus.substring(0, tmpStatus.length()-1);
						if(!TextUtils.isEmpty(tmpStatus)){
							payRes.memo = tmpStatus;
						}
					}
				}
			}
		}

		// A string with none of the three prefixes still returns a PayResult, with every field
		// null.
		return payRes;
	}

	/** The parts of an Alipay answer: "resultStatus={..};result={..};memo={..}". */
	static class PayResult {
		/**
		 * Each field holds the text between the braces, or null when its segment is absent, empty
		 * or not braced.
		 */
		public String resultStatus;
		public String result;
		public String memo;

		PayResult(PayPlugin plugin) {
		}
	}

	/** The plugin's main-thread handler. */
	static class PayHandler extends Handler {
		PayHandler(PayPlugin plugin) {
			super(Looper.getMainLooper());
		}
	}

	/** Alipay's answer: OK when paid (status 0), ERROR otherwise, with its parts as content. */
	static class AlipayCallback implements AlipayManager.PayCallback {
		private final PayPlugin plugin;
		private final CallbackContext callbackContext;

		AlipayCallback(PayPlugin plugin, CallbackContext callbackContext) {
			this.plugin = plugin;
			this.callbackContext = callbackContext;
		}

		@Override
		public void onResult(String result) {
			// The status stays -1 when the input is empty or resultStatus is null or non-numeric,
			// since parseInt throws and only a warning is logged.
			PayResult payResult = plugin.getPayResult(result);
			int status = -1;
			HashMap<String, Object> content = new HashMap<String, Object>();
			if (payResult != null) {
				try {
					status = Integer.parseInt(payResult.resultStatus);
				} catch (Exception e) {
					Log.w("PayPlugin", "resultStatus " + payResult.resultStatus);
				}
				content.put("resultStatus", payResult.resultStatus);
				content.put("result", payResult.result);
				content.put("memo", payResult.memo);
			}
			// Only a parsed status of exactly 0 gives OK; any other number, e.g. 4000, gives ERROR
			// with that number as the code, and memo (possibly null) becomes the message.
			callbackContext.sendPluginResult(new PluginResult(status == 0 ? PluginResult.Status.OK
					: PluginResult.Status.ERROR, ClientResult.generateClientResult(status, content,
					payResult != null ? payResult.memo : "error").toJSONObject()));
		}
	}

	/** WeChat's pay answer. */
	static class WeixinPayCallback implements IPayService.CallbackListener {
		private final CallbackContext callbackContext;

		/**
		 * The plugin argument is not kept; only the context is needed to answer.
		 */
		WeixinPayCallback(PayPlugin plugin, CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		@Override
		public void onSuccess(Object result) {
			// The service's result object is passed unchanged as the ClientResult content with
			// code 0.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
					ClientResult.generateClientResult(0, result, "success").toJSONObject()));
		}

		@Override
		public void onFail(Object error) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
					ClientResult.generateClientResult(-1, error, "error").toJSONObject()));
		}
	}

	/** The QQ wallet's pay answer. */
	static class QqPayCallback implements QqPayService.Callback {
		private final CallbackContext callbackContext;

		QqPayCallback(PayPlugin plugin, CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		@Override
		public void onSuccess(String result) {
			// The result string becomes the content, with code 0 and message "success"; onFail
			// sends the error string with code -1.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
					ClientResult.generateClientResult(0, result, "success").toJSONObject()));
		}

		@Override
		public void onFail(String error) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
					ClientResult.generateClientResult(-1, error, "error").toJSONObject()));
		}
	}

	/** The QQ wallet's answer to an open pay. */
	static class QqOpenPayCallback extends QqPayCallback {
		/**
		 * Inherits both answer methods unchanged; it only marks callbacks passed to openPay.
		 */
		QqOpenPayCallback(PayPlugin plugin, CallbackContext callbackContext) {
			super(plugin, callbackContext);
		}
	}
}
