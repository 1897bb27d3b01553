package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The game's notification builder: callers fill the fields, and build() hands them to
 * support-compat's NotificationCompat.Builder on the game's notification channel.
 */
public class NotificationBuilder
{
	public static final String CHANNEL_ID = "CSR";
	// Longer texts are cut, as NotificationCompat does.
	public static final int MAX_TEXT_LENGTH = 5 * 1024;

	public final Context context;
	// Carries icon, when, defaults, flags and deleteIntent.
	public final Notification notification = new Notification();
	public CharSequence contentTitle;
	public CharSequence contentText;
	public CharSequence countText;
	public Bitmap largeIcon;
	public PendingIntent contentIntent;
	public int color;
	public NotificationCompat.Style style;

	public NotificationBuilder(Context context)
	{
		this.context = context;
		notification.when = System.currentTimeMillis();
	}

	public static CharSequence limitLength(CharSequence text)
	{
		if (text != null && text.length() > MAX_TEXT_LENGTH)
			return text.subSequence(0, MAX_TEXT_LENGTH);
		return text;
	}

	public void setStyle(NotificationCompat.Style style)
	{
		this.style = style;
	}

	public void enableAutoCancel()
	{
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	public Notification build()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
		}

		Notification built = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(notification.icon)
				.setWhen(notification.when)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentInfo(countText)
				.setLargeIcon(largeIcon)
				.setContentIntent(contentIntent)
				.setDeleteIntent(notification.deleteIntent)
				.setDefaults(notification.defaults)
				.setColor(color)
				.setStyle(style)
				.build();
		built.flags |= notification.flags;
		return built;
	}
}
