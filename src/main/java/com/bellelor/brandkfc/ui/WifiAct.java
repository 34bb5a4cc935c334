/*
 * Shows a form for a phone number and a code, prefilled from the launching intent, and returns
 * them to the caller as an activity result. onCreate reads an "option" JSON extra, wires the OK
 * and Cancel buttons to listeners that read the activity's fields, and sets up a web view that
 * keeps navigation inside itself. OK sends RESULT_OK with a JSON string under "result"; Cancel
 * sends RESULT_CANCELED.
 */
package com.bellelor.brandkfc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hp.mit.atmobile.kfc.R;

import org.json.JSONObject;

public class WifiAct extends Activity{
	
	
	int retryCount=0;
	int errorCount=0;
	String telephone="";
	String uid="123456789";
	String pendingText="";
	
	WebView webView;
	EditText telephoneInput;
	EditText codeInput;
	
	boolean destroyed=false;
	
	Handler handler=new WifiHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_act);
		destroyed=false;
		
		// Missing extras or bad JSON are swallowed and the defaults stay. optString returns an
		// empty string for an absent key, so an option of {"telephone":"5"} sets uid to "" rather
		// than keeping the default.
		try {
			String jsonOptions=this.getIntent().getExtras().getString("option");
			JSONObject option = new JSONObject(jsonOptions);
			telephone = option.optString("telephone");
			uid = option.optString("uid");
		} catch (Exception e) {
			// ignore;
		}
		
		telephoneInput=(EditText)this.findViewById(R.id.tv_1);
		telephoneInput.setText(telephone);
		codeInput=(EditText)this.findViewById(R.id.tv_2);
		Button okBtn=(Button)this.findViewById(R.id.bt_1);
		Button cancelBtn=(Button)this.findViewById(R.id.bt_2);
		OnClickListener okListener=new ConfirmClickListener(this,this);
		okBtn.setOnClickListener(okListener);
		OnClickListener cancelListener=new CancelClickListener(this);
		cancelBtn.setOnClickListener(cancelListener);
		
		webView=(WebView)findViewById(R.id.webview);
		WebSettings settings=webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WifiWebViewClient(this));
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	public void backMain(View view) {
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set once the activity is destroyed and reset in onCreate.
		this.destroyed=true;
	}

	/** The form's messages, on the main thread. */
	static class WifiHandler extends Handler {
		WifiHandler(WifiAct act) {
		}
	}

	/** OK: the phone number and the code go back to the caller with the user id. */
	static class ConfirmClickListener implements OnClickListener {
		private final WifiAct act;
		private final Context context;

		ConfirmClickListener(WifiAct act, Context context) {
			this.act = act;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			String telephone = act.telephoneInput.getText().toString().trim();
			String code = act.codeInput.getText().toString().trim();
			// Both values are trimmed, so input of only spaces counts as empty and shows the hint
			// instead of finishing.
			if (TextUtils.isEmpty(telephone) || TextUtils.isEmpty(code)) {
				Toast.makeText(context, act.getString(R.string.wifi_input_hint), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject result = new JSONObject();
				result.put("telephone", telephone);
				result.put("code", code);
				result.put("uid", act.uid);
				act.setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
			} catch (Exception e) {
				// If building the JSON fails the caller gets RESULT_CANCELED, but the activity
				// still finishes.
				act.setResult(RESULT_CANCELED, null);
			}
			act.finish();
		}
	}

	/** Cancel: back to the caller with no result. */
	static class CancelClickListener implements OnClickListener {
		private final WifiAct act;

		CancelClickListener(WifiAct act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.backMain(v);
		}
	}

	/** Pages of the form's web view open in that view. */
	static class WifiWebViewClient extends WebViewClient {
		WifiWebViewClient(WifiAct act) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps every link in this view instead of
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
