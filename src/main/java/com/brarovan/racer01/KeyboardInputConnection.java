package com.brarovan.racer01;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Turns a one-character backward delete into DEL key events; the focused editText applies each
 * key event once.
 */
public final class KeyboardInputConnection extends InputConnectionWrapper {
  public final KeyboardEditText editText;

  public KeyboardInputConnection(final KeyboardEditText editText, final InputConnection target) {
    super(target, true);
    this.editText = editText;
  }

  @Override
  public final boolean deleteSurroundingText(final int leftLength, final int rightLength) {
    Log.d("CSR", "keyboard delete surrounding text");
    // Only a one-character backward delete becomes key events. Every other range goes to the
    // wrapped connection unchanged.
    if (leftLength != 1 || rightLength != 0) return super.deleteSurroundingText(leftLength, rightLength);
    // A single backspace is sent as a key down/up pair
    if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) || !sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))) return false;
    return true;
  }
}
