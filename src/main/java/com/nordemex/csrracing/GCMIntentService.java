/*
 * Reacts to callbacks from the GCM base service. Each incoming message's "CSR" extra becomes a
 * notification that opens CSRPlayerActivity, and the ids passed to g and h are written to that
 * activity's static mDeviceToken. The other callbacks only log.
 */
package com.nordemex.csrracing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brarovan.csr_config.CSRConfig;
import com.brarovan.racer01.CSRPlayerActivity;
import com.google.android.gcm.GCMBaseIntentService;

import compat.NotificationBuilder;

public class GCMIntentService extends GCMBaseIntentService
{
    @Override
    public final String[] a()
    {
        // Configuration pairs are loaded on every call before the lookup reads them; the result
        // always has one element.
        CSRConfig.loadKeyValuePairs(this);
        return new String[]{CSRConfig.getValue('G', 'C', 'M', 'I')};
    }

    @Override
    public final void c()
    {
        Log.i("CSR", "Received deleted messages notification");
    }

    @Override
    public final void d(String errorId)
    {
        Log.i("CSR", "Received error: " + errorId);
    }

    @Override
    public final void e(Context context, Intent intent)
    {
        // The same text fills the collapsed line and the expanded big-text body.
        String dataFromIntent = intent.getStringExtra("CSR");
        Log.i("CSR", "Received message: " + dataFromIntent);

        // Title, icon and colour are looked up by name in the running package, not through
        // compiled constants.
        String appName = context.getString(
                context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        int smallIconId = context.getResources()
                .getIdentifier("notification_icon", "drawable", context.getPackageName());
        int iconColourId = context.getResources().getIdentifier("icon_color", "color", context.getPackageName());
        long msTimeStamp = System.currentTimeMillis();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, CSRPlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 on a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set
        // there. CLEAR_TOP and SINGLE_TOP reuse a running activity instead of stacking another.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        // create notification
        NotificationBuilder builder = new NotificationBuilder(context);

        builder.setContentTitle(appName);
        builder.setContentText(dataFromIntent);
        builder.setSmallIcon(smallIconId);
        builder.setAutoCancel(true);
        builder.setWhen(msTimeStamp);

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(dataFromIntent));

        builder.setContentIntent(pendingNotificationIntent);

        builder.setColor(context.getResources().getColor(iconColourId));
        // The fixed id 0 makes each message replace the previous notification.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public final void f(String errorId)
    {
        Log.i("CSR", "Received recoverable error: " + errorId);
    }

    @Override
    public final void g(String registrationId)
    {
        Log.i("CSR", "Device registered: regId = ".concat(registrationId));
        CSRPlayerActivity.mDeviceToken = registrationId;
    }

    @Override
    public final void h(String registrationId)
    {
        Log.i("CSR", "Device unregistered");
        // Overwrites the stored token with whatever value this callback receives.
        CSRPlayerActivity.mDeviceToken = registrationId;
    }
}
