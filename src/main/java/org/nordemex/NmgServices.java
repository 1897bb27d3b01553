/*
 * Gives callers one static front over NmgPortal and NmgMetrics, and most methods forward straight
 * to one of them. Initialise connects the portal and then starts a metrics session. Each Update
 * call advances both, reacts to their combined state and folds the portal's status into one of the
 * three STATUS_ codes. ApplyPortalSwitches turns portal switch strings into metrics settings. The
 * focus and terminate hooks post the two classes' static runnables to the main thread.
 */
package org.nordemex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class NmgServices
{
	private static final String METRICS_ID = "metrics";

	private static final String TAG = "NmgServices";


	public static final int STATUS_INVALID = 0x00000000;
	public static final int STATUS_NO_NETWORK = 0x00000001;
	public static final int STATUS_OK = 0x00000002;


	public static void AddSocialNetworkData(String id, String watchedId)
	{
		NmgPortal.AddSocialNetworkData(id, watchedId);
	}

	public static void AddSocialNetworkDatas(String id, String watchedIds)
	{
		// Ids are split on single spaces: "a b" gives [a, b], and "a  b" gives [a, "", b] with an
		// empty id between them.
		String[] watchedIdArray = watchedIds.split(" ");
		NmgPortal.AddSocialNetworkDatas(id, Arrays.asList(watchedIdArray));
	}

	public static void ApplyPortalSwitches()
	{
		// Points metrics at the portal's metrics service URL, with the core id and server
		// timestamp, before any switch is applied.
		NmgMetrics.SetConnectionParams(NmgPortal.GetServiceURL(METRICS_ID), NmgPortal.GetCoreID(), NmgPortal.GetServerTimestamp());

		String bgTimeoutStr = NmgPortal.GetSwitchValue("NMGMetricsBackgroundTimeout");
		String storageFilesStr = NmgPortal.GetSwitchValue("NMGMetricsNumStorageFiles");
		String storageFileSizeStr = NmgPortal.GetSwitchValue("NMGMetricsStorageFileSize");
		String maxMemoryUsageStr = NmgPortal.GetSwitchValue("NMGMetricsMaxMemoryUsage");
		String initialStorageFileSizeStr = NmgPortal.GetSwitchValue("NMGMetricsInitialStorageFileSize");

		// An empty switch string leaves the current metrics setting unchanged. A non-numeric value
		// makes parseInt throw NumberFormatException.
		if (bgTimeoutStr.length() > 0)
		{
			NmgMetrics.SetAppBackgroundTimeout(Integer.parseInt(bgTimeoutStr));
		}

		// The four storage settings are applied together or not at all: if any one is empty,
		// SetSystemParams is not called. Its argument order differs from the read order.
		if (storageFilesStr.length() > 0 && storageFileSizeStr.length() > 0 && maxMemoryUsageStr.length() > 0 && initialStorageFileSizeStr.length() > 0)
		{
			int numStorageFiles = Integer.parseInt(storageFilesStr);
			int storageFileSize = Integer.parseInt(storageFileSizeStr);
			int maxMemoryUsage = Integer.parseInt(maxMemoryUsageStr);
			int initialStorageFileSize = Integer.parseInt(initialStorageFileSizeStr);

			NmgMetrics.SetSystemParams(maxMemoryUsage, storageFileSize, numStorageFiles, initialStorageFileSize);
		}
	}

	public static boolean Deinitialise()
	{
		return true;
	}

	public static void FlushMetricsEvents(int flushFlags)
	{
		NmgMetrics.FlushEvents(flushFlags);
	}

	public static String GetCoreID()
	{
		return NmgPortal.GetCoreID();
	}

	public static String GetDeviceID()
	{
		return NmgPortal.GetDeviceID();
	}

	public static String GetSwitchValue(String key)
	{
		return NmgPortal.GetSwitchValue(key);
	}

	public static boolean Initialise(String portalUrl, String portalAppID, String gameCode, String appVersion)
	{
		// The && short-circuits, so the metrics session starts only if Connect returns true. False
		// from either call returns false.
		return NmgPortal.Connect(portalUrl, portalAppID, gameCode, appVersion) && NmgMetrics.StartSession(portalAppID, gameCode);
	}

	public static void LogMetricsEvent(String eventName, Bundle parameters)
	{
		NmgMetrics.LogEvent(eventName, parameters);
	}

	public static void SetFlushMetricsEventsOnAppBackground(boolean flush)
	{
		NmgMetrics.SetFlushEventsOnAppBackground(flush);
	}

	public static void SetFlushMetricsEventsOnAppTerminate(boolean flush)
	{
		NmgMetrics.SetFlushEventsOnAppTerminate(flush);
	}

	public static void SetGameCenterId(String gameCenterUsername)
	{
		NmgPortal.SetGameCenterID(gameCenterUsername);
	}

	public static void SetPushNotificationData(byte[] token, boolean canBadge, boolean canSound, boolean canAlert)
	{
		NmgPortal.SetPushNotificationData(token, canBadge, canSound, canAlert);
	}

	public static int Update()
	{
		int status = STATUS_OK;

		int portalStatus = NmgPortal.Update();
		int metricsStatus = NmgMetrics.Update();

		// Portal statuses STATUS_CONNECTED_SUCCESS and STATUS_UPDATED_RESPONSE keep STATUS_OK;
		// STATUS_CONNECTION_NONE gives STATUS_INVALID; any other value gives STATUS_NO_NETWORK.
		switch (portalStatus)
		{
			case NmgPortal.STATUS_CONNECTED_SUCCESS:
				// Offline metrics pull in the portal switches. A metrics refresh request resets
				// the session and reconnects the portal. Any other metrics status does nothing.
				if (metricsStatus == NmgMetrics.STATUS_OFFLINE)
				{
					// apply portal settings to metrics
					ApplyPortalSwitches();
				}
				else if (metricsStatus == NmgMetrics.STATUS_REFRESH_PORTAL)
				{
					// reset the metrics session
					NmgMetrics.ResetSession();

					// reconnect portals
					NmgPortal.Reconnect();
				}
				break;

			case NmgPortal.STATUS_UPDATED_RESPONSE:
				ApplyPortalSwitches();
				// The response is marked handled only after its switches have reached metrics.
				NmgPortal.SetHandledUpdatedResponse(true);
				break;

			case NmgPortal.STATUS_CONNECTION_NONE:
				status = STATUS_INVALID;
				break;

			default:
				status = STATUS_NO_NETWORK;
				break;
		}

		return status;
	}

	public static void onAppGainFocus()
	{
		// The runnable is posted to the main looper, so it runs later on that thread rather than
		// inside this call. A null runnable is skipped.
		Handler handler = new Handler(Looper.getMainLooper());

		if (NmgMetrics.s_appGainFocusRunnable != null)
		{
			handler.post(NmgMetrics.s_appGainFocusRunnable);
		}
	}

	public static void onAppLostFocus()
	{
		Handler handler = new Handler(Looper.getMainLooper());

		// Both posts go through one handler, so the portal's runnable runs before the metrics one.
		if (NmgPortal.s_appLostFocusRunnable != null)
		{
			handler.post(NmgPortal.s_appLostFocusRunnable);
		}

		if (NmgMetrics.s_appLostFocusRunnable != null)
		{
			handler.post(NmgMetrics.s_appLostFocusRunnable);
		}
	}

	public static void onAppTerminate()
	{
		Handler handler = new Handler(Looper.getMainLooper());

		if (NmgPortal.s_appTerminateRunnable != null)
		{
			handler.post(NmgPortal.s_appTerminateRunnable);
		}

		if (NmgMetrics.s_appTerminateRunnable != null)
		{
			handler.post(NmgMetrics.s_appTerminateRunnable);
		}
	}

	// native functions

	static
	{
		try
		{
			// Registers this class with native code when the class loads. If no native
			// implementation is linked, the UnsatisfiedLinkError is caught and class loading
			// continues.
			onNativeInit(NmgServices.class);
		}
		catch (UnsatisfiedLinkError e) { }
	}
	private static native void onNativeInit(Class javaClass);
}
