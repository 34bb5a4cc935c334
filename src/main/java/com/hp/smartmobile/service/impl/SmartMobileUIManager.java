/*
 * Presents UI for the service layer: a splash overlay, a busy dialog, toasts, pop-up menus,
 * single-choice lists and alerts, plus list and image-target screens launched through
 * ServiceAgentAct. Dialogs and the splash are held by weak references, so a new one first
 * dismisses the previous one still alive. searchlist and startVuforia store one callback, and
 * onExternalActivityResult delivers the result to it by request code and then clears it. Only one
 * such request can be pending, because a second call replaces the stored callback.
 */
package com.hp.smartmobile.service.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.R;
import com.hp.smartmobile.service.IUIManager;
import com.hp.smartmobile.service.ServiceAgentAct;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.UiService;
import com.hp.smartmobile.ui.SearchListAct;

import activitystack.ActivityStack;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class SmartMobileUIManager extends SmartMobileService implements
        IUIManager, UiService {


    private static final String TAG = "SmartMobileUIManager";
    public static final int REQUEST_SEARCHLIST_CODE = 100;
    public static final int REQUEST_START_VUFORIA_CODE = 101;
    public static final String ARG_TITLE = "title";
    public static final String ARG_ITEMS = "items";
    public static final String ITEM_TEXT = "caption";

    public SmartMobileUIManager(IContextable smartMobile) {
        super(smartMobile);
    }

    @Override
    protected void onCreate() {
        // Only reports readiness; nothing is prepared here.
        OnStatusChangeListener listener = getInitializtionListener();
        if (listener != null) {
            listener.onReady(this);
        }
    }

    /** The splash screen kept over an activity, until the page stops it. */
    private WeakReference<View> mSplash;

    @Override
    public void continueSplash(Activity activity) {
        // Removes any earlier splash first, so at most one overlay is tracked.
        stopSplash(activity);
        // Over the window's content, so that a content view set later stays below it.
        View splash = activity.getLayoutInflater().inflate(R.layout.splash_act, null);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Weak, so an activity that is destroyed without stopSplash can still be collected.
        mSplash = new WeakReference<View>(splash);
    }

    @Override
    public void stopSplash(Activity activity) {
        View splash = mSplash != null ? mSplash.get() : null;
        if (splash != null && splash.getParent() != null) {
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
        // Cleared even when the view was already collected or detached.
        mSplash = null;
    }

    private WeakReference<ProgressDialog> mPDlg;

    @Override
    public synchronized void showBusyDialog(Context activity, String msg,
                                            OnCancelListener cancelListener) {
        if (mPDlg != null && mPDlg.get() != null) {
            mPDlg.get().dismiss();
        }
        ProgressDialog dlg = null;
        // Without a cancel listener the dialog is indeterminate and cannot be cancelled by the
        // user; with one it can.
        if (cancelListener == null) {
            dlg = ProgressDialog.show(activity, null, msg, true, false);
        } else {
            dlg = ProgressDialog.show(activity, null, msg, true, true,
                    cancelListener);
        }
        mPDlg = new WeakReference<ProgressDialog>(dlg);
    }

    @Override
    public synchronized void stopBusyDialog(Context activity) {
        // Dismisses but keeps the reference; a later showBusyDialog dismisses it again harmlessly.
        if (mPDlg != null && mPDlg.get() != null) {
            mPDlg.get().dismiss();
        }
    }
    @Override
    public void showInstantMessage(Context activity, String msg,
                                   long duration) {
        Toast toast = null;
        // Durations below three seconds map to the short toast length, others to the long one;
        // e.g. 0 from alert gives a short toast.
        if (duration < 3000) {
            toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        }
        toast.show();
    }

    private UIManagerCallBack uiManagerCallBack;

    @Override
    public void searchlist(Context activity, String title, JSONArray items,
                           UIManagerCallBack callbackContext) {
        // Replaces any earlier pending callback, which then never receives a result.
        uiManagerCallBack = callbackContext;
        Intent intentListView = new Intent(activity, ServiceAgentAct.class);
        // ServiceAgentAct receives the target activity class, request code and extras in these
        // keys and forwards the result back as an external activity result.
        intentListView.putExtra("EXTERNAL_ACTIVITY_NAME", SearchListAct.class);
        intentListView.putExtra("EXTERNAL_REQUESTCODE", REQUEST_SEARCHLIST_CODE);
        intentListView.putExtra("EXTERNAL_REQUEST_SERVICE",
                "UI_SERVICE");
        intentListView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each "text" field is copied by index; an entry that fails to parse is logged and left
        // null.
        String[] text = new String[items.length()];
        if (text.length > 0) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    text[i] = items.getJSONObject(i).getString("text");
                } catch (JSONException e) {
                    getLogger().warn(e.toString(), e);
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_ITEMS, items.toString());
        bundle.putSerializable("text", text);
        intentListView.putExtra("EXTERNAL_ACTIVITY_EXTRAS", bundle);
        activity.startActivity(intentListView);
    }

    @Override
    public void startVuforia(Context activity, String vuforiaInfo,
                             final UIManagerCallBack mScanCodeContext) {
        uiManagerCallBack = mScanCodeContext;
        Intent intentScanCode = new Intent(activity, ServiceAgentAct.class);
        Class<?> imageTargetsClazz = null;
        try {
            // Loaded by name so this class compiles without the target screen; if it is absent the
            // callback fails at once and nothing starts.
            imageTargetsClazz = Class.forName("com.bellelor.phhsmos3.ui.vuforia.ImageTargets2");
            intentScanCode.putExtra("EXTERNAL_ACTIVITY_NAME",
                    imageTargetsClazz);

        } catch (ClassNotFoundException e) {
            uiManagerCallBack.ecFail(null);
            return;
        }

        intentScanCode.putExtra("EXTERNAL_REQUESTCODE", REQUEST_START_VUFORIA_CODE);
        intentScanCode.putExtra("EXTERNAL_REQUEST_SERVICE",
                "UI_SERVICE");
        intentScanCode.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("vuforiaInfo", vuforiaInfo);
        intentScanCode.putExtra("EXTERNAL_ACTIVITY_EXTRAS", bundle);
        activity.startActivity(intentScanCode);
    }

    @Override
    protected void onExternalActivityResult(int requestCode, int resultCode,
                                            Intent data) {
        super.onExternalActivityResult(requestCode, resultCode, data);

        // Results arriving with no stored callback are ignored.
        if (uiManagerCallBack != null) {
            if (REQUEST_SEARCHLIST_CODE == requestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen value comes back as a string extra named "choice".
                    String indexString = data.getStringExtra("choice");
                    uiManagerCallBack.ecSuccess(indexString);
                } else {
                    uiManagerCallBack.ecFail(null);
                }
            } else if (REQUEST_START_VUFORIA_CODE == requestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    String snCode = data.getStringExtra("targetId");
                    uiManagerCallBack.ecSuccess(snCode);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    uiManagerCallBack.ecFail(null);
                }
            }
            // Cleared after any result, so only the first result reaches a given callback.
            uiManagerCallBack = null;
        }
    }

    private WeakReference<AlertDialog> mPopupMenu;
    @Override
    public void showPopupMenu(Activity activity, String title, JSONArray items,
                              OnClickListener onClickListener) {
        if (mPopupMenu != null && mPopupMenu.get() != null) {
            mPopupMenu.get().dismiss();
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // A JSON error leaves the builder without title or items, yet the dialog is still created
        // and shown.
        try {
            int len = items.length();
            String[] captions = new String[len];
            for (int i = 0; i < len; ++i) {
                captions[i] = items.getJSONObject(i).getString(ITEM_TEXT);
            }
            b.setTitle(title);
            b.setItems(captions, onClickListener);
        } catch (JSONException e) {
            getLogger().warn(e.toString(), e);
        }
        final AlertDialog dlg = b.create();
        dlg.show();
        mPopupMenu = new WeakReference<AlertDialog>(dlg);
    }

    private WeakReference<AlertDialog> mComboBox;
    @Override
    public void showComboBox(Activity activity, String title,
                             JSONArray items, int selected,
                             final OnClickListener onClickListener, boolean cancelable,
                             OnCancelListener onCancelListener) {
        if (mComboBox != null && mComboBox.get() != null) {
            mComboBox.get().dismiss();
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        try {


            int len = items.length();
            String[] captions = new String[len];
            for (int i = 0; i < len; ++i) {
                captions[i] = items.getJSONObject(i).getString(ITEM_TEXT);
            }
            b.setTitle(title);
            // A negative selection is clamped to the first item.
            b.setSingleChoiceItems(captions, selected < 0 ? 0 : selected,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller's listener runs before the dialog closes, so choosing an
                            // item both reports it and dismisses the box.
                            onClickListener.onClick(dialog, which);
                            if (mComboBox != null && mComboBox.get() != null) {
                                mComboBox.get().dismiss();
                                mComboBox = null;
                            }
                        }
                    });
        } catch (JSONException e) {
            getLogger().warn(e.toString(), e);
        }
        final AlertDialog dlg = b.create();
        dlg.show();
        mComboBox = new WeakReference<AlertDialog>(dlg);
    }

    /**
     * An alert with an OK button on the current activity of the ActivityStack, or a toast when
     * none is known.
     */
    @Override
    public void alert(final String message) {
        // The activity is read on the calling thread; the dialog is then built on the UI thread
        // against that same activity.
        final Activity activity = ActivityStack.getInstance().currentActivity();
        final Context context = activity != null ? activity : (Context) getContext().getRawContext();
        getContext().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    new AlertDialog.Builder(activity).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    // Falls back to a short toast on the app context when no activity is current.
                    showInstantMessage(context, message, 0);
                }
            }
        });
    }

    private static Logger getLogger() {
        return Logger.getLogger(TAG);
    }
}
