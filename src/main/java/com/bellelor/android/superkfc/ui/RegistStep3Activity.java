/*
 * Final registration form, reached from RegistStep1Activity with the phone and token in the JSON
 * "option" extra. It collects email, nickname, passwords, a birthday from a date dialog, a city
 * from a server list shown in SearchListActivity, and a portrait kept as the avatar view's tag,
 * then sends them all to AuthApi.register. The city list is fetched on a worker thread and handed
 * back through handler. The picked city returns in onActivityResult under request code 1001, where
 * it is saved, used as a push tag and broadcast. Registration replies reach registHandler through
 * RegistStep3RegistCallback.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;
import com.bellelor.android.superkfc.vo.ResultVo;
import prefs.PrefsUtil;
import manager.AuthApi;
import manager.DataService;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistStep3Activity extends BaseActivity {

	RegistStep3Activity self;

	UiService uiService;

	EditText emailInput;
	EditText nicknameInput;
	EditText passwordInput;
	EditText confirmPasswordInput;
	EditText phoneInput;

	TextView yearText;
	TextView monthText;
	TextView dayText;
	TextView cityText;
	
	ImageView avatarImage;
	
	String cityCode;
	String phone;
	String token;

	CaptchaPopup photoDialog;

	boolean initialized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// From API 13 on, the Holo light theme without an action bar is applied. This happens
		// before setContentView so the layout inflates with it.
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		}

		setContentView(R.layout.regist_activity_step3);

		self = this;
		initialized = true;

		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		bindViews();
		loadInitialData();
	}
	
	private void bindViews() {
		((RelativeLayout) findViewById(R.id.regist_step2_rl11)).setOnClickListener(new RegistStep3BirthdayClickListener(this));
		((RelativeLayout) findViewById(R.id.regist_step3_rl_8)).setOnClickListener(new RegistStep3CityClickListener(this));
		findViewById(R.id.regist_step2_rl14).setOnClickListener(new RegistStep3SubmitClickListener(this));
		avatarImage = (ImageView) findViewById(R.id.regist_step2_iv9);
		avatarImage.setOnClickListener(new RegistStep3AvatarClickListener(this));
		findViewById(R.id.regist_step3_rl_18).setOnClickListener(new RegistStep3Rl18ClickListener(this));
		TextView tvStep2 = (TextView) findViewById(R.id.regist_step2_tv8);
		// Alpha 128 of 255 makes this nearly white text about half transparent.
		tvStep2.setTextColor(Color.argb(128, 252, 252, 252));
		findViewById(R.id.common_iv_back).setOnClickListener(new RegistStep3BackClickListener(this));
		emailInput = (EditText) findViewById(R.id.regist_step3_email);
		passwordInput = (EditText) findViewById(R.id.regist_step3_pwd);
		confirmPasswordInput = (EditText) findViewById(R.id.regist_step3_pwd2);
		phoneInput = (EditText) findViewById(R.id.regist_step2_et1);
		nicknameInput = (EditText) findViewById(R.id.regist_step3_nickname);

		yearText = (TextView) findViewById(R.id.regist_step3_tv5);
		monthText = (TextView) findViewById(R.id.regist_step3_tv7);
		dayText = (TextView) findViewById(R.id.regist_step3_tv9);
		cityText = (TextView) findViewById(R.id.regist_step3_tv15);
	}
	
	private void loadInitialData() {
		try {
            // Prefills the city text and cityCode from DataService.getCity called with no JSON and
            // 1. When that gives nothing, cityCode stays null until a city is picked.
            ResultVo cityVo = DataService.getInstance().getCity(currentActivity, null, 1);
            if (cityVo != null && cityVo.getName() != null) {
                cityText.setText(cityVo.getName());
                cityCode = cityVo.getCode();
            }
			Bundle extras = getIntent().getExtras();
			String objJson = extras.getString("option");
			if (objJson != null && objJson != "") {
				JSONObject objOption = new JSONObject(objJson);
				// getString throws on a missing key. If "phone" is present but "token" is not,
				// this.phone is set but the phone field stays empty and token stays null.
				this.phone = objOption.getString("phone");
				this.token = objOption.getString("token");
				phoneInput.setText(this.phone);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	final void showPhotoDialog(Bitmap codeBitmap, String errorDetails) {
		// Only one popup is open at a time. Its result reaches avatarImage's tag through
		// RegistStep3PopupListener.
		if (photoDialog != null) {
			photoDialog.dismiss();
		}
		photoDialog = CaptchaPopup.show(self, true, new RegistStep3PopupListener(this));
	}

	/**
	 * Runs on the worker thread started by RegistStep3CityClickListener, so the requestCities call
	 * is kept off the UI thread and its outcome returns through handler.
	 */
	public void loadCities() {
		self.runOnUiThread(new RegistStep3LoadCitiesUiTask(this));
		String[] infoArr = DataService.getInstance().requestCities(currentActivity, null, 1);
		// infoArr[0] is a status parsed as an integer. Status 0 sends what 0 with infoArr[1] as
		// the city JSON; any other status sends what 100000, which the handler reports as a
		// failure.
		if (Integer.valueOf(infoArr[0]) == 0) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = infoArr[1];
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = 100000;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The parsed object goes into an array and is read back, so objOption is the parsed JSON and
	 * toString re-serialises it. Unparsable JSON returns false and opens nothing.
	 */
	public boolean startCitySearch(String objJson) {
		boolean result = false;
		
		try {
			JSONObject objOption = null;
			JSONArray arrOption = new JSONArray();
			arrOption.put(new JSONObject(objJson));
			objOption = arrOption.getJSONObject(0);
			
			Intent intent = new Intent(self, SearchListActivity.class);
			intent.putExtra("option", objOption.toString());
			// Request code 1001 is the one onActivityResult checks for.
			self.startActivityForResult(intent, 1001);
			
			result = true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}

	public void registUser(String email, String pwd, String confirmPwd, String phone, String nickname, String year, String month, String day,
			String city, String cityCode, String token, String portrait, String friendCode) {
		self.runOnUiThread(new RegistStep3RegistUiTask(this));
		// Every argument is passed through unchanged. The submit listener always passes null for
		// friendCode.
		AuthApi.getInstance().register(self, email, pwd, confirmPwd, phone, nickname, 
				year, month, day, city, cityCode, 
				token, portrait, friendCode, new RegistStep3RegistCallback(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the birthday picker opened by showDialog(0), starting at today's date. Id 1
		// builds a time picker whose callback does nothing. Any other id returns null, so no
		// dialog is shown.
		switch (id) {
		case 0:
			calendar = Calendar.getInstance();
			return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setDate(year, monthOfYear, dayOfMonth);
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		case 1:
			calendar = Calendar.getInstance();
			return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
		default:
			break;
		}
		return null;
	}

	private Calendar calendar = null;

	public void setDate(int year, int month, int day) {
		yearText.setText(year + "");
		// DatePicker months start at 0, so a March pick (2) is shown as 3. Year and day are shown
		// as they come.
		monthText.setText((month + 1) + "");
		dayText.setText(day + "");
	}

	/**
	 * Saves the chosen city, then registers the push alias with the container's device id and a
	 * tag set holding the city name from the getCity lookup with 2.
	 */
	public void registerPushAlias(String cityJson) {
		try {
			DataService.getInstance().saveCity(currentActivity, cityJson);
			
			// 上传推送信息
			ResultVo cCodeVo = DataService.getInstance().getCity(currentActivity, cityJson, 2);
			// A null lookup returns before the preference keys below are removed. So does any
			// exception, through the catch.
			if (cCodeVo == null) {
				return;
			}

			Set<String> set = new HashSet<String>();
			set.add(cCodeVo.getName());
			ResourceService resourceService = (ResourceService) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			cn.jpush.android.api.JPushInterface.setAliasAndTags(getApplicationContext(), resourceService.getContainerInfo().getDeviceId(), set);
		} catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
		
		try {
			// Errors while removing these keys are ignored.
			PrefsUtil.remove("KEY_ADD_TS", currentActivity);
			PrefsUtil.remove("KEY_STORES_TS", currentActivity);
			PrefsUtil.remove("KEY_USERMSGCOUNT_TS", currentActivity);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only request code 1001 with RESULT_OK is handled, so a cancelled search leaves the city
		// as it was.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			try {
				// The "result" extra holds the picked city as JSON. It is read here with 2, then
				// saved by registerPushAlias.
				String cityJson = data.getExtras().getString("result");
				ResultVo cityVo = DataService.getInstance().getCity(self, cityJson, 2);
				if (cityVo != null && cityVo.getName() != null) {
					cityText.setText(cityVo.getName());
					cityCode = cityVo.getCode();
				}

				registerPushAlias(cityJson);
				
				sendBroadcast(new Intent("ACTION_CITY_SELECT"));

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// super runs for every result, whether or not it was handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Handler handler = new RegistStep3CityHandler(this);
	Handler registHandler = new RegistStep3RegistHandler(this);

	/** Birthday: the date dialog. */
	static class RegistStep3BirthdayClickListener implements OnClickListener {
		final RegistStep3Activity act;

		RegistStep3BirthdayClickListener(RegistStep3Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.showDialog(0);
		}
	}

	/** City: the list of cities from the server, fetched off the UI thread. */
	static class RegistStep3CityClickListener implements OnClickListener {
		final RegistStep3Activity act;

		RegistStep3CityClickListener(RegistStep3Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			new Thread(new Runnable() {
				public void run() {
					act.loadCities();
				}
			}).start();
		}
	}

	/** Register with what the form holds; the portrait is the avatar's tag. */
	static class RegistStep3SubmitClickListener implements OnClickListener {
		final RegistStep3Activity act;

		RegistStep3SubmitClickListener(RegistStep3Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Text inputs are trimmed, but birthday and city texts are not. The portrait is null
			// when the popup never set the tag, and cityCode is null when no city was found.
			act.registUser(act.emailInput.getText().toString().trim(), act.passwordInput.getText().toString().trim(),
					act.confirmPasswordInput.getText().toString().trim(), act.phoneInput.getText().toString().trim(),
					act.nicknameInput.getText().toString().trim(), act.yearText.getText().toString(),
					act.monthText.getText().toString(), act.dayText.getText().toString(),
					act.cityText.getText().toString(), act.cityCode, act.token, (String) act.avatarImage.getTag(),
					null);
		}
	}

	static class RegistStep3AvatarClickListener implements OnClickListener {
		final RegistStep3Activity act;

		RegistStep3AvatarClickListener(RegistStep3Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.showPhotoDialog(null, null);
		}
	}

	static class RegistStep3Rl18ClickListener implements OnClickListener {
		RegistStep3Rl18ClickListener(RegistStep3Activity act) {
		}

		public void onClick(View v) {
		}
	}

	static class RegistStep3BackClickListener implements OnClickListener {
		final RegistStep3Activity act;

		RegistStep3BackClickListener(RegistStep3Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/** The portrait typed into the popup is kept as the avatar's tag. */
	static class RegistStep3PopupListener implements CaptchaListener {
		final RegistStep3Activity act;

		RegistStep3PopupListener(RegistStep3Activity act) {
			this.act = act;
		}

		public void onNext(String portrait) {
			act.avatarImage.setTag(portrait);
		}
	}

	static class RegistStep3LoadCitiesUiTask implements Runnable {
		RegistStep3LoadCitiesUiTask(RegistStep3Activity act) {
		}

		public void run() {
		}
	}

	static class RegistStep3RegistUiTask implements Runnable {
		RegistStep3RegistUiTask(RegistStep3Activity act) {
		}

		public void run() {
		}
	}

	/** The city list's option opens the search list; a failed request is told. */
	static class RegistStep3CityHandler extends Handler {
		final RegistStep3Activity act;

		RegistStep3CityHandler(RegistStep3Activity act) {
			this.act = act;
		}

		public void handleMessage(Message msg) {
			// what 0 carries the city JSON from loadCities. Any other what, including 100000, only
			// shows the failure alert.
			if (msg.what == 0) {
				act.startCitySearch((String) msg.obj);
			} else {
				act.uiService.alert("获取城市列表失败");
			}
		}
	}

	/** Hands the result of the registration to registHandler. */
	static class RegistStep3RegistCallback implements ActionListener {
		final RegistStep3Activity act;

		RegistStep3RegistCallback(RegistStep3Activity act) {
			this.act = act;
		}

		public void action(String method, Object result) {
			act.registHandler.obtainMessage(0, result).sendToTarget();
		}

		public void action(Object sender, Object result) {
		}

		public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
		}
	}

	/** A new account (kept by AuthApi) closes the registration and tells the app; else the server's message. */
	static class RegistStep3RegistHandler extends Handler {
		final RegistStep3Activity act;

		RegistStep3RegistHandler(RegistStep3Activity act) {
			this.act = act;
		}

		public void handleMessage(Message msg) {
			TaskResult result = (TaskResult) msg.obj;
			String errorMessage = result.getData().getString("errorMessage");
			if (result.getErrorCode() == 0) {
				// The broadcast goes out before closeFlow and the success alert.
				act.sendBroadcast(new Intent("ACTION_USER_REGIST"));
				LoginVerify1Activity.closeFlow();
				act.uiService.alert("注册成功");
			} else if (errorMessage != null && !"".equals(errorMessage) && !"null".equals(errorMessage)) {
				act.uiService.alert(errorMessage);
			} else {
				act.uiService.alert("未知错误(" + result.getErrorCode() + ")");
			}
		}
	}
}
