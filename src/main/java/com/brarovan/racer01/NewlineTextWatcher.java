/*
 * Treats a trailing line separator typed into a field as "done": it removes that character and
 * hides the activity's keyboard.
 */
package com.brarovan.racer01;

import android.text.Editable;
import android.text.TextWatcher;

public final class NewlineTextWatcher implements TextWatcher {
    public final CSRPlayerActivity activity;
    
    public NewlineTextWatcher(CSRPlayerActivity targetActivity) {
        this.activity = targetActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text = editable.toString();
        int length = text.length();
        // The length check keeps charAt(length - 1) in range when the field is emptied.
        if (length > 0) {
            // Only the first character of the platform separator is compared, so with "\r\n" a
            // trailing "\r" matches.
            if (text.charAt(length - 1) == System.getProperty("line.separator").charAt(0)) {
                // Deleting inside afterTextChanged calls this watcher again with the shorter text,
                // which is checked the same way.
                editable.delete(length - 1, length);
                this.activity.hideKeyboard();
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence chars, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence chars, int start, int before, int count) {
    }
}
