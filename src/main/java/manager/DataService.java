/*
 * Singleton behind the main screens. Asynchronous calls go through ServiceCall.async with the kept
 * user id and city code filled in, and some add an OnResult that stores or reshapes the answer.
 * Synchronous calls return ServiceCall.request's pair. The city and shop are kept in the
 * preferences and read back by getCity, getCachedShop and DataStore. openService, openPage and
 * openLink start the web container activities by class name.
 */
package manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bellelor.android.superkfc.ui.ActionListener;
import com.bellelor.android.superkfc.ui.TaskResult;
import com.bellelor.android.superkfc.vo.AlertInfo;
import com.bellelor.android.superkfc.vo.HomeDisplayVo;
import com.bellelor.android.superkfc.vo.MessageItem;
import com.bellelor.android.superkfc.vo.OrderVo;
import com.bellelor.android.superkfc.vo.ResultVo;
import com.bellelor.android.superkfc.vo.ShopVo;
import com.bellelor.android.superkfc.vo.UserInfo;
import com.bellelor.kfcmos3.AppProps;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.IStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.PrefsUtil;

/**
 * The city, the shop, the home data, orders and messages, from the server and the preferences,
 * and the web pages they open. Callbacks get action(serviceName, TaskResult); synchronous calls
 * answer {status ("0" = ok), data (JSON text)}.
 */
public class DataService {

	/**
	 * Preference keys; the shop key is also read through the storage service in DataStore.
	 */
	private static final String KEY_CITY = "superkfc_city";
	private static final String KEY_SHOP = "superkfc_shop";
	private static final String KEY_HOME_DISPLAY = "HOME_DISPLAY_DATA";

	/**
	 * Container activities named by string rather than by class reference; openPage uses the
	 * second one when a title bar is shown.
	 */
	private static final String CONTAINER = "com.bellelor.android.superkfc.ui.SysContainerActivity";
	private static final String TITLED_CONTAINER = "com.bellelor.android.superkfc.ui.SysContainer2Activity";

	private static DataService instance;

	/** The shop that requestShops kept: its self-order data. */
	public final DataStore dataStore = new DataStore();

	public static synchronized DataService getInstance() {
		if (instance == null) {
			instance = new DataService();
		}
		return instance;
	}

	/** The kept data of the shop of the city, read through the storage manager (the preferences PrefsUtil writes). */
	public static class DataStore {
		public String load() {
			// Looks up the storage service on every load instead of keeping it.
			return ((IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE"))
					.getProperty(KEY_SHOP);
		}
	}

	/** Throws on text that is not a JSON object. */
	public JSONObject toJsonObject(String json) throws Exception {
		return new JSONObject(json);
	}

	private String userId(Context c) {
		// When logged out this gives null, which is then sent as the user id.
		UserInfo user = AuthApi.getInstance().getUser(c);
		return user == null ? null : user.getUserId();
	}

	private String cityCode(Context c) {
		// Mode 1 reads the kept city.
		ResultVo city = getCity(c, null, 1);
		return city == null ? null : city.getCode();
	}

	/**
	 * Mode 1: the kept city; mode 2: the city of json, the result of the city list
	 * ({citycode, cityName, keywords}). Null when there is none.
	 */
	public ResultVo getCity(Context c, String json, int mode) {
		try {
			// Mode 1 ignores json; any other mode parses json.
			String text = mode == 1 ? PrefsUtil.get(KEY_CITY, c) : json;
			if (text == null) {
				return null;
			}
			JSONObject city = new JSONObject(text);
			// Missing fields become null rather than an empty string.
			return new ResultVo(city.optString("citycode", null), city.optString("cityName", null));
		} catch (Exception e) {
			// Bad JSON reads as no city.
			return null;
		}
	}

	/** Keeps the city chosen in the city list. */
	public void saveCity(Context c, String json) {
		PrefsUtil.put(KEY_CITY, json, c);
	}

	/** The cities for the city list (its option: hotCity, items, citycode, orderType, title). */
	public String[] requestCities(Context c, String option, int mode) {
		// Sends the kept city's code, or null when none is kept.
		return ServiceCall.request(c, "getCities", ServiceCall.input("citycode", cityCode(c)));
	}

	/** Forgets what the server said about the user who logged out. */
	public void clearUserData(Context c) {
		// Only the home display is removed; the user itself is removed by AuthApi.clearUser.
		PrefsUtil.remove(KEY_HOME_DISPLAY, c);
	}

	/** The user's kgold: data {kgold}. */
	public void requestKgold(Activity activity, ActionListener listener) {
		ServiceCall.async(activity, "getKgold", ServiceCall.input("userId", userId(activity)), listener, null);
	}

	/** Opens a web page in the container, with or without its title bar. */
	public void openService(Activity activity, String url, boolean showTitle) {
		Intent intent = new Intent().setClassName(activity, CONTAINER);
		intent.putExtra("url", url);
		intent.putExtra("isShowTitle", showTitle);
		activity.startActivity(intent);
	}

	public String getFirstServiceUrl() {
		// Both service pages are paths under the configured base URL.
		return AppProps.singleton().getBaseUrl() + "/superkfc/service1.html";
	}

	public String getSecondServiceUrl() {
		return AppProps.singleton().getBaseUrl() + "/superkfc/service2.html";
	}

	/** The kept shop of the city (JSON), or null. */
	public String getCachedShop(Activity activity, String option, int mode) {
		return PrefsUtil.get(KEY_SHOP, activity);
	}

	public ShopVo parseShop(Context c, String json) {
		try {
			// Bad or null JSON gives null.
			return new ShopVo(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	/** The shop of the kept city: data {name, link}; it is kept. */
	public void requestShops(final Activity activity, ActionListener listener) {
		ServiceCall.async(activity, "getShops", ServiceCall.input("citycode", cityCode(activity)), listener,
				new ServiceCall.OnResult() {
					public void onResult(TaskResult result) {
						// Only a successful answer replaces the kept shop, which getCachedShop and
						// DataStore then return.
						if (result.getErrorCode() == 0) {
							PrefsUtil.put(KEY_SHOP, result.getData().getString("data"), activity);
						}
					}
				});
	}

	/** The counters and the current coupon and order of the home screen: data {count, flow}. */
	public void requestHomeData(Activity activity, ActionListener listener) {
		// Both ids may be null, when logged out or when no city is kept.
		ServiceCall.async(activity, "getHomeData",
				ServiceCall.input("userId", userId(activity), "citycode", cityCode(activity)), listener, null);
	}

	public HomeDisplayVo parseHomeDisplay(String json) {
		try {
			// Null or bad JSON gives null.
			return json == null ? null : new HomeDisplayVo(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	/** The order of a scanned receipt code: its kgold goes to the user; data {kgold, total}. */
	public void queryOrder(Activity activity, String orderNum, String shopId, ActionListener listener) {
		ServiceCall.async(activity, "queryOrder",
				ServiceCall.input("orderNum", orderNum, "shopId", shopId, "userId", userId(activity)), listener, null);
	}

	/** The user's new coupons and vouchers: data {couponCount, voucherCount}; CouponManager counts them. */
	public void requestPromotion(final Activity activity, String userId, ActionListener listener) {
		ServiceCall.async(activity, "getPromotion", ServiceCall.input("userId", userId), listener,
				new ServiceCall.OnResult() {
					public void onResult(TaskResult result) {
						// The counts are stored only for a successful answer.
						if (result.getErrorCode() == 0) {
							CouponManager.getInstance().setCounts(activity, result.getData().getString("data"));
						}
					}
				});
	}

	/** The user's orders (a JSON array). */
	public String[] getOrderStatus(Activity activity, String option, int mode) {
		// Synchronous: returns ServiceCall.request's pair for the kept user.
		return ServiceCall.request(activity, "getOrders", ServiceCall.input("userId", userId(activity)));
	}

	public List<OrderVo> parseOrders(String json) {
		List<OrderVo> orders = new ArrayList<OrderVo>();
		try {
			// On bad JSON, the orders parsed so far are returned.
			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length(); i++) {
				orders.add(new OrderVo(list.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orders;
	}

	/** The first order not done yet, or null. */
	public OrderVo findPendingOrder(List<OrderVo> orders) {
		// List order decides: the first pending order wins.
		for (OrderVo order : orders) {
			if (order.isPending()) {
				return order;
			}
		}
		return null;
	}

	/** Submits an order of the user (one with a total price); data {orderId, orderCount (pending)}. */
	public void submitOrder(Activity activity, String orderInfo, String orderType, String paymentType,
			String totalPrice, ActionListener listener) {
		ServiceCall.async(activity, "submitOrder",
				ServiceCall.input("userId", userId(activity), "orderInfo", orderInfo, "orderType", orderType,
						"paymentType", paymentType, "totalPrice", totalPrice),
				listener, null);
	}

	/** The home feed of the kept city (a JSON array of entries). */
	public void requestRecommend(Activity activity, ActionListener listener) {
		// Sends the kept city code; with none kept it sends null.
		ServiceCall.async(activity, "getRecommend", ServiceCall.input("citycode", cityCode(activity)), listener,
				null);
	}

	/** The page option in text ({url, title}), or null when it is no JSON object (e.g. a URL). */
	public JSONObject parseOption(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens the page of an option {url, title}: with its title bar, the title is the option's or the info's. */
	public void openPage(Activity activity, JSONObject option, AlertInfo info) {
		// The info's title flag picks the container: the titled one with a bar, the plain one
		// without.
		Intent intent = new Intent().setClassName(activity, info.isShowTitle() ? TITLED_CONTAINER : CONTAINER);
		intent.putExtra("url", option.optString("url"));
		// An option with no title falls back to the info's title.
		intent.putExtra("title", option.optString("title", info.getTitle()));
		intent.putExtra("isShowTitle", info.isShowTitle());
		activity.startActivity(intent);
	}

	/** Opens a message's page: an option or a URL. */
	public void openLink(Activity activity, String optionOrUrl, AlertInfo info) {
		// Text that parses as a JSON object opens as an option; anything else is taken as a URL.
		JSONObject option = parseOption(optionOrUrl);
		if (option != null) {
			openPage(activity, option, info);
		} else {
			// A plain URL always opens in the first container, with the info's title flag and no
			// title.
			openService(activity, optionOrUrl, info.isShowTitle());
		}
	}

	/** The user's messages after msgId (null: from the newest): data {items, messages (how many are left, also an int of the result)}. */
	public void requestMessages(Activity activity, String msgId, String userId, ActionListener listener) {
		ServiceCall.async(activity, "getMessages", ServiceCall.input("msgId", msgId, "userId", userId), listener,
				new ServiceCall.OnResult() {
					public void onResult(TaskResult result) {
						if (result.getErrorCode() == 0) {
							// Copies the messages count into the result as an int, so the listener
							// need not parse the data.
							result.getData().putInt("messages", parseOption(result.getData().getString("data")).optInt("messages"));
						}
					}
				});
	}

	/** The items of a page of messages (none when json is null). */
	public List<MessageItem> parseMessages(String json) {
		List<MessageItem> messages = new ArrayList<MessageItem>();
		// Data that isn't a JSON object gives an empty list.
		JSONObject page = json == null ? null : parseOption(json);
		// Data with no items array also gives an empty list.
		JSONArray items = page == null ? null : page.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			messages.add(new MessageItem(items.optJSONObject(i)));
		}
		return messages;
	}

	/** Marks a message read: data {unread}. */
	public void readMessage(Activity activity, String msgId, String userId, ActionListener listener) {
		ServiceCall.async(activity, "readMessage", ServiceCall.input("msgId", msgId, "userId", userId), listener,
				null);
	}
}
