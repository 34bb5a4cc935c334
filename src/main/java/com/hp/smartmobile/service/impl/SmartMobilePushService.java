/*
 * Wires MQTT push into the service framework and records outgoing push events locally. start, stop
 * and reconnect hand the server URI and the subclass-supplied client id, topics, QoS values and
 * credentials to MqttPushService, using the raw Android context. sendPushMessage stores a new
 * event through a lazily built PushEventDao, then broadcasts that event's uuid one second later on
 * the main thread. getCurrentPush and clearPushMessage read from and remove through the same DAO
 * instance.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.push.PushEvent;
import com.hp.smartmobile.push.dao.PushEventDao;
import com.hp.smartmobile.push.dao.PushSerivceStorageHelper;
import com.hp.smartmobile.service.IPushService;
import com.hp.smartmobile.service.SmartMobileService;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the connection details through the abstract getters; the framework calls
 * onCreate, which reports readiness to the initialization listener.
 */
public abstract class SmartMobilePushService extends SmartMobileService
        implements IPushService {
    private static final String TAG = "SmartMobilePushService";
    public final static String INTENT_ACTION_DEALPUSH = "com.hp.smartmobile.service.impl.DEAL_PUSH";
    public static final String PUSH_MESSAGE_UUID = "PUSH_MESSAGE_UUID";
    /**
     * Tied to the main looper, so the delayed broadcast in sendPushMessage runs on the UI thread
     * whichever thread queued it.
     */
    private Handler hanlder = new Handler(Looper.getMainLooper());
    private SmartMobileSettings settings;

    public SmartMobilePushService(IContextable smartMobile, SmartMobileSettings settings) {
        super(smartMobile);
        this.settings = settings;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // A null listener is skipped, so a service created without one starts silently.
        OnStatusChangeListener listener = getInitializtionListener();
        if (listener != null) {
            listener.onReady(this);
        }
    }

    protected String getServerURI() {
        String host = settings.getPushHost();
        int port = settings.getPushPort();

        return "tcp://" + host + ":" + port;
    }

    @Override
    public void start() {
        Context appContext = (Context) this.getContext().getRawContext();
        // The topic and QoS arrays go through unchanged, so they must be index-aligned: QoS at
        // index i applies to topic i.
        MqttPushService.startPush(appContext, getClientId(),
                getServerURI(), getTopic(), getQos(), getUserName(),
                getPassword());
    }

    @Override
    public void stop() {
        Context appContext = (Context) this.getContext().getRawContext();
        MqttPushService.stopPush(appContext);
    }

    public void reconnect() {
        Context appContext = (Context) this.getContext().getRawContext();
        MqttPushService.reconnect(appContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static Logger getLogger() {
        return Logger.getLogger(TAG);
    }

    /**
     * subscribe topic.
     */
    protected abstract String[] getTopic();

    /**
     * Set the username to connect to the MQTT.
     */
    protected abstract String getUserName();

    /**
     * Set the password to connect to the MQTT.
     */
    protected abstract String getPassword();

    /**
     * set the qos which you want to use, the value should equal with the array
     * size of topic.
     */
    protected abstract int[] getQos();

    /**
     * get different device id.
     *
     * @return the unique id.
     */
    protected abstract String getClientId();

    private PushMessenger pushMessenger;
    private PushRegister pushRegister;
    private PushSchedulerStrategy pushSchedulerStrategy;
    /**
     * Left null until getPushMessageDao first needs it, and shared by every later insert, query
     * and remove.
     */
    private PushEventDao pushEventDao;


    public PushMessenger getPushMessenger() {
        return pushMessenger;
    }

    public void setPushMessenger(PushMessenger pushMessenger) {
        this.pushMessenger = pushMessenger;
    }

    public PushRegister getPushRegister() {
        return pushRegister;
    }

    public void setPushRegister(PushRegister pushRegister) {
        this.pushRegister = pushRegister;
    }

    public PushSchedulerStrategy getPushSchedulerStrategy() {
        return pushSchedulerStrategy;
    }

    public void setPushSchedulerStrategy(
            PushSchedulerStrategy pushSchedulerStrategy) {
        this.pushSchedulerStrategy = pushSchedulerStrategy;
    }


    @Override
    public void sendPushMessage(String eventType, String alert, String data,
                                String appId) {
        // The event is inserted before the broadcast is queued, so a receiver that looks it up by
        // uuid finds it stored.
        final PushEvent message = createOnGoingMessage(eventType, alert, data, appId);
        // Read after the insert and captured for the delayed runnable; the broadcast carries only
        // this uuid, not the event's fields.
        final String muuid = message.getUuid();
        final Context context = (Context) getContext().getRawContext();
        hanlder.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(INTENT_ACTION_DEALPUSH);
                i.putExtra(PUSH_MESSAGE_UUID, muuid);
                // Ordered, with no receiver permission, so receivers for the action run one at a
                // time in priority order.
                context.sendOrderedBroadcast(i, null);
            }
        }, 1000);
    }

    private PushEvent createOnGoingMessage(String eventType, String alert,
                                           String data, String appId) {
        PushEvent message = new PushEvent();
        message.setAlert(alert);
        message.setCreateTime(new Date());
        message.setType(eventType);
        message.setData(data);
        message.setAppId(appId);
        // Status 1 marks the event as ongoing at creation.
        message.setStatus(1);

        PushEventDao dao = getPushMessageDao();
        dao.insert(message);
        return message;
    }

    @Override
    public PushEvent getCurrentPush() {
        PushEventDao dao = getPushMessageDao();
        return dao.getLatestOnGoingPushMessage();
    }

    @Override
    public void clearPushMessage(PushEvent push) {
        // A null event is ignored rather than passed to the DAO.
        if (push != null) {
            PushEventDao dao = getPushMessageDao();
            dao.remove(push);
        }
    }

    private PushEventDao getPushMessageDao() {
        // Lazy and unsynchronized; the first caller builds the helper over storage named
        // "push_event" with the raw context.
        if (pushEventDao == null) {
            Context context = (Context) this.getContext().getRawContext();
            pushEventDao = new PushEventDao(new PushSerivceStorageHelper(
                    context, "push_event",
                    1));
        }
        return pushEventDao;
    }
}
