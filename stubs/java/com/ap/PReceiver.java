/*
 * Stand-in for the push SDK's receiver (com.ap), which is not served: it logs each broadcast.
 */
package com.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("PReceiver", "onReceive " + intent.getAction());
	}
}
