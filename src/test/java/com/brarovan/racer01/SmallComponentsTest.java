/*
 * Tests three small pieces without the game base class. The first is CSRCompress round trips
 * through a file and through Base64. The second is CSRMainActivity.getInt, whose counter shows its
 * toast once and then stays put. The third checks that the push sample's activity, receiver and
 * service each log when they start. Each test runs under Robolectric's runner against the shared
 * application.
 */
package com.brarovan.racer01;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.example.pushsample.MyActivity;
import com.example.pushsample.MyReceiver;
import com.example.pushsample.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmallComponentsTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void compressedTextComesBackFromFileAndBase64() throws Exception
	{
		CSRCompress compress = CSRCompress.Instance();
		// 3000 copies of a short JSON line give about 78,000 characters of repetitive text.
		String text = "{\"garage\":[\"car\",\"car\"]}\n".repeat(3000);
		File file = new File(app.getFilesDir(), "save.gz");

		assertTrue(compress.ZLIBCompressTextToFile(file.getPath(), text));
		assertEquals(text, compress.ZLIBDecompressTextFromFile(file.getPath()));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The gzip data is made here with java.util.zip, so the Base64 path is checked against a
		// standard gzip stream and not only against the class's own output.
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write("race data".getBytes());
		gzip.close();
		assertEquals("race data", compress.ZLIBDecompressTextFromCompressedBase64Data(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)));

		// This Base64 input and a missing file both come back as an empty string rather than null.
		assertEquals("", compress.ZLIBDecompressTextFromCompressedBase64Data("bm90IGd6aXA="));
		assertEquals("", compress.ZLIBDecompressTextFromFile(new File(app.getFilesDir(), "missing.gz").getPath()));
	}

	@Test
	public void countersAdvanceAndToastAtTheTarget()
	{
		// After the v1: prefix comes the Base64 of the semicolon-separated fields x, 2, 1 and Well
		// done.
		String input = "v1:" + Base64.encodeToString("x;2;1;Well done".getBytes(), Base64.DEFAULT);

		CSRMainActivity.getInt(app, input);
		assertNull(ShadowToast.getTextOfLatestToast());
		// The second call reaches the target and shows the toast; the third call shows no further
		// toast.
		CSRMainActivity.getInt(app, input);
		assertEquals("Well done", ShadowToast.getTextOfLatestToast());
		CSRMainActivity.getInt(app, input);
		assertEquals(1, ShadowToast.shownToastCount());
		// After three calls the preferences file t holds k at 2 and g at 1.
		assertEquals(2, app.getSharedPreferences("t", Context.MODE_PRIVATE).getInt("k", 0));
		assertEquals(1, app.getSharedPreferences("t", Context.MODE_PRIVATE).getInt("g", 0));
	}

	@Test
	public void pushSampleComponentsStart()
	{
		Robolectric.buildActivity(MyActivity.class).setup();
		// An explicit class target delivers the broadcast to MyReceiver, and idling the main
		// looper runs its onReceive.
		app.sendBroadcast(new Intent("com.example.pushsample.PING").setClass(app, MyReceiver.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The start id 7 appears in the service's log line checked below.
		Robolectric.buildService(MyService.class).create().startCommand(0, 7);

		assertFalse(ShadowLog.getLogsForTag("ooqqxx").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("PActivity").isEmpty());
		assertEquals("onReceive com.example.pushsample.PING", ShadowLog.getLogsForTag("PReceiver").get(0).msg);
		assertEquals("onStart 7", ShadowLog.getLogsForTag("PService").get(0).msg);
	}
}
