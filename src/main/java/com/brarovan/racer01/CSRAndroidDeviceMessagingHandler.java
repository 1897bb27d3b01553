/*
 * Handles Amazon Device Messaging events. The current registration id is kept in
 * CSRPlayerActivity.mDeviceToken: it is set on registration and emptied on unregistration.
 * Incoming messages and registration errors are left unhandled. The nested Receiver routes
 * broadcasts to this handler class.
 */
package com.brarovan.racer01;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class CSRAndroidDeviceMessagingHandler extends ADMMessageHandlerBase {
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(CSRAndroidDeviceMessagingHandler.class);
		}
	};

	public CSRAndroidDeviceMessagingHandler() {
		super(null);
	}

	@Override
	protected void onMessage(final Intent intent) {
	}

	@Override
	protected void onRegistered(final String newRegistrationId) {
		CSRPlayerActivity.mDeviceToken = newRegistrationId;
	}

	@Override
	protected void onRegistrationError(final String error) {
	}

	@Override
	protected void onUnregistered(final String oldRegistrationId) {
		CSRPlayerActivity.mDeviceToken = "";
	}
}
