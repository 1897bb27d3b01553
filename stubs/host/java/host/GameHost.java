/*
 * The start: Robolectric stands in for the Android device and runs the game activity through the
 * lifecycle that Android gives it (create, start, resume, then pause, stop and destroy), with the
 * engine's stand-ins and the Play Store's billing service (PlayStoreHost) in place, then prints the
 * app's log.
 */
package host;

import android.content.Intent;
import android.os.Looper;

import com.brarovan.racer01.CSRPlayerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameHost
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(GameHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		PlayStoreHost.install(RuntimeEnvironment.getApplication());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<CSRPlayerActivity> game = Robolectric.buildActivity(CSRPlayerActivity.class, launch);
		game.create().start().resume().visible().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		PlayStoreHost.await(() -> game.get().mGooglePlayAppStoreManager.IAPEnabled(), 3000);
		game.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
