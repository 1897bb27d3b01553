/*
 * Stand-in for the push SDK's service (com.ap), which is not served: a plain started service that
 * logs each start.
 */
package com.ap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PService extends Service
{
	public PService()
	{
		super();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		Log.d("PService", "onStart " + startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
