/*
 * Broadcast receiver that passes each received intent unchanged to PReceiver's onReceive.
 */
package com.example.pushsample;

import android.content.Context;
import android.content.Intent;

import com.ap.PReceiver;

public class MyReceiver extends PReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

	}

}
