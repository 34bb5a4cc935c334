package com.bellelor.brandkfc.cordova.plugin.qqpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import bv.PayHandler;
import bv.PayHandlerFactory;
import bv.PayResultListener;

import bw.PayResult;

import qqpay.QqPayService;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;

public class QQpayCallbackActivity extends Activity implements PayResultListener  {

	
	PayHandler payHandler ;
	String appId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 setContentView(R.layout.splash_act);
		 // appId is always empty at this point, and the handler is built before the launching
		 // intent is read.
		 payHandler = PayHandlerFactory.create(this,appId);
		 payHandler.handleIntent(getIntent(),this);
	}

	// point B: 处理从支付页面后续返回请求
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 该方法用于处理来自支付页的异步返回结果
		this.setIntent(intent);
		// Results that arrive while this activity is still alive come here. setIntent keeps
		// getIntent() pointing at the newest one.
		payHandler.handleIntent(intent,this);
	}

	// point C: 处理支付页返回的支付结果
	@Override
	public void onPayResult(PayResult result) {
		// If no QQ pay service is registered, the result is dropped, but the activity still
		// finishes.
		QqPayService service = (QqPayService) SmartMobile.singleton().getServiceLocator().lookupService("TENCENT_QQPAY_SERVICE");
		if (service != null) {
			service.deliverPayResult(result);
		}
		finish();
	}
}
