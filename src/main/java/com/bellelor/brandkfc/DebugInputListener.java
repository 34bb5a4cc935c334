/*
 * Runs the typed line through Commands.doCommand when the keyboard's send action fires. A known
 * command clears the field and consumes the action; anything else shows a short toast and leaves
 * the text in place.
 */
package com.bellelor.brandkfc;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.bellelor.kfcmos3.Commands;

/**
 * The debug console's command line: the send key runs the typed command.
 */
class DebugInputListener implements TextView.OnEditorActionListener {
	private final Context context;

	DebugInputListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_SEND) {
			// Other editor actions return false, so their default handling still applies.
			return false;
		}
		if (Commands.doCommand(context, v.getEditableText().toString())) {
			v.getEditableText().clear();
			return true;
		}
		Toast.makeText(context, "Unknown command", Toast.LENGTH_SHORT).show();
		return false;
	}
}
