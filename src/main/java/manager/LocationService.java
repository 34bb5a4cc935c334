/*
 * Looks up stores for the screens and reports the device's position, all through ServiceCall.
 * getStores blocks the calling thread and parses the answer's JSON array into NoticeVo objects.
 * search and reportLocation run on a background thread and pass the raw TaskResult to the
 * listener. getDistance and getAddress read the last fix kept by AMapLocator, and getLocationInfo
 * reads the kept city from DataService. The single instance holds no state of its own, so every
 * caller can share it.
 */
package manager;

import android.app.Activity;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.bellelor.android.superkfc.ui.ActionListener;
import com.bellelor.android.superkfc.vo.NoticeVo;
import com.bellelor.android.superkfc.vo.ResultVo;
import com.bellelor.android.superkfc.vo.StoreItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stores near a place, from the server (nearest first), and the location reports.
 */
public class LocationService {

	private static LocationService instance;

	/**
	 * Synchronized so that two threads asking at the same moment still get one instance.
	 */
	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	public NoticeVo parseStore(JSONObject json) {
		return new NoticeVo(json);
	}

	/** "350m" or "1.2km" from the place the store was looked up for (else from the last fix), or "". */
	public CharSequence getDistance(NoticeVo store) {
		Double metres = store.getDistance();
		AMapLocation fix = AMapLocator.getInstance().getLocation();
		// The distance from the server wins. Only when the server gave none and a fix exists is
		// the straight-line distance from the fix computed, so the result is empty when neither is
		// known.
		if (metres == null && fix != null) {
			float[] result = new float[1];
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), store.getLatitude(),
					store.getLongitude(), result);
			metres = Double.valueOf(result[0]);
		}
		if (metres == null) {
			return "";
		}
		// Below a kilometre the metres are rounded to a whole number, so 350.4 gives "350m".
		// Otherwise the US locale keeps a dot as the decimal separator, so 1234 gives "1.2km".
		return metres.doubleValue() < 1000 ? Math.round(metres.doubleValue()) + "m"
				: String.format(java.util.Locale.US, "%.1fkm", metres.doubleValue() / 1000);
	}

	public List<StoreItem> getStoreItems(NoticeVo store) {
		return store.getItems();
	}

	/** The address of the last fix, or "". */
	public CharSequence getAddress() {
		AMapLocation fix = AMapLocator.getInstance().getLocation();
		return fix == null ? "" : fix.getAddress();
	}

	/** {"0", the code of the kept city ("" without one)}. */
	public String[] getLocationInfo(Activity activity, String option, int mode) {
		ResultVo city = DataService.getInstance().getCity(activity, null, 1);
		return new String[] { "0", city == null || city.getCode() == null ? "" : city.getCode() };
	}

	/** The stores of the city (all when ""), nearest to the place first; null when the server fails. */
	public List<NoticeVo> getStores(Activity activity, String cityCode, Double latitude, Double longitude) {
		String[] result = ServiceCall.request(activity, "getStores",
				ServiceCall.input("citycode", cityCode, "latitude", latitude, "longitude", longitude));
		// A non-zero status means the call failed, and the second element then holds the error
		// message, not a list.
		if (!"0".equals(result[0])) {
			return null;
		}
		try {
			List<NoticeVo> stores = new ArrayList<NoticeVo>();
			JSONArray list = new JSONArray(result[1]);
			for (int i = 0; i < list.length(); i++) {
				stores.add(new NoticeVo(list.getJSONObject(i)));
			}
			return stores;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The stores within radius metres of the place whose name or address holds the text (any when
	 * null), nearest first, from the offset-th on: data [stores].
	 */
	public void search(Activity activity, String text, Double longitude, Double latitude, Double radius,
			Double offset, ActionListener listener) {
		ServiceCall.async(activity, "searchStores", ServiceCall.input("keyword", text, "longitude", longitude,
				"latitude", latitude, "radius", radius, "offset", offset), listener, null);
	}

	/** Reports where the device is: data {citycode, cityName} of the city it is in. */
	public void reportLocation(Activity activity, String address, Double latitude, Double longitude,
			Double accuracy, Double altitude, ActionListener listener) {
		ServiceCall.async(activity, "reportLocation", ServiceCall.input("address", address, "latitude", latitude,
				"longitude", longitude, "accuracy", accuracy, "altitude", altitude), listener, null);
	}
}
