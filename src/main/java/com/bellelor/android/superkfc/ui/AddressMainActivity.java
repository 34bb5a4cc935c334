/*
 * Shows the stores near the user on an AMap map, with a swipeable row of store cards beneath it,
 * and keeps the selected card, the highlighted marker and the self-order button in step. A
 * location fix, either the last known one or a fresh update, starts loadStores on a worker thread.
 * loadStores fills stores and posts to loadHandler, whose handling on the main thread rebuilds the
 * cards and markers and selects store 0. Swiping a card or tapping a marker both end in
 * onPageSelected, which redraws the markers around that index and recomputes the order button.
 * Service icons for each card load through CouponManager, and icons that finish later reach
 * iconHandler, which matches them to cards by a packed index.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.android.superkfc.vo.MarkerItemHolder;
import com.bellelor.android.superkfc.vo.NoticeVo;
import com.bellelor.android.superkfc.vo.StoreItem;
import manager.AMapLocator;
import manager.CouponManager;
import manager.DataService;
import manager.LocationService;
import util.DisplayScaler;

import java.util.List;

import org.json.JSONObject;

/**
 * 门店列表界面
 * 
 * 
 */
public class AddressMainActivity extends BaseActivity {
	
	/**
	 * Pixel sizes cached by getMapIconSize and getListIconSize; null or 0 means not yet computed.
	 */
	private Integer mapIconSize , listIconSize;
	
	// UI界面服务
	UiService uiService;
	// 服务
	DownloadService downloadService = null;
	AddressMainActivity activity;

	// 页面组件
	MapView mapView;
	ViewPager viewPager;
	StorePagerAdapter pagerAdapter;
	LinearLayout orderButtonLayout;
	TextView addressTextView;
	TextView storeInfoTextView;
	LinearLayout galleryContainer;
	
	// 电商参数
	String storeId = "";
	/**
	 * Shop data for self-ordering, set by updateOrderButton when the selected store offers the
	 * self-order service and null otherwise; storeId goes with it and is read only alongside it.
	 */
	JSONObject selfOrderStore;
	
	// 数据
	List<NoticeVo> stores;
	
	// 消息处理器
	private Handler loadHandler = new StoreListHandler(this);
	private Handler iconHandler = new MapIconHandler(this);
	
	/**
	 * True between onCreate and onDestroy; it is passed by value to CouponManager.loadImage, so
	 * each call sees the state at that moment.
	 */
	boolean alive = false;
	
	
	Handler storeHandler = new StoreHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_activity_main);
		activity = this;

		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		downloadService = (DownloadService)SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		alive = true;
		// initViews must run before loadStoreInfo, which writes addressTextView and, through
		// requestLocation, can lead to handler messages that use pagerAdapter and viewPager.
		initMap(savedInstanceState);
		initViews();
		loadStoreInfo();
	}

	/**
	 * 初始化地图
	 * @param savedInstanceState
	 */
	private void initMap(Bundle savedInstanceState){
		mapView = (MapView) findViewById(R.id.map);
		// MapView needs its lifecycle calls forwarded; this onCreate pairs with the onResume,
		// onPause, onSaveInstanceState and onDestroy overrides below.
		mapView.onCreate(savedInstanceState);

		mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
		// Marker taps are routed to the pager, because addMarkers stores each store's index in its
		// marker's title.
		mapView.getMap().setOnMarkerClickListener(new MarkerClickListener(this));

		// Index 0 of the result is a status; only status 0 means indexes 1 and 2 hold latitude and
		// longitude, which centre the map at zoom 14 before any store is loaded.
		String[] locationResult = AMapLocator.getInstance().getLastLocation(activity, null, 1);
		if (Integer.valueOf(locationResult[0]) == 0) {
			moveCameraTo(mapView.getMap(),Double.valueOf(locationResult[1]),Double.valueOf(locationResult[2]), 14);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		
		addressTextView = (TextView)findViewById(R.id.address_main_tv_2);
		storeInfoTextView = (TextView)findViewById(R.id.address_main_tv_3);
		orderButtonLayout =(LinearLayout) findViewById(R.id.address_main_ll_1);
		viewPager = ((ViewPager) findViewById(R.id.viewPager));
		pagerAdapter = new StorePagerAdapter(this);
		
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		// 30 pixel gap between neighbouring cards.
		viewPager.setPageMargin(30);
		
		galleryContainer = (LinearLayout)findViewById(R.id.flGalleryContainer);
		galleryContainer.setOnTouchListener(new GalleryTouchListener(this));
		
		findViewById(R.id.common_iv_back).setOnClickListener(new MainBackClickListener(this));
		
		findViewById(R.id.common_iv_toplist).setOnClickListener(new TopListClickListener(this));
	}

	/**
	 * 更新定购按钮
	 * @param index 门店的位置
	 */
	public void updateOrderButton(int index){
		// Cleared first so that a store without self-ordering never shows the previous store's
		// order button.
		selfOrderStore = null;
		try{
			if(stores!=null && stores.get(index)!=null){
				NoticeVo noticeData = stores.get(index);
				List<StoreItem> storeItems = LocationService.getInstance().getStoreItems(noticeData);
				for(int i=0;i<storeItems.size();i++){
					StoreItem item = storeItems.get(i);
						if(DisplayScaler.isNotEmpty(item.getName())){
							// The first service whose name contains the self-order text decides;
							// the loop breaks whether loading the shop data succeeds or fails.
							if(item.getName().contains("手机自助点餐")){
								try {
									// The shop data is read with no store argument; only storeId
									// ties it to this store.
									selfOrderStore = DataService.getInstance().toJsonObject(DataService.getInstance().dataStore.load());
									storeId = noticeData.getStoreId();
									break;
								} catch (Exception e) {
									e.printStackTrace();
									break;
								}
							}
						}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The order button and its hint both follow selfOrderStore; INVISIBLE keeps their space,
		// so the layout does not shift between cards.
		if(selfOrderStore!=null){
			orderButtonLayout.setVisibility(View.VISIBLE);
			storeInfoTextView.setVisibility(View.VISIBLE);
			orderButtonLayout.setOnClickListener(new MainOrderClickListener(this));
		}else{
			storeInfoTextView.setVisibility(View.INVISIBLE);
			orderButtonLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////	
	/// 以下是地图功能的实现
	///////////////////////////////////////////////////////////////////////////	
	/**
	 * 根据界面状态和保存的地址信息数据，更新地图上的标记
	 * 
	 * @param map
	 */
	final void addMarkers(AMap map, int currentIndex,Integer zoom) {
		// Stores not loaded yet or no map: nothing is drawn and the old markers stay.
		if (stores == null || map == null)
			return;

		// 移除旧的标志
		map.clear();
		
		// 加入店铺的地址标志
		for (int i = 0; i < stores.size(); i++) {
			NoticeVo storeData = stores.get(i);

			MarkerOptions markerOption = null;
			
			// Only the selected store gets the large icon and moves the camera; e.g. currentIndex
			// 2 of 5 stores draws four small markers and one large one, with the map centred on
			// store 2.
			if (i == currentIndex) {
				// 当前选中的门店时设置镜头的位置
				moveCameraTo(map,storeData.getLatitude(),storeData.getLongitude(),zoom);

				// Anchor 0.5, 0.5 centres the icon on the store's coordinates rather than placing
				// its bottom edge there.
				markerOption = new MarkerOptions().anchor(0.5f, 0.5f)
						.position(new LatLng(storeData.getLatitude(), storeData.getLongitude()))
						.draggable(false);
				markerOption.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.address_storelarge));
			} else {
				markerOption = new MarkerOptions().anchor(0.5f, 0.5f)
						.position(new LatLng(storeData.getLatitude(), storeData.getLongitude()))
						.draggable(false);
				markerOption.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.address_store));
			}
			// The index as text is the only link from a marker back to its store;
			// MarkerClickListener parses it, so it must stay a plain integer.
			markerOption.title(""+i);

			map.addMarker(markerOption);
		}
		
	}

	/**
	 * 移动地图位置
	 * 
	 * @param lat
	 * @param lng
	 * @param zoom
	 */
	private void moveCameraTo(AMap map, double lat, double lng,Integer zoom) {
		// CameraPosition takes target, zoom, tilt and bearing, so the view is tilted 30 degrees
		// and faces north; zoom is unboxed here and must not be null.
		map.moveCamera(CameraUpdateFactory
				.newCameraPosition(new CameraPosition(new LatLng(lat, lng),
						zoom, 30, 0)));
	}

	/**
	 * 定位并显示地址
	 */
	private void loadStoreInfo() {
		try{
			// requestLocation only starts the work; the address set here is set again when a fresh
			// fix reaches LocationCallback.
			requestLocation();
			addressTextView.setText(LocationService.getInstance().getAddress());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 加载店铺信息
	 * 
	 * @param currLatitude
	 * @param currLongitude
	 */
	public void loadStores(Double currLatitude, Double currLongitude) {
		// Runs off the main thread from LocationCallback.run, so it only replaces stores and posts
		// to loadHandler, which was created on the main thread and does the UI work there. A
		// non-zero status from getLocationInfo returns with no message, so neither cards nor an
		// alert appear.
		String[] locationResult = LocationService.getInstance().getLocationInfo(activity, null, 1);
		if (Integer.valueOf(locationResult[0]) == 0) {
			// locationResult[1] is passed along with the fix's coordinates; a null result is
			// reported as a load failure.
			stores = LocationService.getInstance().getStores(activity, locationResult[1], currLatitude,
					currLongitude);
			if (stores != null) {
				Message message = new Message();
				message.what = 0;
				loadHandler.sendMessage(message);
			}else{
				Message message = new Message();
				// Any what other than 0 makes StoreListHandler show the load-failed alert.
				message.what = 100000;
				loadHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * 地址列表项的处理
	 * @param position
	 */
	final View createMarkerView(final int position){
		// Builds one pager card filled from stores at position, with a row of service icons; a
		// null stores leaves the card with its layout's empty texts.
		View markerView = null;
		try{
			markerView = LayoutInflater.from(activity).inflate(R.layout.address_item_map, null);

			TextView nameView = (TextView)markerView.findViewById(R.id.address_main_tv_4);
			TextView addressView = (TextView)markerView.findViewById(R.id.address_main_tv_5);
			TextView distanceView = (TextView)markerView.findViewById(R.id.address_main_tv_6);
			LinearLayout iconLayout = (LinearLayout)markerView.findViewById(R.id.address_main_ll_5);
			ImageView imageView = (ImageView) markerView.findViewById(R.id.address_main_iv_4);

			// The holder becomes the card's tag so MapIconHandler can find iconLayout later.
			MarkerViewHolder holder = new MarkerViewHolder(this);
			holder.imageView = imageView;
			holder.position = position;
			holder.nameTextView = nameView;
			holder.addressTextView = addressView;
			holder.distanceTextView = distanceView;
			holder.iconLayout = iconLayout;

			if(stores!=null && stores.get(position)!=null){
				NoticeVo noticeData = stores.get(position);
				holder.nameTextView.setText(noticeData.getName());
				holder.addressTextView.setText(noticeData.getAddress());
				holder.distanceTextView.setText(LocationService.getInstance().getDistance(noticeData));
			
				List<StoreItem> storeItems = LocationService.getInstance().getStoreItems(noticeData);
				for(int i=0;i<storeItems.size();i++){
					StoreItem item = storeItems.get(i);
		
					// Inflated against a throwaway LinearLayout with attach false, so the item's
					// layout params are read but it is added only by the addView below.
					View mView = getLayoutInflater().inflate(R.layout.address_item_mapicon,new LinearLayout(activity),false);
					ImageView iconView = (ImageView)mView.findViewById(R.id.address_item_iv_1);
					TextView textView = (TextView)mView.findViewById(R.id.address_item_tv_1);
					
					MarkerItemHolder itemHolder = new MarkerItemHolder();
					itemHolder.imageView = iconView;
					itemHolder.textView = textView;
					// Packs store and service index into one id, e.g. store 2, service 3 gives
					// 2003; ids stay distinct while a store has fewer than 1000 services, and
					// MapIconHandler compares msg.arg1 against it.
					itemHolder.position = position*1000+i;
					
					itemHolder.textView.setText(item.getName());
					mView.setTag(itemHolder);
					holder.iconLayout.addView(mView);
					
					// A non-null result is shown at once; otherwise the icon arrives later through
					// iconHandler, tagged with itemHolder.position.
					Bitmap bitmap = CouponManager.getInstance().loadImage(activity,downloadService,alive,getMapIconSize(), getListIconSize(),item.getIconUrl(), itemHolder.position,null, iconHandler);
					if(bitmap!=null){
						itemHolder.imageView.setImageBitmap(bitmap);
					}
				}
			}
			
			markerView.setTag(holder);
			
			// The listener keeps the position, so a tap opens whichever store is at that index in
			// stores at tap time.
			markerView.setOnClickListener(new StoreItemClickListener(this,position));

		}catch(Exception e){

		}
		return markerView;
	}

	public void requestLocation() {
		// The last known fix loads stores right away, on a thread of its own. startLocation then
		// asks for fresh updates through LocationCallback.
		String[] locationResult = AMapLocator.getInstance().getLastLocation(activity, null, 1);
		if (Integer.valueOf(locationResult[0]) == 0) {
			// Kept in fields because LocationCallback.run reads the activity's fields, not these
			// locals.
			latitude = Double.valueOf(locationResult[1]);
			longitude = Double.valueOf(locationResult[2]);
			new Thread(new LocationCallback(this)).start();
		}
		// Runs whether or not a last fix was found, so stores can load more than once: from the
		// last fix and again on each fresh update.
		AMapLocator.getInstance().startLocation(activity, new LocationCallback(this));
	}
	
	/**
	 * Set from the last known fix (status 0) or a fresh one; otherwise null.
	 */
	Double latitude;
	Double longitude;

	/**
	 * 18 dp converted to pixels once; both sizes are handed to CouponManager.loadImage for every
	 * service icon.
	 */
	public Integer getMapIconSize(){
		if(mapIconSize==null || mapIconSize==0){
			mapIconSize = DisplayScaler.dipToPx(18,activity);
		}
		return mapIconSize;
		
	}
	
	public Integer getListIconSize(){
		if(listIconSize==null || listIconSize==0){
			listIconSize = DisplayScaler.dipToPx(18,activity);
		}
		return listIconSize;
		
	}
	///////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop here; they are started only from requestLocation during onCreate.
		AMapLocator.getInstance().stopLocation();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that loadImage calls made after this are told the screen is gone.
		alive = false;
		mapView.onDestroy();
	}

	/** The store cards under the map, one a store. */
	static class StorePagerAdapter extends PagerAdapter {
		private final AddressMainActivity act;
		// the count the pager was last told of: stores is replaced off the UI thread
		private int count;

		StorePagerAdapter(AddressMainActivity act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void notifyDataSetChanged() {
			// count is refreshed before the base class notifies the pager, so getCount matches the
			// list at this moment; e.g. 5 loaded stores give 5 cards.
			count = act.stores == null ? 0 : act.stores.size();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and recreate every card on each
			// notifyDataSetChanged, so the cards follow the newly loaded stores.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View card = act.createMarkerView(position);
			// The card is both the added view and the key object, which isViewFromObject relies
			// on.
			container.addView(card);
			return card;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/** A card swiped to: its store is marked and centred on the map. */
	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final AddressMainActivity act;

		PageChangeListener(AddressMainActivity act) {
			this.act = act;
		}

		public void onPageSelected(int position) {
			// Redraws every marker with the new selection and recentres the map at zoom 14.
			act.addMarkers(act.mapView.getMap(), position, 14);
			act.updateOrderButton(position);
		}

		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Touches on the strip around the cards move the cards. */
	static class GalleryTouchListener implements View.OnTouchListener {
		private final AddressMainActivity act;

		GalleryTouchListener(AddressMainActivity act) {
			this.act = act;
		}

		public boolean onTouch(View v, MotionEvent event) {
			return act.viewPager.dispatchTouchEvent(event);
		}
	}

	static class MainBackClickListener implements View.OnClickListener {
		private final AddressMainActivity act;

		MainBackClickListener(AddressMainActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/** From the map to the store list. */
	static class TopListClickListener implements View.OnClickListener {
		private final AddressMainActivity act;

		TopListClickListener(AddressMainActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.startActivity(new Intent(act, AddressListActivity.class));
			act.finish();
		}
	}

	static class MainOrderClickListener implements View.OnClickListener {
		private final AddressMainActivity act;

		MainOrderClickListener(AddressMainActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			AddressShopActivity.openSelfOrder(act, act.selfOrderStore, act.storeId);
		}
	}

	/** A marker's title is its store's index: its card is shown. */
	static class MarkerClickListener implements AMap.OnMarkerClickListener {
		private final AddressMainActivity act;

		MarkerClickListener(AddressMainActivity act) {
			this.act = act;
		}

		public boolean onMarkerClick(Marker marker) {
			// Changing page fires onPageSelected, which redraws the markers; tapping the already
			// selected store's marker leaves the page where it is.
			act.viewPager.setCurrentItem(Integer.parseInt(marker.getTitle()));
			// Returning true consumes the tap, so the map does not apply its own marker handling.
			return true;
		}
	}

	/** The stores loaded: cards and markers, the first store selected; or the failure. */
	static class StoreListHandler extends Handler {
		private final AddressMainActivity act;

		StoreListHandler(AddressMainActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Must come first so the pager knows the new count before item 0 is selected.
				act.pagerAdapter.notifyDataSetChanged();
				// false jumps without animation; when the pager is already at 0 no page change may
				// be reported, so markers and the order button are set explicitly below.
				act.viewPager.setCurrentItem(0, false);
				act.addMarkers(act.mapView.getMap(), 0, 14);
				act.updateOrderButton(0);
			} else {
				act.uiService.alert(act.getString(R.string.address_load_failed));
			}
		}
	}

	/** A downloaded service icon (arg1 = store index * 1000 + icon index) goes to its card. */
	static class MapIconHandler extends Handler {
		private final AddressMainActivity act;

		MapIconHandler(AddressMainActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only cards currently attached to the pager are searched; an icon for a card that is
			// not attached is dropped.
			for (int i = 0; i < act.viewPager.getChildCount(); i++) {
				Object card = act.viewPager.getChildAt(i).getTag();
				// Skips pager children whose tag is not a card holder.
				if (!(card instanceof MarkerViewHolder)) {
					continue;
				}
				LinearLayout icons = ((MarkerViewHolder) card).iconLayout;
				for (int j = 0; j < icons.getChildCount(); j++) {
					MarkerItemHolder item = (MarkerItemHolder) icons.getChildAt(j).getTag();
					if (item != null && item.position == msg.arg1) {
						item.imageView.setImageBitmap((Bitmap) msg.obj);
					}
				}
			}
		}
	}

	static class StoreHandler extends Handler {
		StoreHandler(AddressMainActivity act) {
		}
	}

	/** The views of one store card. */
	static class MarkerViewHolder {
		ImageView imageView;
		int position;
		TextView nameTextView;
		TextView addressTextView;
		TextView distanceTextView;
		LinearLayout iconLayout;

		MarkerViewHolder(AddressMainActivity act) {
		}
	}

	/** A card opens its store's page. */
	static class StoreItemClickListener implements View.OnClickListener {
		private final AddressMainActivity act;
		private final int position;

		StoreItemClickListener(AddressMainActivity act, int position) {
			this.act = act;
			this.position = position;
		}

		public void onClick(View v) {
			Intent intent = new Intent(act, AddressShopActivity.class);
			// The store travels as JSON text under "store", which AddressShopActivity.loadStore
			// parses back into a store.
			intent.putExtra("store", act.stores.get(position).toJson().toString());
			act.startActivity(intent);
		}
	}

	/** A fix: the stores near it are loaded (run on a thread of its own) and its address shown. */
	static class LocationCallback implements AMapLocationListener, Runnable {
		private final AddressMainActivity act;

		LocationCallback(AddressMainActivity act) {
			this.act = act;
		}

		public void onLocationChanged(AMapLocation location) {
			act.latitude = location.getLatitude();
			act.longitude = location.getLongitude();
			// Each fix starts its own thread with this object as the Runnable; run then reads the
			// coordinates just stored on the activity.
			new Thread(this).start();
			act.addressTextView.setText(LocationService.getInstance().getAddress());
		}

		public void run() {
			act.loadStores(act.latitude, act.longitude);
		}
	}
}
