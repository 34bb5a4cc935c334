/*
 * Image actions for the web page. resizeImage scales a picture into a resizeimages folder under
 * the apps path and returns the root and relative path of the copy. photoToAlbum copies a photo
 * into the album folder on Cordova's thread pool and registers it there. gallery opens
 * ImageShowActivity with the caller's options. Answers carry result 0 on success and -1 on error,
 * and unknown actions go to CordovaPlugin.execute.
 */
package com.bellelor.brandkfc.cordova.plugin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;

import com.hp.smartmobile.BitmapUtil;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.SmartMobileUtilManager;
import com.bellelor.mos.atmobile.uiwidget.ImageShowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.hp.smartmobile.utils.ImageUtil;

public class YumMedia extends CordovaPlugin {
	
	public static final String COMMAND_RESIZEIMAGE = "resizeImage";
	public static final String COMMAND_PHOTOTOABUM = "photoToAlbum";
	public static final String COMMAND_GALLERY = "gallery";
	
	public static final String PARAM_path = "path";
	public static final String PARAM_width = "width";
	public static final String PARAM_height = "height";
	
	public static final String PARAM_photoFile = "photoFile";
	
	public static final String PARAM_OPTION = "option";
	
	/**
	 * Request code for the ImageShowActivity launch. The page is told of success as soon as the
	 * activity starts, not when it returns.
	 */
	private static final int REQ_CODE_GALLERY = 1001;
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if(COMMAND_RESIZEIMAGE.equalsIgnoreCase(action)){
			return resizeImage(args, callbackContext);
		}else if(COMMAND_PHOTOTOABUM.equalsIgnoreCase(action)){
			return photoToAlbum(args, callbackContext);
		}else if(COMMAND_GALLERY.equalsIgnoreCase(action)){
			return gallery(args, callbackContext);
		}else{
			return super.execute(action, args, callbackContext);
		}
	}
	
	private boolean gallery(JSONArray args, CallbackContext callbackContext){
		try {
			CordovaActivity cordovaActivity = (CordovaActivity) this.cordova.getActivity();
			String option = args.getString(0);
			
			// The option string must be a JSON object. Bad JSON throws, and the page gets the
			// error answer instead of opening the activity.
			JSONObject optionJSON = new JSONObject(option);
			
			this.cordova.setActivityResultCallback(this);
			Intent intent = new Intent(this.cordova.getActivity(), ImageShowActivity.class);
			intent.putExtra(PARAM_OPTION, optionJSON.toString());
			cordovaActivity.startActivityForResult(this, intent, REQ_CODE_GALLERY);
			
			galleryOK(callbackContext);
		} catch (Exception e) {
			e.printStackTrace();
			resultERROR(callbackContext);
		}
		return true;
	}

	private boolean resizeImage(JSONArray args, CallbackContext callbackContext) {
		try {
			CordovaActivity cordovaActivity = (CordovaActivity) this.cordova.getActivity();
			ResourceService resourceService = (ResourceService) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			ServiceInfo serviceInfo = resourceService.getServiceInfo();
			// sourceRoot ends in "/" so that sourceRoot plus the relativePath from resizeImageOK
			// names the saved file. For example, apps path "/a" gives "/a/" +
			// "resizeimages/123.jpg".
			String sourceRoot = serviceInfo.getAppsPath() + "/";
			
			String targetFolderPath = serviceInfo.getAppsPath() + "/resizeimages";

			JSONObject json = new JSONObject(args.getString(0));
			// json.get throws when the key is missing, and the cast throws when it isn't a string;
			// both land in the catch and answer with an error.
			String path = (String) json.get(PARAM_path);
			if(path!= null && !"".equals(path)){
				path = path.replace("file://", "");
			}
			
			// The casts need JSON integers. A width sent as 100.5 parses as a Double, and the
			// ClassCastException gives the error answer.
			Integer width = (Integer) json.get(PARAM_width);
			Integer height = (Integer) json.get(PARAM_height);
			
			if(path == null || width == null || height == null){
				resultERROR(callbackContext);
				return true;
			}
			// Keeps the source's extension for the new name, for example "/x/a.png" gives ".png".
			// A path with no dot gives ".jpg".
			int lastDotIndex = path.lastIndexOf(".");
			String suffix = ".jpg";
			if(lastDotIndex >= 0){
				suffix = path.substring(path.lastIndexOf("."));
			}
			
			// The name is the current time in milliseconds plus the suffix, e.g. "1234567.png".
			String targetfileName = new Date().getTime() + suffix;

			Bitmap resizeTargetImage = BitmapUtil.getScaledBitmap(path, width, height, cordovaActivity);
			// A null bitmap means the source couldn't be read or scaled, and the page gets the
			// error answer.
			if(resizeTargetImage != null){
				ImageUtil.saveBitmap(resizeTargetImage, targetFolderPath, targetfileName);
				resizeImageOK(callbackContext, sourceRoot, targetfileName);
			}else{
				resultERROR(callbackContext);
			}
			
		} catch (Exception e) {
			resultERROR(callbackContext);
			e.printStackTrace();
		}

		return true;
	}

	@SuppressLint("NewApi")
	private boolean photoToAlbum(final JSONArray args,
			final CallbackContext callbackContext) {
		
		// The service and activity are fetched on the calling thread and handed to the task. The
		// copy and the answer happen on a pool thread.
		final SmartMobileUtilManager smartMobileUtilManager = (SmartMobileUtilManager) SmartMobile.singleton().getServiceLocator().lookupService("SMARTMOBILEUTIL_MANAGER");
		
		final CordovaActivity cordovaActivity = (CordovaActivity) this.cordova.getActivity();
		
		ExecutorService threadPool = this.cordova.getThreadPool();
		threadPool.execute(new PhotoToAlbumTask(this, args, smartMobileUtilManager, cordovaActivity, callbackContext));
		
		// Returns at once; the answer is sent later by PhotoToAlbumTask.
		return true;
	}
	
	/**
	 * copy单个文件至指定目录支持中英文
	 * @param src_filename_full 原文件的路径+文件名 如D:\\src.jpj
	 * @param des_path_full 目标文件路径+文件名 D:\\target\\target.jpg
	 */
	public void copyFile(String src_filename_full, String des_path_full) {
		// Copies the bytes through a 1444-byte buffer. Any exception is printed and swallowed, so
		// callers must check the target file themselves.
		try{
			int bytesum = 0;
			File oldfile =new File(src_filename_full);
			// When the source is missing, nothing is written and no error is raised.
			if(oldfile.exists()){ //判断路径是否存在
				int byteread = 0; //读取字节
				InputStream is = new FileInputStream(src_filename_full); //读入原文件
				// FileOutputStream truncates an existing target, so a file of the same name is
				// overwritten.
				FileOutputStream fs=new FileOutputStream(des_path_full);
				byte[] buffer=new byte[1444];
				while ( (byteread = is.read(buffer)) != -1) {
					bytesum += byteread;
					fs.write(buffer, 0, byteread);
				}
				is.close();
				fs.close();
			}
		}catch(Exception e){ 
			System.out.println("复制单个文件操作出错"); 
			e.printStackTrace(); 
		} 
	}
	
	private void resizeImageOK(CallbackContext callbackContext, String sourceRoot, String relativePath){
		if(callbackContext != null){
			JSONObject resultObj = new JSONObject();
			try {
				JSONObject content = new JSONObject();
				content.put("sourceRoot", sourceRoot);
				// The folder name here must match the targetFolderPath used in resizeImage.
				content.put("relativePath", "resizeimages/" + relativePath);
				resultObj.put("content", content);
				resultObj.put("message", "");
				resultObj.put("result", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.sendPluginResult(new PluginResult(
					Status.OK, resultObj));
		}
	}
	
	/**
	 * Package-private along with resultERROR so PhotoToAlbumTask can answer through the plugin.
	 */
	final void photoToAlbumOK(CallbackContext callbackContext){
		if(callbackContext != null){
			callbackContext.sendPluginResult(new PluginResult(
					Status.OK, ClientResult.generateClientResult(0,
							new HashMap<String, Object>(), "success").toJSONObject()));
		}
	}
	
	private void galleryOK(CallbackContext callbackContext){
		if(callbackContext != null){
			callbackContext.sendPluginResult(new PluginResult(
					Status.OK, ClientResult.generateClientResult(0,
							new HashMap<String, Object>(), "success").toJSONObject()));
		}
	}
	
	final void resultERROR(CallbackContext callbackContext) {
		if(callbackContext != null){
			callbackContext.sendPluginResult(new PluginResult(
					Status.ERROR, ClientResult.generateClientResult(-1,
							new HashMap<String, Object>(), "error").toJSONObject()));
		}
	}

	/**
	 * Puts the page's photo {photoFile} into the album (a copy in the album's folder that the
	 * media scanner is told of), off the web view's thread.
	 */
	static class PhotoToAlbumTask implements Runnable {
		private final YumMedia plugin;
		private final JSONArray args;
		private final SmartMobileUtilManager manager;
		private final CordovaActivity activity;
		private final CallbackContext callbackContext;

		PhotoToAlbumTask(YumMedia plugin, JSONArray args, SmartMobileUtilManager manager,
				CordovaActivity activity, CallbackContext callbackContext) {
			this.plugin = plugin;
			this.args = args;
			this.manager = manager;
			this.activity = activity;
			this.callbackContext = callbackContext;
		}

		@Override
		public void run() {
			try {
				String photo = new JSONObject(args.getString(0)).getString(PARAM_photoFile).replace("file://", "");
				// The copy keeps the source's file name inside the album folder.
				File album = new File(manager.getAlbumPath(), new File(photo).getName());
				plugin.copyFile(photo, album.getPath());
				// Success is judged only by the target being a file after the copy, since copyFile
				// reports no errors.
				if (album.isFile()) {
					manager.addToAlbum(album.getPath(), activity);
					plugin.photoToAlbumOK(callbackContext);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after an exception or when no file exists at the target.
			plugin.resultERROR(callbackContext);
		}
	}
}
