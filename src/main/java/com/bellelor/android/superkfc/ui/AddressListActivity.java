package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.android.superkfc.vo.NoticeVo;
import com.bellelor.android.superkfc.vo.ResultVo;
import com.bellelor.android.superkfc.widget.PullDownView;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;

import prefs.PrefsUtil;
import manager.AMapLocator;
import manager.DataService;
import manager.LocationService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {

	private ListView listView;
	EditText searchEditText;
	TextView cityTextView;
	List<NoticeVo> addressList;
	PullDownView pullDownView;
	AddressAdapter adapter;
	Handler resultHandler = new ResultHandler(this);
	Handler addressHandler = new AddressHandler(this);
	Handler cityHandler = new CityHandler(this);
	AlertDialog.Builder cityDialogBuilder;
	boolean locating = false;
	boolean locationReady;
	private boolean running = false;
	AddressListActivity activity;
	Double radiusStep = 3000.0;
	Double searchRadius = 0.0;
	Double centerOffset = 0.0;
	Double latitude;
	Double longitude;
	DownloadService downloadService = null;
	UiService uiService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_activity_list);
		activity = this;
		downloadService = (DownloadService) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		running = true;
		locationReady = true;
		bindViews();
		initListView();
		showCurrentCity();
	}

	private void bindViews() {
		searchEditText = (EditText) this
				.findViewById(R.id.address_list_tv_12);
		cityTextView = (TextView) this.findViewById(R.id.address_list_tv_11);
		this.findViewById(R.id.common_iv_back).setOnClickListener(
				new BackClickListener(this));
		this.findViewById(R.id.common_iv_toplist).setOnClickListener(
				new TopListClickListener(this));
		this.findViewById(R.id.address_list_ll_7).setOnClickListener(
				new CityClickListener(this));
		this.findViewById(R.id.address_list_iv_12).setOnClickListener(
				new SearchClickListener(this));
	}

	private void showCurrentCity() {
		ResultVo result = DataService.getInstance().getCity(
				currentActivity, null, 1);
		if (result != null && result.getName() != null)
			cityTextView.setText(result.getName());
		requestLocation(1);
	}

	private void initListView() {
		pullDownView = (PullDownView) this
				.findViewById(R.id.address_listview_1);
		pullDownView.setOnPullDownListener(new PullDownListener(this));
		listView = pullDownView.getListView();
		pullDownView.getListView().setClickable(false);
		pullDownView.getListView().setSelector(new ColorDrawable(0));
		adapter = new AddressAdapter(this, this);
		listView.setAdapter(adapter);
		pullDownView.setAutoLoad(true, 1);
	}

	public void requestLocation(final int targetPage) {
		// Only one locate or nearby search runs at a time. In this method the flag is cleared only
		// on a successful synchronous fix.
		if (locating) {
			return;
		}
		locating = true;
		latitude = null;
		longitude = null;
		if (!this.locationReady) {
			String[] result = AMapLocator.getInstance().getLastLocation(activity, null,
					1);
			// A first element of "0" marks a fix, with latitude at [1] and longitude at [2]. A
			// non-numeric or null first element throws NumberFormatException.
			if (Integer.valueOf(result[0]) == 0) {
				// Must be cleared before queryNearby, which returns at once while locating is set.
				locating = false;
				latitude = Double.valueOf(result[1]);
				longitude = Double.valueOf(result[2]);
				// The radius grows by radiusStep on each call, so successive calls give 3000, 6000
				// and so on.
				searchRadius += radiusStep;
				queryNearby(null, longitude, latitude, searchRadius,
						this.centerOffset, targetPage);
			}
		}
		// The asynchronous locate runs even after a successful synchronous fix, and the callback
		// receives the requested page.
		AMapLocator.getInstance().startLocation(activity,
				new LocationCallback(this, targetPage));
	}

	final void showCitySwitchDialog(AMapLocation location, String[] result,
			final JSONObject option) {
		// The dialog is built and shown at most once per activity instance. Later calls do
		// nothing, even for another city, because the builder is never reset.
		if (this.cityDialogBuilder == null) {
			this.cityDialogBuilder = new AlertDialog.Builder(currentActivity);
			this.cityDialogBuilder.setCancelable(false);
			this.cityDialogBuilder.setMessage("定位你所在的城市为"
					+ location.getCity() + "，是否切换当前城市为"
					+ location.getCity() + "？");
			this.cityDialogBuilder.setTitle("切换城市");
			this.cityDialogBuilder.setPositiveButton("【 不切换】",
					new NoSwitchListener(this, result));
			this.cityDialogBuilder.setNegativeButton("【切换】",
					new SwitchListener(this, option));
			this.cityDialogBuilder.show();
		}
	}

	public void queryNearby(String city, Double longitude, Double latitude,
			Double baseRadius, Double centerOffset, int targetPage) {
		if (this.locating) {
			return;
		}
		this.locating = true;
		LocationService.getInstance().search(activity, city, longitude,
				latitude, baseRadius, centerOffset,
				new NearbySearchCallback(this, latitude, longitude, targetPage));
	}

	public void notifyCityResult() {
		String[] result = DataService.getInstance().requestCities(
				currentActivity, null, 1);
		// Failure posts what 100000 with no payload. Success posts what 0 with result[1] as obj.
		if (Integer.valueOf(result[0]) != 0) {
			Message msg = new Message();
			msg.what = 100000;
			messageHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = result[1];
			messageHandler.sendMessage(msg);
		}
	}

	public boolean startSearch(String data) {
		boolean result = false;
		try {
			// The parsed object is put into an array and read back at index 0. Malformed data
			// throws and the method returns false without starting the search.
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObj = new JSONObject(data);
			jsonArray.put(jsonObj);
			final JSONObject option = jsonArray.getJSONObject(0);
			Intent intent = new Intent(currentActivity, SearchListActivity.class);
			intent.putExtra("option", option.toString());
			// Request code 1001 must match the check in onActivityResult.
			currentActivity.startActivityForResult(intent, 1001);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void applyCity(String advCode) {
		try {
			DataService.getInstance().saveCity(currentActivity,advCode);
			ResultVo result = DataService.getInstance()
					.getCity(currentActivity, advCode, 2);
			if (result == null) {
				return;
			}
			Set<String> tagSet = new HashSet<String>();
			tagSet.add(result.getName());
			ResourceService resourceService = (ResourceService) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			// The push alias is the device id and the tag set holds only the city name.
			cn.jpush.android.api.JPushInterface.setAliasAndTags(getApplicationContext(),
					resourceService.getContainerInfo().getDeviceId(), tagSet);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		try {
			PrefsUtil.remove("KEY_ADD_TS", currentActivity);
			PrefsUtil.remove("KEY_STORES_TS", currentActivity);
			PrefsUtil.remove("KEY_USERMSGCOUNT_TS", currentActivity);
		} catch (Exception ex) {
		}
	}

	private Handler messageHandler = new MessageHandler(this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results from the search screen with RESULT_OK are handled. The "result" extra is
		// passed to both queryCity and applyCity.
		if (1001 == requestCode && resultCode == Activity.RESULT_OK) {
			try {
				Bundle bundle = intent.getExtras();
				String cityName = bundle.getString("result");
				ResultVo result = DataService.getInstance()
						.getCity(currentActivity, cityName, 2);
				if (result != null && result.getName() != null)
					cityTextView.setText(result.getName());
				applyCity(cityName);
				Intent applyCityIntent = new Intent(
						"ACTION_CITY_SELECT");
				sendBroadcast(applyCityIntent);
				String[] data = AMapLocator.getInstance().getLastLocation(activity,
						null, 1);
				if (Integer.valueOf(data[0]) == 0) {
					locating = false;
					latitude = Double.valueOf(data[1]);
					longitude = Double.valueOf(data[2]);
					activity.runOnUiThread(new RefreshRunnable(this));
					// The radius resets to 3000 so the new city starts from the smallest ring on
					// page 1.
					searchRadius = 3000D;
					queryNearby(null, longitude, latitude, searchRadius,
							this.centerOffset, 1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the activity leaves the foreground.
		AMapLocator.getInstance().stopLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
	}

}
