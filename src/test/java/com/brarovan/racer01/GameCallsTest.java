/*
 * Checks the calls from the activity into the native side, as seen in the "CSCaller" log tag.
 * These include low-memory and trim callbacks, calls from a background thread, locale changes and
 * view intents carrying URLs. It also checks CSFunction calls, and a crash trigger run in a child
 * JVM. Assertions count the log lines that start with a call's text.
 */
package com.brarovan.racer01;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.brarovan.cscaller.CSCaller;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The calls from the activity into the game's native side. */
public class GameCallsTest extends GameTestBase
{
	private static final String LOW_MEMORY = "Call 4242 AndroidApplicationManager:OnLowMemoryWarningCallback()";

	@Test
	public void callsReachTheGame() throws Exception
	{
		// Initialise(null, 0) leaves no callback. The first onLowMemory is dropped, with an error
		// under "CSR" and nothing under "CSCaller".
		CSCaller.Initialise(null, 0);
		startGame();
		activity.onLowMemory();
		assertTrue(logged("CSR", "CSCaller Error: CSCallbackFunc is null"));
		assertTrue("an uninitialised call is dropped", ShadowLog.getLogsForTag("CSCaller").isEmpty());

		// After initCSFunctions(4242), every call's log text carries that id.
		activity.initCSFunctions(4242);
		activity.onLowMemory();
		assertEquals(1, calls(LOW_MEMORY));
		// RUNNING_LOW isn't treated as low memory. RUNNING_CRITICAL and COMPLETE each are, taking
		// the count from 1 to 3.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals(1, calls(LOW_MEMORY));
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		assertEquals(3, calls(LOW_MEMORY));

		// A call from another thread is posted, not run: the count is still 3 after join and
		// reaches 4 only once the main looper idles.
		Thread background = new Thread(activity::onLowMemory);
		background.start();
		background.join();
		assertEquals("posted to the UI thread", 3, calls(LOW_MEMORY));
		idle();
		assertEquals(4, calls(LOW_MEMORY));

		// A rotation passes through; a locale change kicks the game back.
		Configuration rotated = new Configuration(activity.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(rotated);
		// Each configuration is copied from the one before, so the second change differs only in
		// locale.
		Configuration french = new Configuration(rotated);
		french.setLocale(Locale.FRANCE);
		controller.configurationChange(french);
		assertEquals(1, calls("Call 4242 AndroidSpecific:KickBackOnLocaleChanged()"));

		// A MAIN intent with no data forwards no URL. Only the VIEW intent does, so the prefix
		// count and the exact-URL count are both 1.
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("csrracing://garage?car=7")));
		assertEquals(1, calls("Call 4242 AndroidSpecific:URLHandlerProxy("));
		assertEquals(1, calls("Call 4242 AndroidSpecific:URLHandlerProxy(csrracing://garage?car=7)"));
	}

	@Test
	public void functionCallsReachTheGame()
	{
		CSFunction function = new CSFunction(7);
		function.Call();
		function.Call(Boolean.TRUE);
		function.Call("nitro");
		function.Call("nitro", "boost");
		for (String call : new String[] { "CSFunction 7()", "CSFunction 7(true)", "CSFunction 7(nitro)", "CSFunction 7(nitro, boost)" })
			assertEquals(call, 1, calls(call));
	}

	@Test
	public void crashEndsTheProcess() throws Exception
	{
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The crash kills its process, so it runs in a child JVM with the same class path and
		// native library path.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"), Crash.class.getName())
			.redirectErrorStream(true).directory(new File(System.getProperty("java.io.tmpdir"))).start();
		String output = new String(child.getInputStream().readAllBytes());
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		// The JDK reports death by a signal as 128 plus its number. SIGABRT is 6, so the exit
		// value is 134.
		assertEquals("killed by SIGABRT: " + output, 128 + 6, child.exitValue());
		// "still running" must be absent, since TriggerCrash never returns.
		assertTrue(output, output.contains("crashing") && !output.contains("still running"));
	}

	/** The child JVM: takes triggerGameCrash's path into the native side. */
	public static class Crash
	{
		public static void main(String[] args)
		{
			System.out.println("crashing");
			CSCaller.TriggerCrash();
			System.out.println("still running");
		}
	}

	private static long calls(String text)
	{
		// Counts by prefix, so a text ending in "(" matches a call with any argument.
		return ShadowLog.getLogsForTag("CSCaller").stream().filter(item -> item.msg.startsWith(text)).count();
	}
}
