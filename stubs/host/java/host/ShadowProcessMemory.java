/*
 * The host's part for process memory: Robolectric's activity manager keeps no memory figures for
 * running processes, so this shadow answers getProcessMemoryInfo with one Debug.MemoryInfo for each
 * process asked, as a device does (the figures of a process that used no memory: all zero).
 * Registered for every run in robolectric.properties.
 */
package host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager
{
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
			infos[i] = new Debug.MemoryInfo();
		return infos;
	}
}
