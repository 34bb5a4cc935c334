/*
 * Acts as a transparent proxy that lets a service receive an activity result. It reads the target
 * activity class, its extras, a request code and the name of the requesting service from its own
 * intent, and starts the target for a result. When the result arrives, it passes it to that
 * service's onExternalActivityResult through the service locator and then finishes itself.
 */
package com.hp.smartmobile.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.smartmobile.SmartMobile;

public class ServiceAgentAct extends Activity {
	
	private int mRequestCode;
	private String mRequestServiceName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent serviceIntent = getIntent();
		Bundle extras = serviceIntent.getExtras();
		// The target activity is carried as a Class object in a Serializable extra; the extras
		// bundle must be present or getExtras() returns null here.
		Class<?> activityName = (Class<?>) extras.getSerializable("EXTERNAL_ACTIVITY_NAME");
		Bundle activityExtras = extras.getBundle("EXTERNAL_ACTIVITY_EXTRAS");
		// getInt gives 0 when the extra is missing, so 0 then becomes the request code.
		int reqCode = extras.getInt("EXTERNAL_REQUESTCODE");
		String requestServiceName = extras.getString("EXTERNAL_REQUEST_SERVICE");
		
		// Kept in fields because onActivityResult needs them; a recreated agent re-reads them from
		// the same intent.
		mRequestServiceName = requestServiceName;
		mRequestCode = reqCode;
		
		Intent intent = new Intent(getApplicationContext(), activityName);
        
    	if (activityExtras != null) {
    		intent.putExtras(activityExtras);
    	}
    	
    	// A recreated agent (saved state) waits for the result of the activity it already started.
    	if (savedInstanceState == null) {
    		startActivityForResult(intent, reqCode);
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result for another request code is not forwarded, but the agent still finishes. The
		// named service must be registered, since lookupService returns whatever the map holds.
		if (mRequestCode == requestCode) {
			SmartMobileService smService = SmartMobile.singleton().getServiceLocator().lookupService(mRequestServiceName);
			smService.onExternalActivityResult(requestCode, resultCode, data);
		}
		
		// Finishes after every result, so each agent serves exactly one external activity launch.
		this.finish();
	}
}
