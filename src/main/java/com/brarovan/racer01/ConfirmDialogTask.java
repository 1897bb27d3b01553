/*
 * Shows a modal dialog when run, with a title, message and two button labels given by the caller.
 * The choice reaches the static CSRPlayerActivity.mPromptResult through DialogButtonListener.
 */
package com.brarovan.racer01;

import android.app.AlertDialog;

public final class ConfirmDialogTask implements Runnable {
  public final CSRPlayerActivity activity;
  public final String positiveText;
  public final String negativeText;
  public final String message;
  public final String title;

  public ConfirmDialogTask(final String titleStr, final String messageStr, final String okStr, final String cancelStr, final CSRPlayerActivity activity) {
    this.activity = activity;
    title = titleStr;
    message = messageStr;
    positiveText = okStr;
    negativeText = cancelStr;
  }

  @Override
  public final void run() {
    // It is not cancelable, so it closes only through a button: positive stores 1 and negative
    // stores -1. The second setTitle call replaces the app-name title set just before it.
    new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(CSRPlayerActivity.mAppNameId).setCancelable(false).setTitle(title)
        .setMessage(message).setPositiveButton(positiveText, new DialogButtonListener(2)).setNegativeButton(negativeText, new DialogButtonListener(1))
        .show();
  }
}
