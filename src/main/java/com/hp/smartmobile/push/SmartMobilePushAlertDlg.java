package com.hp.smartmobile.push;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;

public class SmartMobilePushAlertDlg extends PushAlertDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the base onCreate binds the views and reads the extras used below.
        super.onCreate(savedInstanceState);
        // Empty on purpose: "later" only closes the dialog, and the base wrapper calls finish().
        setDealLaterListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setDealNowListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is the pushed text, or the URL of a rich message (type "2").
                String content = SmartMobilePushAlertDlg.this.content;
                if (null != content) {
                    // Text messages do nothing beyond the base handling and finish().
                    if (URLUtil.isNetworkUrl(content)) {// url
                        Uri uri = Uri.parse(content);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Sets both the data and the type, so the intent resolves to an app
                        // that can view HTML.
                        intent.setDataAndType(uri, "text/html");
                        SmartMobilePushAlertDlg.this.startActivity(intent);
                    }
                }
            }
        });

        setMessage(alert);
        setTitle(title);
    }

}
