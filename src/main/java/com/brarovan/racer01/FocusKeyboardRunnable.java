package com.brarovan.racer01;

import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public final class FocusKeyboardRunnable implements Runnable {
    public final CSRPlayerActivity activity;
    public final boolean delayed;

    public FocusKeyboardRunnable(CSRPlayerActivity targetActivity, boolean delay) {
        activity = targetActivity;
        delayed = delay;
    }

    @Override
    public final void run() {
        // Focus is requested first, so the keyboard opens on the dummy view.
        String mystring = "requestFocus " + activity.mDummyKeyboardView.requestFocus();
        Log.d("CSR", mystring);
        
        if (!delayed) {
        	Log.d("CSR", "NOW");
        	InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(activity.mDummyKeyboardView, 2);
            }
            
        } else {
        	Log.d("CSR", "DELAYED");
            // The delayed path shows the keyboard 200 ms later through SoftInputRunnable kind 0.
            activity.mDummyKeyboardView.postDelayed(new SoftInputRunnable(this, 0), 200);
        }
    }
}
