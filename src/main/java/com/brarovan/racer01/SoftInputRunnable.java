package com.brarovan.racer01;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard action posted to run later, chosen by kind. Kind 0 shows the soft keyboard for a
 * FocusKeyboardRunnable's dummy view. Any other value hides the keyboard for the target activity's
 * window. target is cast without a check, so its type must match kind.
 */
public final class SoftInputRunnable implements Runnable {
    public final Object target;
	public final int kind;

    public SoftInputRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
        
        default:
            CSRPlayerActivity activity = (CSRPlayerActivity)target;
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // The decor view's window token hides the keyboard for whichever view in that
                // window owns it; flags 0 sets no conditions.
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
            return;

            
        case 0:
            FocusKeyboardRunnable focusKeyboardRunnable = (FocusKeyboardRunnable)target;
            InputMethodManager inputMethodManager2 = (InputMethodManager)focusKeyboardRunnable.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager2 != null) {
            	Log.d("CSR", "  shown");
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, matching the
                // immediate path in FocusKeyboardRunnable.
                inputMethodManager2.showSoftInput(focusKeyboardRunnable.activity.mDummyKeyboardView, InputMethodManager.SHOW_FORCED);
            }
            return;
        }
    }
}
