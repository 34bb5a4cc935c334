/*
 * Shows a paged list of stores near the device's location, with a city picker and a text search. A
 * fix from AMapLocator either starts a nearby search or, when it falls in a city other than the
 * saved one, leads to a dialog offering to switch city. Searches go through LocationService and
 * come back through NearbySearchCallback to ResultHandler, which replaces the list for page 1 and
 * appends to it for later pages. The shared locating flag stops a second fix or search from
 * starting while one is pending. Nested static classes hold the listeners and handlers, each with
 * a reference to the activity.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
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
import util.DisplayScaler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {

	private ListView listView;
	EditText searchEditText;
	TextView cityTextView;
	/**
	 * Stores shown in the list. It is null until the first page arrives and is set back to null
	 * after a city change. AddressAdapter reads it directly.
	 */
	List<NoticeVo> addressList;
	PullDownView pullDownView;
	AddressAdapter adapter;
	/**
	 * Handlers created during field initialisation bind to the main thread that builds the
	 * activity, so messages posted from worker threads are handled there.
	 */
	Handler resultHandler = new ResultHandler(this);
	Handler addressHandler = new AddressHandler(this);
	Handler cityHandler = new CityHandler(this);
	/**
	 * Stays non-null once the city dialog has been built. LocationCallback and
	 * showCitySwitchDialog check it, so the switch is offered at most once per activity.
	 */
	AlertDialog.Builder cityDialogBuilder;
	/**
	 * True while a fix or nearby search is pending. requestLocation and queryNearby return at once
	 * while it is set, and it is cleared when a fix or search result arrives.
	 */
	boolean locating = false;
	boolean locationReady;
	private boolean running = false;
	AddressListActivity activity;
	/**
	 * Searches started by a fix or by loading more add radiusStep to searchRadius first, so it
	 * goes 0, then 3000, then 6000. centerOffset is 0 for a fresh search and the count of listed
	 * stores when loading more.
	 */
	Double radiusStep = 3000.0;
	Double searchRadius = 0.0;
	Double centerOffset = 0.0;
	/**
	 * Coordinates of the last fix. They are null from requestLocation until a fix arrives.
	 */
	Double latitude;
	Double longitude;
	DownloadService downloadService = null;
	UiService uiService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate sets currentActivity, which the later steps use as their context,
		// so super must run first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_activity_list);
		activity = this;
		downloadService = (DownloadService) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		running = true;
		locationReady = true;
		// Views must be bound before initListView and showCurrentCity, which write to the list and
		// to cityTextView.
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
		// Shows the saved city's name if there is one, then starts a fix for page 1.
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

	/**
	 * Starts a fix whose callback searches page targetPage, and does nothing if a fix or search is
	 * pending. The coordinates are cleared so a search can't use the previous fix.
	 */
	public void requestLocation(final int targetPage) {
		if (locating) {
			return;
		}
		locating = true;
		latitude = null;
		longitude = null;
		if (!this.locationReady) {
			String[] result = AMapLocator.getInstance().getLastLocation(activity, null,
					1);
			if (Integer.valueOf(result[0]) == 0) {
				locating = false;
				latitude = Double.valueOf(result[1]);
				longitude = Double.valueOf(result[2]);
				searchRadius += radiusStep;
				queryNearby(null, longitude, latitude, searchRadius,
						this.centerOffset, targetPage);
			}
		}
		// The fix arrives in LocationCallback.onLocationChanged.
		AMapLocator.getInstance().startLocation(activity,
				new LocationCallback(this, targetPage));
	}

	final void showCitySwitchDialog(AMapLocation location, String[] result,
			final JSONObject option) {
		// Builds and shows the dialog only on the first call, because the kept builder makes later
		// calls do nothing. The positive button keeps the city and searches near the fix, and the
		// negative one applies the located city.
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

	/**
	 * Searches stores near the point within baseRadius; city carries the search text, or null for
	 * no filter. NearbySearchCallback receives the result, clears locating and posts page
	 * targetPage to resultHandler.
	 */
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

	/**
	 * Runs on a worker thread started by CityClickListener, so it only posts to messageHandler:
	 * what 0 with the city list JSON text on success, and 100000 for any nonzero status.
	 */
	public void notifyCityResult() {
		String[] result = DataService.getInstance().requestCities(
				currentActivity, null, 1);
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

	/**
	 * Opens the city picker with the city list JSON under request code 1001. It returns false when
	 * the text doesn't parse as a JSON object, and in that case nothing opens.
	 */
	public boolean startSearch(String data) {
		boolean result = false;
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObj = new JSONObject(data);
			jsonArray.put(jsonObj);
			final JSONObject option = jsonArray.getJSONObject(0);
			Intent intent = new Intent(currentActivity, SearchListActivity.class);
			intent.putExtra("option", option.toString());
			currentActivity.startActivityForResult(intent, 1001);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Saves the chosen city, sets the push alias to the device ID, and sets the tags to the city's
	 * name. Only then are three saved timestamp keys removed. If the city lookup gives null or any
	 * step fails, the method returns early and the keys stay.
	 */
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

	/**
	 * Delivers notifyCityResult's message to MessageHandler on the main thread.
	 */
	private Handler messageHandler = new MessageHandler(this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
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
					// Cleared by force so queryNearby isn't refused by a fix or search that is
					// still pending.
					locating = false;
					latitude = Double.valueOf(data[1]);
					longitude = Double.valueOf(data[2]);
					activity.runOnUiThread(new RefreshRunnable(this));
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
		// Stops location updates while the activity is not in front.
		AMapLocator.getInstance().stopLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
	}

	static class BackClickListener implements View.OnClickListener {
		private final AddressListActivity act;

		BackClickListener(AddressListActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/** From the store list to the map. */
	static class TopListClickListener implements View.OnClickListener {
		private final AddressListActivity act;

		TopListClickListener(AddressListActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Opens the map screen and closes this one, so back doesn't return here.
			act.startActivity(new Intent(act, AddressMainActivity.class));
			act.finish();
		}
	}

	/** The city list from the server (on a thread of its own), then the city picker. */
	static class CityClickListener implements View.OnClickListener, Runnable {
		private final AddressListActivity act;

		CityClickListener(AddressListActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// The city list is fetched on a new thread, and the result comes back through
			// messageHandler.
			new Thread(this).start();
		}

		public void run() {
			act.notifyCityResult();
		}
	}

	/** The stores near the fix, within the present radius, whose name or address holds the text. */
	static class SearchClickListener implements View.OnClickListener {
		private final AddressListActivity act;

		SearchClickListener(AddressListActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Empty text searches without a filter. The offset is reset and the radius kept, so
			// the results replace the list as page 1.
			String text = act.searchEditText.getText().toString().trim();
			act.centerOffset = 0.0;
			act.queryNearby(text.length() == 0 ? null : text, act.longitude, act.latitude, act.searchRadius,
					act.centerOffset, 1);
		}
	}

	/** Pulled down: a new fix, and page 1; "more": the next stores, in a ring one step wider. */
	static class PullDownListener implements PullDownView.OnPullDownListener {
		private final AddressListActivity act;
		/**
		 * Last page requested. onRefresh resets it to 1 and onMore pre-increments it, so the first
		 * "more" asks for page 2.
		 */
		private int page = 1;

		PullDownListener(AddressListActivity act) {
			this.act = act;
		}

		public void onRefresh() {
			page = 1;
			act.centerOffset = 0.0;
			act.requestLocation(page);
		}

		public void onMore() {
			String text = act.searchEditText.getText().toString().trim();
			// The offset is the number of stores already listed, for example 20 after a first page
			// of 20, and 0 when there is no list.
			act.centerOffset = Double.valueOf(act.addressList == null ? 0 : act.addressList.size());
			act.searchRadius += act.radiusStep;
			act.queryNearby(text.length() == 0 ? null : text, act.longitude, act.latitude, act.searchRadius,
					act.centerOffset, ++page);
		}
	}

	/** The rows of the store list; a row opens its store's page. */
	static class AddressAdapter extends BaseAdapter implements View.OnClickListener {
		private final AddressListActivity act;
		private final Context context;

		AddressAdapter(AddressListActivity act, Context context) {
			this.act = act;
			this.context = context;
		}

		public int getCount() {
			// Zero while addressList is null, so rows are not requested before the first page
			// arrives.
			return act.addressList == null ? 0 : act.addressList.size();
		}

		public Object getItem(int position) {
			return act.addressList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when there is one, and inflates a new row only when there
			// isn't.
			View row = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.address_item_map, parent, false);
			NoticeVo store = act.addressList.get(position);
			((TextView) row.findViewById(R.id.address_main_tv_4)).setText(store.getName());
			((TextView) row.findViewById(R.id.address_main_tv_5)).setText(store.getAddress());
			((TextView) row.findViewById(R.id.address_main_tv_6))
					.setText(LocationService.getInstance().getDistance(store));
			// The store is kept on the row so onClick can pass it to the store page as JSON.
			row.setTag(store);
			row.setOnClickListener(this);
			return row;
		}

		public void onClick(View v) {
			Intent intent = new Intent(act, AddressShopActivity.class);
			intent.putExtra("store", ((NoticeVo) v.getTag()).toJson().toString());
			act.startActivity(intent);
		}
	}

	/** The city list loaded: the picker opens; or the failure. */
	static class MessageHandler extends Handler {
		private final AddressListActivity act;

		MessageHandler(AddressListActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// what 0 carries the city list text, which opens the picker. Any other code shows
				// the load-failed alert.
				act.startSearch((String) msg.obj);
			} else {
				act.uiService.alert(act.getString(R.string.address_load_failed));
			}
		}
	}

	/** A page of stores (arg1 = its number: 1 replaces the list, others add to it), or the failure. */
	static class ResultHandler extends Handler {
		private final AddressListActivity act;

		ResultHandler(AddressListActivity act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Auto-load is turned back on whether the page succeeded or failed.
			act.pullDownView.setAutoLoad(true, 1);
			if (msg.what != 0) {
				// Uses the server's error message when there is one, and otherwise the generic
				// load-failed text.
				act.uiService.alert(msg.obj != null ? (String) msg.obj : act.getString(R.string.address_load_failed));
				return;
			}
			List<NoticeVo> found = (List<NoticeVo>) msg.obj;
			// Page 1, or no list yet, replaces the list, and later pages append to it: 20 listed
			// plus a page of 10 gives 30.
			if (msg.arg1 == 1 || act.addressList == null) {
				act.addressList = found;
			} else {
				act.addressList.addAll(found);
			}
			act.adapter.notifyDataSetChanged();
			// an empty further page: no more stores
			act.pullDownView.showMoreShow(msg.arg1 == 1 || !found.isEmpty(), 0);
		}
	}

	static class AddressHandler extends Handler {
		AddressHandler(AddressListActivity act) {
		}
	}

	/** The city of a fix looked up: the switch is offered, or, for a city the server has not, the search goes on. */
	static class CityHandler extends Handler {
		private final AddressListActivity act;

		CityHandler(AddressListActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the LocationCallback itself, which carries the fix, its {status,
			// latitude, longitude} array and the matched city entry.
			LocationCallback fix = (LocationCallback) msg.obj;
			// option is null when the fix's city wasn't in the list or the lookup failed. In that
			// case the search goes on as if the switch had been declined.
			if (fix.option != null) {
				act.showCitySwitchDialog(fix.location, fix.result, fix.option);
			} else {
				new NoSwitchListener(act, fix.result).onClick(null, 0);
			}
		}
	}

	/**
	 * A fix. In another city than the kept one (the first time), the switch is offered with that
	 * city's entry of the server's city list, looked up on a thread of its own; otherwise the stores
	 * near the fix are searched, in a ring one step wider.
	 */
	static class LocationCallback implements AMapLocationListener, Runnable {
		private final AddressListActivity act;
		private final int page;
		AMapLocation location;
		String[] result;
		JSONObject option;

		LocationCallback(AddressListActivity act, int page) {
			this.act = act;
			this.page = page;
		}

		/**
		 * Records the fix and clears locating. It builds result as {"0", latitude, longitude}, the
		 * shape NoSwitchListener reads.
		 */
		public void onLocationChanged(AMapLocation location) {
			this.location = location;
			act.latitude = location.getLatitude();
			act.longitude = location.getLongitude();
			act.locating = false;
			result = new String[] { "0", String.valueOf(act.latitude), String.valueOf(act.longitude) };
			ResultVo city = DataService.getInstance().getCity(act, null, 1);
			// Offers the switch only when no dialog has been built, a city is saved, the fix names
			// a city, and that city differs from the saved one.
			if (act.cityDialogBuilder == null && city != null && DisplayScaler.isNotEmpty(location.getCity())
					&& !location.getCity().equals(city.getName())) {
				new Thread(this).start();
			} else {
				// Otherwise it widens the radius by one step and searches the page this callback
				// was made for.
				act.searchRadius += act.radiusStep;
				act.queryNearby(null, act.longitude, act.latitude, act.searchRadius, act.centerOffset, page);
			}
		}

		public void run() {
			try {
				// Finds the list entry whose text equals the fix's city. When several match, the
				// last one wins.
				String[] cities = DataService.getInstance().requestCities(act, null, 1);
				JSONArray items = new JSONObject(cities[1]).getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if (location.getCity().equals(item.optString("text"))) {
						option = new JSONObject().put("citycode", item.opt("citycode"))
								.put("cityName", item.opt("text")).put("keywords", item.opt("keywords"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posts this callback to cityHandler even when the lookup failed, in which case option
			// stays null.
			act.cityHandler.obtainMessage(0, this).sendToTarget();
		}
	}

	/** The city stays: the stores near the fix ({status, latitude, longitude}) are searched. */
	static class NoSwitchListener implements DialogInterface.OnClickListener {
		private final AddressListActivity act;
		private final String[] result;

		NoSwitchListener(AddressListActivity act, String[] result) {
			this.act = act;
			this.result = result;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Widens the radius and always searches page 1, whatever page the fix was for.
			act.searchRadius += act.radiusStep;
			act.queryNearby(null, Double.valueOf(result[2]), Double.valueOf(result[1]), act.searchRadius,
					act.centerOffset, 1);
		}
	}

	/** The city of the fix becomes the city, as if picked in the city list. */
	static class SwitchListener implements DialogInterface.OnClickListener {
		private final AddressListActivity act;
		private final JSONObject option;

		SwitchListener(AddressListActivity act, JSONObject option) {
			this.act = act;
			this.option = option;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Reuses the picker's result path. The whole option JSON text becomes the value
			// onActivityResult reads as the city.
			act.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("result", option.toString()));
		}
	}

	/** Stores found near a place: page (1 replaces the list) goes to resultHandler. */
	static class NearbySearchCallback implements ActionListener {
		private final AddressListActivity act;
		private final int page;

		NearbySearchCallback(AddressListActivity act, Double latitude, Double longitude, int page) {
			this.act = act;
			this.page = page;
		}

		public void action(String method, Object result) {
			// The message holds what 0 or 100000, arg1 as the page and obj as the server's
			// errorMessage. On success obj is replaced by the parsed stores. A parse failure keeps
			// the stores parsed so far.
			TaskResult r = (TaskResult) result;
			Message msg = act.resultHandler.obtainMessage(r.getErrorCode() == 0 ? 0 : 100000, page, 0,
					r.getData().getString("errorMessage"));
			if (r.getErrorCode() == 0) {
				List<NoticeVo> found = new ArrayList<NoticeVo>();
				try {
					JSONArray list = new JSONArray(r.getData().getString("data"));
					for (int i = 0; i < list.length(); i++) {
						found.add(LocationService.getInstance().parseStore(list.getJSONObject(i)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.obj = found;
			}
			// locating is cleared before posting, so the next search or fix can start.
			act.locating = false;
			msg.sendToTarget();
		}

		/**
		 * The other listener overloads do nothing here.
		 */
		public void action(Object sender, Object result) {
		}

		public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
		}
	}

	/** After a city change: the old city's stores go. */
	static class RefreshRunnable implements Runnable {
		private final AddressListActivity act;

		RefreshRunnable(AddressListActivity act) {
			this.act = act;
		}

		public void run() {
			// A null list makes the adapter's count zero, so the old city's stores disappear.
			act.addressList = null;
			act.adapter.notifyDataSetChanged();
		}
	}
}
