/*
 * Supplies the server address and request body that the SMFileTransfer base class uses for
 * downloads. It points the base class at the invokeStream endpoint and wraps the JavaScript
 * options in a fixed request envelope.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.cordova.plugin.SMFileTransfer;
import com.hp.smartmobile.domain.ServerInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.bellelor.kfcmos3.AppProps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumFileTransfer extends SMFileTransfer {
	@Override
	protected String getDownloadUrl(JSONArray args) throws JSONException {
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("RESOURCE_SERVICE");
		
		ServerInfo serverInfo = resMgr.getServerInfo();
		return serverInfo.getServerProtocal() + "://"
				+ serverInfo.getServerRoot() + ":" + serverInfo.getServerPort()
				+ AppProps.singleton().getVirtualDir() + "/mas/mobile/invokeStream";
	}

	@Override
	protected String getDataContent(JSONArray args) throws JSONException {
		JSONObject opts = args.getJSONObject(0);

		// All four options are required; getString throws JSONException when one is missing. The
		// id is sent under the name imgUrl.
		String imgId = opts.getString("id");
		String type = opts.getString("type");
		String serviceName = opts.getString("serviceName");
		String downloadType = opts.getString("downloadType");
		
		JSONObject jsonObj = new JSONObject();
		// The envelope fields are constant; only the data part depends on the options.
		jsonObj.put("deviceType", "Phone");
		jsonObj.put("language", "zh");
		jsonObj.put("platform", "Android");
		jsonObj.put("mobilet", "COMMON");
		jsonObj.put("dataType", "JSON");
		
		JSONObject data = new JSONObject();
		JSONObject inputData = new JSONObject();
		inputData.put("imgUrl", imgId);
		inputData.put("type", type);
		inputData.put("downloadType", downloadType);
		data.put("inputData", inputData);
		data.put("serviceName", serviceName);
		
		jsonObj.put("data", data);

		return jsonObj.toString();
	}
}
