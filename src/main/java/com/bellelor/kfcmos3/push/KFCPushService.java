/*
 * Configures the framework push service for this app. After the base onCreate runs, it installs a
 * Mos3MqttPushMessenger pointed at the fetch-message URL from AppProps, a Mos3PushRegister and a
 * Mos3PushSchedulerStrategy, so these are in place once creation finishes. The other overrides
 * supply the connection details: a per-device client id, a single topic at QoS 0, and fixed user
 * credentials.
 */
package com.bellelor.kfcmos3.push;

import android.content.Context;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.impl.MqttPushMessenger;
import com.hp.smartmobile.service.impl.SmartMobilePushService;
import com.bellelor.kfcmos3.AppProps;

public class KFCPushService extends SmartMobilePushService {

    /**
     * getTopic and getQos return these same array instances, so index 0 of each pairs the one
     * topic with QoS 0, and a caller that changes an element changes it for every later call.
     */
    private String[] topics = new String[] { "KFC"};
    private int[] qoss = new int[] {0};

    public KFCPushService(IContextable context, SmartMobileSettings config) {
        super(context, config);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        Context ctx = (Context) this.getContext().getRawContext();

        MqttPushMessenger mpm = new Mos3MqttPushMessenger(ctx);
        mpm.setPullUrl(AppProps.singleton().getFetchMessageUrl());
        this.setPushMessenger(mpm);
        this.setPushRegister(new Mos3PushRegister(ctx));
        this.setPushSchedulerStrategy(new Mos3PushSchedulerStrategy());
    }

    @Override
    protected String getClientId() {
        // Reads the device id from the resource service and adds a fixed prefix, so each device
        // gets a client id of its own.
        IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator()
                .lookupService("RESOURCE_SERVICE");
        ContainerInfo cinfo = resMgr.getContainerInfo();
        return "kfc_" + cinfo.getDeviceId();
    }

    @Override
    protected String[] getTopic() {
        return topics;
    }

    @Override
    protected int[] getQos() {
        return qoss;
    }

    @Override
    protected String getUserName() {
        return "submessage";
    }

    @Override
    protected String getPassword() {
        return "YOUR_MQTT_PASSWORD";
    }

}
