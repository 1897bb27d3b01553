/*
 * Receives Amazon Device Messaging callbacks. Both registration callbacks write the given id into
 * the static CSRPlayerActivity.mDeviceToken, and each message's "CSR" extra is shown as a
 * notification that opens CSRPlayerActivity. The nested Receiver passes broadcasts to this
 * service.
 */
package com.nordemex.csrracing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.brarovan.racer01.CSRPlayerActivity;

public class ADMIntentService extends ADMMessageHandlerBase {
	
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(ADMIntentService.class);
		}
	}
	
	public ADMIntentService() {
		super(ADMIntentService.class.getName());
	}
		
	@Override
	protected void onRegistered(String newRegistrationId) {
		CSRPlayerActivity.mDeviceToken = newRegistrationId;
	}

	@Override
	protected void onUnregistered(String regId) {
		CSRPlayerActivity.mDeviceToken = regId;
	}

	@Override
	protected void onMessage(Intent intent) {
		final Bundle extras = intent.getExtras();
		final String csrMessage = extras.getString("CSR");
		
		// Display the message as a notification
		
		String contentTitle = getString(getResources().getIdentifier("app_name", "string", getPackageName()));
		// The title and icon are found by resource name at runtime. getIdentifier returns 0 when
		// no resource has that name.
		int contentIcon =  getResources().getIdentifier("notification_icon", "drawable", getPackageName());
	
		long contentTime = System.currentTimeMillis();
		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(this, CSRPlayerActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing CSRPlayerActivity in the task rather
		// than stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// From Android 12 (S) on, a PendingIntent must declare mutability, so FLAG_IMMUTABLE is
		// passed there and no flags below it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	    .setContentTitle(contentTitle)
	    .setContentText(csrMessage)
	    .setSmallIcon(contentIcon)
	    .setAutoCancel(true)
	    .setWhen(contentTime)
	    .setStyle(new NotificationCompat.BigTextStyle().bigText(csrMessage))
	    .setContentIntent(contentIntent);
		
		// The id is fixed, so each new message replaces the previous notification instead of
		// adding another.
		final int CSR_ID = 0;
		manager.notify(CSR_ID, builder.build());
	}
	
	@Override
	protected void onRegistrationError(String error) {
	}
}
