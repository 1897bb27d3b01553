/*
 * Stores campaign values sent by start commands in the private preferences file
 * GooglePlayCampaignPrefs. Each onStartCommand adds its intent to a shared queue and starts a new
 * thread running saveRunnable. That thread polls one intent, writes its extras as strings,
 * commits, and calls stopSelf.
 */
package org.nordemex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NmgGooglePlayCampaignReceiverService
extends Service
{
	/**
	 * Concurrent queue so that the main thread can add intents while save threads poll them
	 * without extra locking. Each command adds one intent and each thread removes one.
	 */
	private final ConcurrentLinkedQueue<Intent> campaignIntents = new ConcurrentLinkedQueue<Intent>();
	private Runnable saveRunnable = new Runnable()
	{
		public final void run()
		{
			SharedPreferences prefs = getSharedPreferences("GooglePlayCampaignPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			// Each thread takes one command's intent, in the order the commands arrived.
			Bundle extras = campaignIntents.poll().getExtras();
			Iterator<String> keyIterator = extras.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String key = keyIterator.next();
				editor.putString(key, extras.getString(key));
			}

			// commit writes synchronously on this worker thread, so the values are saved before
			// stopSelf runs.
			editor.commit();
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("NmgGooglePlayCampaignReceiverService", "onStartCommand: [intent=" + intent.toString() + "; flags=" + flags + "; startId=" + startId + "]");

		campaignIntents.add(intent);

		// The save runs off the main thread because commit blocks on disk I/O.
		Thread thread = new Thread(null, saveRunnable, "NmgGooglePlayCampaignReceiverService");
		thread.start();

		// A process killed before the save gets the intent again, never a null one.
		return Service.START_REDELIVER_INTENT;
	}

	private final IBinder binder = new Binder()
	{
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException
		{
			return super.onTransact(code, data, reply, flags);
		}
	};
}
