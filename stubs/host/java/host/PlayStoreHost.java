/*
 * Stands in for the Play Store installed on the device: makes host.PlayBillingService the service
 * that answers com.android.vending.billing.InAppBillingService.BIND in package com.android.vending,
 * through Robolectric's package manager (to find it) and bind hooks (to bind it), so the Play
 * billing library connects to it.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class PlayStoreHost
{
	public static final String PACKAGE = "com.android.vending";
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private PlayStoreHost()
	{
	}

	public static PlayBillingService install(Application application)
	{
		PlayBillingService service = new PlayBillingService();
		ComponentName component = new ComponentName(PACKAGE, PlayBillingService.class.getName());

		ResolveInfo found = new ResolveInfo();
		found.serviceInfo = new ServiceInfo();
		found.serviceInfo.packageName = PACKAGE;
		found.serviceInfo.name = component.getClassName();
		Intent bind = new Intent(BIND).setPackage(PACKAGE);
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, found);

		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(component), component, service);
		return service;
	}

	/**
	 * The billing library works on its own threads and answers on the main looper: runs the main
	 * looper until done holds or timeoutMs has passed, and says whether it holds.
	 */
	public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}
}
