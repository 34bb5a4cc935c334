/*
 * Runs an Android background service that keeps an MQTT connection open for push messages. Callers
 * send it intents through the static helpers, and onStartCommand turns each action into a
 * PushScheduler call, first saving or clearing the start settings in STORAGE_SERVICE.
 * connectPushServer reads curPrefers and the shared mqttClient, moves state from ST_STOP to
 * ST_CONNECTING, connects, and then subscribes to the stored topics. Subscription success,
 * incoming messages and retries go as Message objects to serviceHandler, which runs on its own
 * background HandlerThread. Failures reach the one-shot start and retry listeners through
 * uiHandler, and a lost connection is rescheduled through the AlarmRestarter.
 */
package com.hp.smartmobile.service.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.IStorageManager;

import org.apache.log4j.Logger;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttPushService extends Service {

    /**
     * Intent actions understood by onStartCommand; each is passed to the PushScheduler under the
     * same name. An intent with any other action only gets the START_STICKY return.
     */
    public static final String ACT_START = "com.hp.smartmobile.service.impl.MqttPushService.ACT_START";
    public static final String ACT_STOP = "com.hp.smartmobile.service.impl.MqttPushService.ACT_STOP";
    public static final String ACT_RECONNECT = "com.hp.smartmobile.service.impl.MqttPushService.ACT_RECONNECT";
    public static final String ACT_DISCONNECT = "com.hp.smartmobile.service.impl.MqttPushService.ACT_DISCONNECT";
    /**
     * Extra keys written by startPush and read back by parsePrefersFromBundle. Client id, server
     * URI, topics and QoS values are required; user name and password may be absent.
     */
    public static final String EXTRA_CLIENT_ID = "com.hp.smartmobile.service.impl.MqttPushService.EXTRA_CLIENT_ID";
    public static final String EXTRA_SERVER_URI = "com.hp.smartmobile.service.impl.MqttPushService.EXTRA_SERVER_URI";
    public static final String EXTRA_TOPICS = "com.hp.smartmobile.service.impl.MqttPushService.EXTRA_TOPICS";
    public static final String EXTRA_QOSS = "com.hp.smartmobile.service.impl.MqttPushService.EXTRA_QOSS";
    public static final String EXTRA_USER_NAME = "com.hp.smartmobile.service.impl.MqttPushService.EXTRA_USER_NAME";
    public static final String EXTRA_PASSWORD = "com.hp.smartmobile.service.impl.MqttPushService.EXTRA_PASSWORD";
    private static final String TAG = "MqttPushService";
    /**
     * Passed to MqttConnectOptions.setConnectionTimeout, which takes seconds.
     */
    private static final int CONNECTION_TIMEOUT_SEC = 20;
    /**
     * 重连间隔。
     */
    final static int RETRY_INTERVAL = 1000 * 60;
    final static int NETWORK_CONNECT_DELAY = 30 * 1000;

    /**
     * 关系到服务中各个消息的定义
     */
    static final int MSG_START = 1;
    static final int MSG_STOP = 2;
    static final int MSG_RETRY = 3;
    static final int MSG_REGISTER = 4;
    static final int MSG_DISPATCH = 5;

    /**
     * Values of state. connectPushServer starts a connection only from ST_STOP, and each failure
     * path inside it, as well as connectionLost, sets state back to ST_STOP.
     */
    final static int ST_STOP = 0;
    final static int ST_CONNECTING = 1;
    final static int ST_CONNECTED = 2;
    /**
     * 当前推送服务的状态
     */
    int state = ST_STOP;

    /**
     * Schedules reconnect attempts after a lost connection. Its average retry delay also sets the
     * MQTT keep-alive.
     */
    AlarmRestarter restarter;
    /**
     * Shared MQTT client. connectPushServer needs it to be non-null, and clearConnection
     * disconnects it and sets it to null.
     */
    MqttAndroidClient mqttClient;

    /**
     * Settings used to connect and subscribe. restorePushPreference fills them on a system restart
     * or a start without extras, and clearPushPreference turns off their isON flag.
     */
    PushPrefers curPrefers = new PushPrefers();

    private PushScheduler pushScheduler;

    private PushMessenger pushMessenger;

    private PushRegister pushRegister;

    private HandlerThread serviceThread;

    /**
     * Created in onCreate on serviceThread's looper, so MSG_REGISTER, MSG_RETRY and MSG_DISPATCH
     * are handled off the main thread.
     */
    MqttPushServiceHandler serviceHandler;

    /**
     * A single callback instance, attached to the client on every connect attempt.
     */
    private MqttCallback pushCallback = new MqttPushCallback();

    /**
     * 推送start方法触发的异步操作结果的listener。
     */
    PushStartListener pushStartListener;
    /**
     * retry操作异步回调listener
     */
    PushRetryListener retryListener;

    /**
     * 从界面线程回调的handler
     */
    Handler uiHandler = new Handler();

    /**
     * Returning null means the service cannot be bound; it is driven only through startService
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Packs the connection settings into an explicit ACT_START intent; onStartCommand checks them,
     * saves them and schedules the start. topics and qoss are parallel arrays, with qoss[i] the
     * QoS for topics[i], as paho's array subscribe expects.
     */
    public static void startPush(Context context, String clientId,
                                 String serverUri, String[] topics, int[] qoss, String userName, String password) {
        Intent i = new Intent(context, MqttPushService.class);
        i.setAction(ACT_START);
        i.putExtra(EXTRA_CLIENT_ID, clientId);
        i.putExtra(EXTRA_SERVER_URI, serverUri);
        i.putExtra(EXTRA_TOPICS, topics);
        i.putExtra(EXTRA_QOSS, qoss);
        i.putExtra(EXTRA_USER_NAME, userName);
        i.putExtra(EXTRA_PASSWORD, password);
        context.startService(i);
    }

    /**
     * Sends ACT_START with no extras, so onStartCommand finds getExtras() null and starts from the
     * settings last saved in storage.
     */
    public static void restartPush(Context context) {
        Intent i = new Intent(context, MqttPushService.class);
        i.setAction(ACT_START);
        context.startService(i);
    }

    /**
     * onStartCommand clears the stored on flag before scheduling ACT_STOP. A later restartPush or
     * system restart therefore restores isON as false.
     */
    public static void stopPush(Context context) {
        Intent i = new Intent(context, MqttPushService.class);
        i.setAction(ACT_STOP);
        context.startService(i);
    }

    /**
     * Unlike stopPush, leaves the stored settings as they are and only schedules the action.
     */
    public static void disconnect(Context context) {
        Intent i = new Intent(context, MqttPushService.class);
        i.setAction(ACT_DISCONNECT);
        context.startService(i);
    }

    /**
     * Leaves the stored settings as they are and only schedules ACT_RECONNECT.
     */
    public static void reconnect(Context context) {
        Intent i = new Intent(context, MqttPushService.class);
        i.setAction(ACT_RECONNECT);
        context.startService(i);
    }


    /**
     * Builds the background thread and its handler before anything can send them messages. It then
     * takes the messenger and register from the PUSH_SERVICE found through the service locator.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        serviceThread = new HandlerThread("MqttPushService",
                Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        serviceHandler = new MqttPushServiceHandler(serviceThread.getLooper(),
                this);
        restarter = new AlarmRestarter(this);
        SmartMobilePushService pushSvr = (SmartMobilePushService) SmartMobile
                .singleton().getServiceLocator().lookupService("PUSH_SERVICE");
        // If PUSH_SERVICE is not found, the scheduler, messenger and register all stay null. The
        // null checks in this class then skip every call on them, so intents are accepted but
        // nothing is scheduled.
        if (pushSvr != null) {
            this.setPushMessenger(pushSvr.getPushMessenger());
            // copy push scheduler strategy
            PushScheduler psd = new PushScheduler(this);
            psd.setStrategy(pushSvr.getPushSchedulerStrategy());
            // The messenger and register are the objects PUSH_SERVICE returns, but the scheduler
            // is a new instance bound to this service.
            this.setPushScheduler(psd);
            this.setPushRegister(pushSvr.getPushRegister());
        }
        getLogger().debug("Create MqttPush Service.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android redelivers a START_STICKY service with a null intent after its process was
        // killed. The saved settings are loaded into curPrefers, and a start with null prefs is
        // scheduled whatever isON was restored as.
        if (intent == null) {
            getLogger().debug("Push service is killed by system, restart it now.");
            this.restorePushPreference(curPrefers);
            if (getPushScheduler() != null)
                getPushScheduler().schedule(ACT_START, null);
            return START_STICKY;
        }
        String action = intent.getAction();
        if (action.equals(ACT_START)) {
            Bundle extras = intent.getExtras();
            // No extras means the intent came from restartPush; this takes the same path as the
            // system restart above.
            if (extras == null) {
                this.restorePushPreference(curPrefers);
                if (getPushScheduler() != null)
                    getPushScheduler().schedule(ACT_START, null);
            } else {
                // parse client,topics, qoss, serverUri
                PushPrefers prefers = new PushPrefers();
                // Invalid extras are dropped: an error is logged, and nothing is saved or
                // scheduled.
                if (parsePrefersFromBundle(extras, prefers)) {
                    // Saved before scheduling, so the settings survive a kill and come back on the
                    // null-intent path.
                    savePushPreference(prefers);
                    if (getPushScheduler() != null)
                        getPushScheduler().schedule(ACT_START, prefers);
                }
            }
        } else if (action.equals(ACT_STOP)) {
            this.clearPushPreference();
            if (getPushScheduler() != null)
                getPushScheduler().schedule(ACT_STOP, null);
        } else if (action.equals(ACT_RECONNECT)) {
            if (getPushScheduler() != null)
                getPushScheduler().schedule(ACT_RECONNECT, null);
        } else if (action.equals(ACT_DISCONNECT)) {
            if ((getPushScheduler() != null))
                getPushScheduler().schedule(ACT_DISCONNECT, null);
        }
        // START_STICKY asks Android to recreate the service after a kill, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    private void clearPushPreference() {
        // Only the flag changes. The other stored fields stay as they are, even when this service
        // has not loaded them into curPrefers.
        curPrefers.isON = false;
        ((IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE"))
                .setProperty("MQTT_PUSH_IS_ON", Boolean.toString(false));
    }

    @Override
    public void onDestroy() {
        this.clearAll();
        super.onDestroy();
    }

    /**
     * The service thread is quit first, which discards messages still queued to serviceHandler.
     * The helpers are cleared next, and the MQTT connection is torn down last.
     */
    private void clearAll() {
        serviceThread.quit();
        restarter.clear();
        if (getPushScheduler() != null) getPushScheduler().clear();
        if (getPushMessenger() != null) getPushMessenger().clear();
        if (getPushRegister() != null) getPushRegister().clear();
        clearConnection();
    }

    /**
     * Checks the required fields in this order: client id, server URI, topics, QoS, and stops at
     * the first null. prefers is written only once all four are present, so a false return leaves
     * it untouched. User name and password are copied even when null.
     */
    private boolean parsePrefersFromBundle(Bundle bundle, PushPrefers prefers) {
        boolean ok = true;
        String clientId = bundle.getString(EXTRA_CLIENT_ID);
        String uri = bundle.getString(EXTRA_SERVER_URI);
        String[] topics = bundle.getStringArray(EXTRA_TOPICS);
        int[] qoss = bundle.getIntArray(EXTRA_QOSS);
        String userName = bundle.getString(EXTRA_USER_NAME);
        String password = bundle.getString(EXTRA_PASSWORD);
        if (clientId == null) {
            getLogger().error("Client id is null");
            return false;
        } else if (uri == null) {
            getLogger().error("Server uri is null");
            return false;
        } else if (topics == null) {
            getLogger().error("topics is null");
            return false;
        } else if (qoss == null) {
            getLogger().error("qoss is null");
            return false;
        }
        prefers.clientId = clientId;
        prefers.qoss = qoss;
        prefers.topics = topics;
        prefers.serverURI = uri;
        prefers.isON = true;
        prefers.userName = userName;
        prefers.password = password;
        return ok;
    }

    /**
     * Writes one property per field under the MQTT_PUSH_ keys that restorePushPreference reads
     * back. Arrays are stored as comma-joined strings: topics {"news","alerts"} becomes
     * "news,alerts" and qoss {1,0} becomes "1,0".
     */
    private void savePushPreference(PushPrefers prefers) {
        IStorageManager storageSvr = (IStorageManager) SmartMobile.singleton()
                .getServiceLocator().lookupService(
                        "STORAGE_SERVICE");
        storageSvr.setProperty("MQTT_PUSH_IS_ON",
                Boolean.toString(prefers.isON));
        storageSvr.setProperty("MQTT_PUSH_CLIENT_ID", prefers.clientId);
        storageSvr.setProperty("MQTT_PUSH_SERVER_URI", prefers.serverURI);
        storageSvr.setProperty("MQTT_PUSH_TOPICS",
                toTopicsStr(prefers.topics));
        storageSvr
                .setProperty("MQTT_PUSH_QOSS", toQossStr(prefers.qoss));
        storageSvr.setProperty("MQTT_PUSH_USER_NAME", prefers.userName);
        storageSvr.setProperty("MQTT_PUSH_PASSWORD", prefers.password);
    }

    /**
     * Reads the fields only when isON, from storage or already set, is true. If MQTT_PUSH_IS_ON is
     * absent, prefers.isON keeps its current value, which is false for a new PushPrefers.
     */
    private void restorePushPreference(PushPrefers prefers) {
        IStorageManager storageSvr = (IStorageManager) SmartMobile.singleton().getServiceLocator()
                .lookupService("STORAGE_SERVICE");
        if (storageSvr != null) {
            String isON = storageSvr.getProperty("MQTT_PUSH_IS_ON");
            if (isON != null) {
                prefers.isON = Boolean.parseBoolean(isON);
            }
            // Each missing required key logs an error and sets isON to false, but the remaining
            // keys are still read, so any field found stays filled in prefers.
            if (prefers.isON) {
                String clientId = storageSvr.getProperty("MQTT_PUSH_CLIENT_ID");
                if (clientId == null) {
                    getLogger()
                            .error("MqttPushService can't get client id.");
                    prefers.isON = false;
                } else {
                    prefers.clientId = clientId;
                }
                String topics = storageSvr.getProperty("MQTT_PUSH_TOPICS");
                if (topics == null) {
                    getLogger().error("MqttPushService can't get topics.");
                    prefers.isON = false;
                } else {
                    prefers.topics = parseTopicsStr(topics);
                }
                String qoss = storageSvr.getProperty("MQTT_PUSH_QOSS");
                if (qoss == null) {
                    getLogger().error("MqttPushService can't get qoss.");
                    prefers.isON = false;
                } else {
                    prefers.qoss = parseQossStr(qoss);
                }
                String server_uri = storageSvr.getProperty("MQTT_PUSH_SERVER_URI");
                if (server_uri == null) {
                    getLogger().error(
                            "MqttPushService can't get server uri.");
                    prefers.isON = false;
                } else {
                    prefers.serverURI = server_uri;
                }
                // User name and password are assigned without a null check, so they may end up
                // null; connectPushServer then skips the credentials.
                String userName = storageSvr.getProperty("MQTT_PUSH_USER_NAME");
                prefers.userName = userName;
                String password = storageSvr.getProperty("MQTT_PUSH_PASSWORD");
                prefers.password = password;
            }
        } else {
            getLogger().warn("Can't find storage service.");
        }
    }


    /**
     * log4j returns the same logger for the name TAG on each call.
     */
    static Logger getLogger() {
        return Logger.getLogger(TAG);
    }

    /**
     * Inverse of parseTopicsStr: joins with commas and no trailing separator, so {"a","b","c"}
     * gives "a,b,c".
     */
    private String toTopicsStr(String[] topics) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < topics.length; i++) {
            if (i != 0)
                sb.append(",");
            sb.append(topics[i]);
        }
        return sb.toString();
    }

    /**
     * String.split drops trailing empty strings, so "a,b," comes back as {"a","b"}. The round trip
     * gives back the same array only for topics that contain no comma.
     */
    private String[] parseTopicsStr(String strTopics) {
        return strTopics.split(",");
    }

    /**
     * Same join as toTopicsStr, for QoS numbers: {0,1,2} gives "0,1,2".
     */
    private String toQossStr(int[] qoss) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < qoss.length; i++) {
            if (i != 0)
                sb.append(",");
            sb.append(qoss[i]);
        }
        return sb.toString();
    }

    /**
     * Parses each comma-separated piece with Integer.parseInt, so "1,0" gives {1,0}. A non-numeric
     * piece throws NumberFormatException out of restorePushPreference.
     */
    private int[] parseQossStr(String strQoss) {
        String[] sqoss = strQoss.split(",");
        int[] qoss = new int[sqoss.length];
        for (int i = 0; i < sqoss.length; i++) {
            qoss[i] = Integer.parseInt(sqoss[i]);
        }
        return qoss;
    }

    /**
     * Disconnect and unregisterResources run in this order (paho's service forgets the connection
     * on disconnect, so there is nothing left to close). An MqttException skips the remaining
     * step, but mqttClient is always nulled, so connectPushServer never reuses it. The restarter,
     * register and messenger are stopped either way.
     */
    void clearConnection() {
        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
                mqttClient.unregisterResources();
            } catch (MqttException e) {
                getLogger().warn("Clear mqtt connection fail", e);
            } finally {
                mqttClient = null;
            }
        }
        if (restarter.isRunning()) {
            restarter.stop();
        }
        if (getPushRegister() != null && getPushRegister().isRunning())
            getPushRegister().stop();
        if (getPushMessenger() != null && getPushMessenger().isRunning())
            getPushMessenger().stop();
    }

    /**
     * Starts an asynchronous connect and, if it succeeds, a subscribe. Results arrive in paho
     * listener callbacks, and each outcome that ends in ST_STOP reports to the listeners through
     * uiHandler.
     */
    void connectPushServer() {
        if (state == ST_STOP && mqttClient != null) {
            state = ST_CONNECTING;
            MqttConnectOptions options = new MqttConnectOptions();
            // Keep-alive is twice the restarter's average retry delay, taken as milliseconds and
            // converted to seconds: an average of 60000 ms gives 120000 / 1000 = 120 seconds.
            int keepAlive = (int) restarter.getAvgRetryDelay(RETRY_INTERVAL);
            keepAlive = keepAlive * 2;
            keepAlive = keepAlive / 1000;
            options.setKeepAliveInterval(keepAlive);
            // A persistent session lets the broker keep this client id's subscriptions and queued
            // QoS 1 and 2 messages across reconnects.
            options.setCleanSession(false);
            options.setConnectionTimeout(CONNECTION_TIMEOUT_SEC);
            if(curPrefers.userName != null){
                options.setUserName(curPrefers.userName);
                // When a user name is set, the stored password, if any, is copied into a char array
                // for MqttConnectOptions.
                if (curPrefers.password != null) {
                    int len = curPrefers.password.length();
                    char[] pwd = new char[len];
                    curPrefers.password.getChars(0, len, pwd, 0);
                    options.setPassword(pwd);
                }
            }
            getLogger().debug("Connect mqtt server." + "{keepAlive:" + keepAlive + ",cleanSession:false,conncetionTimeout:" + CONNECTION_TIMEOUT_SEC);
            try {
                // The callback is set before connect, so it is already in place once the
                // connection exists.
                mqttClient.setCallback(pushCallback);
                mqttClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        MqttPushService mqttSvr = MqttPushService.this;
                        final PushPrefers prefers = mqttSvr.curPrefers;
                        try {
                            // Reads curPrefers at the moment the connect succeeds, so each
                            // topics[i] is subscribed with qoss[i].
                            mqttClient.subscribe(prefers.topics, prefers.qoss, null, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    // Hands success to the service thread as MSG_REGISTER; state
                                    // and the listeners are left unchanged on this path.
                                    Message msg = MqttPushService.this.serviceHandler
                                            .obtainMessage(MSG_REGISTER);
                                    serviceHandler.sendMessage(msg);
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, final Throwable exception) {
                                    getLogger().warn("subscribe topic fail.", exception);
                                    // A connected client that cannot subscribe is disconnected, so
                                    // the next attempt starts from ST_STOP. Each listener gets the
                                    // failure once, on the main thread, and is then nulled.
                                    try {
                                        mqttClient.disconnect();
                                    } catch (MqttException e1) {
                                        getLogger().warn("Disconnet mqtt connection fail.", e1);
                                    }
                                    MqttPushService.this.state = MqttPushService.ST_STOP;
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (retryListener != null) {
                                                retryListener.onFailure(exception);
                                                retryListener = null;
                                            }
                                            if (pushStartListener != null) {
                                                pushStartListener.onFailure(exception);
                                                pushStartListener = null;
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (final MqttException e) {
                            // Same cleanup as the asynchronous subscribe failure, for an exception
                            // that subscribe throws directly.
                            getLogger().warn("subscribe topic fail when service try to subscribe topics.", e);
                            try {
                                mqttClient.disconnect();
                            } catch (MqttException e1) {
                                getLogger().warn("Disconnet mqtt connection fail.", e1);
                            }
                            MqttPushService.this.state = MqttPushService.ST_STOP;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (retryListener != null) {
                                        retryListener.onFailure(e);
                                        retryListener = null;
                                    }
                                    if (pushStartListener != null) {
                                        pushStartListener.onFailure(e);
                                        pushStartListener = null;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, final Throwable exception) {
                        // On connect failure, only retryListener is notified. pushStartListener is
                        // left as it is. The client is kept for the retry: it never connected, and
                        // a disconnect would make paho's service forget it.
                        getLogger().warn("Connect mqtt server fail.", exception);
                        MqttPushService.this.state = MqttPushService.ST_STOP;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (retryListener != null) {
                                    retryListener.onFailure(exception);
                                    retryListener = null;
                                }
                            }
                        });
                    }
                });
            } catch (final MqttException e) {
                // connect itself threw, so no callback will follow. state is reset here, and both
                // listeners are told.
                getLogger().warn("Connect mqtt server fail when push service try to connect.", e);
                state = ST_STOP;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (retryListener != null) {
                            retryListener.onFailure(e);
                            retryListener = null;
                        }
                        if (pushStartListener != null) {
                            pushStartListener.onFailure(e);
                            pushStartListener = null;
                        }
                    }
                });
            }
        } else {
            // Reached when a connection is already in progress or there is no client. Only
            // pushStartListener is told, directly on the calling thread, and retryListener stays
            // set.
            getLogger().debug("Connect push server fail:" + state + ",mqttclient is null:" + (mqttClient == null));
            if (pushStartListener != null) {
                pushStartListener
                        .onFailure(new RuntimeException("connect push server fail."));
                pushStartListener = null;
            }
        }
    }

    /**
     * Set before a start is tried; each failure path clears it after one onFailure call.
     */
    public void setPushStartListener(PushStartListener pushStartListener) {
        this.pushStartListener = pushStartListener;
    }

    /**
     * Stores the listener and queues MSG_RETRY on the service thread. A second call before the
     * retry finishes replaces the earlier listener, which this class then never notifies.
     */
    void retry(PushRetryListener listener) {
        this.retryListener = listener;
        Message msg = serviceHandler.obtainMessage(MSG_RETRY);
        serviceHandler.sendMessage(msg);
    }

    /**
     * 推送消息的回调接口
     *
     */
    public class MqttPushCallback implements MqttCallback {

        /**
         * Marks the connection stopped so connectPushServer will accept a new attempt, and asks
         * the restarter to retry after RETRY_INTERVAL (60000 ms). The client itself is kept.
         */
        @Override
        public void connectionLost(Throwable cause) {
            state = ST_STOP;
            getLogger().error("connection lost", cause);
            // schedule a retry.
            restarter.schedule(RETRY_INTERVAL);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload is decoded as UTF-8, and the text, not the MqttMessage, goes to the
            // service thread as the obj of MSG_DISPATCH.
            byte[] payload = message.getPayload();
            String msg = new String(payload, "utf-8");
            Message cmd = MqttPushService.this.serviceHandler
                    .obtainMessage(MSG_DISPATCH, msg);
            serviceHandler.sendMessage(cmd);

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            getLogger().debug("mqtt message delivery complete.");
        }

    }

    /**
     * Called on the main thread through uiHandler, except when connectPushServer turns the attempt
     * away; then it is called on the caller's thread.
     */
    interface PushStartListener {
        boolean onFailure(Throwable e);

        void onSuccess();
    }

    /**
     * Set by retry and called on the main thread. Unlike the start listener, it is also told when
     * the connect itself fails.
     */
    interface PushRetryListener {
        boolean onFailure(Throwable e);

        void onSuccess();
    }

    /**
     * Connection settings: topics and qoss are parallel arrays, and isON says whether push should
     * be running.
     */
    class PushPrefers {
        public String clientId;
        public String serverURI;
        public String[] topics;
        public int[] qoss;
        public String userName;
        public String password;
        public boolean isON = false;
    }

    /**
     * May be null when PUSH_SERVICE was not found in onCreate, which is why each caller checks it.
     */
    public PushScheduler getPushScheduler() {
        return pushScheduler;
    }

    public void setPushScheduler(PushScheduler pushScheduler) {
        this.pushScheduler = pushScheduler;
    }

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

}
