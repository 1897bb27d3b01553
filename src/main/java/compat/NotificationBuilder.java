/*
 * Builds notifications on one fixed channel. The constructor passes CHANNEL_ID to the support
 * builder and keeps the context. build() first registers that channel on Android 8.0 and later,
 * named after the app's label, and then builds.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The game's notification builder: support-compat's NotificationCompat.Builder on the game's
 * notification channel, which build() creates first.
 */
public class NotificationBuilder extends NotificationCompat.Builder
{
	public static final String CHANNEL_ID = "CSR";

	private final Context context;

	public NotificationBuilder(Context context)
	{
		super(context, CHANNEL_ID);
		this.context = context;
	}

	@Override
	public Notification build()
	{
		// Channels exist only from API 26; below that level build() goes straight to the support
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			// This runs on every build(), and creating a channel whose id already exists is
			// allowed, so repeated builds don't fail.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
		}
		return super.build();
	}
}
