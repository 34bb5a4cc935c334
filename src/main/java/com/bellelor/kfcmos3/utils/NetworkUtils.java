/*
 * Asks ConnectivityManager for the active network and returns its integer type constant, for
 * example ConnectivityManager.TYPE_WIFI or TYPE_MOBILE.
 */
package com.bellelor.kfcmos3.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
	private static final String TAG = NetworkUtils.class.getSimpleName();
	/**
	 * 根据ConnectionManager获取系统当前可用网络类型，无可用网络时返回-1
	 */
	public static int getNetworkType(Context context)
	{
		int netType = -1;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null)
			{
				netType = info.getType();
			}
		}
		return netType;
	}
}
