package androidx.core.widget;

import android.app.Activity;

/**
 * Asks Android for runtime permissions. The answer comes to the activity's
 * onRequestPermissionsResult with request code 124.
 */
public final class e_2
{
	public static final int REQUEST_CODE = 124;

	public static void n(Activity activity, String[] permissions)
	{
		activity.requestPermissions(permissions, REQUEST_CODE);
	}
}
