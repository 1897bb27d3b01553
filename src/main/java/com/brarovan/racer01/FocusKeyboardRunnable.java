/*
 * Focuses the activity's mDummyKeyboardView and then shows the soft keyboard for it. Without delay
 * it asks the input method service at once; with delay it posts a SoftInputRunnable of kind 0,
 * which shows the keyboard 200 ms later.
 */
package com.brarovan.racer01;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public final class FocusKeyboardRunnable implements Runnable {
    public final CSRPlayerActivity activity;
    public final boolean delayed;

    public FocusKeyboardRunnable(CSRPlayerActivity targetActivity, boolean delayed) {
        activity = targetActivity;
        this.delayed = delayed;
    }

    @Override
    public final void run() {
        // requestFocus runs in both branches, so the view has focus before showSoftInput targets
        // it; its boolean result is only logged.
        Log.d("CSR", "requestFocus " + activity.mDummyKeyboardView.requestFocus());
        
        if (!delayed) {
        	Log.d("CSR", "NOW");
        	InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(activity.mDummyKeyboardView, InputMethodManager.SHOW_FORCED);
            }
            
        } else {
        	Log.d("CSR", "DELAYED");
            // Kind 0 makes SoftInputRunnable cast its target back to this object.
            activity.mDummyKeyboardView.postDelayed(new SoftInputRunnable(this, 0), 200);
        }
    }
}
