/*
 * Shows one store passed in as JSON by the store map: its name, address and distance, a row of its
 * services with icons, and an order button when the store offers self-ordering. loadStore reads
 * the intent, fills the views and decides selfOrderStore; icons not ready at that moment arrive
 * later through iconHandler, keyed by each row's index. openSelfOrder is also called by the store
 * map to open the self-order page with the store id appended.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.android.superkfc.vo.MarkerItemHolder;
import com.bellelor.android.superkfc.vo.AlertInfo;
import com.bellelor.android.superkfc.vo.NoticeVo;
import com.bellelor.android.superkfc.vo.StoreItem;
import manager.CouponManager;
import manager.DataService;
import manager.LocationService;
import util.DisplayScaler;

import java.util.List;

import org.json.JSONObject;

/**
 * 门店详情界面
 * 
 * 
 */
public class AddressShopActivity extends BaseActivity {
	
	/**
	 * Both are 30 dp in pixels, computed on first use; null or 0 means not yet computed.
	 */
	private Integer iconSize,listIconSize;
	// 服务
	DownloadService downloadService = null;
	AddressShopActivity activity;

	// 页面控件
	TextView addressTextView;
	TextView orderHintTextView;
	LinearLayout orderButtonLayout;
	LinearLayout iconContainer;
	
	/**
	 * Non-null only when some service of the store has the self-order text in its name; the order
	 * button and ShopItemClickListener both depend on it.
	 */
	JSONObject selfOrderStore;
	String storeId = "";
	
	boolean alive = false;
	
	private Handler iconHandler = new ShopIconHandler(this);

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_activity_shop);
		activity = this;

		downloadService = (DownloadService)SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		alive = true;
		initViews();
		// initViews must run first, because loadStore writes addressTextView and the order views
		// that initViews finds.
		loadStore();
	}

	private void initViews() {
		addressTextView = (TextView)findViewById(R.id.address_main_tv_2);
		orderHintTextView = (TextView)findViewById(R.id.address_main_tv_3);
		orderButtonLayout =(LinearLayout) findViewById(R.id.address_main_ll_1);
		findViewById(R.id.common_iv_back).setOnClickListener(new ShopBackClickListener(this));
	}
	

	private void loadStore(){
		try{
			selfOrderStore = null;

			// 从Intent中取得门店的数据
			Bundle extras = getIntent().getExtras();
			// The "store" extra is the JSON text written by the store map's card click.
			String noticeString = extras.getString("store");
			JSONObject json = new JSONObject(noticeString);
			
			NoticeVo noticeData = LocationService.getInstance().parseStore(json);
			
			TextView nameView = (TextView) findViewById(R.id.address_main_tv_4);
			TextView addressView = (TextView) findViewById(R.id.address_main_tv_5);
			TextView distanceView = (TextView) findViewById(R.id.address_main_tv_6);
			iconContainer = (LinearLayout) findViewById(R.id.address_main_ll_5);

			nameView.setText(noticeData.getName());
			addressView.setText(noticeData.getAddress());
			distanceView.setText(LocationService.getInstance().getDistance(noticeData));
			
			List<StoreItem> storeItems = LocationService.getInstance().getStoreItems(noticeData);
			for(int i=0;i<storeItems.size();i++){
				
				// 设定每个icon的数据
				StoreItem item = storeItems.get(i);
				// 设定子内容视图 item
				View mView = getLayoutInflater().inflate(R.layout.address_item_mapicon_2,new LinearLayout(activity),false);
				ImageView iconView = (ImageView)mView.findViewById(R.id.address_item_iv_1);
				TextView textView = (TextView)mView.findViewById(R.id.address_item_tv_1);

				MarkerItemHolder itemHolder = new MarkerItemHolder();
				itemHolder.imageView = iconView;
				itemHolder.textView = textView;
				// The plain service index, e.g. the third row gets 2; ShopIconHandler matches
				// msg.arg1 against it.
				itemHolder.position = i;

				itemHolder.textView.setText(item.getName());

				mView.setTag(itemHolder);

				iconContainer.addView(mView);
				
				Bitmap bitmap = CouponManager.getInstance().loadImage(activity,downloadService,alive,getIconSize(),getListIconSize(),item.getIconUrl(), itemHolder.position,null,iconHandler);
				if(bitmap!=null){
					itemHolder.imageView.setImageBitmap(bitmap);
				}
				
				if(DisplayScaler.isNotEmpty(item.getName())){
					// The loop does not stop at a match: each matching service reloads the same
					// shop data, and the last result is kept.
					if(item.getName().contains("手机自助点餐")){
						try {
							selfOrderStore  = DataService.getInstance().toJsonObject(DataService.getInstance().dataStore.load());
							storeId = noticeData.getStoreId();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				
				View infoLayout = mView.findViewById(R.id.address_item_rt_1);
				// Only the row's info area takes taps, and ShopItemClickListener acts only for the
				// self-order service.
				infoLayout.setOnClickListener(new ShopItemClickListener(this,item));
			}

			addressTextView.setText(LocationService.getInstance().getAddress());

			// INVISIBLE keeps the button's space, so the rest of the layout is the same with or
			// without self-ordering.
			if(selfOrderStore!=null){
				orderButtonLayout.setVisibility(View.VISIBLE);
				orderHintTextView.setVisibility(View.VISIBLE);
				orderButtonLayout.setOnClickListener(new ShopOrderClickListener(this));
			}else{
				orderHintTextView.setVisibility(View.INVISIBLE);
				orderButtonLayout.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public Integer getIconSize(){
		if(iconSize==null || iconSize==0){
			iconSize = DisplayScaler.dipToPx(30,activity);
		}
		return iconSize;
		
	}
	
	public Integer getListIconSize(){
		if(listIconSize==null || listIconSize==0){
			listIconSize = DisplayScaler.dipToPx(30,activity);
		}
		return listIconSize;
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		alive = false;
	}

	/**
	 * Self-order at a store: the page of the city's shop (its link: an option {url, title} or a URL)
	 * for the store.
	 */
	static void openSelfOrder(Activity activity, JSONObject shop, String storeId) {
		// Any failure, such as a null shop, is printed and no page opens.
		try {
			String link = shop.optString("link");
			// A link that parses as an option object keeps its other keys; otherwise the link
			// itself becomes the url.
			JSONObject option = DataService.getInstance().parseOption(link);
			if (option == null) {
				option = new JSONObject().put("url", link);
			}
			String url = option.optString("url");
			// Appends the store id with ? or & depending on whether the url already has a query,
			// e.g. page gives page?storeId=42 and page?a=1 gives page?a=1&storeId=42.
			option.put("url", url + (url.indexOf('?') < 0 ? "?" : "&") + "storeId=" + storeId);
			DataService.getInstance().openPage(activity, option, new AlertInfo(false, shop.optString("name")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A downloaded service icon (arg1 = its index) goes to its row. */
	static class ShopIconHandler extends Handler {
		private final AddressShopActivity act;

		ShopIconHandler(AddressShopActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// iconContainer is set inside loadStore, so it stays null if loading failed before
			// that point; the check keeps late icons from failing.
			for (int i = 0; act.iconContainer != null && i < act.iconContainer.getChildCount(); i++) {
				MarkerItemHolder item = (MarkerItemHolder) act.iconContainer.getChildAt(i).getTag();
				if (item != null && item.position == msg.arg1) {
					item.imageView.setImageBitmap((Bitmap) msg.obj);
				}
			}
		}
	}

	static class ShopBackClickListener implements View.OnClickListener {
		private final AddressShopActivity act;

		ShopBackClickListener(AddressShopActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/** A service of the store: the self-order one orders (when the shop offers it); the others have no page. */
	static class ShopItemClickListener implements View.OnClickListener {
		private final AddressShopActivity act;
		private final StoreItem item;

		ShopItemClickListener(AddressShopActivity act, StoreItem item) {
			this.act = act;
			this.item = item;
		}

		public void onClick(View v) {
			if (act.selfOrderStore != null && DisplayScaler.isNotEmpty(item.getName())
					&& item.getName().contains("手机自助点餐")) {
				openSelfOrder(act, act.selfOrderStore, act.storeId);
			}
		}
	}

	static class ShopOrderClickListener implements View.OnClickListener {
		private final AddressShopActivity act;

		ShopOrderClickListener(AddressShopActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			openSelfOrder(act, act.selfOrderStore, act.storeId);
		}
	}
}
