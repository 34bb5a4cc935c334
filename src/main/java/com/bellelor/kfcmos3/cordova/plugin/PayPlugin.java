/*
 * Bridges JavaScript payment requests to two native payment paths. For Alipay, securepay detects
 * the installed Alipay app and remembers it in methodPayApp. prepareinfo builds and signs an order
 * string, and reqpay starts payment with the remembered app. The outcome comes back later as a
 * message to PayHandler, which parses it with getPayResult and calls a page function with the
 * status code. For QQ, requestTencentPay stores a JS callback name in a static field, and
 * TencentPayIntentTaskExecutor later extracts the response from the return URL and passes it,
 * escaped, to that callback.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.hp.smartmobile.domain.ClientResult;
import com.tenpay.paybyqq.Tenpay;
import com.bellelor.kfcmos3.IntentTaskDispatcher;
import com.bellelor.kfcmos3.MainActivity;
import com.bellelor.mos.atmobile.alipay.BaseHelper;
import com.bellelor.mos.atmobile.alipay.MobileSecurePayHelper;
import com.bellelor.mos.atmobile.alipay.MobileSecurePayer;
import com.bellelor.mos.atmobile.alipay.Rsa;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin extends CordovaPlugin {
    private static final String TAG = "PayPlugin";
	 
    public static final String ACTION_SECUREPAY = "securepay";
    public static final String ACTION_PREPARE   = "prepareinfo";
    public static final String ACTION_REQPAY   = "reqpay";
    public static final String ACTION_REQUEST_TENCENT_PAY  = "requestTencentPay";
    public static final String ACTION_IS_TENCENT_PAY_AVAILABLE  = "isTencentPayAvailable";
    
    public static final String AlipayGphone = "com.eg.android.AlipayGphone.IAlixPay";
    public static final String Mobile_sp = "com.alipay.android.app.IAlixPay";
    
    /**
     * FROM_OUT_PACK is passed to MobileSecurePayer.pay as the message code and is the only what
     * value PayHandler acts on.
     */
    public static final int FROM_OUT_PACK = 1;
    public static final int FROM_OUT_TACK = 2;
    
    public static final String KEY_TOKEN_ID = "tokenId";
    public static final String KEY_FROM = "from";
    public static final String KEY_JS_CALLBACK = "callback";
    
	public String cb;
    private int from;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * plugin. The handler holds the plugin only weakly.
     */
    private Handler mHandler = new PayHandler(this);
    /**
     * Set by checkSecurePay to the interface name of the detected Alipay app and read by pay; it
     * stays null until a securepay call has found one.
     */
    private String methodPayApp = null;
    
    /**
     * Static so that TencentPayIntentTaskExecutor, which has no plugin instance, can read the name
     * set by requestTencentPay; each request that carries a callback overwrites it.
     */
    private static String mTencentPayJSCallback;
    
    public PayPlugin() {
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
	    // securepay, prepareinfo and reqpay match ignoring case; the two Tencent actions must
	    // match exactly.
	    if (ACTION_SECUREPAY.equalsIgnoreCase(action)) {
	        return checkSecurePay(args, callbackContext);
	    } else if (ACTION_PREPARE.equalsIgnoreCase(action)) {
	        return prepareOrderInfo(args, callbackContext);
	    } else if (ACTION_REQPAY.equalsIgnoreCase(action)) {
	        return pay(args, callbackContext);
	    } else if (ACTION_IS_TENCENT_PAY_AVAILABLE.equals(action)) {
            return isTencentPayAvailable(args, callbackContext);
        } else if (ACTION_REQUEST_TENCENT_PAY.equals(action)) {
            return requestTencentPay(args, callbackContext);
	    }else {
	        return super.execute(action, args, callbackContext);
	    }
	}
	
	/**
	 * Replies with a plain JSONObject, not a ClientResult, whose available field is the string
	 * "true" or "false". It is false when mobile QQ isn't detected, or when QQ's version begins
	 * with "4.2" on an SDK level below HONEYCOMB_MR1.
	 */
	private boolean isTencentPayAvailable(JSONArray args, CallbackContext callbackContext){
	    try{
	        boolean available = false;
	        if (Tenpay.checkMobileQQ(cordova.getActivity().getApplicationContext())) {
	            String qqVersion = Tenpay.getMobileQQVersion(cordova.getActivity().getApplicationContext());
	            if (qqVersion != null 
	                   && qqVersion.startsWith("4.2") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
	                available = false;
	            } else {
	                available = true;
	            }
	        }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("available", available ? "true" : "false");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonObject));
	    } catch (JSONException je){
	    	ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, je.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
	    }
        return true;
	}
	
	/**
	 * Requires tokenId in the first argument object and otherwise answers ERROR with "No token
	 * Id". The callback name is stored before QQ is checked, so it is kept even when the launch
	 * fails.
	 */
	private boolean requestTencentPay(JSONArray args, CallbackContext callbackContext){
	    try{
	        JSONObject info = args.getJSONObject(0);
            String tokenId = null;
            if (info.has(KEY_TOKEN_ID)) {
                 tokenId =info.getString(KEY_TOKEN_ID);
            } else {
                ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, "No token Id");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
                return true;
            }
            if (info.has(KEY_JS_CALLBACK)) {
                mTencentPayJSCallback = info.getString(KEY_JS_CALLBACK);
            }
            boolean startQQ = false;
            // When mobile QQ isn't detected, none of the branches below runs and no result is sent
            // to callbackContext.
            if (Tenpay.checkMobileQQ(cordova.getActivity().getApplicationContext())) {
                String qqVersion = Tenpay.getMobileQQVersion(cordova.getActivity().getApplicationContext());
                if (qqVersion != null && qqVersion.startsWith("4.2") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                	ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, "Version is not support");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
                } else {
                    startQQ = Tenpay.startQQPay(cordova.getActivity().getApplicationContext(), tokenId);
                    // OK only means QQ was launched. The payment outcome reaches JS later through
                    // TencentPayIntentTaskExecutor and the stored callback.
                    if (startQQ) {
    	                ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
    	                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
                    } else {
                        ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, "QQ start failed");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
                    }
                }
            }   
        } catch (JSONException e){
            getLogger().warn(e.toString(), e);
            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
        }
        return true;
	}
	
	/**
	 * Reads the order string from info and the optional from value, then starts payment with the
	 * app chosen by checkSecurePay. The OK reply is sent right after the start; the real outcome
	 * arrives later as a FROM_OUT_PACK message on mHandler.
	 */
	private boolean pay(JSONArray args, CallbackContext callbackContext){
        try {
            JSONObject info = args.getJSONObject(0);
            if (info.has(KEY_FROM)) {
                this.from = info.getInt(KEY_FROM);
            }
            
            String infoStr = info.getString("info");           
            MobileSecurePayer msp = new MobileSecurePayer();
            msp.pay(infoStr, mHandler, FROM_OUT_PACK, cordova.getActivity(), methodPayApp);
            
            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
        } catch (JSONException e) {
            getLogger().warn(e.toString(), e);
            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));

        }
        return true;
	}
	
    /**
     * Prefers the AlipayGphone interface and checks Mobile_sp only when that is absent;
     * isInstalled reports whether either was found. Any exception becomes an ERROR result with
     * code -1.
     */
    private boolean checkSecurePay(JSONArray args, CallbackContext callbackContext) {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        try {
            MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this.cordova.getActivity());
            boolean isInstalledAlipayGphone = mspHelper.detectAlipayGphone();
            boolean isInstalled = isInstalledAlipayGphone;
            
            if (isInstalledAlipayGphone) {
                methodPayApp = AlipayGphone;
            } else {
                boolean isInstalledMobile_sp = mspHelper.detectMobile_sp();
                isInstalled = isInstalledMobile_sp;
                if (isInstalledMobile_sp){
                    methodPayApp = Mobile_sp;
                }
            }

            ret.put("isInstalled", isInstalled);
            
            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 0, ret);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
        } catch (Exception e){
            getLogger().warn(e.toString(), e);
            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
        }
        return true;
    }
    
	/**
	 * Joins key="value" pairs with &, taking a fresh out_trade_no on each call.
	 */
	String getOrderInfo(JSONObject options) {
		String strOrderInfo  = "partner=" + "\"\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"    ####  \u5546\u54c1\u540d\u79f0    ####    \"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"    ####  \u5546\u54c1\u63cf\u8ff0   ####    \"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"    ####  \u4ea4\u6613\u91d1\u989d   ####    \"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"http://notify.example/index.jsp\"";
		return strOrderInfo;
	}
	
	/**
	 * Takes the 10-character month-to-second timestamp and appends the decimal text of a random
	 * int, including any minus sign. It keeps the first 15 characters: the timestamp plus the
	 * first 5 characters of the number.
	 */
	String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		
		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}
	
	String getSignType() {
		return "sign_type=" + "\"RSA\"";
	}
	
	String sign(String signType, String content) {
		return Rsa.sign(content, "");
	}
	
	/**
	 * The signature is computed over the bare order string. The reply is that string, then &sign=
	 * with the URL-encoded signature in quotes, then &sign_type="RSA".
	 */
	private boolean prepareOrderInfo(JSONArray args, CallbackContext callbackContext) {
	    HashMap<String, Object> ret = new HashMap<String, Object>();
		 try {
		     JSONObject options = args.getJSONObject(0);
	         String orderInfo = getOrderInfo(options);
	         String signType = getSignType();
	         String strsign = sign(signType, orderInfo);
	         Log.v("sign:", strsign);

	         strsign = URLEncoder.encode(strsign);
             String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();
             Log.v("orderInfo:", info);
             
             ret.put("orderInfo", info);
             
             ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 0, ret);
             callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
         } catch (JSONException e) {
             getLogger().warn(e.toString(), e);
             ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, e.toString());
             callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
         }
         return true;
	}
/**
 * Holds the three values getPayResult extracts; a field stays null when its block is absent,
 * unbraced or empty.
 */
private class PayResult {
    public String statusCode;
    public String result;
    public String memo;
}

/**
 * Static with a WeakReference so that a pending message doesn't keep the plugin alive. Once the
 * plugin has been collected, incoming messages are ignored.
 */
private static class PayHandler extends Handler {
    private WeakReference<PayPlugin> mRefPayPlugin;
    
    public PayHandler(PayPlugin payPlugin) {
        mRefPayPlugin = new WeakReference<PayPlugin>(payPlugin);
    }

    public void handleMessage(Message msg) {
        PayPlugin plugin = mRefPayPlugin.get();
        if (plugin != null) {
            try {
                String strRet = (String) msg.obj;
                switch (msg.what) {
                case FROM_OUT_PACK: {
                    BaseHelper.log("TAG", strRet);

                    PayResult payResult = plugin.getPayResult(strRet);
                    // Stays -1 when the result text is empty or its status isn't a valid integer,
                    // and that -1 is still sent to the page.
                    int statusCode = -1;
                    String result = null;
                    if (payResult != null) {
                        try {
                        	statusCode = Integer.parseInt(payResult.statusCode);
                        }
                        catch (Exception e) {
                        	getLogger().warn(e.toString(), e);
                        }
                        result = payResult.result;
                    }
                    CordovaActivity act = (CordovaActivity) plugin.cordova.getActivity();
                	// Runs the page's verifyPaymentInfo with the numeric status and an empty
                	// second argument.
                	act.sendJavascript("kfcmos.page.accountingCenter.verifyPaymentInfo(" + statusCode + ",'')");
                }
                default:
                    break;
                }
                super.handleMessage(msg);
            }
            catch (Exception e) {
                getLogger().warn(e.toString(), e);
            }
        }
    }
};

/**
 * Splits on ; and, for each known block, takes the text after the first = when it is wrapped in
 * braces. Example: "resultStatus={42};memo={};result={ok}" gives statusCode "42", memo null
 * because its braces are empty, and result "ok". A value containing = is cut at that sign, loses
 * its closing brace and is skipped.
 */
private PayResult getPayResult(String resultDesc){
	if (TextUtils.isEmpty(resultDesc)){
		return null;	
	}
	PayResult payResult = null;
	String[] resultBlocks = resultDesc.split(";");
	payResult = new PayResult();
	for(String block : resultBlocks){
		if (block.startsWith("resultStatus")){
		       String[] entrys = block.split("=");
		       if (entrys != null && entrys.length > 1){
		    	   if (entrys[1].startsWith("{")){
		    		   String rest = entrys[1].substring(1);
		    		   if (entrys[1].endsWith("}")){
		    			   String value = rest.substring(0, rest.length() - 1);
		    			   if (!TextUtils.isEmpty(value)){
		    				   payResult.statusCode = value;
		    			   }
		    		   }
		    	   }		    	   
		       }
		}
		// A resultStatus block also passes this test. So result first takes the status value and
		// keeps it unless a later result block has a non-empty value.
		if (block.startsWith("result")){
		       String[] entrys = block.split("=");
		       if (entrys != null && entrys.length > 1 && !TextUtils.isEmpty(entrys[1])){
		    	   if (entrys[1].startsWith("{")){
		    		   String rest = entrys[1].substring(1);
		    		   if (entrys[1].endsWith("}")){
		    			   String value = rest.substring(0, rest.length() - 1);
		    			   if (!TextUtils.isEmpty(value)){
		    				   payResult.result = value;
		    			   }
		    		   }
		    	   }	
		       }
		}
		
		if (block.startsWith("memo")){
		       String[] entrys = block.split("=");
		       if (entrys != null && entrys.length > 1 && !TextUtils.isEmpty(entrys[1])){
		    	   if (entrys[1].startsWith("{")){
		    		   String rest = entrys[1].substring(1);
		    		   if (entrys[1].endsWith("}")){
		    			   String value = rest.substring(0, rest.length() - 1);
		    			   if (!TextUtils.isEmpty(value)){
		    				   payResult.memo = value;
		    			   }
		    		   }
		    	   }	
		       }
		}
	}
	return payResult;
}

private static Logger getLogger() {
    return Logger.getLogger("PayPlugin");
}



/**
 * Lowercases the whole URL, then returns the text between the first and second ?, or null when
 * there is none. As a result, every key and value that urlRequest produces is lowercase.
 */
private static String truncateUrlPage(String strURL) {
	String strAllParam = null;
	String s = strURL.trim().toLowerCase();
	String[] arrSplit = s.split("[?]");
	if (s.length() > 1 && arrSplit.length > 1) {
		if (arrSplit[1] != null) {
			strAllParam = arrSplit[1];
		}
	}
	return strAllParam;
}
 
public static Map<String, String> urlRequest(String URL) {
	Map<String, String> mapRequest = new HashMap<String, String>();
	String strUrlParam = truncateUrlPage(URL);
	if (strUrlParam == null) {
		return mapRequest;
	}
	{
		String[] arrSplit = strUrlParam.split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitEqual = strSplit.split("[=]");
			if (arrSplitEqual.length > 1) {
				try {
					mapRequest.put(arrSplitEqual[0], URLDecoder.decode(arrSplitEqual[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				if (!arrSplitEqual[0].isEmpty()) {
					mapRequest.put(arrSplitEqual[0], "");
				}
			}
		}
	}
	return mapRequest;
}

/**
 * Returns null in every case and sends nothing to the page when no callback name has been stored.
 */
public static class TencentPayIntentTaskExecutor implements IntentTaskDispatcher.IntentTaskExecutor{    
    @Override
    public String execute(MainActivity activity, String data) {
        // Extracts the payload from the "response" query parameter and hands it to the JS callback
        String result = urlRequest(data).get("response");
        if (result == null){
            result = "";
        }
        // Strips one outer brace pair. Example: "{code:0, data:abc}" becomes "code:0, data:abc".
        // The comma is at index 6 and index 8 holds d, so the text becomes "data:abc", and the
        // colon step below leaves "abc".
        if (result.startsWith("{") && result.length() > 1){
            result = result.substring(1);
        }
        if (result.endsWith("}") && result.length() > 1){
            result = result.substring(0,result.length() - 1);
        }
        int firstIndexOfComma = result.indexOf(",");
        if (firstIndexOfComma != -1){
            if (result.charAt(firstIndexOfComma+2) == 'd'){
                result = result.substring(firstIndexOfComma + 2);
            } else {
                // Otherwise the text is cut after its last }, which leaves an empty string when no
                // } remains once the outer braces are gone.
                result = result.substring(0, result.lastIndexOf("}") + 1);
            }
        }
        // Drops everything up to and including the first colon, so only the value part reaches the
        // callback.
        int firstIndexOfColon = result.indexOf(":");
        if (firstIndexOfColon != -1){
            result = result.substring(firstIndexOfColon + 1);
        }
        if (mTencentPayJSCallback != null && mTencentPayJSCallback.length() > 0){
            String escaped = escapeJsString(result);
            activity.sendJavascript(mTencentPayJSCallback + "('" + escaped + "')"); 
        }
        return null;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == ',' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
}
