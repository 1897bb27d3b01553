/*
 * Dismisses the dialog on click and, based on the index given at construction, records the choice
 * in the shared static CSRPlayerActivity.mPromptResult.
 */
package com.brarovan.racer01;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
  public final int buttonIndex;

  public DialogButtonListener(final int index) {
    buttonIndex = index;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Index 0 only dismisses. Index 1 stores -1. Any other index, such as 2, falls through and
    // stores 1.
    switch (buttonIndex) {
      case 0:
        dialog.dismiss();
        return;
      case 1:
        dialog.dismiss();
        CSRPlayerActivity.mPromptResult = -1;
        return;
      default:
    }
    dialog.dismiss();
    CSRPlayerActivity.mPromptResult = 1;
  }
}
