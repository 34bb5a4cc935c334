/*
 * Declares UI helpers for toasts, busy dialogs, selection lists, popup menus, search lists and the
 * startVuforia scan. Methods that finish later report through a UIManagerCallBack or a
 * DialogInterface listener instead of returning a value. Dialog and toast methods take the Context
 * or Activity to show on.
 */
package com.hp.smartmobile.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONArray;

public interface IUIManager {
	
	/**
	 * Shared key names, so callers and implementations use the same strings.
	 */
	public static final String KEY_VUFORIA_INFO = "vuforiaInfo";
	
	
	public static final String KEY_TARGET_ID = "targetId";
	
	/**
	 * 混合应用扫描功能开启
	 */
	public void startVuforia (Context context, String vuforiaParam, UIManagerCallBack callback);
	
	/**
	 * 搜索列表框<br>
	 * 【注】参照showComboBox方法，callback中返回索引
	 */
	public void searchlist (Context context, String title, JSONArray items, UIManagerCallBack callback);
	
	/**
	 * Reports the chosen item through a DialogInterface.OnClickListener, unlike searchlist and
	 * startVuforia, which use UIManagerCallBack.
	 */
	public void showPopupMenu (Activity activity, String title, JSONArray items, DialogInterface.OnClickListener onClickListener);
	
	/**
	 * 显示toast
	 */
	public void showInstantMessage(Context context, String text, long defaultDialogShowingTime);
	
	/**
	 * 显示忙对话框
	 */
	public void showBusyDialog(Context context, String message, DialogInterface.OnCancelListener cancelListener);
	
	/**
	 * 停止忙对话框
	 */
	public void stopBusyDialog(Context context);
	
	/**
	 * 显示选择列表
	 */
	public void showComboBox(Activity activity, String title, JSONArray items, int selectedIndex, DialogInterface.OnClickListener onClickListener,
							 boolean cancelable, DialogInterface.OnCancelListener mListener);
	
	/**
	 * Result callback whose success and failure both carry an untyped Object result.
	 */
	public interface UIManagerCallBack {
		/**
		 * 成功
		 * @param result
		 */
		public void ecSuccess(Object result);
		
		/**
		 * 失败
		 * @param result
		 */
		public void ecFail(Object result);
	}
}
