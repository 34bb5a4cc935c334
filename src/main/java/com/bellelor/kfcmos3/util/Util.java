/*
 * Gathers static helpers: hex conversion between byte arrays and strings, a fixed locale code, two
 * device identifiers cached in memory and in the private "application_settings" preferences, and a
 * two-way lookup between file extensions and MIME content types. Both identifier getters resolve
 * in the same order: static field, stored preference, a system-service value, then a random UUID.
 * They write back only when the stored value was blank, so later launches return the same value.
 * Both content type lookups read one static map that is filled when the class loads.
 */
package com.bellelor.kfcmos3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class Util {
    /**
     * Holds the resolved token once getDeviceToken has run; null means not yet resolved, and the
     * code never clears it.
     */
    private static String deviceToken;
    private static String macAddress;

    /**
     * Writes each byte as exactly two lowercase hex digits, so the result is twice buf.length
     * long; for example {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String asHex(byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // Masking maps negative bytes to 0..255, and values under 16 would print as one digit,
            // so a leading zero keeps every byte two characters wide: 10 gives "a", padded to
            // "0a".
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strbuf.toString();
    }

    /**
     * Reads the string two characters at a time; an odd last character is dropped because len
     * rounds down, so "0aff1" yields two bytes, and a non-hex pair makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static byte[] parseHex(String input) {
        int len = input.length() / 2;
        byte[] re = new byte[len];

        for (int i = 0; i < len; i++) {
            int val = Integer.parseInt(input.substring(i * 2, i * 2 + 2), 16);
            // The cast wraps 128..255 to negative bytes, e.g. "ff" becomes -1, which asHex masks
            // back to "ff".
            re[i] = (byte) val;
        }

        return re;
    }

    /**
     * 返回语言代码（固定为 zh-cn）
     */
    public static String getOSLocate() {
        return "zh-cn";
    }

    public static String getDeviceToken(Context context) {
        if (deviceToken == null) {
            SharedPreferences pref = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);

            deviceToken = pref.getString("deviceToken", "");
            // Trimming makes a whitespace-only stored value count as empty, which moves resolution
            // on to the telephony id.
            if (deviceToken != null)
                deviceToken = deviceToken.trim();
            if (TextUtils.isEmpty(deviceToken)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceToken = telephonyManager.getDeviceId();
                if (deviceToken != null)
                    deviceToken = deviceToken.trim();
                // A null or blank device id falls back to a random UUID string.
                if (TextUtils.isEmpty(deviceToken))
                    deviceToken = UUID.randomUUID().toString();

                // Saving here makes a random fallback stable; without it each new process would
                // produce a different token. commit() writes synchronously.
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("deviceToken", deviceToken);
                edit.commit();
            }
        }
        return deviceToken;
    }

    public static String getLocalMacAddress(Context context) {
        if (macAddress == null) {
            SharedPreferences pref = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);

            macAddress = pref.getString("macAddress", "");
            if (macAddress != null)
                macAddress = macAddress.trim();
            if (TextUtils.isEmpty(macAddress)) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                // When there is no connection info, macAddress still holds the empty string read
                // from preferences, so the checks below replace it with a UUID.
                if (info != null)
                    macAddress = info.getMacAddress();

                if (macAddress != null)
                    macAddress = macAddress.trim();
                if (TextUtils.isEmpty(macAddress))
                    macAddress = UUID.randomUUID().toString();

                SharedPreferences.Editor edit = pref.edit();
                edit.putString("macAddress", macAddress);
                edit.commit();
            }
        }

        return macAddress;
    }

    /**
     * Defines a mapping from contentType to extension.
     *
     * @return extension. If contentType doesn't exist, null will be returned.
     */
    public static String getExtensionByContentType(String contentType) {
        // Searches the values one by one, ignoring case. Several extensions share one type (jpe
        // and jpeg both map to image/jpeg), so which extension comes back depends on HashMap
        // iteration order. A null contentType matches nothing and returns null.
        Set<String> keys = CONTENT_TYPE_MAP.keySet();
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            String value = CONTENT_TYPE_MAP.get(key);
            if (value.equalsIgnoreCase(contentType)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Defines a mapping from extension to contentType.
     *
     * @return contentType. If extension doesn't exist, null will be returned.
     */
    public static String getContentTypeByExtension(String extension) {
        // The key must match exactly, including case, with no leading dot: "png" returns
        // "image/png" but "PNG" or ".png" return null.
        return CONTENT_TYPE_MAP.get(extension);
    }

    /**
     * Need to update the contentType with its mapping extension.
     */
    public static final HashMap<String, String> CONTENT_TYPE_MAP = new HashMap<String, String>();

    static {
        // Keys are lowercase extensions; the map is public and mutable, so entries added elsewhere
        // also affect both lookups.
        CONTENT_TYPE_MAP.put("avi", "video/x-msvideo");
        CONTENT_TYPE_MAP.put("bmp", "image/bmp");
        CONTENT_TYPE_MAP.put("gif", "image/gif");
        CONTENT_TYPE_MAP.put("jpe", "image/jpeg");
        CONTENT_TYPE_MAP.put("jpeg", "image/jpeg");
        CONTENT_TYPE_MAP.put("mov", "video/quicktime");
        CONTENT_TYPE_MAP.put("mp2", "audio/mpeg");
        CONTENT_TYPE_MAP.put("mp3", "audio/mpeg");
        CONTENT_TYPE_MAP.put("mp4", "video/mp4");
        CONTENT_TYPE_MAP.put("mpe", "video/mpeg");
        CONTENT_TYPE_MAP.put("mpeg", "video/mpeg");
        CONTENT_TYPE_MAP.put("mpg", "video/mpeg");
        CONTENT_TYPE_MAP.put("mpga", "audio/mpeg");
        CONTENT_TYPE_MAP.put("pbm", "image/x-portable-bitmap");
        CONTENT_TYPE_MAP.put("pcm", "audio/x-pcm"); // Is this the best mapping?
        CONTENT_TYPE_MAP.put("pct", "image/pict");
        CONTENT_TYPE_MAP.put("pgm", "image/x-portable-graymap");
        CONTENT_TYPE_MAP.put("pic", "image/pict");
        CONTENT_TYPE_MAP.put("pict", "image/pict");
        CONTENT_TYPE_MAP.put("png", "image/png");
        CONTENT_TYPE_MAP.put("pnm", "image/x-portable-anymap");
        CONTENT_TYPE_MAP.put("pnt", "image/x-macpaint");
        CONTENT_TYPE_MAP.put("pntg", "image/x-macpaint");
        CONTENT_TYPE_MAP.put("ppm", "image/x-portable-pixmap");
        CONTENT_TYPE_MAP.put("qt", "video/quicktime");
        CONTENT_TYPE_MAP.put("ra", "audio/x-pn-realaudio");
        CONTENT_TYPE_MAP.put("ram", "audio/x-pn-realaudio");
        CONTENT_TYPE_MAP.put("ras", "image/x-cmu-raster");
        CONTENT_TYPE_MAP.put("snd", "audio/basic");
        CONTENT_TYPE_MAP.put("txt", "text/plain");
        CONTENT_TYPE_MAP.put("tif", "image/tiff");
        CONTENT_TYPE_MAP.put("tiff", "image/tiff");
        CONTENT_TYPE_MAP.put("wav", "audio/x-wav");
        CONTENT_TYPE_MAP.put("wbmp", "image/vnd.wap.wbmp");
        CONTENT_TYPE_MAP.put("pdf", "application/pdf");
        CONTENT_TYPE_MAP.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        CONTENT_TYPE_MAP.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        CONTENT_TYPE_MAP.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        CONTENT_TYPE_MAP.put("doc", "application/msword");
        CONTENT_TYPE_MAP.put("xls", "application/vnd.ms-excel");
        CONTENT_TYPE_MAP.put("ppt", "application/vnd.ms-powerpoint");
        // Because rar maps to the generic octet-stream type,
        // getExtensionByContentType("application/octet-stream") returns "rar".
        CONTENT_TYPE_MAP.put("rar", "application/octet-stream");
    }

}
