package com.brarovan.racer01;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * The constructor's argument order picks the mode. (String, activity) shows an alert, and
 * (activity, String) replaces the text of mDummyKeyboardView.
 */
public final class ActivityUiTask implements Runnable {
  public final int mode;

  public final CSRPlayerActivity activity;
  public final String             text;

  public ActivityUiTask(final String msg, final CSRPlayerActivity activity) {
    mode = 0;
    text = msg;
    this.activity = activity;
  }

  public ActivityUiTask(final CSRPlayerActivity activity, final String newText) {
    mode = 1;
    this.activity = activity;
    text = newText;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(CSRPlayerActivity.mAppNameId).setCancelable(true).setMessage(text)
            .setPositiveButton(android.R.string.ok, new DialogButtonListener(0)).show();
        Log.d("CSR", "Alert: " + text);
        break;
      case 1:
        activity.mDummyKeyboardView.setText(text);
        // The caret goes to the end of the text as kept (a closing newline is removed), so later
        // keys append. restartInput makes the IME reread the new text.
        activity.mDummyKeyboardView.setSelection(activity.mDummyKeyboardView.length());
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.restartInput(activity.mDummyKeyboardView);
        break;
    }
  }
}
