/*
 * Uses an AsyncTask whose background step does nothing, only so that onPostExecute runs on the UI
 * thread. There it sets the window's system-bar flags from the activity's useFullscreen.
 */
package com.brarovan.racer01;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

public final class ImmersiveModeTask extends AsyncTask<Void, Void, Void> {
  public final CSRPlayerActivity activity;

  public ImmersiveModeTask(final CSRPlayerActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public final Void doInBackground(Void... params) {
    return null;
  }

  @Override
  public final void onPostExecute(final Void result) {
    int uiOptions;
    if (activity.useFullscreen) {
      Log.d("CSR", "Setting Immersive Mode");
      // Sticky immersive hides the status and navigation bars; a swipe shows them for a moment and
      // they hide again. The LAYOUT flags lay the content out as if the bars were hidden.
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    } else {
      Log.d("CSR", "Not setting Immersive Mode");
      // Clears every flag, so the bars show again.
      uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
    }
    // The flags replace the decor view's whole current set, not just the bits named above.
    activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
  }
}
