/*
 * An EditText that serves as the activity's keyboard target. It wraps each input connection in
 * KeyboardInputConnection and logs key events. When Back is pressed before the IME handles it, it
 * clears the activity's mKeyboardActive flag.
 */
package com.brarovan.racer01;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public final class KeyboardEditText extends EditText {
  public final CSRPlayerActivity activity;

  /**
   * The first activity is kept for the flag; the second is used only as the View's context.
   */
  public KeyboardEditText(final CSRPlayerActivity activity, final CSRPlayerActivity context) {
    super(context);
    this.activity = activity;
  }

  @Override
  public final InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
    // The superclass connection becomes the wrapper's target, so every call the wrapper does not
    // override passes through unchanged.
    return new KeyboardInputConnection(this, super.onCreateInputConnection(outAttrs));
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    Log.d("CSR", "onKeyDown " + event.toString());
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
    Log.d("CSR", "onKeyPreIme " + event.toString());
    // Back clears mKeyboardActive while the IME is up. The event still passes on, so the IME
    // closes as usual.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Checked on ACTION_DOWN only, so one Back press clears the flag once, not again on key up.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        Log.d("CSR", "Back");
        activity.mKeyboardActive = false;
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
    Log.d("CSR", "onKeyUp " + event.toString());
    return super.onKeyUp(keyCode, event);
  }
}
