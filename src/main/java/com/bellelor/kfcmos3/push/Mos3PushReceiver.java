/*
 * Points the framework push receiver at Mos3PushTransparentDialog as its alert dialog activity
 * class.
 */
package com.bellelor.kfcmos3.push;

import android.app.Activity;

import com.hp.smartmobile.push.PushReceiver;

public class Mos3PushReceiver extends PushReceiver {

    @Override
    protected Class<? extends Activity> getAlertDialogClass() {
        return Mos3PushTransparentDialog.class;
    }

}
