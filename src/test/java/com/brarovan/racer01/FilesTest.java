/*
 * Checks the activity's file access. It reads assets from a registered APK zip and runs the
 * background CRC check, which answers the engine through logged UnitySendMessage calls. It also
 * copies and reads assets bundled with the app, and saves a screenshot to the public pictures
 * folder, followed by a media scan broadcast. The helpers write and zip build the inputs on disk.
 */
package com.brarovan.racer01;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import host.PlayStoreHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APK assets, the background CRC check, bundled assets and screenshots. */
public class FilesTest extends GameTestBase
{
	static File write(File file, String text) throws IOException
	{
		// Parent folders are made first, since some callers pass paths, such as the external obb
		// one, whose folders don't exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** A zip of name, text, name, text, ... */
	static File zip(File file, String... entries) throws IOException
	{
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Steps by two: entries[i] names an entry and entries[i + 1] is its text, so an odd
			// count throws on the last name.
			for (int i = 0; i < entries.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return file;
	}

	private static String text(byte[] bytes) throws IOException
	{
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	@Test
	public void apkAssetsAreFoundAndLoaded() throws IOException
	{
		startGame();
		// Entries sit under "assets/" in the zip, while lookups pass the path below that folder.
		File apk = zip(new File(activity.getFilesDir(), "game.apk"), "assets/a.txt", "first", "assets/ui/b.txt", "second");
		activity.RegisterAPKFilename(apk.getPath());

		assertTrue(activity.APKFileExists("a.txt"));
		// Leading slashes don't matter: "//ui/b.txt" and "/ui/b.txt" both reach "assets/ui/b.txt".
		assertTrue(activity.APKFileExists("//ui/b.txt"));
		assertEquals("first", text(activity.LoadAPKFile("a.txt")));
		assertEquals("second", text(activity.LoadAPKFile("/ui/b.txt")));
		assertFalse(activity.APKFileExists("c.txt"));
		assertNull(activity.LoadAPKFile("c.txt"));
		// An empty name counts as missing, giving false and null.
		assertFalse(activity.APKFileExists(""));
		assertNull(activity.LoadAPKFile(""));

		// A file that can't be opened replaces the registered APK.
		activity.RegisterAPKFilename(new File(activity.getFilesDir(), "none.apk").getPath());
		assertFalse(activity.APKFileExists("a.txt"));
		assertNull(activity.LoadAPKFile("a.txt"));
	}

	private static void awaitLog(String tag, String text) throws InterruptedException
	{
		// Answers arrive from another thread, so the log is polled through PlayStoreHost.await
		// with a limit of 5000 instead of being read once.
		assertTrue(text, PlayStoreHost.await(() -> logged(tag, text), 5000));
	}

	/** CheckOilLevels answers the engine from its own thread: a CRC32, or the name it was given when no file. */
	@Test
	public void crcIsCheckedInTheBackground() throws Exception
	{
		startGame();
		File data = write(new File(activity.getFilesDir(), "data.bin"), "123456789");
		// The "OBBMain" name resolves to this main.1 file under Android/obb/<package> on external
		// storage.
		write(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordemex.csrracing/main.1.com.nordemex.csrracing.obb"),
				"The quick brown fox jumps over the lazy dog");

		// All three calls run before any result is awaited. Each wait matches its own text, so the
		// answers may arrive in any order.
		activity.CheckOilLevels(data.getPath(), false);
		activity.CheckOilLevels("OBBMain", true);
		// No patch file was written, so this call reports OnFileNotFound with the name it was
		// given.
		activity.CheckOilLevels("OBBPatch", false);

		// The expected values are the CRC32 of each written content, in decimal.
		awaitLog("UnityPlayer", "UnitySendMessage AndroidBackgroundCRCCheck.OnCrcResult(3421780262)");
		awaitLog("UnityPlayer", "UnitySendMessage AndroidBackgroundCRCCheck.OnCrcResult(1095738169)");
		awaitLog("UnityPlayer", "UnitySendMessage AndroidBackgroundCRCCheck.OnFileNotFound(OBBPatch)");
	}

	@Test
	public void bundledAssetsAreCopiedAndRead() throws IOException
	{
		startGame();
		// assetToString returns each asset's text as stored. copyAsset writes tracks.txt with CRLF
		// between lines and no trailing newline, but copies cars/list.txt byte for byte.
		assertEquals("Track one\nTrack two\n", activity.assetToString("tracks.txt"));
		assertEquals("Mini\nSupra\n", activity.assetToString("cars/list.txt"));
		File tracks = new File(activity.getFilesDir(), "tracks.txt");
		File cars = new File(activity.getFilesDir(), "cars.txt");
		activity.copyAsset("tracks.txt", tracks.getPath());
		activity.copyAsset("cars/list.txt", cars.getPath());
		assertEquals("Track one\r\nTrack two", text(Files.readAllBytes(tracks.toPath())));
		assertEquals("Mini\nSupra\n", text(Files.readAllBytes(cars.toPath())));

		// A missing asset reads as "", and copying it creates no target file.
		assertEquals("", activity.assetToString("none.txt"));
		File none = new File(activity.getFilesDir(), "none.txt");
		activity.copyAsset("none.txt", none.getPath());
		assertFalse(none.exists());
	}

	@Test
	public void screenshotGoesToTheGallery() throws IOException
	{
		startGame();
		File shot = write(new File(activity.getFilesDir(), "shot.png"), "PNG image");
		assertTrue(activity.CopyImageToCameraRoll(shot.getPath()));

		// The copy goes to a Screenshots folder under the public pictures directory. Its name is
		// screenshot- plus a four-digit year and five dash-separated two-digit fields.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CSR Racing Screenshots").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("screenshot-\\d{4}(-\\d\\d){5}\\.png"));
		assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(saved[0].toPath()));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must ask the media scanner to scan the saved file's URI.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());

		// A missing source gives false and adds nothing to the folder.
		assertFalse(activity.CopyImageToCameraRoll(new File(activity.getFilesDir(), "none.png").getPath()));
		assertEquals(1, saved[0].getParentFile().listFiles().length);
	}
}
