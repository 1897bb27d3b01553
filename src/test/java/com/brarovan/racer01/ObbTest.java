/*
 * Checks how the game reads its main and patch OBB files: the main file directly as a zip, the
 * patch by mounting it through StorageManager. StorageService replaces the system storage binder
 * registered as mount; it records each mount or unmount request and answers only when a test calls
 * answer, so the tests can observe the mounting and unmounting states in between. start registers
 * it before the game starts, and restore puts a default service back after each test.
 */
package com.brarovan.racer01;

import android.content.res.ObbInfo;
import android.os.Environment;
import android.os.RemoteException;
import android.os.storage.IObbActionListener;
import android.os.storage.IStorageManager;
import android.os.storage.OnObbStateChangeListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;

import static com.brarovan.racer01.FilesTest.write;
import static com.brarovan.racer01.FilesTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main and patch OBB files, as zips and through StorageManager. */
public class ObbTest extends GameTestBase
{
	/**
	 * Android's storage service behind StorageManager, played by the test: it takes the OBB mount and
	 * unmount requests, answers them when the test says so, and names the folder a mounted OBB shows.
	 */
	static final class StorageService extends IStorageManager.Default
	{
		/**
		 * Path, listener and nonce of the latest request; answer replies to that request only, so
		 * a second request made before answering replaces the first.
		 */
		String rawPath;
		IObbActionListener token;
		int nonce;
		/**
		 * Folder reported as the mount point; null means nothing is mounted, and getMountedObbPath
		 * then returns null.
		 */
		File mountedAt;

		@Override public void mountObb(String rawPath, String canonicalPath, IObbActionListener token, int nonce, ObbInfo info) { request(rawPath, token, nonce); }
		@Override public void unmountObb(String rawPath, boolean force, IObbActionListener token, int nonce) { request(rawPath, token, nonce); }
		/**
		 * Only the path last requested counts as mounted, and only after answer has supplied a
		 * folder.
		 */
		@Override public String getMountedObbPath(String rawPath) { return rawPath.equals(this.rawPath) && mountedAt != null ? mountedAt.getPath() : null; }

		private void request(String rawPath, IObbActionListener token, int nonce)
		{
			this.rawPath = rawPath;
			this.token = token;
			this.nonce = nonce;
		}

		/**
		 * Passes the state, path and nonce to the listener the request carried, as the system
		 * would, then idles so the game's callback runs before the next assertion.
		 */
		void answer(int state, File folder) throws RemoteException
		{
			mountedAt = folder;
			token.onObbResult(rawPath, nonce, state);
			idle();
		}
	}

	private final StorageService storage = new StorageService();

	private File obb(String kind)
	{
		// Both files sit under external storage in the obb folder named after the package, with
		// version 1 in the name; kind is main or patch.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordemex.csrracing/" + kind + ".1.com.nordemex.csrracing.obb");
	}

	private void start()
	{
		// Registered before startGame, so the StorageManager the game obtains talks to this test's
		// service.
		ShadowServiceManager.addBinderService("mount", IStorageManager.class, storage);
		startGame();
	}

	@After
	public void restore()
	{
		// A fresh default service replaces the test's one, so a later test does not see its
		// recorded state.
		ShadowServiceManager.addBinderService("mount", IStorageManager.class, new IStorageManager.Default());
	}

	private String read(String name, boolean patch) throws IOException
	{
		byte[] bytes = activity.LoadOBBFile(name, patch);
		// A null from LoadOBBFile, given for a missing entry, stays null; otherwise the bytes are
		// read as UTF-8.
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	@Test
	public void zipMainAndStorageManagerPatchMountAndUnmount() throws Exception
	{
		start();
		// The main OBB is a real zip holding a.txt under data and b.txt at the root; the patch
		// holds plain bytes that only the storage service can mount.
		File main = zip(obb("main"), "data/a.txt", "one", "b.txt", "two");
		File patch = write(obb("patch"), "an OBB image");
		// The folder the mounted patch will show, holding c.txt and d/e.txt.
		File folder = write(new File(activity.getFilesDir(), "mnt/obb/c.txt"), "three").getParentFile();
		write(new File(folder, "d/e.txt"), "four");

		assertTrue(activity.obbMount());
		assertTrue(activity.isObbMounted(false));
		assertFalse(activity.isObbStillMounting(false));
		// Leading slashes, one or two, are ignored in zip lookups: /data/a.txt and //b.txt both
		// find entries, while c.txt exists only in the patch folder and the empty name finds
		// nothing.
		assertTrue(activity.OBBFileExists("/data/a.txt", false));
		assertEquals("two", read("//b.txt", false));
		assertFalse(activity.OBBFileExists("c.txt", false));
		assertNull(read("c.txt", false));
		assertFalse(activity.OBBFileExists("", false));
		assertNull(read("", false));

		// Mounting asked the storage service for the patch by its path, and until that request is
		// answered the patch reads as still mounting.
		assertEquals(patch.getPath(), storage.rawPath);
		assertFalse(activity.isObbMounted(true));
		assertTrue(activity.isObbStillMounting(true));
		storage.answer(OnObbStateChangeListener.MOUNTED, folder);
		assertTrue(activity.isObbMounted(true));
		assertFalse(activity.isObbStillMounting(true));
		assertFalse(activity.hasObbMountError(true));
		assertTrue(activity.OBBFileExists("/c.txt", true));
		// Patch files are resolved against the mounted folder, so /d/e.txt reaches the nested
		// file.
		assertEquals("four", read("/d/e.txt", true));
		assertFalse(activity.OBBFileExists("/x.txt", true));
		assertNull(read("/x.txt", true));

		assertEquals(main.getAbsolutePath(), activity.getMainObbPath());
		assertEquals(main.getAbsolutePath(), activity.getObbPath());
		assertEquals(patch.getAbsolutePath(), activity.getPatchObbPath());
		// The downloaded size is the file length; GetFileSize takes the names OBBMain and OBBPatch
		// for the two files and gives -1 for a missing path.
		assertEquals(main.length(), activity.GetObbDownloadedSize(false));
		assertEquals(patch.length(), activity.GetObbDownloadedSize(true));
		assertEquals(main.length(), activity.GetFileSize("OBBMain"));
		assertEquals(patch.length(), activity.GetFileSize("OBBPatch"));
		assertEquals(-1, activity.GetFileSize(new File(folder, "x.txt").getPath()));
		assertEquals(0, activity.GetObbExpectedCrc(false));
		assertEquals(0, activity.GetObbExpectedCrc(true));

		// Unmounting closes the main zip at once, while the patch stays in the unmounting state
		// until the storage service answers.
		activity.obbUnmount();
		assertFalse(activity.isObbMounted(false));
		assertFalse(activity.OBBFileExists("/data/a.txt", false));
		assertTrue(activity.isObbStillUnmounting(true));
		storage.answer(OnObbStateChangeListener.UNMOUNTED, null);
		assertFalse(activity.isObbStillUnmounting(true));
		assertFalse(activity.isObbMounted(true));
		assertFalse(activity.OBBFileExists("/c.txt", true));
	}

	@Test
	public void brokenObbsReportErrorsAndDeletedOnesMountNothing() throws Exception
	{
		start();
		// The main file is not a valid zip, so its mount error shows at once, without any answer
		// being needed.
		write(obb("main"), "PK\3\4 but no zip");
		write(obb("patch"), "an OBB image");

		assertTrue(activity.obbMount());
		assertTrue(activity.hasObbMountError(false));
		assertFalse(activity.isObbMounted(false));
		// An error answer leaves the patch unmounted, marked with an error and no longer mounting.
		storage.answer(OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT, null);
		assertTrue(activity.hasObbMountError(true));
		assertFalse(activity.isObbMounted(true));
		assertFalse(activity.isObbStillMounting(true));

		// After deletion both sizes are 0, the size lookup gives -1, mount returns false and both
		// paths are null; the earlier patch error is not kept.
		assertTrue(activity.DeleteObb(false));
		assertTrue(activity.DeleteObb(true));
		assertFalse(obb("main").exists() || obb("patch").exists());
		assertEquals(0, activity.GetObbDownloadedSize(false));
		assertEquals(0, activity.GetObbDownloadedSize(true));
		assertEquals(-1, activity.GetFileSize("OBBMain"));
		assertFalse(activity.obbMount());
		assertFalse(activity.isObbMounted(false));
		assertFalse(activity.hasObbMountError(true));
		assertNull(activity.getMainObbPath());
		assertNull(activity.getPatchObbPath());
	}
}
