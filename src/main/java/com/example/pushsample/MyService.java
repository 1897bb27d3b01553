/*
 * Service whose constructor and onStart only forward to PService, adding nothing.
 */
package com.example.pushsample;

import android.content.Intent;

import com.ap.PService;

public class MyService extends PService{
	public MyService() {
		super();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
}
