/*
 * Keeps the density and scale factors measured by the launch screens in a private preferences
 * file, and turns design dp into pixels with them so all screens size themselves alike. Each
 * getter falls back when a value was never set: to the device density for density, and to 1 for
 * the scale factors. Small shared helpers for strings, JSON keys, dates, certificate digests and
 * hex escapes use no stored state.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Screen scale factors against a 320 x 568 dp design, kept in the app's preferences by the launch
 * screens, and the small conversions and checks the screens share.
 */
public class DisplayScaler {

	private static final String PREFS = "display_scaler";

	/** The digest of the signing certificate that the app was released with is not in the tree. */
	private static final String RELEASE_CERT_DIGEST = null;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static float get(Context context, String key, float unset) {
		return prefs(context).getFloat(key, unset);
	}

	private static void set(Context context, String key, float value) {
		// commit writes at once, so a size computed right after a setter already uses the new
		// value.
		prefs(context).edit().putFloat(key, value).commit();
	}

	public static void setDensity(float density, Context context) {
		set(context, "density", density);
	}

	/** Display width in dp / 320, for the sizes of sizePx. */
	public static void setWidthScale(float scale, Context context) {
		set(context, "widthScale", scale);
	}

	/** Display width in dp / 320, for getScale. */
	public static void setLayoutScale(float scale, Context context) {
		set(context, "layoutScale", scale);
	}

	/** Display height in dp / 568, for vertical margins. */
	public static void setHeightScale(float scale, Context context) {
		set(context, "heightScale", scale);
	}

	private static float density(Context context) {
		// The stored density wins over the current display's density; pxToDp below always uses the
		// display's.
		return get(context, "density", context.getResources().getDisplayMetrics().density);
	}

	/** Pixels per design dp: the density times the layout scale. */
	public static float getScale(Context context) {
		// A density of 3 and a layout scale of 1.125 (a 360 dp wide display) give 3.375 pixels per
		// design dp.
		return density(context) * get(context, "layoutScale", 1f);
	}

	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static int dipToPx(float dp, Context context) {
		return Math.round(dp * density(context));
	}

	/** A size of the design in pixels (width scale). */
	public static int sizePx(int dp, Context context) {
		// 100 design dp at density 2 with a width scale of 1.125 give 225 pixels.
		return Math.round(dp * density(context) * get(context, "widthScale", 1f));
	}

	/** A vertical margin of the design in pixels (height scale). */
	public static int marginPx(int dp, Context context) {
		return Math.round(dp * density(context) * get(context, "heightScale", 1f));
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The system dimension is looked up by name and is 0 when the platform doesn't define it.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean hasKey(JSONObject json, String key) {
		// A key whose value is JSON null counts as absent.
		return json != null && json.has(key) && !json.isNull(key);
	}

	/** Epoch milliseconds as yyyy-MM-dd. */
	public static String formatDate(Long time) {
		// Uses the default locale and time zone; a null time throws.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time.longValue()));
	}

	/**
	 * Compares the digest of the signing certificate with the release one. That one is not
	 * known, so no certificate passes.
	 */
	public static boolean checkSignature(byte[] cert, String algorithm) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(cert)) {
				// Each byte is masked and written as two lowercase hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return RELEASE_CERT_DIGEST != null && RELEASE_CERT_DIGEST.equalsIgnoreCase(hex.toString());
		} catch (Exception e) {
			return false;
		}
	}

	/** Replaces each match of regex, whose group 1 is two hex digits, with that character: %41 gives A. */
	public static String unescape(String regex, String value) {
		Matcher m = Pattern.compile(regex).matcher(value);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String c;
			try {
				c = String.valueOf((char) Integer.parseInt(m.group(1), 16));
			} catch (NumberFormatException e) {
				// If group 1 is not hex, or took no part in the match, the match stays as it was.
				c = m.group();
			}
			// quoteReplacement makes a decoded $ or backslash literal instead of a group
			// reference.
			m.appendReplacement(out, Matcher.quoteReplacement(c));
		}
		m.appendTail(out);
		return out.toString();
	}
}
