/*
 * Singleton for the coupon screens. loadImage resolves an image URL and returns the bitmap from
 * the caller's map or a hashed file in the app cache folder. Otherwise it starts a download whose
 * result is decoded, cached and posted to a handler. List calls go through ServiceCall,
 * parseCouponGroups and filterCoupons narrow the result by category and type, and favourites and
 * counts live in the preferences under fixed keys.
 */
package manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.LinearLayout;

import com.bellelor.android.superkfc.ui.ActionListener;
import com.bellelor.android.superkfc.vo.Coupon;
import com.bellelor.android.superkfc.vo.CouponGroup;
import com.bellelor.kfcmos3.AppProps;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.IDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.PrefsUtil;

/**
 * Coupons and their categories from the server, the user's favourites and new coupon counts in
 * the preferences, and the images of the screens (downloaded once, then read from the cache).
 */
public class CouponManager {

	private static final String KEY_COUPON_COUNT = "superkfc_coupon_count";
	private static final String KEY_VOUCHER_COUNT = "superkfc_voucher_count";
	/**
	 * A prefix: each coupon gets its own key, the prefix followed by the coupon id.
	 */
	private static final String KEY_FAVOURITE = "superkfc_favourite_";

	private static CouponManager instance;

	public static synchronized CouponManager getInstance() {
		if (instance == null) {
			instance = new CouponManager();
		}
		return instance;
	}

	/**
	 * The image of url (relative to the server when not absolute) from the cache map or the image
	 * folder at once; otherwise null, and once downloaded it is posted to handler (what 0, arg1
	 * position, obj the bitmap) while active. A width and height scale it.
	 */
	public Bitmap loadImage(Context context, DownloadService downloadService, final boolean active,
			final Integer width, final Integer height, String url, final int position,
			final Map<String, Bitmap> cache, final Handler handler) {
		if (url == null || url.length() == 0) {
			return null;
		}
		// A relative URL gets the base URL and a slash: "img/a.png" becomes the base followed by
		// "/img/a.png".
		final String full = url.startsWith("http://") || url.startsWith("https://") ? url
				: AppProps.singleton().getBaseUrl() + "/" + url;
		// Cached bitmaps are keyed by the full URL only, so a later call with another size gets
		// the size decoded first.
		if (cache != null && cache.get(full) != null) {
			return cache.get(full);
		}
		File dir = new File(context.getCacheDir(), "superkfc_images");
		// The file name is the hex hash code of the full URL, so the same URL always maps to the
		// same file.
		final File file = new File(dir, Integer.toHexString(full.hashCode()) + ".img");
		if (file.exists()) {
			// A file that can't be decoded is downloaded again.
			Bitmap bitmap = decode(file, width, height, full, cache);
			if (bitmap != null) {
				return bitmap;
			}
		}
		// Downloads into the same folder; the file gets its final name only on completion.
		downloadService.download(full, dir.getAbsolutePath(), new IDownloadManager.DownloadListener() {
			public void onDownloadStatusUpdated(Download download) {
				// Other statuses are ignored; only status 3 moves and decodes the file.
				if (download.getStatus() == 3) {
					// Renamed so later calls find it under the hashed name.
					new File(download.getPath()).renameTo(file);
					Bitmap bitmap = decode(file, width, height, full, cache);
					// The bitmap is cached either way, but posted only when the call was active
					// and gave a handler.
					if (bitmap != null && active && handler != null) {
						handler.obtainMessage(0, position, 0, bitmap).sendToTarget();
					}
				}
			}
		}, null, IDownloadManager.HTTP_METHOD_GET);
		// Null here means the bitmap arrives later through the handler, or not at all if the
		// download never reaches status 3.
		return null;
	}

	private static Bitmap decode(File file, Integer width, Integer height, String url, Map<String, Bitmap> cache) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// Scales only when both sizes are given; one size alone is ignored.
		if (bitmap != null && width != null && height != null) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width.intValue(), height.intValue(), true);
		}
		if (bitmap != null && cache != null) {
			cache.put(url, bitmap);
		}
		return bitmap;
	}

	public void setLayoutSize(LinearLayout layout, int width, int height) {
		// Reuses the view's existing parameters, so the layout must already have some, for example
		// from being in a parent.
		android.view.ViewGroup.LayoutParams lp = layout.getLayoutParams();
		lp.width = width;
		lp.height = height;
		layout.setLayoutParams(lp);
	}

	public Coupon parseCoupon(JSONObject json) {
		return new Coupon(json);
	}

	/** Whether the coupon's types (tppids) hold the type. */
	public boolean hasType(JSONArray tppids, int type) {
		// A null array has no types; entries that aren't numbers read as 0.
		for (int i = 0; tppids != null && i < tppids.length(); i++) {
			if (tppids.optInt(i) == type) {
				return true;
			}
		}
		return false;
	}

	public boolean isFavourite(Context context, String couponId) {
		return PrefsUtil.get(KEY_FAVOURITE + couponId, context) != null;
	}

	public void setFavourite(Context context, String couponId, boolean favourite) {
		// Clearing stores null instead of "1"; isFavourite treats a null read as not a favourite.
		PrefsUtil.put(KEY_FAVOURITE + couponId, favourite ? "1" : null, context);
	}

	/** The coupons of a type (11 eat in, 12 takeaway, 13 buffet), first page: data [{categoryId, coupons}]. */
	public void loadCoupons(Activity activity, String option, Integer type, ActionListener listener) {
		// Always the first page; requestCoupons asks for any page synchronously.
		ServiceCall.async(activity, "getCoupons", ServiceCall.input("type", type, "page", Integer.valueOf(1)),
				listener, null);
	}

	public String[] requestCoupons(Activity activity, String option, int page, Integer type) {
		return ServiceCall.request(activity, "getCoupons",
				ServiceCall.input("type", type, "page", Integer.valueOf(page)));
	}

	public List<CouponGroup> parseCouponGroups(Activity activity, String json) {
		List<CouponGroup> groups = new ArrayList<CouponGroup>();
		try {
			// On bad JSON, the groups parsed so far are returned and the rest are dropped.
			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length(); i++) {
				groups.add(new CouponGroup(list.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groups;
	}

	/** The coupons of the groups that have the type, of one category (or all when null). */
	public List<Coupon> filterCoupons(List<CouponGroup> groups, Integer categoryId, int type) {
		List<Coupon> coupons = new ArrayList<Coupon>();
		for (int i = 0; groups != null && i < groups.size(); i++) {
			CouponGroup group = groups.get(i);
			// With a category filter, a group with no category or a different one is skipped; the
			// ids are compared by their long values.
			if (categoryId != null
					&& (group.getCategoryId() == null || group.getCategoryId().longValue() != categoryId.longValue())) {
				continue;
			}
			// Within a kept group, only coupons that list the type survive: type 12 keeps coupons
			// whose tppids include 12.
			for (Coupon coupon : group.getCoupons()) {
				if (hasType(coupon.getTppids(), type)) {
					coupons.add(coupon);
				}
			}
		}
		return coupons;
	}

	/** The coupon categories: data [{id, name, imageUrl}]. */
	public void loadCategories(Activity activity, String option, Integer type, ActionListener listener) {
		ServiceCall.async(activity, "getCouponCategories", ServiceCall.input("type", type), listener, null);
	}

	/** Keeps the counts of a promotion answer {couponCount, voucherCount}. */
	void setCounts(Context context, String json) {
		try {
			JSONObject counts = new JSONObject(json);
			// Missing counts are stored as "0"; bad JSON leaves the old counts.
			PrefsUtil.put(KEY_COUPON_COUNT, String.valueOf(counts.optInt("couponCount")), context);
			PrefsUtil.put(KEY_VOUCHER_COUNT, String.valueOf(counts.optInt("voucherCount")), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCouponCount(Context context) {
		String count = PrefsUtil.get(KEY_COUPON_COUNT, context);
		// No stored count reads as 0.
		return count == null ? 0 : Integer.parseInt(count);
	}

	public int getVoucherCount(Context context) {
		String count = PrefsUtil.get(KEY_VOUCHER_COUNT, context);
		return count == null ? 0 : Integer.parseInt(count);
	}

	public void clearCouponCount(Context context) {
		PrefsUtil.remove(KEY_COUPON_COUNT, context);
	}

	public void clearVoucherCount(Context context) {
		PrefsUtil.remove(KEY_VOUCHER_COUNT, context);
	}
}
