package com.brarovan.racer01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the screen off, screen on and user present broadcasts that the activity registers it
 * for, and logs them.
 */
public class CSRScreenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CSR", "CSRScreenReceiver " + intent.getAction());
	}
}
