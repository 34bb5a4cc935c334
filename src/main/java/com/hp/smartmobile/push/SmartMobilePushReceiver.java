/*
 * Makes push broadcasts open SmartMobilePushAlertDlg as the dialog activity.
 */
package com.hp.smartmobile.push;

public class SmartMobilePushReceiver extends PushReceiver {

    @Override
    protected Class<? extends PushAlertDialog> getAlertDialogClass() {
        return SmartMobilePushAlertDlg.class;
    }

}
