/*
 * Exposes native dialogs to the web layer as a Cordova plugin: execute matches the action name
 * without regard to case and hands the first JSON argument to one handler per dialog type. Every
 * handler looks up the same UI service through the SmartMobile service locator and answers the
 * JavaScript callback from a dialog listener, so most results arrive after the user acts, not when
 * execute returns. A cancelled or dismissed dialog is reported as an ERROR result wrapping client
 * code -2, and a choice as OK wrapping code 0 and the chosen value. JSON parse failures are
 * answered with the JSON_EXCEPTION status.
 */
package com.hp.smartmobile.cordova.plugin;

import android.app.Activity;
import android.content.DialogInterface;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.IUIManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeUIWidget extends CordovaPlugin
{
    /**
     * Logger name used by getLogger for the warnings written by execute and showPopupMenu.
     */
    private static final String TAG = "NativeUIWidget";
    
    public static final String COMMAND_KEY_SHOW_INSTANT_MESSAGE = "showInstantMessage";

    public static final String COMMAND_KEY_START_BUSY = "startBusy";
    
    public static final String COMMAND_KEY_STOP_BUSY = "stopBusy";
    
    public static final String COMMAND_KEY_SHOW_POPUP_MENU = "showPopupMenu";
    
    public static final String COMMAND_KEY_SHOW_COMBO_BOX = "showComboBox";
    
    public static final String COMMAND_KEY_SEARCH_LIST = "openSearchList";

    private Logger getLogger()
    {
        return Logger.getLogger(TAG);
    }
    
    /**
     * Comparisons ignore case, so "STARTBUSY" also reaches startBusy. Each handler here returns
     * true, so true only means the action was accepted; the real outcome goes to callbackContext
     * later.
     */
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        boolean isSuccess = true;
        if (COMMAND_KEY_START_BUSY.equalsIgnoreCase(action))
        {
            isSuccess = startBusy(args, callbackContext);
        }
        else if (COMMAND_KEY_STOP_BUSY.equalsIgnoreCase(action))
        {
            isSuccess = stopBusy(args, callbackContext);
        }
        else if (COMMAND_KEY_SHOW_INSTANT_MESSAGE.equalsIgnoreCase(action))
        {
            isSuccess = showInstantMessage(args, callbackContext);
        }
        else if (COMMAND_KEY_SHOW_POPUP_MENU.equalsIgnoreCase(action))
        {
            isSuccess = showPopupMenu(args, callbackContext);
        }
        else if (COMMAND_KEY_SHOW_COMBO_BOX.equalsIgnoreCase(action))
        {
            isSuccess = showComboBox(args, callbackContext);
        }
        else
        {
            // openSearchList is the only action whose exceptions are caught here: a missing
            // "title" or "items" makes searchList throw, the warning is logged, and control falls
            // through to super.execute, whose return value then decides the result.
            if (COMMAND_KEY_SEARCH_LIST.equalsIgnoreCase(action))
            {
            	try 
            	{
            		isSuccess = searchList(args, callbackContext);
            		// Returning here skips the base-class call below, which is reached only after
            		// a failure or for an unknown action.
            		return isSuccess;
    			} 
            	catch (Exception e)
    			{
    				getLogger().warn(e.toString(), e);
    			}
            }
        	// Unknown actions and a failed openSearchList both end up with the base CordovaPlugin
        	// handling.
        	isSuccess = super.execute(action, args, callbackContext);
        }
        
        return isSuccess;
    }
    
    /**
     * Shows a busy dialog with the "caption" text. A non-cancelable dialog never answers this
     * callback and is closed through stopBusy, which answers its own callback; a cancelable one
     * answers only when the user cancels it.
     */
    private boolean startBusy(JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            JSONObject obj = args.getJSONObject(0);
            final String message = obj.optString("caption");
            // "cancelable" defaults to false, so an options object without it gets a dialog with
            // no cancel listener.
            boolean cancelable = obj.optBoolean("cancelable",false);
            
            final IUIManager uimgr = (IUIManager) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
            final Activity act = cordova.getActivity();
            if (!cancelable)
            {
                // The dialog work is posted to the UI thread with runOnUiThread, so this method
                // returns before the dialog appears.
                cordova.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        uimgr.showBusyDialog(act, message, null);
                    }
                });
            }
            else
            {
                cordova.getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        uimgr.showBusyDialog(act, message, new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling reports ERROR with code -2, the same code the popup
                                // menu and combo box use when nothing is chosen.
                                ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -2, null);
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
                            }
                        });
                    }
                });
            }
            
        }
        catch (JSONException e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        // Returns true even after a JSON error, since that error has already been sent to the
        // callback.
        return true;
    }
    
    /**
     * Closes the busy dialog opened by startBusy on the UI thread, then reports OK; args are not
     * read.
     */
    private boolean stopBusy(JSONArray args, final CallbackContext callbackContext)
    {
        final IUIManager uimgr = (IUIManager) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
        final Activity act = cordova.getActivity();
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                uimgr.stopBusyDialog(act);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        });
        
        return true;
    }
    
    private boolean showInstantMessage(JSONArray args, final CallbackContext callbackContext)
    {
        try {
            JSONObject obj = args.getJSONObject(0);
            final String content = obj.optString("content");
            // A missing "duration" falls back to 1000, and a missing "content" becomes the empty
            // string through optString.
            final long duration = obj.optLong("duration", 1000);

           final IUIManager uimgr = (IUIManager) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
           final Activity act = cordova.getActivity();
           act.runOnUiThread(new Runnable() {
                public void run(){
                    // 在ui线程调用
                    uimgr.showInstantMessage(cordova.getActivity(), content, duration);
                    // OK is sent as soon as the message is handed to the UI service, not when it
                    // goes away.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            });
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return true;
    }
    
    
    // 列表搜索
    private boolean searchList(JSONArray args,final CallbackContext callbackContext) throws JSONException
    {
    	// getJSONObject, getString and getJSONArray throw JSONException for missing keys; this
    	// method does not catch it, so the catch in execute handles it.
    	IUIManager uiMgr = (IUIManager) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
    	JSONObject obj = args.getJSONObject(0);
    	final String title = obj.getString("title");
    	final JSONArray items = obj.getJSONArray("items");
    	
    	uiMgr.searchlist(cordova.getActivity(), title, items,new IUIManager.UIManagerCallBack() 
    	{
    		public void ecSuccess(Object result)
			{
    			// A result whose string form is "-1" is reported as ERROR code -2; any other, e.g.
    			// 3, is reported as OK with code 0 and that value.
    			if(result.toString().equals("-1")){
    				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,ClientResult.generateClientResult(
                            cordova.getActivity(), -2, null).toJSONObject()));
    			}else{
    				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,ClientResult.generateClientResult(
                            cordova.getActivity(), 0, result).toJSONObject()));
    			}
			};
			
			// A failure from the service yields a bare ERROR status with no ClientResult payload.
			public void ecFail(Object result)
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			};
		});
    	
    	return true;
    }
    
    
    /**
     * Shows a menu titled "title" listing "items"; both keys are required, so a missing one is
     * logged and answered with JSON_EXCEPTION.
     */
    private boolean showPopupMenu(JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            JSONObject obj = args.getJSONObject(0);
            final String title = obj.getString("title");
            final JSONArray items = obj.getJSONArray("items");

            final IUIManager uimgr = (IUIManager) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
            final Activity act = cordova.getActivity();
            act.runOnUiThread(new Runnable() {
                public void run()
                {
                    // 在ui线程调用
                    uimgr.showPopupMenu(cordova.getActivity(), title, items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // which -1 is reported as ERROR code -2; any other value is the picked
                            // entry, e.g. which 2 gives OK with code 0 and the value 2.
                            if (which == -1)
                            {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult
                                        .generateClientResult(cordova.getActivity(), -2, null).toJSONObject()));
                            }
                            else
                            {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ClientResult.generateClientResult(
                                        cordova.getActivity(), 0, which).toJSONObject()));
                            }
                        }
                    });
                }
            });
        }
        catch (JSONException e)
        {
            getLogger().warn(e.toString(), e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return true;
    }
    
    /**
     * Shows a single-choice box built from "items", passing the array to the UI service unchanged
     * together with -1, true and null.
     */
    private boolean showComboBox(JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            JSONObject obj = args.getJSONObject(0);

            final IUIManager uimgr = (IUIManager) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
            
            final String title = obj.getString("title");
            
            JSONArray items = obj.getJSONArray("items");
            final JSONArray newItems = items;
            int len = items.length();
            String[] captions = new String[len];
            // Each item must be an object with a "caption" string; the first one lacking it throws
            // before the box is shown, and the caller gets JSON_EXCEPTION.
            for (int i=0; i<len; i++)
            {
                JSONObject item = items.getJSONObject(i);
                captions[i] = item.getString("caption");
            }
            
            uimgr.showComboBox(cordova.getActivity(), title, newItems, -1, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Same mapping as the popup menu: -1 becomes ERROR code -2, an index becomes
                    // OK code 0 carrying that index.
                    if (which == -1)
                    {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult
                                .generateClientResult(cordova.getActivity(), -2, null).toJSONObject()));
                    }
                    else
                    {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ClientResult.generateClientResult(
                                 cordova.getActivity(), 0, which).toJSONObject()));
                    }
                }
            }, true, null);
        }
        catch (JSONException e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        // Always true; the outcome of the box is delivered through the listener above.
        return true;
    }
}
