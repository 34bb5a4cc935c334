/*
 * Runs file downloads requested from the web layer and lets JavaScript cancel them or poll their
 * progress by a caller-chosen threadId. A download request registers a TaskInfo in
 * mActivatedDownloadTasks, then starts the download on Cordova's thread pool with a listener that
 * updates that TaskInfo and answers the original callback once a status 3, 4 or 5 update arrives.
 * Cancelling only sets the TaskInfo's abort flag; the listener acts on it at the next status 1 or
 * 2 update, when a download uuid is known. Progress queries read the same TaskInfo, so they
 * succeed only while the task is registered. The protected hooks getDataContent and getDownloadUrl
 * let subclasses supply the POST body and URL.
 */
package com.hp.smartmobile.cordova.plugin;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.IResourceManager;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMFileTransfer Service
 */
public class SMFileTransfer extends CordovaPlugin
{
    /**
     * SMFileTransfer 日志标识
     */
    private static final String TAG = "SMFileTransfer";
    
    /**
     * Downloads in flight, keyed by the JS-supplied threadId. An entry exists from the download
     * request until a status 3, 4 or 5 update removes it, or at once when there is no download
     * folder. Listener updates, cancel and progress lookups take this map's lock.
     */
    private HashMap<String, TaskInfo> mActivatedDownloadTasks = new HashMap<String, SMFileTransfer.TaskInfo>();

    /**
     * 下载方式
     */
    public static final String CMD_DOWNLOAD_FILE = "download";
    
    /**
     * 取消下载方式
     */
    public static final String CMD_CANCEL_DOWNLOAD = "cancelDownload";
    
    /**
     * 获取下载进度方式
     */
    public static final String CMD_GET_DOWNLOAD_PROGRESS = "getDownloadProgress";
    
    /**
     * 下载路径，必须参数
     */
    public static final String DOWNLOAD_ATTRI_URL = "url";
    
    /**
     * 线程id，必须参数
     */
    public static final String DOWNLOAD_ATTRI_ID = "threadId";
    
    public static final String DOWNLOAD_ATTRI_DATA = "data";
    
    public static final String DOWNLOAD_ATTRI_DATA_SERVICE_NAME = "serviceName";
    
    public static final String DOWNLOAD_ATTRI_DATA_URLPARAMETER = "urlParameter";
    
    public static final String DOWNLOAD_ATTRI_DATA_INPUTDATA = "inputData";
    
    /**
     * 下载后保存的文件名
     */
    public static final String DOWNLOAD_RET_FILENAME = "filename";
    
    /**
     * 下载后保存的相对路径
     */
    public static final String DOWNLOAD_RET_RELATIVEPATH = "relativePath";
    
    /**
     * 进度
     */
    public static final String PROGRESS_RET_PROGRESS = "progress";
    
    /**
     * Actions match without regard to case; the three handlers answer their callbacks themselves,
     * so true here only means the action was recognised.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        boolean isSuccess = true;
        if (action.equalsIgnoreCase(CMD_DOWNLOAD_FILE))
        {
            doDownloadFile(args, callbackContext);
        }
        else if (action.equalsIgnoreCase(CMD_CANCEL_DOWNLOAD))
        {
            doCancelDownload(args, callbackContext);
        }
        else if (action.equalsIgnoreCase(CMD_GET_DOWNLOAD_PROGRESS))
        {
            doGetDownloadProgress(args, callbackContext);
        }
        else
        {
            isSuccess = super.execute(action, args, callbackContext);
        }
        
        return isSuccess;
    }
    
    /**
     * 下载文件
     * <p>
     * 从参数中获取下载路径和下载线程Id，使用从server下载更新。
     * 
     * @param callbackContext 回调接口
     */
    protected void doDownloadFile(JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            // The data content, the taskId and the URL are all read before the task is registered,
            // so a JSON error here leaves the map untouched and the caller gets JSON_EXCEPTION.
            JSONObject opts = args.getJSONObject(0);
            final String content = getDataContent(args);
            final String taskId = opts.getString(DOWNLOAD_ATTRI_ID);
            final String serviceUrl = getDownloadUrl(args);
            
            // 判断线程是否存在（Table中），存在则返回重复下载
            if (mActivatedDownloadTasks.containsKey(taskId))
            {
                // A threadId that is still registered gets error code -1, and the running task
                // keeps its own callback.
                ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1,
                        null);
                callbackContext.error(result.toJSONObject());
            }
            else
            {
                // 把任务Id保存到Map中，用于标识、取消。
                synchronized (mActivatedDownloadTasks)
                {
                    TaskInfo info = new TaskInfo();
                    // Registering before the folder check means a cancel or progress query that
                    // arrives now already finds the task.
                    mActivatedDownloadTasks.put(taskId, info);
                }
                
                IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
                // Looked up on the calling thread so the null case is answered at once, before
                // anything is queued.
                final String downloadDir = resMgr.getServiceInfo().getDownloadPath();
                if (downloadDir == null)
                {
                    getLogger().error("Download dir is null.");
                    synchronized (mActivatedDownloadTasks)
                    {
                        // Removed again so the same threadId can be requested later.
                        mActivatedDownloadTasks.remove(taskId);
                    }
                    ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 504,
                            "Download dir is null.");
                    callbackContext.error(result.toJSONObject());
                }
                else
                {
                    // 下载任务放到线程池中
                    this.cordova.getThreadPool().execute(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            // The download service is looked up on the pool thread; the download
                            // itself is an HTTP POST whose body is the content from
                            // getDataContent.
                            final IDownloadManager downloadMgr = (IDownloadManager) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
                            downloadMgr.download(serviceUrl, downloadDir, new IDownloadManager.DownloadListener()
                            {
                                @Override
                                public void onDownloadStatusUpdated(Download download)
                                {
                                    synchronized (mActivatedDownloadTasks)
                                    {
                                        TaskInfo info = mActivatedDownloadTasks.get(taskId);
                                        // 任务已不存在时忽略
                                        if (info == null)
                                        {
                                            // Updates for a task no longer in the map are ignored,
                                            // which covers any update after a status 3, 4 or 5
                                            // update removed the entry.
                                            return;
                                        }
                                        
                                        int status = download.getStatus();
                                        if (3 == status)
                                        {
                                            // 下载成功，向JS返回成功消息
                                            mActivatedDownloadTasks.remove(taskId);
                                            HashMap<String, String> ret = new HashMap<String, String>();
                                            // Both result keys carry the same download.getPath()
                                            // value.
                                            ret.put(DOWNLOAD_RET_FILENAME, download.getPath());
                                            ret.put(DOWNLOAD_RET_RELATIVEPATH, download.getPath());
                                            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(),
                                                    0, ret);
                                            callbackContext.success(result.toJSONObject());
                                        }
                                        else if (5 == status)
                                        {
                                            // 下载取消，向JS返回取消消息
                                            mActivatedDownloadTasks.remove(taskId);
                                            // This is how a cancel requested through
                                            // doCancelDownload reaches the download's caller:
                                            // error code -2 once the status 5 update arrives.
                                            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(),
                                                    -2, null);
                                            callbackContext.error(result.toJSONObject());
                                        }
                                        else if (4 == status)
                                        {
                                            // 更新失败，向JS返回更新失败信息
                                            mActivatedDownloadTasks.remove(taskId);
                                            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(),
                                                    503, null);
                                            callbackContext.error(result.toJSONObject());
                                        }
                                        else if (2 == status)
                                        {
                                            // 更新下载进度, 如果有取消动作，就abort掉
                                            info.setProgress(download.getProgress());
                                            // A cancel requested before any uuid was known is
                                            // honoured here, using the uuid stored at status 1.
                                            if (info.isAborted())
                                            {
                                                downloadMgr.abort(info.getUuid());
                                            }
                                        }
                                        else if (1 == status)
                                        {
                                            // 保存其UUID
                                            String uuid = download.getUuid();
                                            // Storing the uuid lets later status 2 updates abort
                                            // the download, since abort needs it.
                                            info.setUuid(uuid);
                                            // 如果有取消，已经产生了UUID，就abort
                                            if (info.isAborted())
                                            {
                                                // Covers a cancel that arrived between registration
                                                // and this first update carrying a uuid.
                                                downloadMgr.abort(uuid);
                                            }
                                        }
                                    }
                                }
                            }, content, IDownloadManager.HTTP_METHOD_POST);
                        }
                    });
                }
            }
        }
        catch (JSONException e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }
    
    /**
     * Returns null in this class, so the POST body is null unless a subclass overrides this to
     * build one from args.
     */
    protected String getDataContent(JSONArray args) throws JSONException
    {
        return null;
    }
    
    /**
     * 取消下载
     * <p>
     * 输入参数为String，为要取消的下载任务Id。
     * 
     * @param callbackContext 回调接口
     */
    protected void doCancelDownload(JSONArray args, CallbackContext callbackContext)
    {
        try
        {
            // A missing threadId gives JSON_EXCEPTION; otherwise success is sent whether or not
            // such a task exists.
            String taskId = args.getJSONObject(0).getString(DOWNLOAD_ATTRI_ID);
            
            synchronized (mActivatedDownloadTasks)
            {
                // 存在，取消该任务
                if (mActivatedDownloadTasks.containsKey(taskId))
                {
                    // Only flags the task; the listener issues the abort later, and the download's
                    // own callback is answered when its status 5 update arrives.
                    mActivatedDownloadTasks.get(taskId).setAborted(true);
                }
            }
            
            // 无论是否存在该任务都直接返回成功
            ClientResult result = ClientResult
                    .generateClientResult(cordova.getActivity(), 0, null);
            callbackContext.success(result.toJSONObject());
        }
        catch (JSONException e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }
    
    
    /**
     * Reads the required "url" key; protected so a subclass can build the address another way.
     */
    protected String getDownloadUrl(JSONArray args) throws JSONException
    {
        return args.getJSONObject(0).getString(DOWNLOAD_ATTRI_URL);
    }
    
    
    /**
     * 获取进度
     * 
     * @param callbackContext 回调接口
     */
    private void doGetDownloadProgress(JSONArray args, CallbackContext callbackContext)
    {
        try
        {
            // The TaskInfo is taken under the map lock, then read through its own synchronized
            // getter after that lock is released.
            String taskId = args.getJSONObject(0).getString(DOWNLOAD_ATTRI_ID);
            TaskInfo info = null;
            synchronized (mActivatedDownloadTasks)
            {
                // 查找任务
                info = mActivatedDownloadTasks.get(taskId);
            }
            Float progress = 0f;
            if (info != null)
            {
                // 如果找到，返回进度
                progress = (float)info.getProgress()/100;
                // The stored integer is divided by 100 as a float, e.g. 45 becomes 0.45.
                ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 0, progress);
                callbackContext.success(result.toJSONObject());
            }
            else
            {
                // 否则返回没找到
                ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 750, null);
                // Code 750 is also what a finished, failed or cancelled task returns, since those
                // updates remove the entry.
                callbackContext.error(result.toJSONObject());
            }
        }
        catch (JSONException e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }
    
    
    /**
     * 获取日志实例
     * 
     * @return Logger日志实例
     */
    private static Logger getLogger()
    {
        return Logger.getLogger(TAG);
    }
    
    /**
     * Holds one download's progress, uuid and abort flag. Each accessor locks the instance, so
     * doGetDownloadProgress can read progress after leaving the map lock while the listener writes
     * it.
     */
    public static class TaskInfo
    {
        // 进度
        private int progress = 0;
        
        // 下载文件对应uuid
        private String uuid = null;
        
        /**
         * Set by doCancelDownload and checked by the listener at status 1 and 2 updates; nothing
         * in this class sets it back to false.
         */
        private boolean isAborted = false;
        
        public synchronized int getProgress()
        {
            return progress;
        }
        
        public synchronized void setProgress(int progress)
        {
            this.progress = progress;
        }

        public synchronized String getUuid()
        {
            return uuid;
        }

        public synchronized void setUuid(String uuid)
        {
            this.uuid = uuid;
        }

        public synchronized boolean isAborted()
        {
            return isAborted;
        }

        public synchronized void setAborted(boolean isAborted)
        {
            this.isAborted = isAborted;
        }
        
    }
}
