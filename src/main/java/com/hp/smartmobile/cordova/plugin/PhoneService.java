/*
 * Opens the device's dialer, messaging app or an email chooser for the web layer, each built from
 * the first JSON argument of a Cordova call. execute matches the action name exactly, including
 * case, and each handler starts an Android activity and at once reports success with client code
 * 0. Success therefore means the activity was launched, not that a call, message or email was
 * sent. Any other action returns false.
 */
package com.hp.smartmobile.cordova.plugin;

import android.content.Intent;
import android.net.Uri;

import com.hp.smartmobile.domain.ClientResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneService extends CordovaPlugin
{
    /**
     * Matched exactly, including case, against the action string sent by JavaScript.
     */
    public static final String COMMAND_DIAL = "dail";
    
    public static final String COMMAND_SMS = "sms";
    
    public static final String COMMAND_EMAIL = "email";
    
    /**
     * Same key as CMD_ATTRI_NUMBER; dial reads it as one plain number while sms reads it as the
     * text of a JSON array.
     */
    public static final String CMD_ATTRI_PHONE_NUMBERS = "number";
    
    public static final String CMD_ATTRI_NUMBER = "number";
    
    public static final String CMD_ATTRI_BODY = "body";
    
    public static final String CMD_ATTRI_TO = "to";
    
    public static final String CMD_ATTRI_CC = "cc";
    
    public static final String CMD_ATTRI_SUBJECT = "subject";
    
    public PhoneService()
    {
    }
    
    /**
     * JSONExceptions from any handler are not caught here and propagate to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        if (COMMAND_DIAL.equals(action))
        {
            return dial(args, callbackContext);
        }
        else if (COMMAND_SMS.equals(action))
        {
            return sms(args, callbackContext);
        }
        else if (COMMAND_EMAIL.equals(action))
        {
            return email(args, callbackContext);
        }
        
        return false;
    }
    
    private boolean dial(JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        JSONObject obj = args.getJSONObject(0);
        String phoneNumbers = obj.getString(CMD_ATTRI_NUMBER);
        // ACTION_DIAL with a tel: URI only fills the dialer with the number; the user still has to
        // place the call.
        Uri telToUri = Uri.parse("tel:" + phoneNumbers);
        Intent intent = new Intent(Intent.ACTION_DIAL, telToUri);
        cordova.getActivity().startActivity(intent);
        
        ClientResult res = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
        callbackContext.success(res.toJSONObject());
        return true;
    }
    
    private boolean sms(JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        JSONObject opts = args.getJSONObject(0);
        String numberstr = opts.optString(CMD_ATTRI_PHONE_NUMBERS, "");
        // The value must be a JSON array inside a string, e.g. "[\"5550100\",\"5550101\"]"; a
        // missing key gives the empty string, which JSONArray rejects with JSONException.
        JSONArray numbersArr = new JSONArray(numberstr);
        String[] numbers = new String[numbersArr.length()];
        for(int idx = 0; idx < numbersArr.length(); idx++)
        {
            numbers[idx] = numbersArr.getString(idx);
        }
        
        String body = opts.optString(CMD_ATTRI_BODY, "");
        StringBuilder builder = new StringBuilder("");
        // Every number is followed by a separator, so the example above becomes
        // "smsto:5550100;5550101;".
        for(int i = 0; i < numbers.length; i++)
        {
            builder.append(numbers[i]);
            builder.append(";");
        }
        
        Uri smsToUri = Uri.parse("smsto:" + builder.toString());
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        // The message text goes in the "sms_body" extra; a missing body gives an empty one.
        intent.putExtra("sms_body", body);  
        cordova.getActivity().startActivity(intent);
        
        ClientResult res = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
        callbackContext.success(res.toJSONObject());
        return true;
    }
    
    private boolean email(JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        JSONObject opts = args.getJSONObject(0);
        String[] emails = opts.optString(CMD_ATTRI_TO, "").split(";");
        String[] ccs = opts.optString(CMD_ATTRI_CC, "").split(";");
        String subject = opts.optString(CMD_ATTRI_SUBJECT, "");
        String body = opts.optString(CMD_ATTRI_BODY, "");
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccs);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        
        // Wrapping the intent in a chooser lets the user pick the mail app, and
        // FLAG_ACTIVITY_NEW_TASK starts it as a new task.
        Intent chooserIntent = Intent.createChooser(emailIntent, "Choose Email Client");
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(chooserIntent);
        
        ClientResult res = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
        callbackContext.success(res.toJSONObject());
        return true;
    }
}
