/*
 * Supplies the request target and body for the SmartMobile file-transfer plugin it extends.
 * getDownloadUrl builds the endpoint from the resource service's server info and the app's virtual
 * directory. getDataContent returns a fixed JSON request body.
 */
package com.bellelor.brandkfc.cordova.plugin;

import com.bellelor.kfcmos3.AppProps;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.cordova.plugin.SMFileTransfer;
import com.hp.smartmobile.domain.ServerInfo;
import com.hp.smartmobile.service.ResourceService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumFileTransfer extends SMFileTransfer {

    @Override
    protected String getDownloadUrl(JSONArray args) {
        ServerInfo serverInfo = ((ResourceService) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE")).getServerInfo();

        // The port is always written, even a default one. The virtual directory is appended right
        // after it, so it needs a leading slash for the path to join. The fixed invokeStream path
        // ends the URL.
        return new StringBuilder()
                .append(serverInfo.getServerProtocal())
                .append("://")
                .append(serverInfo.getServerRoot())
                .append(":")
                .append(serverInfo.getServerPort())
                .append(AppProps.singleton().getVirtualDir())
                .append("/mas/mobile/invokeStream")
                .toString();
    }

    @Override
    protected String getDataContent(JSONArray args) throws JSONException {
        JSONObject outer = new JSONObject();
        outer.put("deviceType", "Phone");
        outer.put("language", "zh");
        outer.put("platform", "Android");
        outer.put("mobilet", "COMMON");
        outer.put("dataType", "JSON");

        JSONObject data = new JSONObject();
        JSONObject inputData = new JSONObject();
        inputData.put("imgUrl", "10");
        inputData.put("type", ".jpg");
        inputData.put("downloadType", "post");
        data.put("inputData", inputData);
        data.put("serviceName", "");
        outer.put("data", data);
        
        return outer.toString();
    }
}
