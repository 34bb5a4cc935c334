/*
 * The home screen is a vertical two-page pager: page 0 holds the home feed, and page 1 holds the
 * "me" page with its grid, counters and cards. onCreate binds the widgets and then fills them from
 * preferences and from DataService, AuthApi and location calls. Each server answer comes back
 * through a HomeCallback subclass, which posts it to one of the Handler fields. The matching
 * HomeHandler subclass then updates shared fields such as userInfo, shopInfo, noticeList,
 * orderCount, totalBadge, shopName, activeCoupon and activeFlow, and redraws through
 * refreshGridBadges or an adapter. onResume and onPause keep a background timestamp that can
 * trigger a restart, and they reload the cached home display each time the screen returns.
 */
package com.bellelor.android.superkfc.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.phonegap.JPushPlugin;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.tencent.tauth.Tencent;

import manager.AMapLocator;
import manager.AuthApi;
import manager.CouponManager;
import manager.DataService;
import manager.LocationService;
import prefs.PrefsUtil;
import util.BitmapUtil;
import util.DisplayScaler;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.UiService;
import com.bellelor.android.superkfc.vo.AlertInfo;
import com.bellelor.android.superkfc.vo.CouponVo;
import com.bellelor.android.superkfc.vo.FlowTimeVo;
import com.bellelor.android.superkfc.vo.FlowVo;
import com.bellelor.android.superkfc.vo.GridItemVo;
import com.bellelor.android.superkfc.vo.HomeCountVo;
import com.bellelor.android.superkfc.vo.HomeDisplayVo;
import com.bellelor.android.superkfc.vo.NoticeVo;
import com.bellelor.android.superkfc.vo.OrderVo;
import com.bellelor.android.superkfc.vo.ResultVo;
import com.bellelor.android.superkfc.vo.ShopVo;
import com.bellelor.android.superkfc.vo.UserInfo;
import com.bellelor.android.superkfc.widget.PullDownView;
import com.bellelor.android.superkfc.widget.VerticalViewPager;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;
import com.bellelor.kfcmos3.vo.MobiletMetaRequest;
import com.bellelor.kfcmos3.vo.MobiletMetaResponse;
import com.bellelor.brandkfc.MipcaActivityCapture;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi", "ClickableViewAccessibility"})
public class HomeActivity extends FragmentActivity {

	// Static, so it outlives any single HomeActivity instance; ActionReceiver finishes it on
	// ACTION_CONTAINER_CLOSE when it is not null.
	public static SysContainerActivity containerActivity;
	UiService uiService;
	private View homeView;
	private View meView;
	// Holds the two pages that getPageView supplies: index 0 is homeView and index 1 is meView.
	private VerticalViewPager pager;
	PullDownView pullDownView;
	private ListView listView;
	HomeFeedAdapter feedAdapter;
	// Feed entries for HomeFeedAdapter. It stays null, and the feed counts 0 rows, until
	// RefreshHandler replaces it as a whole with a parsed answer.
	List<NoticeVo> noticeList;
	// Static and created once in initAppState; later instances reuse the existing object.
	public static Tencent tencentAuth;
	UserInfo userInfo;
	private TextView cityText;
	// Filled from the cache in loadCachedShop or by ShopHandler. openDownloadApp reads its link,
	// and onSearchResult asks for the shop list only while it is still null.
	ShopVo shopInfo;
	// These handlers are built during field initialisation with the no-argument Handler
	// constructor, so they bind to the looper of the thread that creates the activity, and their
	// handleMessage runs there.
	Handler shopHandler = new ShopHandler(this);
	LoadingDialog popupDialog;
	// Stays true unless the launch intent's "option" extra sets isContinueSplash. When it is
	// false, initData ends by moving the pager to the "me" page.
	boolean continueSplash;
	private ImageView mePortraitView;
	private ImageView meStarsView;
	ImageView portraitView;
	ImageView starsThreeView;
	// Feed pictures keyed by list position. HomeFeedAdapter's constructor creates it,
	// RefreshHandler fills or clears it, and onDestroy recycles what it holds.
	private Map<Integer, Bitmap> bitmapCache;
	Button sendButton;
	TextView goldText;
	Button mailButton;
	TextView loginText;
	LinearLayout loginLayout;
	LinearLayout sendLayout;
	// Card size in pixels, computed lazily by getCardWidth and getCardHeight and recomputed while
	// null or 0.
	private Integer cachedWidth;
	private Integer cachedHeight;
	ViewPager flowPager;
	private LinearLayout flowContainer;
	Button meSendButton;
	private HomeFlowPagerAdapter flowAdapter;
	private AlertDialog alertDialog;
	Integer pageCount;
	HomeActivity activity;
	List<GridItemVo> gridItems;
	GridView meGridView;
	HomeGridAdapter gridAdapter;
	// Set true in onCreate and false in onDestroy. reportLocation skips its server call while it
	// is false, and the feed passes it to the image loader.
	boolean initialized = false;
	Handler locationHandler = new LocationHandler(this);
	DownloadService downloadService = null;
	Handler orderCheckHandler = new CheckOrderHandler(this);
	Handler scanHandler = new ScanHandler(this);
	// Has a single entry, so position % iconIds.length is 0 for every grid cell and every filled
	// cell gets the same icon.
	private int[] iconIds = {R.drawable.micon_coffee};
	TextView meShopNameText;
	AlertDialog.Builder loginDialogBuilder;
	Handler refreshHandler = new RefreshHandler(this);
	// Name of the shop that ShopHandler received. refreshGridBadges shows it on the "1238" cell
	// and hides the tip while it is null.
	String gridItemTip;

	BroadcastReceiver receiver;
	Handler couponHandler = new CouponHandler(this);
	Integer kgoldCount = 0;
	private Integer couponCount = 0;
	Handler orderHandler = new OrderHandler(this);
	Handler userHandler = new UserHandler(this);
	private Handler offlineHandler = new LogoutHandler(this);
	Handler submitOrderHandler = new PayHandler(this);
	Handler sendOrderHandler = new SendHandler(this);
	Handler orderStatusHandler = new OrderStatusHandler(this);
	Handler notificationHandler = new NotifyHandler(this);
	TextView shopNameText;
	Double distanceLimit = 3000.0;
	Double distance = 0.0;
	Handler homeDataHandler = new HomeDataHandler(this);
	Handler flowHandler = new FlowHandler(this);

	boolean startedFlag = true;

	Handler startupHandler = new StartupHandler(this);
	// These five fields are reset and then refilled by loadHomeDisplay from the stored home data;
	// getFlowState and createFlowItem read the last two.
	int totalBadge = 0;
	int orderCount = 0;
	String shopName = null;
	CouponVo activeCoupon = null;
	FlowTimeVo activeFlow = null;

	// Two back presses must come within this many milliseconds for onBackPressed to finish the
	// activity.
	long exitIntervalMs = 2000L;
	long lastBackPressTime = 0;

	// One shared listener that dims the two service bars and the portrait while they are pressed.
	View.OnTouchListener touchListener = new HomeTouchListener(this);

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity_main);

		// Set first, because almost every later step passes this.activity as the context.
		this.activity = this;
		this.initialized = true;
		this.startedFlag = false;

		this.uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		// Gives shopInfo its cached value before any server answer, so openDownloadApp and
		// onSearchResult can use it right away.
		loadCachedShop();

		initAppState();

		// Inflates homeView and meView. initPullDown and initMeView below look their widgets up
		// inside those views, so this call must come first.
		initMainViews();

		registerActionReceiver();

		initPullDown();
		initMeView();

		// Runs last because refreshUserState, which it can call, writes to views that initMeView
		// has just found.
		initData();
	}

	private void initAppState() {
		this.downloadService = (DownloadService) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");

		// Defaults to true, so a launch with no usable option extra keeps the splash. Reading the
		// extras of an intent that has none throws, and that case is caught below with the flag
		// unchanged.
		this.continueSplash = true;
		try {
			String optionStr = getIntent().getExtras().getString("option");
			if ((optionStr != null) && (optionStr != "")) {
				JSONObject option = new JSONObject(optionStr);
				if (DisplayScaler.hasKey(option, "isContinueSplash")) {
					this.continueSplash = option.getBoolean("isContinueSplash");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// showSplashIfFirst acts only when the first-time key already holds a value, and
		// saveFirstTimeFlag writes that key right after this check. A launch that finds no stored
		// value therefore does not schedule the splash end.
		if (this.continueSplash) {
			showSplashIfFirst();
		}
		saveFirstTimeFlag();

		if (tencentAuth == null) {
			tencentAuth = Tencent.createInstance(
					AppProps.singleton().getTencentAppId(), this.activity);
		}


		// Runs after the rest of the setup, so a failed check finishes an activity whose state is
		// already built.
		verifySignature();
	}

	private void saveFirstTimeFlag() {
		PrefsUtil.put("KEY_GUIDE_FIRSTTIME",
				String.valueOf(System.currentTimeMillis()), this.activity);
	}

	// Closes the activity when the signing certificate does not pass the MD5 check.
	private void verifySignature() {
		try {
			PackageInfo pi = getPackageManager()
					.getPackageInfo(getPackageName(), 64);
			byte[] sigStr = pi.signatures[0].toByteArray();
			if (!DisplayScaler.checkSignature(sigStr, "MD5"))
				finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSplashIfFirst() {
		// The stored value is a timestamp; only whether it is null is tested here.
		String tmp = PrefsUtil.get("KEY_GUIDE_FIRSTTIME", this.activity);
		if (tmp != null) {
			try {
				UiService o = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
				// Posted to the UI thread. The runnable keeps the splash up and schedules
				// startupHandler to end it 2000 ms later.
				this.activity.runOnUiThread(new ContinueSplashRunnable(this, o));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initMainViews() {
		// These two are looked up in the activity layout. initMeView looks up the same ids inside
		// meView as meSendButton and meShopNameText, and refreshGridBadges writes both pairs.
		this.sendButton = ((Button) findViewById(R.id.home_view_me_ib_send));
		this.shopNameText = ((TextView) findViewById(R.id.home_view_me_tv_shopname));

		this.pager = ((VerticalViewPager) findViewById(R.id.pager));

		// Inflated without a parent. HomePagerAdapter adds these views to the pager when it asks
		// for each page.
		this.homeView = getLayoutInflater().inflate(R.layout.home_view_activity,
				null);
		this.meView = getLayoutInflater().inflate(R.layout.home_view_me, null);

		this.loginLayout = ((LinearLayout) findViewById(R.id.home_ll_login));
		this.sendLayout = ((LinearLayout) findViewById(R.id.home_ll_send));

		HomePagerAdapter adapter = new HomePagerAdapter(this);
		this.pager.setAdapter(adapter);

		// The feed page comes first; initData may move the pager to page 1 afterwards.
		this.pager.setCurrentItem(0);
		// Every page selection re-runs refreshUserState and shows the send bar only on page 0.
		this.pager.setOnPageChangeListener(new PageChangeListener(this));

		RelativeLayout mainFeed1 = (RelativeLayout) findViewById(R.id.home_main_rl1);
		mainFeed1.setOnClickListener(new MainClickListener(this));

		RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.home_rl_sendricehouse_1);
		rl1.setOnClickListener(new SendRiceClickListener1(this));
		rl1.setOnTouchListener(this.touchListener);

		RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.home_rl_sendricehouse_2);
		rl2.setOnClickListener(new SendRiceClickListener2(this));
		rl2.setOnTouchListener(this.touchListener);

		this.portraitView = ((ImageView) findViewById(R.id.home_main_iv_portrait));
		this.portraitView.setOnClickListener(new PortraitClickListener(this));
		this.portraitView.setOnTouchListener(this.touchListener);
		this.starsThreeView = ((ImageView) findViewById(R.id.home_main_iv_starsw_three));
	}

	public void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_USER_LOGIN");
		filter.addAction("ACTION_CITY_SELECT");
		filter.addAction("ACTION_USER_REGIST");
		filter.addAction("ACTION_USER_RESETPWD");
		filter.addAction("ACTION_HOME_BACK");
		filter.addAction("ACTION_CONTAINER_CLOSE");

		// Kept in a field so onDestroy can unregister the same receiver object.
		this.receiver = new ActionReceiver(this);
		super.registerReceiver(this.receiver, filter);
	}

	public void setCurrentPage(int index) {
		// Does nothing when the pager is already on the requested page, so no animation runs.
		if (this.pager.getCurrentItem() != index) {
			this.pager.scrollToItem(index, true);
		}
	}

	// cityText is found in initMeView, so this call must come after it. The text stays unchanged
	// when no city, or a city with no name, is stored.
	public void refreshCity() {
		ResultVo rv = DataService.getInstance().getCity(this.activity,
				null, 1);
		if ((rv != null) && (rv.getName() != null)) {
			this.cityText.setText(rv.getName());
		}
	}

	@SuppressWarnings("deprecation")
	public void refreshUserState() {
		// Re-reads the user on each call, so the login state follows whatever AuthApi holds at
		// that moment.
		this.userInfo = AuthApi.getInstance()
				.getUser(this.activity);
		if (this.userInfo != null) {
			this.loginLayout.setVisibility(View.GONE);
			// The portrait and stars belong to the home page, so they show only while page 0 is
			// selected.
			if (pager.getCurrentItem() == 0) {
				this.portraitView.setVisibility(View.VISIBLE);
				this.starsThreeView.setVisibility(View.VISIBLE);
			}else{
				this.portraitView.setVisibility(View.GONE);
				this.starsThreeView.setVisibility(View.GONE);
			}
			
			this.loginText.setVisibility(View.GONE);
			this.usernameText.setVisibility(View.VISIBLE);
			if ((this.userInfo.getNickName() != null)
					&& !"".equals(this.userInfo.getNickName())) {
				this.usernameText
						.setText(this.userInfo.getNickName());
			} else {
				// Fallback display name used when the nickname is null or empty.
				this.usernameText.setText("示例快餐网友");
			}
			this.meStarsView.setVisibility(View.VISIBLE);
			loadHeadImage(this.userInfo.getHeadImageUrl());
			
			// The user id is sent as orderInfo with type "0". SubmitOrderCallback delivers the
			// answer to orderHandler, which stores orderCount. PageChangeListener calls this
			// method on each page selection, so each swipe while logged in sends this request
			// again.
			submitOrder(this.userInfo.getUserId(), "0", null, null);
			
		} else {
			// In the logged-out branch the counters, cached coupon and voucher counts and user
			// data are cleared, and the display is rebuilt from the stored home data.
			this.portraitView.setVisibility(View.GONE);
			this.starsThreeView.setVisibility(View.GONE);
			if (pager.getCurrentItem() == 0) {
				this.loginLayout.setVisibility(View.VISIBLE);
			} else {
				this.loginLayout.setVisibility(View.GONE);
			}

			this.loginText.setVisibility(View.VISIBLE);
			this.usernameText.setVisibility(View.GONE);
			this.meStarsView.setVisibility(View.GONE);

			this.goldText.setText("0");
			this.portraitView.setImageResource(R.drawable.pic_head_2);
			this.mePortraitView.setImageResource(R.drawable.pic_head_2);
			CouponManager.getInstance().clearCouponCount(this.activity);
			CouponManager.getInstance().clearVoucherCount(this.activity);
			DataService.getInstance().clearUserData(this.activity);
			loadHomeDisplay();
			initFlowView();

			refreshGridBadges();
		}
	}

	// Walks only the grid's current child views and maps each one back to its item through the
	// holder position set in getView. Cells that are not attached are redrawn when
	// GridScrollListener calls this again at idle.
	public void refreshGridBadges() {
		try {
			for (int k = 0; k < this.meGridView.getChildCount(); k++) {
				View v = this.meGridView.getChildAt(k);
				if (v.getTag() != null) {
					GridViewHolder holder = (GridViewHolder) v.getTag();
					if ((this.gridItems != null)
							&& (this.gridItems.size() > holder.position)
							&& (this.gridItems.get(holder.position) != null)) {
						GridItemVo giv = this.gridItems.get(holder.position);
						// The code selects the cell's badge: "1231" shows the coupon count, "1245"
						// the voucher count, "1238" the shop tip and "1235" totalBadge. Any other
						// code hides both badges; a count of 0 hides the badge, and for example a
						// totalBadge of 3 shows "3".
						if (giv.getCode().equals("1231")) {
							if (CouponManager.getInstance().getCouponCount(this.activity) == 0) {
								holder.countText.setVisibility(View.INVISIBLE);
							} else {
								holder.countText.setVisibility(View.VISIBLE);
								holder.countText
										.setText(CouponManager.getInstance()
												.getCouponCount(this.activity) + "");
							}
						} else if (giv.getCode().equals("1245")) {
							if (CouponManager.getInstance().getVoucherCount(this.activity) == 0) {
								holder.countText.setVisibility(View.INVISIBLE);
							} else {
								holder.countText.setVisibility(View.VISIBLE);
								holder.countText
										.setText(CouponManager.getInstance()
												.getVoucherCount(this.activity) + "");
							}
						} else if (giv.getCode().equals("1238")) {
							if (this.gridItemTip == null) {
								holder.tipText.setVisibility(View.INVISIBLE);
							} else {
								holder.tipText.setVisibility(View.VISIBLE);
								holder.tipText.setText(this.gridItemTip);
							}
						} else if (giv.getCode().equals("1235")) {
							if (this.totalBadge == 0) {
								holder.countText.setVisibility(View.INVISIBLE);
							} else {
								holder.countText.setVisibility(View.VISIBLE);
								holder.countText.setText(this.totalBadge + "");
							}
						} else {
							holder.countText.setVisibility(View.INVISIBLE);
							holder.tipText.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			// With orderCount 0 both send buttons are gone. With 2, both show "2".
			if (this.orderCount == 0) {
				this.sendButton.setVisibility(View.GONE);
				this.meSendButton.setVisibility(View.GONE);
			} else {
				this.sendButton.setVisibility(View.VISIBLE);
				this.sendButton.setText(this.orderCount + "");
				this.meSendButton.setVisibility(View.VISIBLE);
				this.meSendButton.setText(this.orderCount + "");
			}

			// When shopName is empty, both shop labels fall back to the string resource.
			if (DisplayScaler.isNotEmpty(this.shopName)) {
				this.shopNameText.setText(this.shopName);
				this.meShopNameText.setText(this.shopName);
			} else {
				this.shopNameText.setText(R.string.home_view_me_tv_shopname);
				this.meShopNameText.setText(R.string.home_view_me_tv_shopname);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void gotoLogin() {
		Intent urlIntent = new Intent(this.activity, LoginVerify1Activity.class);
		startActivity(urlIntent);
	}

	public void gotoMessage() {
		if (this.userInfo == null)
			gotoLogin();
		else {
			Intent urlIntent = new Intent(this.activity, MsgActivity.class);
			startActivity(urlIntent);
		}
	}

	public void openMyCode(String code) {
		Intent intent = new Intent(this.activity, MycodeActivity.class);
		intent.putExtra("option", buildCodeOption(code));
		startActivity(intent);
	}

	// Returns true only when the scanner was started. Its result comes back in onActivityResult
	// under request code 1002 and goes to onQrResult.
	public boolean startScan() {
		boolean res = false;
		try {
			if (this.userInfo == null) {
				gotoLogin();
			} else {
				Intent intent = new Intent(this.activity, MipcaActivityCapture.class);
				this.activity.startActivityForResult(intent, 1002);
				res = true;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return res;
	}

	// Produces a JSON object string such as {"code":"A1"}; it returns null if building the object
	// throws.
	public String buildCodeOption(String code) {
		String op = null;
		try {
			JSONObject option = new JSONObject();
			option.put("code", code);
			op = option.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return op;
	}

	public void loadHeadImage(String url) {
		// URLs that are not absolute get the base URL as a prefix: "img/a.jpg" becomes the base
		// URL + "/img/a.jpg".
		if ((url != null)
				&& ((url.startsWith("http://")) || (url.startsWith("https://")))) {
		} else {
			url = AppProps.singleton().getBaseUrl() + "/" + url;
		}

		// Preferences map each image URL to its downloaded file. A stored path whose file no
		// longer decodes is removed, so the next call downloads it again.
		String localPath = PrefsUtil.get(url, this.activity);
		if (localPath != null) {
			Bitmap b = BitmapFactory.decodeFile(localPath, new BitmapFactory.Options());
			if (b == null)
				PrefsUtil.remove(url, this.activity);
			else
				setPortrait(b);
		} else {
			ResourceService resourceService = (ResourceService) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			String rootDir = resourceService.getServiceInfo()
					.getDownloadPath();
			// The file is named after the current time in milliseconds, so successive downloads
			// get different names.
			String fileName = new Date().getTime() + ".jpg";
			String tmpFile = rootDir + "/" + fileName;
			new Thread(new DownloadRunnable(this, url, rootDir,
					fileName, tmpFile)).start();
		}
	}

	private void setPortrait(Bitmap bitmap) {
		// Both portraits receive the same rounded bitmap. If rounding returns null, the old images
		// stay.
		Bitmap cBitmap = BitmapUtil.toRoundBitmap(bitmap);
		if (cBitmap != null) {
			this.portraitView.setImageBitmap(cBitmap);
			this.mePortraitView.setImageBitmap(cBitmap);
		}
	}

	@SuppressWarnings("unused")
	private void initPullDown() {
		this.pullDownView = ((PullDownView) this.homeView
				.findViewById(R.id.home_view_1));
		this.pullDownView
				.setOnPullDownListener(new PullDownListener(this));

		this.listView = this.pullDownView.getListView();
		// The list's own click and selector are turned off because each row sets its own click
		// listener in HomeFeedAdapter.getView.
		this.pullDownView.getListView().setClickable(false);
		this.pullDownView.getListView().setSelector(new ColorDrawable(0));
		this.feedAdapter = new HomeFeedAdapter(this, this);
		this.listView.setAdapter(this.feedAdapter);
		// RefreshHandler makes the same call after each feed answer.
		this.pullDownView.setAutoLoad(true, 1);
	}

	private void initMeView() {
		this.meSendButton = ((Button) this.meView
				.findViewById(R.id.home_view_me_ib_send));
		this.meShopNameText = ((TextView) this.meView
				.findViewById(R.id.home_view_me_tv_shopname));
		this.meGridView = ((GridView) this.meView
				.findViewById(R.id.home_view_me_gridview1));

		// The grid adapter must exist before initFlowView below, which may call
		// notifyDataSetChanged on it.
		this.gridAdapter = new HomeGridAdapter(this, this);
		this.meGridView.setAdapter(this.gridAdapter);

		this.meGridView
				.setOnItemClickListener(new GridItemClickListener(this));
		this.meGridView.setOnScrollListener(new GridScrollListener(this));

		RelativeLayout rl5 = (RelativeLayout) this.meView
				.findViewById(R.id.home_view_me_rl4);
		rl5.setOnClickListener(new MeCodeClickListener(this));

		this.cityText = ((TextView) this.meView
				.findViewById(R.id.home_view_me_tv_city));
		this.goldText = ((TextView) this.meView
				.findViewById(R.id.home_view_me_tv_kgold));

		this.mailButton = ((Button) this.meView
				.findViewById(R.id.home_view_me_bt_mail));
		this.loginText = ((TextView) this.meView
				.findViewById(R.id.home_view_me_tv_login));
		this.loginText.setOnClickListener(new LoginClickListener(this));

		this.usernameText = ((TextView) this.meView
				.findViewById(R.id.home_view_me_tv_username));
		this.mePortraitView = ((ImageView) this.meView
				.findViewById(R.id.home_view_me_iv_portrait));
		this.mePortraitView.setOnClickListener(new MePortraitClickListener(this));

		this.meStarsView = ((ImageView) this.meView
				.findViewById(R.id.home_view_me_iv_starsw_three));

		RelativeLayout rl8 = (RelativeLayout) this.meView
				.findViewById(R.id.home_rl_sendricehouse_1);
		rl8.setOnClickListener(new MeSendRiceClickListener1(this));

		RelativeLayout rl9 = (RelativeLayout) this.meView
				.findViewById(R.id.home_rl_sendricehouse_2);
		rl9.setOnClickListener(new MeSendRiceClickListener2(this));

		View cityView = this.meView
				.findViewById(R.id.home_view_me_ll_1);
		cityView.setOnClickListener(new MeCityClickListener(this));

		View kgoldView = this.meView
				.findViewById(R.id.home_view_me_ll_3);
		kgoldView.setOnClickListener(new MeKgoldClickListener(this));

		View ivMail = this.meView
				.findViewById(R.id.home_view_me_iv_mail);
		ivMail.setOnClickListener(new MeMailClickListener(this));

		View ivScan = this.meView
				.findViewById(R.id.home_view_me_iv_scan);
		ivScan.setOnClickListener(new MeScanClickListener(this));

		View ivPay = this.meView
				.findViewById(R.id.home_view_me_iv_pay);
		ivPay.setOnClickListener(new MePayClickListener(this));

		// Fills the display fields from stored data before the flow cards are built from them.
		loadHomeDisplay();
		initFlowView();
	}

	public void loadKgold() {
		// DataCallback writes the count into kgoldCount and goldText on the UI thread, and only
		// when the error code is 0.
		DataService.getInstance().requestKgold(this.activity,
				new DataCallback(this));
	}

	public void loadUserDetail(String userId) {
		AuthApi.getInstance().requestUserDetail(this.activity,
				userId, new AuthCallback(this));
	}

	final void showLoginElsewhereDialog() {
		// The builder is never reset, so the dialog is shown at most once for the life of this
		// activity. Both of its buttons clear the user through refreshUser.
		if (this.loginDialogBuilder == null) {
			this.loginDialogBuilder = new AlertDialog.Builder(this.activity);
			this.loginDialogBuilder.setCancelable(false);
			this.loginDialogBuilder.setMessage("你在其他地方登录，或者登录已过期。");
			this.loginDialogBuilder.setTitle("用户登出提醒");
			this.loginDialogBuilder.setNegativeButton("【重新登录】",
					new ReloginClickListener(this));
			this.loginDialogBuilder.setPositiveButton("【忽略 】",
					new IgnoreClickListener(this));

			this.loginDialogBuilder.show();
		}
	}

	final void refreshUser() {
		// The user is cleared first, so refreshUserState reads the user again from AuthApi
		// afterwards.
		AuthApi.getInstance().clearUser(
				this.activity);
		refreshUserState();
	}

	// Each of the three open methods sends a logged-out user to the login screen instead of the
	// service.
	public void openFirstService() {
		if (this.userInfo == null) {
			gotoLogin();
		} else {
			try {
				DataService.getInstance().openService(this.activity,
						DataService.getInstance().getFirstServiceUrl(), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void openSecondService() {
		if (this.userInfo == null)
			gotoLogin();
		else {
			try {
				DataService.getInstance().openService(this.activity,
						DataService.getInstance().getSecondServiceUrl(), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void openCheckOrder() {
		if (this.userInfo == null) {
			gotoLogin();
		} else {
			try {
				// FlowOrderClickListener calls this from a worker thread. checkOrderStatus reports
				// through orderCheckHandler, so the alert shows on the main thread.
				checkOrderStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Integer getCardWidth() {
		// 252 by 141 dp, converted once; the cache is only recomputed while the value is null or
		// 0.
		if ((this.cachedWidth == null) || (this.cachedWidth.intValue() == 0)) {
			this.cachedWidth = DisplayScaler.dipToPx(252.0F, this.activity);
		}
		return this.cachedWidth;
	}

	public Integer getCardHeight() {
		if ((this.cachedHeight == null) || (this.cachedHeight.intValue() == 0)) {
			this.cachedHeight = DisplayScaler.dipToPx(141.0F, this.activity);
		}
		return this.cachedHeight;
	}

	TextView usernameText;

	private View getPageView(int page) {
		View pageView = null;
		// An index other than 0 or 1 also returns homeView.
		switch (page) {
			case 0 : {
				pageView = this.homeView;
				break;
			}
			case 1 : {
				pageView = this.meView;
				break;
			}
			default : {
				pageView = this.homeView;
			}
		}
		return pageView;
	}

	public int divideCeil(int a, int b) {
		// Integer division rounded up: 7/3 gives 2 + 1 = 3, and 6/3 gives 2 + 0 = 2. A b of 0
		// throws ArithmeticException.
		return (a / b) + ((a % b == 0) ? 0 : 1);
	}

	public void loadCachedShop() {
		String shop = DataService.getInstance().getCachedShop(this.activity, null,1);
		// The cached shop is parsed only when the cache returns a non-null value.
		if ((shop != null) && (shop != "")) {
			this.shopInfo = DataService.getInstance()
					.parseShop(this.activity, shop);
		}
	}

	public void loadShopList() {
		DataService.getInstance().requestShops(this.activity,
				new ShopCallback(this));
	}

	public void loadHomeData() {
		// Badges are redrawn from the current fields first; the server answer then reaches
		// homeDataHandler.
		this.activity.runOnUiThread(new RefreshUiRunnable(this));

		DataService.getInstance().requestHomeData(this.activity,
				new HomeDataCallback(this));
	}

	public boolean openSearch(String option) {
		boolean res = false;
		try {
			// The option is parsed, placed in an array and read back, which amounts to parsing and
			// re-serialising it. Invalid JSON throws, is caught, and the method returns false.
			JSONArray optionArray = new JSONArray();
			optionArray.put(new JSONObject(option));
			JSONObject option2 = optionArray.getJSONObject(0);

			Intent intent = new Intent(this.activity, SearchListActivity.class);
			intent.putExtra("option", option2.toString());
			// Request code 1001 routes the chosen value to onSearchResult.
			this.activity.startActivityForResult(intent, 1001);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public void onSearchResult(String value) {
		try {
			// The chosen value is saved first, so the getCity lookup with mode 2 that follows, and
			// later refreshCity calls, can find it.
			DataService.getInstance().saveCity(this.activity, value);
			ResultVo rv = DataService.getInstance().getCity(
					this.activity, value, 2);
			if (rv != null) {
				Set<String> tagSet = new HashSet<String>();
				tagSet.add(rv.getName());

				ResourceService resourceService = (ResourceService) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
				// Push messages are tagged with the city's name and aliased to the container's
				// device id.
				JPushInterface.setAliasAndTags(
						getApplicationContext(), resourceService.getContainerInfo()
								.getDeviceId(), tagSet);
				try {
					// Dropping these timestamp keys makes the values tied to them be treated as
					// absent afterwards. A failure here is ignored so the refresh below still
					// runs.
					PrefsUtil.remove("KEY_ADD_TS", this.activity);
					PrefsUtil.remove("KEY_STORES_TS",
							this.activity);
					PrefsUtil.remove("KEY_USERMSGCOUNT_TS", this.activity);
				} catch (Exception e) {
				}
				refreshCity();
				// The shop list is requested only when no shop is held yet; loadNotice restarts
				// location reporting for the new city.
				if (this.shopInfo == null) {
					loadShopList();
				}
				loadNotice();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onQrResult(String value) {
		try {
			if (DisplayScaler.isNotEmpty(value)) {
				if (value.contains("c=")) {
					// Takes the text between the first "c=" and the next one: "u?c=AB12" gives
					// "AB12", and "a?c=1&c=2" gives "1&".
					String codeFlag = value.split("c=")[1];
					handleQrCode(codeFlag);
				} else {
					Toast.makeText(this.activity, "您扫描的二维码不包含有效的K金信息", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleQrCode(String value) {
		// Percent pairs are unescaped, so "AB%20C" becomes "AB C".
		String c = DisplayScaler.unescape("%([a-zA-Z0-9]{2})", value);
		if ((this.userInfo != null) && (this.userInfo.getUserId() != null)) {
			// The user's id is passed in the shopId parameter. QueryOrderCallback sends the answer
			// to scanHandler, and nothing happens while logged out.
			queryOrder(c, this.userInfo.getUserId());
		}
	}

	public void queryOrder(String orderNum, String shopId) {
		DataService.getInstance().queryOrder(this.activity, orderNum,
				shopId, new QueryOrderCallback(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (1001 == requestCode) {
				// Cancelled results are ignored.
				if (resultCode == RESULT_OK) {
					// A null data intent or missing extras throw here; the catch keeps that from
					// escaping, and super still runs.
					String value = data.getExtras().getString("result");
					onSearchResult(value);
				}

			} else if (1002 == requestCode) {
				if (resultCode == RESULT_OK) {
					String value = data.getExtras().getString("result");
					onQrResult(value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void loadPromotion(String userId) {
		DataService.getInstance().requestPromotion(this.activity, userId,
				new PromotionCallback(this));
	}

	public void checkOrderStatus() {
		// res[0] is a status code as text and res[1] holds either an orders JSON or a message. A
		// code that is not a number makes Integer.valueOf throw to the caller.
		String[] res = DataService.getInstance().getOrderStatus(this.activity, null,1);
		String code = res[0];
		String orderJson = res[1];
		// Three outcomes for orderCheckHandler: what 0 with the pending order, what 1 when none is
		// pending, and what 100000 with the message when the code is not 0.
		if (Integer.valueOf(code).intValue() == 0) {
			List<OrderVo> orderList = DataService.getInstance().parseOrders(orderJson);
			OrderVo order = DataService.getInstance().findPendingOrder(orderList);
			if (order != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = order;
				this.orderCheckHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 1;
				this.orderCheckHandler.sendMessage(msg);
			}

		} else {
			Message msg = new Message();
			msg.what = 100000;
			msg.obj = orderJson;
			this.orderCheckHandler.sendMessage(msg);
		}
	}

	public void submitOrder(String orderInfo, String orderType,
			String paymentType, String totalPrice) {
		DataService.getInstance().submitOrder(this.activity, orderInfo,
				orderType, paymentType, totalPrice, new SubmitOrderCallback(
						this));
	}

	public void loadRecommend() {
		DataService.getInstance().requestRecommend(this.activity,
				new RecommendCallback(this));
	}

	public void loadNotice() {
		// Each location fix goes through NoticeCallback to reportLocation. onPause stops the
		// locator.
		AMapLocator.getInstance().startLocation(this.activity, new NoticeCallback(
				this));
	}

	public void reportLocation(String loc, Double lat, Double lng,
			Double accuracy, Double altitude) {
		// Fixes that arrive after onDestroy are dropped, because initialized is false by then.
		if (this.initialized) {
			LocationService.getInstance().reportLocation(this.activity, loc,
					lat, lng, accuracy, altitude, new LocationCallback(this,
							lng, lat));
		}
	}

	public void initData() {
		ResultVo rv = DataService.getInstance().getCity(this.activity, null, 1);
		// With no stored city, only the city-independent data loads; shop, promotion, update check
		// and location wait for a city.
		if ((rv == null) || (rv.getName() == null)) {
			loadHomeData();
			loadRecommend();
			loadKgold();
		} else {
			refreshCity();
			refreshUserState();

			loadShopList();
			loadRecommend();

			// A promotion can only be requested for a user with an id.
			if ((this.userInfo != null) && (this.userInfo.getUserId() != null)) {
				loadPromotion(this.userInfo.getUserId());
			}

			startDownloadThread();
			loadKgold();

			loadNotice();
		}

		// A launch that turned off the splash opens directly on the "me" page.
		if (!this.continueSplash)
			setCurrentPage(1);
	}

	public void startDownloadThread() {
		// The update check does network I/O, so it runs on its own thread and reports through
		// notificationHandler.
		new Thread(new AppUpdateRunnable(this)).start();
	}

	final void showPopup(String title, String message) {
		// Only one popup is kept: an existing one is closed before the next opens.
		if (this.popupDialog != null) {
			this.popupDialog.close();
		}
		this.popupDialog = LoadingDialog.open(this.activity,
				true, title, message);
	}

	@SuppressWarnings("unused")
	private void loadHomeDisplay() {
		// All five fields are cleared first, so any part missing from the stored data stays
		// cleared and does not keep a previous value.
		this.totalBadge = 0;
		this.orderCount = 0;
		this.shopName = null;
		this.activeCoupon = null;
		this.activeFlow = null;

		String homeData = PrefsUtil.get("HOME_DISPLAY_DATA", this.activity);
		HomeDisplayVo hd = DataService.getInstance()
				.parseHomeDisplay(homeData);
		if (hd != null) {
			HomeCountVo hc = hd.getCount();
			FlowVo f = hd.getFlow();

			if (hc != null) {
				this.orderCount = hc.getOrderCount();
				this.totalBadge = hc.getBadgeCount();

				CouponVo c = hc.getCoupon();
				// A coupon counts only while its expiry time in milliseconds is later than now.
				// One that expired a minute ago leaves activeCoupon null, which removes its card.
				if ((c != null) && (c.getExpireTime() != null)
						&& (c.getExpireTime().longValue() > new Date().getTime()))
					this.activeCoupon = c;
			}
			if (f != null) {
				// The flow's badge adds to the count's badge: 2 + 3 gives a totalBadge of 5.
				this.totalBadge += f.getBadgeCount().intValue();
				this.shopName = f.getShopName();
				FlowTimeVo ft = f.getFlowTime();
				if ((ft != null) && (ft.getTime() != null)
						&& (ft.getTime().longValue() > new Date().getTime()))
					this.activeFlow = ft;
			}
		}
	}

	private void initFlowView() {
		this.flowPager = ((ViewPager) this.meView
				.findViewById(R.id.home_view_me_viewPager));
		// A new adapter is made on each call, so the pager re-reads getFlowState after
		// loadHomeDisplay has changed the fields.
		this.flowAdapter = new HomeFlowPagerAdapter(this);
		this.flowPager.setAdapter(this.flowAdapter);
		// The gap between cards is in pixels.
		this.flowPager.setPageMargin(30);

		this.flowContainer = ((LinearLayout) this.meView
				.findViewById(R.id.home_view_me_flGalleryContainer));
		this.flowContainer.setOnTouchListener(new FlowTouchListener(this));
		// With no active card the whole card area is hidden; otherwise the grid is told to redraw.
		if (getFlowState() == 0) {
			this.flowContainer.setVisibility(View.GONE);
		} else {
			this.flowContainer.setVisibility(View.VISIBLE);
			this.gridAdapter.notifyDataSetChanged();
		}
	}

	// Number of flow cards to show: one for each of coupon and order that is active.
	public int getFlowState() {
		// Coupon and flow both active give 2, exactly one gives 1, and neither gives 0.
		int state = 0;
		if ((this.activeCoupon != null) && (this.activeFlow != null))
			state = 2;
		else if ((this.activeCoupon != null) && (this.activeFlow == null))
			state = 1;
		else if ((this.activeCoupon == null) && (this.activeFlow != null)) {
			state = 1;
		}

		return state;
	}

	private View createFlowItem(int position) {
		View itemView = null;
		try {
			// Times are shown as hours and minutes. SimpleDateFormat formats a Number as
			// milliseconds since the epoch.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			if ((this.activeCoupon != null) && (this.activeFlow != null)) {
				// With both cards active, position 0 is the coupon card and any other position is
				// the order card.
				if (position == 0) {
					itemView = LayoutInflater.from(this.activity).inflate(
							R.layout.home_item_me_flow_1, null);

					((TextView) itemView.findViewById(R.id.home_view_me_12))
							.setText(sdf.format(this.activeCoupon.getExpireTime()));
					((TextView) itemView.findViewById(R.id.home_view_me_14))
							.setText(this.activeCoupon.getValue() + "");
					((LinearLayout) itemView
							.findViewById(R.id.home_view_me_flGalleryContainer_1))
							.setOnClickListener(new FlowCouponClickListener(
									this));
				} else {
					itemView = LayoutInflater.from(this.activity).inflate(
							R.layout.home_item_me_flow_2, null);

					((TextView) itemView.findViewById(R.id.home_view_me_11))
							.setText(this.activeFlow.getTitle());
					((TextView) itemView.findViewById(R.id.home_view_me_12))
							.setText(sdf.format(this.activeFlow.getTime()));
					((TextView) itemView.findViewById(R.id.home_view_me_14))
							.setText(this.activeFlow.getValue() + "");
					((LinearLayout) itemView
							.findViewById(R.id.home_view_me_flGalleryContainer_1))
							.setOnClickListener(new FlowOrderClickListener(
									this));
				}
			} else if ((this.activeCoupon != null) && (this.activeFlow == null)) {
				itemView = LayoutInflater.from(this.activity).inflate(
						R.layout.home_item_me_flow_1, null);

				((TextView) itemView.findViewById(R.id.home_view_me_12))
						.setText(sdf.format(this.activeCoupon.getExpireTime()));
				((TextView) itemView.findViewById(R.id.home_view_me_14))
						.setText(this.activeCoupon.getValue() + "");
				((LinearLayout) itemView
						.findViewById(R.id.home_view_me_flGalleryContainer_1))
						.setOnClickListener(new FlowOnlyCouponClickListener(
								this));
			}

			// This is a separate if rather than an else-if, but its condition excludes the two
			// cases above, so only one layout is inflated.
			if ((this.activeCoupon == null) && (this.activeFlow != null)) {
				itemView = LayoutInflater.from(this.activity).inflate(
						R.layout.home_item_me_flow_2, null);

				((TextView) itemView.findViewById(R.id.home_view_me_11))
						.setText(this.activeFlow.getTitle());
				((TextView) itemView.findViewById(R.id.home_view_me_12))
						.setText(sdf.format(this.activeFlow.getTime()));
				((TextView) itemView.findViewById(R.id.home_view_me_14))
						.setText(this.activeFlow.getValue() + "");
				((LinearLayout) itemView
						.findViewById(R.id.home_view_me_flGalleryContainer_1))
						.setOnClickListener(new FlowOnlyOrderClickListener(
								this));
			}
		} catch (Exception localException) {
		}
		return itemView;
	}

	private void saveBackgroundTime() {
		// Written when the screen leaves the foreground; checkSessionTimeout compares against it.
		PrefsUtil.put("KEY_MAIN_BACKGROUNDTIME",
				String.valueOf(System.currentTimeMillis()), this.activity);
	}

	private void clearBackgroundTime() {
		PrefsUtil.put("KEY_MAIN_BACKGROUNDTIME",
				null, this.activity);
	}

	// Restarts when the app stayed in the background for more than 30 minutes.
	private void checkSessionTimeout() {
		String tmpTime = PrefsUtil.get("KEY_MAIN_BACKGROUNDTIME",
				this.activity);
		// A screen paused at time t and resumed at t + 31 minutes gives 1 860 000 ms, which is
		// over 1 800 000, so a restart is scheduled. onResume calls this before
		// clearBackgroundTime; the reverse order would erase the timestamp first.
		if (tmpTime != null)
			if (System.currentTimeMillis() - Long.valueOf(tmpTime).longValue() > 1800000L) {
				scheduleRestart();
			}
	}

	private void scheduleRestart() {
		Handler handler = new Handler();
		Runnable runnable = new RestartRunnable(this);
		// The 5 ms delay lets onResume return before the restart starts a new activity and
		// finishes this one.
		handler.postDelayed(runnable, 5L);
	}

	public void showNotification(String message) {
		AlertDialog.Builder alertBuilder;
		if (this.alertDialog == null) {
			alertBuilder = new AlertDialog.Builder(this);
			// The dialog is built once and reused on later calls, with the message of each call.
			alertBuilder.setIcon(R.drawable.icon);
			alertBuilder.setTitle(message);
			alertBuilder.setPositiveButton(android.R.string.ok, null);
			this.alertDialog = alertBuilder.create();
			this.alertDialog.setCancelable(true);
		}
		this.alertDialog.setTitle(message);
		try {
			// show can throw, for example when the window is no longer valid; the error is only
			// printed.
			this.alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openDownloadApp() {
		try {
			// The shop's link, parsed as an option, opens as a page. Without a shop, or without a
			// parsable link, the fixed download page opens instead.
			JSONObject tempOption = DataService.getInstance()
					.parseOption(this.shopInfo == null ? null : this.shopInfo.getLink());
			if (tempOption != null) {
				DataService.getInstance().openPage(this.activity, tempOption,
						new AlertInfo(false, "详情", Integer.valueOf(1)));
			} else
				DataService.getInstance().openService(this.activity,
						"http://www.fastfood.example/cda/downloadapp.html", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
			// Turning to landscape opens the download page.
			case Configuration.ORIENTATION_LANDSCAPE : {
				openDownloadApp();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		// A push alert that arrived while away is shown once, then cleared so the next resume does
		// not show it again.
		if (JPushPlugin.notificationAlert != null) {
			showNotification(JPushPlugin.notificationAlert);
			JPushPlugin.notificationAlert = null;
		}
		super.onResume();

		// Must run before clearBackgroundTime, which erases the timestamp it reads.
		checkSessionTimeout();
		clearBackgroundTime();

		UserInfo tempUserInfo = AuthApi.getInstance().getUser(this.activity);
		if ((tempUserInfo != null) && (tempUserInfo.getUserId() != null)) {
			loadUserDetail(tempUserInfo.getUserId());
		}
		// The stored home display is re-read on each resume, so changes saved while away reach the
		// counters and cards.
		loadHomeDisplay();
		initFlowView();
		refreshGridBadges();
		try {
			Display display = getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			// Any rotation other than the natural one opens the download page, the same as the
			// landscape case in onConfigurationChanged.
			if (rotation != Surface.ROTATION_0)
				openDownloadApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveBackgroundTime();
		// Stops the fixes that loadNotice started; they resume only when loadNotice runs again.
		AMapLocator.getInstance().stopLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver that registerActionReceiver stored.
		if (this.receiver != null)
			super.unregisterReceiver(this.receiver);
		if (this.bitmapCache != null) {
			for (Map.Entry<Integer, Bitmap> entry : this.bitmapCache.entrySet()) {
				if (entry.getValue() != null) {
					// Frees the pixel memory of the cached feed pictures.
					entry.getValue().recycle();
				}
			}
		}

		this.initialized = false;
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// The first press ever always shows the toast, because lastBackPressTime starts at 0. With
		// presses at 10 000 and 11 500 ms the gap is 1500, so the activity finishes; a press at 12
		// 500 instead (gap 2500) shows the toast again.
		if (now - this.lastBackPressTime >= this.exitIntervalMs) {
			Toast.makeText(this, "再按一次退出示例快餐", Toast.LENGTH_SHORT).show();
			this.lastBackPressTime = now;
		} else {
			finish();
		}
	}

	/** The two pages: 0 the home feed, 1 the "me" page. */
	static class HomePagerAdapter extends PagerAdapter {
		private final HomeActivity act;

		HomePagerAdapter(HomeActivity act) {
			this.act = act;
		}

		public int getCount() {
			// Fixed at two pages; getPageView supplies the views.
			return 2;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			View page = act.getPageView(position);
			// The same view objects are added each time a page is created. Returning the view
			// itself as the key lets isViewFromObject compare by identity.
			container.addView(page);
			return page;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** The login bar and portrait follow the page; the send bar shows on the home page only. */
	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final HomeActivity act;

		PageChangeListener(HomeActivity act) {
			this.act = act;
		}

		public void onPageSelected(int position) {
			// Refreshing the user state swaps the login bar and portrait according to the newly
			// selected page.
			act.refreshUserState();
			act.sendLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		}

		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	/** The cards of the active coupon and order. */
	static class HomeFlowPagerAdapter extends PagerAdapter {
		private final HomeActivity act;

		HomeFlowPagerAdapter(HomeActivity act) {
			this.act = act;
		}

		public int getCount() {
			// Zero, one or two cards, read from the current active fields.
			return act.getFlowState();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			View item = act.createFlowItem(position);
			container.addView(item);
			return item;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Touches beside the cards page them too. */
	static class FlowTouchListener implements View.OnTouchListener {
		private final HomeActivity act;

		FlowTouchListener(HomeActivity act) {
			this.act = act;
		}

		public boolean onTouch(View v, MotionEvent event) {
			// Forwarding the whole event lets swipes on the surrounding container move the card
			// pager; its return value tells the container whether the event was used.
			return act.flowPager.dispatchTouchEvent(event);
		}
	}

	/** The home feed: each entry's picture as a card, its name, and its page on a tap. */
	static class HomeFeedAdapter extends BaseAdapter {
		private final HomeActivity act;
		private final Context context;

		HomeFeedAdapter(HomeActivity act, Context context) {
			this.act = act;
			this.context = context;
			// The picture cache is created here, so bitmapCache exists only after initPullDown has
			// built this adapter.
			act.bitmapCache = new HashMap<Integer, Bitmap>();
		}

		public int getCount() {
			return act.noticeList == null ? 0 : act.noticeList.size();
		}

		public Object getItem(int position) {
			return act.noticeList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Each bind sets the text, size, image and click listener
			// again, so nothing stays from a previous entry.
			View view = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.home_item_feed, parent, false);
			final JSONObject entry = act.noticeList.get(position).toJson();
			((TextView) view.findViewById(R.id.home_item_feed_tv)).setText(entry.optString("name"));
			ImageView image = (ImageView) view.findViewById(R.id.home_item_feed_iv);
			image.setLayoutParams(new LinearLayout.LayoutParams(act.getCardWidth(), act.getCardHeight()));
			// On a cache miss the loader may return null and deliver the picture later to
			// refreshHandler with the position in arg1. RefreshHandler then stores it and notifies
			// this adapter, so the next bind finds it in the cache.
			Bitmap bitmap = act.bitmapCache.get(position);
			if (bitmap == null) {
				// Arrives later through refreshHandler when it has to be downloaded first.
				bitmap = CouponManager.getInstance().loadImage(context, act.downloadService, act.initialized,
						act.getCardWidth(), act.getCardHeight(), entry.optString("imageUrl"), position, null,
						act.refreshHandler);
				if (bitmap != null) {
					act.bitmapCache.put(position, bitmap);
				}
			}
			image.setImageBitmap(bitmap);
			// The click listener is replaced on each bind and captures this row's entry, so a
			// recycled row opens the link of the entry it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DataService.getInstance().openLink(act, entry.optString("link"), new AlertInfo(false, "详情"));
				}
			});
			return view;
		}
	}

	/** The grid of the "me" page in whole rows of three; the badges are refreshGridBadges'. */
	static class HomeGridAdapter extends BaseAdapter {
		private final HomeActivity act;
		private final Context context;

		HomeGridAdapter(HomeActivity act, Context context) {
			this.act = act;
			this.context = context;
			act.gridItems = new ArrayList<GridItemVo>();
			// Each string in the array is parsed as a JSON item. An entry that fails to parse is
			// skipped, so later items move up one position.
			for (String item : context.getResources().getStringArray(R.array.home_grid_items)) {
				try {
					act.gridItems.add(new GridItemVo(new JSONObject(item)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public int getCount() {
			// Pads the count to whole rows of three: 7 items give 9 cells, the last two empty.
			return act.divideCeil(act.gridItems.size(), 3) * 3;
		}

		public Object getItem(int position) {
			// Padding cells have no item and return null.
			return position < act.gridItems.size() ? act.gridItems.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.home_item_grid, parent, false);
				GridViewHolder holder = new GridViewHolder();
				holder.countText = (TextView) view.findViewById(R.id.home_item_grid_tv_count);
				holder.tipText = (TextView) view.findViewById(R.id.home_item_grid_tv_tip);
				view.setTag(holder);
			}
			((GridViewHolder) view.getTag()).position = position;
			GridItemVo item = (GridItemVo) getItem(position);
			ImageView icon = (ImageView) view.findViewById(R.id.home_item_grid_iv);
			if (item == null) {
				icon.setImageDrawable(null);
			} else {
				icon.setImageResource(act.iconIds[position % act.iconIds.length]);
			}
			((TextView) view.findViewById(R.id.home_item_grid_tv_name)).setText(item == null ? "" : item.getName());
			return view;
		}
	}

	// Attached as the cell view's tag, so refreshGridBadges can reach a cell's badges and its
	// current position.
	static class GridViewHolder {
		int position;
		TextView countText;
		TextView tipText;
	}

	/** Coupons and vouchers open the coupons, the online order the city's shop, messages the messages. */
	static class GridItemClickListener implements AdapterView.OnItemClickListener {
		private final HomeActivity act;

		GridItemClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Padding cells past the last item do nothing when tapped.
			if (position >= act.gridItems.size()) {
				return;
			}
			String code = act.gridItems.get(position).getCode();
			if (code.equals("1231") || code.equals("1245")) {
				act.startActivity(new Intent(act, CouponMainActivity.class));
			} else if (code.equals("1238")) {
				act.openDownloadApp();
			} else if (code.equals("1235")) {
				act.gotoMessage();
			}
		}
	}

	static class GridScrollListener implements AbsListView.OnScrollListener {
		private final HomeActivity act;

		GridScrollListener(HomeActivity act) {
			this.act = act;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Redraws the badges once scrolling stops, covering cells that were attached during
			// the scroll.
			if (scrollState == SCROLL_STATE_IDLE) {
				act.refreshGridBadges();
			}
		}

		public void onScroll(AbsListView view, int first, int visible, int total) {
		}
	}

	/** A pull reloads the home data and the feed. */
	static class PullDownListener implements PullDownView.OnPullDownListener {
		private final HomeActivity act;

		PullDownListener(HomeActivity act) {
			this.act = act;
		}

		public void onRefresh() {
			// The home data reaches homeDataHandler, and the feed reaches refreshHandler, which
			// ends the pull.
			act.loadHomeData();
			act.loadRecommend();
		}

		public void onMore() {
		}
	}

	/** A pressed entry dims. */
	static class HomeTouchListener implements View.OnTouchListener {
		HomeTouchListener(HomeActivity act) {
		}

		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				v.setAlpha(0.6f);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				v.setAlpha(1f);
			}
			// Returns false so the view's click listener still receives the tap.
			return false;
		}
	}

	/** The home page's bar opens the "me" page. */
	static class MainClickListener implements View.OnClickListener {
		private final HomeActivity act;

		MainClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.setCurrentPage(1);
		}
	}

	static class SendRiceClickListener1 implements View.OnClickListener {
		private final HomeActivity act;

		SendRiceClickListener1(HomeActivity act) {
			this.act = act;
		}

		/**
		 * Opens the first service URL, or the login screen while logged out.
		 */
		public void onClick(View v) {
			act.openFirstService();
		}
	}

	static class SendRiceClickListener2 implements View.OnClickListener {
		private final HomeActivity act;

		SendRiceClickListener2(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.openSecondService();
		}
	}

	// The same action for the matching bar on the "me" page.
	static class MeSendRiceClickListener1 extends SendRiceClickListener1 {
		MeSendRiceClickListener1(HomeActivity act) {
			super(act);
		}
	}

	static class MeSendRiceClickListener2 extends SendRiceClickListener2 {
		MeSendRiceClickListener2(HomeActivity act) {
			super(act);
		}
	}

	/** Logged out: log in; logged in: the "me" page. */
	static class PortraitClickListener implements View.OnClickListener {
		private final HomeActivity act;

		PortraitClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// The portrait itself is only visible while logged in, but a tap while logged out
			// still goes to the login screen.
			if (act.userInfo == null) {
				act.gotoLogin();
			} else {
				act.setCurrentPage(1);
			}
		}
	}

	static class MePortraitClickListener extends PortraitClickListener {
		MePortraitClickListener(HomeActivity act) {
			super(act);
		}
	}

	static class LoginClickListener implements View.OnClickListener {
		private final HomeActivity act;

		LoginClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.gotoLogin();
		}
	}

	/** The member code of the user (log in first). */
	static class MeCodeClickListener implements View.OnClickListener {
		private final HomeActivity act;

		MeCodeClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			if (act.userInfo == null) {
				act.gotoLogin();
			} else {
				// The member code is read from the user's JSON, and openMyCode passes it on as the
				// option extra.
				act.openMyCode(act.userInfo.toJson().optString("code"));
			}
		}
	}

	// The pay icon takes the same path as the member code entry.
	static class MePayClickListener extends MeCodeClickListener {
		MePayClickListener(HomeActivity act) {
			super(act);
		}
	}

	/** The city list from the server, then the city search. */
	static class MeCityClickListener implements View.OnClickListener {
		private final HomeActivity act;

		MeCityClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			new Thread(new Runnable() {
				public void run() {
					// The city list is fetched on a worker thread and used on the UI thread.
					// cities[0] equal to "0" means the list is in cities[1]; any other value means
					// cities[1] is the message to alert.
					final String[] cities = DataService.getInstance().requestCities(act, null, 1);
					act.runOnUiThread(new Runnable() {
						public void run() {
							if ("0".equals(cities[0])) {
								act.openSearch(cities[1]);
							} else {
								act.uiService.alert(cities[1]);
							}
						}
					});
				}
			}).start();
		}
	}

	/** The user's kgold again (log in first). */
	static class MeKgoldClickListener implements View.OnClickListener {
		private final HomeActivity act;

		MeKgoldClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			if (act.userInfo == null) {
				act.gotoLogin();
			} else {
				// Asks the server again, so the displayed kgold refreshes on the tap.
				act.loadKgold();
			}
		}
	}

	static class MeMailClickListener implements View.OnClickListener {
		private final HomeActivity act;

		MeMailClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.gotoMessage();
		}
	}

	static class MeScanClickListener implements View.OnClickListener {
		private final HomeActivity act;

		MeScanClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.startScan();
		}
	}

	/** The coupon card: the coupons. */
	static class FlowCouponClickListener implements View.OnClickListener {
		private final HomeActivity act;

		FlowCouponClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Opens the coupon screen, the same as the coupon and voucher grid cells.
			act.startActivity(new Intent(act, CouponMainActivity.class));
		}
	}

	static class FlowOnlyCouponClickListener extends FlowCouponClickListener {
		FlowOnlyCouponClickListener(HomeActivity act) {
			super(act);
		}
	}

	/** The order card: the user's pending order, asked for off the main thread. */
	static class FlowOrderClickListener implements View.OnClickListener {
		private final HomeActivity act;

		FlowOrderClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Runs openCheckOrder on a new thread, so checkOrderStatus runs off the main thread;
			// its results reach the UI through orderCheckHandler.
			new Thread(new Runnable() {
				public void run() {
					act.openCheckOrder();
				}
			}).start();
		}
	}

	static class FlowOnlyOrderClickListener extends FlowOrderClickListener {
		FlowOnlyOrderClickListener(HomeActivity act) {
			super(act);
		}
	}

	/** The expired session: forget the user, then log in again. */
	static class ReloginClickListener implements DialogInterface.OnClickListener {
		private final HomeActivity act;

		ReloginClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The stale user is cleared before the login screen opens.
			act.refreshUser();
			act.gotoLogin();
		}
	}

	static class IgnoreClickListener implements DialogInterface.OnClickListener {
		private final HomeActivity act;

		IgnoreClickListener(HomeActivity act) {
			this.act = act;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Ignoring still clears the user; the screen stays in its logged-out state.
			act.refreshUser();
		}
	}

	/** What the other screens tell home. */
	static class ActionReceiver extends BroadcastReceiver {
		private final HomeActivity act;

		ActionReceiver(HomeActivity act) {
			this.act = act;
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_CITY_SELECT".equals(action)) {
				// A new city brings new shops and notices, so both are requested again.
				act.refreshCity();
				act.loadShopList();
				act.loadNotice();
			} else if ("ACTION_HOME_BACK".equals(action)) {
				act.setCurrentPage(0);
			} else if ("ACTION_CONTAINER_CLOSE".equals(action)) {
				// The static reference may be null, in which case nothing is closed.
				if (containerActivity != null) {
					containerActivity.finish();
				}
			} else {
				// Log in, registration, password reset: the user and what the server counts for them.
				act.refreshUserState();
				act.loadKgold();
				act.loadHomeData();
				if (act.userInfo != null) {
					act.loadPromotion(act.userInfo.getUserId());
				}
			}
		}
	}

	/** The splash stays over home for a moment (startupHandler ends it). */
	static class ContinueSplashRunnable implements Runnable {
		private final HomeActivity act;
		private final UiService uiService;

		ContinueSplashRunnable(HomeActivity act, UiService uiService) {
			this.act = act;
			this.uiService = uiService;
		}

		public void run() {
			uiService.continueSplash(act);
			// startupHandler ends the splash two seconds after it is continued.
			act.startupHandler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	/** The app starts again from its launch screen. */
	static class RestartRunnable implements Runnable {
		private final HomeActivity act;

		RestartRunnable(HomeActivity act) {
			this.act = act;
		}

		public void run() {
			// The launch screen is started before this activity finishes.
			act.startActivity(new Intent(act, MainActivity.class));
			act.finish();
		}
	}

	/** The portrait: downloaded to tmpFile, kept under its URL, shown round. */
	static class DownloadRunnable implements Runnable {
		private final HomeActivity act;
		private final String url;
		private final String rootDir;
		private final String tmpFile;

		/**
		 * The fileName argument is not stored; tmpFile already holds the full target path.
		 */
		DownloadRunnable(HomeActivity act, String url, String rootDir, String fileName, String tmpFile) {
			this.act = act;
			this.url = url;
			this.rootDir = rootDir;
			this.tmpFile = tmpFile;
		}

		public void run() {
			act.downloadService.download(url, rootDir, new IDownloadManager.DownloadListener() {
				public void onDownloadStatusUpdated(Download download) {
					// Only a download with status 3 whose file renames to tmpFile is used. The URL
					// is mapped to the file before decoding, so a file that fails to decode is
					// dropped by the next loadHeadImage.
					if (download.getStatus() == 3 && new File(download.getPath()).renameTo(new File(tmpFile))) {
						PrefsUtil.put(url, tmpFile, act);
						final Bitmap b = BitmapFactory.decodeFile(tmpFile);
						if (b != null) {
							// The listener may run off the main thread, so the portrait is set
							// through runOnUiThread.
							act.runOnUiThread(new Runnable() {
								public void run() {
									act.setPortrait(b);
								}
							});
						}
					}
				}
			}, null, IDownloadManager.HTTP_METHOD_GET);
		}
	}

	/** The server's upgrade check for this app's version: a newer app (2024 required, 2025 optional) is announced. */
	static class AppUpdateRunnable implements Runnable {
		private final HomeActivity act;

		AppUpdateRunnable(HomeActivity act) {
			this.act = act;
		}

		public void run() {
			try {
				MobiletMetaRequest request = new MobiletMetaRequest();
				request.mobilet = AppProps.singleton().getMobiletId();
				// The request carries the app's mobilet id and the container's version; it is
				// serialised with Gson and posted as the raw body.
				request.apkVersion = ((ResourceService) SmartMobile.singleton().getServiceLocator()
						.lookupService("RESOURCE_SERVICE")).getContainerInfo().getContainerVersion();
				Gson gson = new Gson();
				RawHttpPostTask task = new RawHttpPostTask("mobiletMeta",
						AppProps.singleton().getBaseUrl() + "/mas/mobile/mobiletMetaByServer");
				task.setData(gson.toJson(request));
				MobiletMetaResponse meta = gson.fromJson(task.execute(act), MobiletMetaResponse.class);
				// A null or differently coded answer does nothing. For the two codes, the server's
				// message reaches showNotification on the main thread through notificationHandler.
				if (meta != null && ("2024".equals(meta.errorCode) || "2025".equals(meta.errorCode))) {
					act.notificationHandler.obtainMessage(0, meta.errorMessage).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Before the home data is asked for: the badges as kept. */
	static class RefreshUiRunnable implements Runnable {
		private final HomeActivity act;

		RefreshUiRunnable(HomeActivity act) {
			this.act = act;
		}

		public void run() {
			// Runs on the UI thread, where loadHomeData posts it.
			act.refreshGridBadges();
		}
	}

	/** A server call's answer, handed to a handler: what 0 when ok, else 100000; obj the TaskResult. */
	static class HomeCallback implements ActionListener {
		final HomeActivity act;
		private final Handler handler;

		HomeCallback(HomeActivity act, Handler handler) {
			this.act = act;
			this.handler = handler;
		}

		public void action(String method, Object result) {
			// Any non-zero error code is posted as 100000, so handlers can only tell success from
			// failure and must read details from the TaskResult.
			handler.obtainMessage(((TaskResult) result).getErrorCode() == 0 ? 0 : 100000, result).sendToTarget();
		}

		public void action(Object sender, Object result) {
		}

		public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
		}
	}

	/** The user's kgold. */
	static class DataCallback extends HomeCallback {
		DataCallback(HomeActivity act) {
			// There is no handler, because this override updates the UI itself and never uses the
			// base class's handler.
			super(act, null);
		}

		public void action(String method, Object result) {
			final TaskResult r = (TaskResult) result;
			if (r.getErrorCode() == 0) {
				act.runOnUiThread(new Runnable() {
					public void run() {
						// The "data" string is parsed as JSON, and a missing "kgold" key gives 0.
						act.kgoldCount = Integer.valueOf(DataService.getInstance().parseOption(r.getData().getString("data")).optInt("kgold"));
						act.goldText.setText(act.kgoldCount + "");
					}
				});
			}
		}
	}

	static class AuthCallback extends HomeCallback {
		AuthCallback(HomeActivity act) {
			super(act, act.userHandler);
		}
	}

	static class ShopCallback extends HomeCallback {
		ShopCallback(HomeActivity act) {
			super(act, act.shopHandler);
		}
	}

	static class HomeDataCallback extends HomeCallback {
		HomeDataCallback(HomeActivity act) {
			super(act, act.homeDataHandler);
		}
	}

	static class QueryOrderCallback extends HomeCallback {
		QueryOrderCallback(HomeActivity act) {
			super(act, act.scanHandler);
		}
	}

	static class PromotionCallback extends HomeCallback {
		PromotionCallback(HomeActivity act) {
			super(act, act.couponHandler);
		}
	}

	static class SubmitOrderCallback extends HomeCallback {
		SubmitOrderCallback(HomeActivity act) {
			super(act, act.orderHandler);
		}
	}

	static class RecommendCallback extends HomeCallback {
		RecommendCallback(HomeActivity act) {
			super(act, act.refreshHandler);
		}
	}

	static class LocationCallback extends HomeCallback {
		LocationCallback(HomeActivity act, Double lng, Double lat) {
			super(act, act.locationHandler);
		}
	}

	/** A location fix is reported to the server. */
	static class NoticeCallback implements AMapLocationListener {
		private final HomeActivity act;

		NoticeCallback(HomeActivity act) {
			this.act = act;
		}

		public void onLocationChanged(AMapLocation location) {
			// Each fix is forwarded with its address and coordinates; reportLocation drops it once
			// the activity is destroyed.
			act.reportLocation(location.getAddress(), location.getLatitude(), location.getLongitude(),
					Double.valueOf(location.getAccuracy()), location.getAltitude());
		}
	}

	/** The main thread's side of this screen's answers; a failure's message is alerted by the handlers that say so. */
	static class HomeHandler extends Handler {
		final HomeActivity act;

		HomeHandler(HomeActivity act) {
			this.act = act;
		}

		static JSONObject data(Message msg) {
			// Reads the "data" string of the TaskResult and parses it as JSON.
			return DataService.getInstance().parseOption(((TaskResult) msg.obj).getData().getString("data"));
		}

		static String error(Message msg) {
			// Returns the server's error text, as used for alerts.
			return ((TaskResult) msg.obj).getData().getString("errorMessage");
		}
	}

	/** The city's online shop: its name is the tip of the online order entry. */
	static class ShopHandler extends HomeHandler {
		ShopHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Only a successful answer replaces shopInfo. A null parse result clears the tip,
				// which hides it on the grid.
				act.shopInfo = DataService.getInstance().parseShop(act, ((TaskResult) msg.obj).getData().getString("data"));
				act.gridItemTip = act.shopInfo == null ? null : act.shopInfo.getName();
				act.refreshGridBadges();
			}
		}
	}

	static class LocationHandler extends HomeHandler {
		LocationHandler(HomeActivity act) {
			super(act);
		}
	}

	/** The pending order, none, or the failure. */
	static class CheckOrderHandler extends HomeHandler {
		CheckOrderHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// what 0 carries the pending OrderVo; the alert shows its shop name, title and
				// value.
				JSONObject order = ((OrderVo) msg.obj).toJson();
				act.uiService.alert(order.optString("shopName") + " " + order.optString("title") + " ￥"
						+ order.optString("value"));
			} else if (msg.what == 1) {
				act.uiService.alert("您没有进行中的订单");
			} else {
				// For the failure case, msg.obj holds the message text from checkOrderStatus.
				act.uiService.alert(String.valueOf(msg.obj));
			}
		}
	}

	/** The kgold of a scanned receipt. */
	static class ScanHandler extends HomeHandler {
		ScanHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// total replaces the displayed count, and kgold, the amount just earned, goes into
				// the alert.
				act.kgoldCount = Integer.valueOf(data(msg).optInt("total"));
				act.goldText.setText(act.kgoldCount + "");
				act.uiService.alert("获得K金" + data(msg).optInt("kgold"));
			} else {
				act.uiService.alert(error(msg));
			}
		}
	}

	/** The feed (a picture of it, or the entries), then the pull ends. */
	static class RefreshHandler extends HomeHandler {
		RefreshHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			// Picture messages are tested first, so a picture is never read as a feed answer. arg1
			// is the feed position the picture belongs to.
			if (msg.obj instanceof Bitmap) {
				act.bitmapCache.put(msg.arg1, (Bitmap) msg.obj);
			} else if (msg.what == 0) {
				List<NoticeVo> notices = new ArrayList<NoticeVo>();
				try {
					JSONArray list = new JSONArray(((TaskResult) msg.obj).getData().getString("data"));
					for (int i = 0; i < list.length(); i++) {
						notices.add(new NoticeVo(list.getJSONObject(i)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				act.noticeList = notices;
				// The cache is cleared with the new list, because positions now refer to different
				// entries.
				act.bitmapCache.clear();
			} else {
				act.uiService.alert(error(msg));
			}
			// Runs after any outcome, so the feed redraws and the pull ends even after a failure.
			act.feedAdapter.notifyDataSetChanged();
			act.pullDownView.setAutoLoad(true, 1);
		}
	}

	/** The new coupon and voucher counts (kept by the promotion call). */
	static class CouponHandler extends HomeHandler {
		CouponHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			// Redraws on any outcome, reading the counts that CouponManager now holds.
			act.refreshGridBadges();
		}
	}

	/** The user's pending orders. */
	static class OrderHandler extends HomeHandler {
		OrderHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Only success updates orderCount; a failure keeps the previous count on the send
				// buttons.
				act.orderCount = data(msg).optInt("orderCount");
				act.refreshGridBadges();
			}
		}
	}

	// Same handling as OrderHandler.
	static class PayHandler extends OrderHandler {
		PayHandler(HomeActivity act) {
			super(act);
		}
	}

	static class SendHandler extends OrderHandler {
		SendHandler(HomeActivity act) {
			super(act);
		}
	}

	static class OrderStatusHandler extends OrderHandler {
		OrderStatusHandler(HomeActivity act) {
			super(act);
		}
	}

	/** The user's details (kept by AuthApi); an unknown user (-401) has been logged out elsewhere. */
	static class UserHandler extends HomeHandler {
		UserHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				act.refreshUserState();
			} else if (((TaskResult) msg.obj).getErrorCode() == -401) {
				act.offlineHandler.sendEmptyMessage(0);
			}
		}
	}

	static class LogoutHandler extends HomeHandler {
		LogoutHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			act.showLoginElsewhereDialog();
		}
	}

	static class NotifyHandler extends HomeHandler {
		NotifyHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			// msg.obj is the alert text, as AppUpdateRunnable posts it.
			act.showNotification((String) msg.obj);
		}
	}

	/** The counters and cards of the home data, kept for the next start; a failure keeps the kept ones. */
	static class HomeDataHandler extends HomeHandler {
		HomeDataHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The raw data is stored first and then read back through loadHomeDisplay, so a
				// fresh answer takes the same path as a cold start.
				PrefsUtil.put("HOME_DISPLAY_DATA", ((TaskResult) msg.obj).getData().getString("data"), act);
				act.loadHomeDisplay();
				act.initFlowView();
				act.refreshGridBadges();
			}
		}
	}

	static class FlowHandler extends HomeHandler {
		FlowHandler(HomeActivity act) {
			super(act);
		}
	}

	/** The end of the splash that ContinueSplashRunnable keeps. */
	static class StartupHandler extends HomeHandler {
		StartupHandler(HomeActivity act) {
			super(act);
		}

		public void handleMessage(Message msg) {
			// Ends the splash that ContinueSplashRunnable kept up.
			act.uiService.stopSplash(act);
		}
	}
}
