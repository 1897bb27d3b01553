/*
 * Hosts the Unity game player and gives the game a set of public methods for device and network
 * details, files inside the APK and the OBB expansion files, local and push notifications, a
 * hidden keyboard field, prompts and runtime permissions. onCreate builds the shared state in
 * order: it loads CSRConfig, builds the OBB file names and the ObbMounter stored in the static
 * csrExpansion, looks up resources, registers for push, then creates the notification client and
 * the screen receiver. cleanup undoes these steps and runs from onDestroy, or from onPause when
 * the activity is finishing. APK lookups work only after RegisterAPKFilename, and OBB reads work
 * only after obbMount. Events go back to the game by name through CSCaller.Call. Settings such as
 * fullscreen mode and the sign-in count are kept in mPrefs.
 */
package com.brarovan.racer01;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brarovan.cscaller.CSCaller;
import com.brarovan.csr_config.CSRConfig;
import com.unity3d.player.UnityPlayer;
import com.nordemex.csrracing.UnityPlayerActivity;

import compat.NotificationBuilder;
import push.PushRegistration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CSRPlayerActivity extends UnityPlayerActivity
{
    /**
     * Key names inside mPrefs. The values are read and written by get/setLastUsedGPid,
     * updatePlayerPrefsBoolean with getFullscreenMode, and get/setGPGSignInCount.
     */
    private static final String 			GOOGLE_PLAY_ID	= "CSR_GOOGLE_PLAY_ID";
    private static final String 			FULLSCREEN_MODE		= "FULLSCREEN_MODE";
    private static final String 			GPG_SIGNIN_COUNT	= "GPG_SIGNIN_COUNT";
    public static final String 			CSRTAG	= "CSR";

    /**
     * Built once in onCreate from the version code and the package name. Every OBB path helper
     * appends one of them to the OBB directory, so they are null until onCreate has run.
     */
    private static String                   MainFilename;
    private static String                   PatchFilename;

    /**
     * Static, so every instance of this activity shares them and they outlive an activity instance
     * within the process. RegisterAPKFilename replaces csrAPKFile; onCreate replaces csrExpansion.
     */
    private static ZipFileHolder            csrAPKFile;
    private static ObbMounter               csrExpansion;
    private SharedPreferences				mPrefs;

    public static boolean mIsRunning        = false;

    /**
     * 0 means no answer yet. nativePromptIfShould resets it, nativePromptResult reads and clears
     * it, and nativeTriggerRateAppPage sets -1 when no app can open the store link. It is
     * package-private, so other classes in the package can write the answer.
     */
    static int				mPromptResult	= 0;
    /**
     * Resource ids found by name in onCreate. They stay -1 until then.
     */
    static int				mAppNameId		= -1;
    private static String	mAppName		= null;
    private static int		mAppIconId		= -1;
    private static int		mNotifIconId	= -1;
    /**
     * Push token; the empty string means no registration. initializeGooglePushMessaging fills it,
     * and validateRegistration empties it when the app version changes.
     */
    public static String 	mDeviceToken 	= "";
    private static int		mAppTheme		= -1;


    /**
     * Empty until onStart fills it below API 33. With an empty list, hasAllPermissions returns
     * true and no request is made.
     */
    private static List<String> requiredPermissions =  new ArrayList<String>();

    /**
     * Maps a permission to the text shown to the user. The rationale dialog and the denial dialog
     * both append these texts to their messages.
     */
    private static Map<String, String> permissionExplanations = new HashMap<String, String>();

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult. Results carrying any
     * other code go to the superclass.
     */
    static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Returns true when the permission is already granted. Otherwise it adds the permission to the
     * list and returns false, so the return value is the opposite of "was added".
     * checkSelfPermission needs API 23, and this is only reached through checkPermissions after
     * hasAllPermissions returned false, which can happen only on API 23 and later.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return false;
        }
        return true;
    }

    /**
     * Gathers every permission not yet granted, together with its explanation. Because each
     * missing permission also adds one message, any missing permission leads to the rationale
     * dialog. There, OK goes to PermissionClickListener with the list of missing permissions, and
     * Cancel goes to SettingsClickListener.
     */
    private void checkPermissions() {
        Log.d(CSRTAG, "in check permissions!");
        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionsNeededMessages = new ArrayList<String>();

        for(int i=0; i < requiredPermissions.size(); i++) {
            if (!addPermission(permissionsNeeded, requiredPermissions.get(i)))
                permissionsNeededMessages.add(permissionExplanations.get(requiredPermissions.get(i)));
        }

        if (permissionsNeeded.size() > 0) {
            // Need Rationale
            if (permissionsNeededMessages.size() > 0) {
                String message;
                // With two missing permissions whose explanations are A and B, the message becomes
                // the base text, then "\nA", then ",\nB", then ".". Each entry sits on its own
                // line, and the list ends with a full stop.
                message = getStringFromResources("permissions_explain_base") + "\n" + permissionsNeededMessages.get(0);
                for (int i = 1; i < permissionsNeededMessages.size(); i++)
                    message = message + ",\n" + permissionsNeededMessages.get(i);
                message = message + ".";
                showMessageOKCancel(message,
                        new PermissionClickListener(this, permissionsNeeded),
                        new SettingsClickListener(this, 1));
            }
            else ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true without
     * checking. The loop stops at the first permission that is not granted.
     */
    public boolean hasAllPermissions() {
        Log.d(CSRTAG, "In hasAllPermissions");
        if (getAPILevel() >= Build.VERSION_CODES.M) {
            for (int i = 0; i < requiredPermissions.size(); i++) {
                if (checkSelfPermission(requiredPermissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(CSRTAG, "We don't have permission: " + requiredPermissions.get(i));
                    return false;
                }
            }
        }
        Log.d(CSRTAG, "We have all permissions!");
        return true;
    }

    /**
     * Decodes the stream as UTF-8 and ends every line with '\n', so a final line gains one and
     * CRLF endings become LF. A read error is printed and the text read so far is returned. The
     * stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Removes every file or directory anywhere under the app's data directory whose name matches a
     * listed legacy name. recursiveScan puts a directory's contents before the directory itself,
     * so every entry inside a matched directory has already been checked when that directory is
     * deleted.
     */
    private void deleteOldMetricsFiles()
    {
        Set<String> legacyNames = new HashSet<String>(Arrays.asList(
                "AdjustAttribution",
                "AdjustIoActivityState",
                "AdjustIoPackageQueue",
                "AdjustSessionCallbackParameters",
                "Tapjoy",
                "NmgPortal",
                "NmgMetrics",
                "adc",
                "tjc",
                "Apsalar.sqlite",
                "ApsalarAppPrefs",
                "FLURRY_SHARED_PREFERENCES",
                "com.facebook.sdk.appEventPreferences",
                "com.facebook.sdk.attributionTracking",
                "tapjoyCacheData",
                "fiverocks",
                "tjcPreferences"));

        // dataDir is the app's private data root, so the scan covers its files, databases and
        // shared preference files alike.
        File root = new File( getApplicationInfo().dataDir);

        //get a list of files and folders in root
        List<File> filesList = recursiveScan(root);
        File[] files = filesList.toArray(new File[filesList.size()]);

        Log.d(CSRTAG, "[OLD-METRICS-FILES] Looking in '" + root + "' for legacy files to delete");

        for( int index = 0; index < files.length; index++ )
        {
            if (files[index].isDirectory()) {
                Log.d(CSRTAG, "[OLD-METRICS-FILES] moving to '" + files[index].getAbsolutePath() + "' for legacy files to delete");
            }

            final String filename = files[index].getName();

            for( String legacyName : legacyNames )
            {
                // Both sides are lower-cased, so a match ignores letter case entirely.
                if( filename.toLowerCase().equals(legacyName.toLowerCase()) ){
                    try {
                        // A failed deletion, including an entry already removed, is logged and the
                        // scan goes on to the next entry.
                        deleteRecursively(files[index]);
                    }catch (Exception e) {
                        Log.d(CSRTAG, "[OLD-METRICS-FILES] Exception deleting file: " + e.getMessage());
                    }

                    // One matching name is enough; the remaining names are not compared.
                    break;
                }
            }
        }
    }

    /**
     * Deletes depth-first: children go before their directory, because File.delete fails on a
     * directory that still has entries. A path that does not exist raises FileNotFoundException. A
     * delete that returns false is only logged, so the caller sees no error.
     */
    public static void deleteRecursively( File f ) throws FileNotFoundException
    {
        if( !f.exists() )
            throw new FileNotFoundException( f.getAbsolutePath() );

        if (f.isDirectory()) {
            for (File child : f.listFiles())
                deleteRecursively(child);
        }

        // Only logs a directory that still has entries after its children were handled; the delete
        // just below then cannot remove it.
        if (f.isDirectory() && f.listFiles().length > 0)
            Log.d(CSRTAG, "[OLD-METRICS-FILES] directory " + f.getName() + " isnt empty");

        boolean deleted = f.delete();
        Log.d(CSRTAG, "[OLD-METRICS-FILES] Deleting " + (f.isDirectory() ? "directory" : "file") + " '" + f.getAbsolutePath() + ( deleted ? " success" : " failed" ));
    }


    /**
     * Parses the string SDK field. The result is true on API 19 (KitKat) and later, and onCreate
     * uses it to decide whether to create the hidden keyboard field.
     */
    private boolean detectNativeKeyboard()
    {
        if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT)
            return true;
        else
            return false;
    }


    private String getDefaultKeyboard()
    {
        // Id of the current default input method, as stored in secure settings.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }


    private String getStringFromResources(String key) {
        // When no string has this name, getIdentifier returns 0 and getString then throws
        // Resources.NotFoundException. Unlike getStringForC, there is no fallback here.
        int stringId = getResources().getIdentifier(key, "string", getPackageName());
        return getResources().getString(stringId);
    }

	private void initializeGooglePushMessaging()
	{
        // Re-register when the app version changes.
        Log.d(CSRTAG, "Validating registration version.");
        // Must run first, so that a token from an older app version is dropped before the stored
        // token is read below.
        validateRegistration();

        // Make sure the device has the proper dependencies.
        try
        {
            PackageManager packageManager = getPackageManager();
            try
            {
                // Looked up only to check that the package exists. If it is missing, the
                // UnsupportedOperationException is caught by the outer RuntimeException handler,
                // and push setup stops with only a log line.
                packageManager.getPackageInfo("com.google.android.gsf", 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
            }

            PushRegistration.checkDevice(this);
            mDeviceToken = PushRegistration.getRegistrationId(this);
    

            // With no stored token, the registration state is reset and a new registration starts
            // with the single sender id from config. A RuntimeException at any step leaves
            // mDeviceToken unchanged.
            if (mDeviceToken.equals(""))
            {
                String[] senderIds = { CSRConfig.getValue('G','C','M','I') };
                PushRegistration.reset(this);
                PushRegistration.register(this, senderIds);
            }
            else
            {
                Log.d(CSRTAG, "Device Token: " + mDeviceToken);
            }

        } catch (RuntimeException e)
        {
            Log.d(CSRTAG, e.getMessage());
        }
	}

	private void initializePushMessaging()
	{
		initializeGooglePushMessaging();
		Log.d(CSRTAG, "Finished initializing push.");
	}

	private void setupDummyKeyboard()
	{
		// The field receives soft-keyboard input for the game. NewlineTextWatcher watches its
		// text, and getKeyboardText and setKeyboardText read and replace it.
		mDummyKeyboardView = new KeyboardEditText(this, this);
		// Visible-password input with no suggestions keeps the keyboard from offering predictions
		// or corrections. IME_FLAG_NO_EXTRACT_UI stops the fullscreen edit box in landscape.
		mDummyKeyboardView.setInputType(
				InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | 
				InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		mDummyKeyboardView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mDummyKeyboardView.setSingleLine(false);
		mDummyKeyboardView.setFocusable(true);
		
		mDummyKeyboardView.addTextChangedListener(new NewlineTextWatcher(this));
		
		// A 1 by 1 pixel size lets the field take focus without being seen over the game.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, 1);
		addContentView(mDummyKeyboardView, params);
	}

    public boolean APKFileExists(String filename)
    {
        // False when no APK is registered or its zip failed to open. Any exception also gives
        // false, including an empty name, where charAt(0) throws.
        ZipFileHolder apk = csrAPKFile;
        boolean exists = false;
        if (apk != null && apk.valid)
        {
            try
            {
                // Leading slashes are dropped before the lookup, so "/a/b.png" looks up the entry
                // "assets/a/b.png".
                while(filename.charAt(0) == '/')
                {
                    filename = filename.substring(1);
                }

                ZipEntry entry = apk.zipFile.getEntry("assets/"+filename);
                Log.d(CSRTAG, "FileExists: File " + filename + " result " + (entry != null));
                if (entry != null)
                {
                    exists = true;
                }
            }
            catch (Exception e)
            {
            }
        }
        return exists;
    }

    public boolean CanSendEmail()
    {
        Intent mailtoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
        // Any installed activity that handles a mailto: link counts, so SendEmail has somewhere to
        // go.
        if (getPackageManager().resolveActivity(mailtoIntent, 0) != null)
        {
            // it's safe to use startActivity(mailtoIntent)
            return true;
        }

        return false;
    }

    public void CheckOilLevels(String pathOrAlias, boolean throttle)
    {
        String filename = pathOrAlias;
        // "OBBMain" and "OBBPatch" are aliases for the full main and patch OBB paths. Any other
        // value is used as a path as it stands.
        if (pathOrAlias.equals("OBBMain"))
            filename = ObbMounter.buildObbPath(this.getBundleIdentifier())+"/"+ MainFilename;
        else if(pathOrAlias.equals("OBBPatch"))
            filename = ObbMounter.buildObbPath(this.getBundleIdentifier())+"/"+ PatchFilename;

        Log.d(CSRTAG, "ComputeCrc " + filename);

        // Each call starts its own thread. FileCrcChecker receives both the resolved path and the
        // alias as passed in.
        new Thread(new FileCrcChecker(filename, pathOrAlias, throttle)).start();
    }

    public String ConvertHtmlToSpanned(String html )
    {
        // Drops markup and keeps only the visible text.
        return Html.fromHtml(html).toString();
    }

    public boolean CopyImageToCameraRoll(String sourcePath)
    {
        try
        {
            // Saved in a folder under the shared Pictures directory; mkdirs does nothing if the
            // folder already exists.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(path, "CSR Racing Screenshots");
            dir.mkdirs();

            // The name carries the time down to the second, with hours from 1 to 24 because of
            // "kk".
            File file = new File(dir, "screenshot-" + DateFormat.format("yyyy-MM-dd-kk-mm-ss", System.currentTimeMillis()) + ".png");
            Log.d(CSRTAG, "Copying " + sourcePath + " to " + file);
            try (FileInputStream in = new FileInputStream(new File(sourcePath));
                 FileOutputStream out = new FileOutputStream(file))
            {
                byte buf[] = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1)
                {
                    out.write(buf, 0, len);
                }
                out.flush();
            }

            // Tell the gallery service to catch up:

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(file));
            this.sendBroadcast(mediaScanIntent);

            return true;
        }
        catch(Exception e)
        {
            Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    public boolean DeleteObb(boolean patch)
    {
        // Same directory and file names as onCreate. patch picks the patch file, otherwise the
        // main file.
        String filename = ObbMounter.buildObbPath(this.getBundleIdentifier());
        if (!patch)
            filename = filename + "/" + MainFilename;
        else
            filename = filename + "/" + PatchFilename;

        try
        {
            File file = new File(filename);

            // A file that is already absent still returns true. Only an exception while building
            // or deleting the file gives false.
            if (file.exists())
            {
                file.delete();
            }
        }
        catch(Exception e)
        {
            Log.e("OBB", "Failed to delete OBB!");
            return false;
        }

        return true;
    }

    /**
     * Starts with three system-wide lines. It then adds the private dirty, PSS and shared dirty
     * totals, in kilobytes, for the process whose name equals the package name. Every other
     * process contributes nothing.
     */
    public String GetAllProcessMemoryUsage()
    {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        String memInfo = "";
        memInfo += "MemoryInfo.availMem " + memoryInfo.availMem + "\n";
        memInfo += "MemoryInfo.lowMemory " + memoryInfo.lowMemory + "\n";
        memInfo += "MemoryInfo.threshold " + memoryInfo.threshold + "\n";
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // Keyed by pid, so each running process is handled once.
        Map<Integer, String> pidMap = new HashMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses)
        {
            pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }

        Iterator<Integer> iterator = pidMap.keySet().iterator();

        while (iterator.hasNext()) {
            int pid = iterator.next();
            int [] pids = new int[1];
            pids[0] = pid;
            // Queried one pid at a time, so each returned array holds one entry for that pid.
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for (Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
            {
                // Only the game's own process (named after its package) gets per-process lines.
                // All others contribute nothing beyond the three system-wide lines.
                if (getPackageName().equals(pidMap.get(pids[0])))
                {
                    memInfo += String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0]));
                    memInfo += "pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n";
                    memInfo += "pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n";
                    memInfo += "pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n";

                }
            }
        }

        return memInfo;
    }

    public long GetFileSize(String path)
    {
        // Same aliases as CheckOilLevels.
        if (path.equals("OBBMain"))
            path = ObbMounter.buildObbPath(getBundleIdentifier()) + "/" + MainFilename;
        else if(path.equals("OBBPatch"))
            path = ObbMounter.buildObbPath(getBundleIdentifier()) + "/" + PatchFilename;

        File f = new File(path);
        // Returns -1 both for a missing path and for a directory.
        if(!f.exists() || !f.isFile())
        {
            Log.e(CSRTAG, "File: " + path + " does not exist!");
            return -1;
        }
        return f.length();
    }

    public int GetMemoryUsage()
    {
        Runtime runtime = Runtime.getRuntime();
        // Java heap in use (total minus free), plus the allocated native heap, all in bytes, then
        // cast to int.
        long javaHeap = (runtime.totalMemory() - runtime.freeMemory());
        javaHeap += Debug.getNativeHeapAllocatedSize();
        return (int)javaHeap;
    }

    public int GetObbDownloadedSize(boolean patch)
    {
        // Current length on disk, or 0 when the file does not exist. This needs the File objects
        // that onCreate stored in csrExpansion.
        if (patch)
        {
            File obb = csrExpansion.patchObbFile;
            if(!obb.exists()) return 0;
            return (int)obb.length();
        }
        else
        {
            File obb = csrExpansion.mainObbFile;
            if(!obb.exists()) return 0;
            return (int)obb.length();
        }
    }

    public long GetObbExpectedCrc(boolean patch)
    {
        // Reads the expected CRC from config, with a different config key for patch and main.
        return patch ? CSRConfig.getLongValue('S', 'P', 'O', 'C') : CSRConfig.getLongValue('S', 'M', 'O', 'C');
    }

    /**
     * Reads the whole entry into memory 1 KB at a time. Returns null when the entry is missing.
     * Any exception also gives null, including no registered APK, a zip that failed to open, or an
     * empty name.
     */
    public byte []LoadAPKFile(String filename)
    {
        ZipFileHolder apk = csrAPKFile;
        try
        {
            while(filename.charAt(0) == '/')
            {
                filename = filename.substring(1);
            }
           
            ZipFile zfile = apk.zipFile;
            ZipEntry entry = zfile.getEntry("assets/"+filename);

            if (entry == null)
            {
                Log.d(CSRTAG, "LoadFile: File " + filename + " not found in APK");
                return null;
            }

            // try-with-resources closes the entry stream even when reading fails.
            try (InputStream in = zfile.getInputStream(entry))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); 
                int byteCount = 0;
                byte[] buffer = new byte[1024];
                while ((byteCount = in.read(buffer, 0, buffer.length)) != -1) 
                {
                    out.write(buffer, 0, byteCount);
                }

                out.flush();
                return out.toByteArray();
            }
        }
        catch (Exception e)
        {
          Log.d(CSRTAG, "Unexpected exception " + e.getMessage());
          e.printStackTrace();
        }

        return null;
    }

    public byte []LoadOBBFile(String filename, boolean patch)
    {
        // Loads through the main or patch source. The result is null when obbMount has not yet
        // created that source.
        ObbMounter mounter = csrExpansion;

        MountedFileSource source = null;
        if (patch) source = mounter.patchSource;
        if (!patch) source = mounter.mainSource;
        if (source != null) return source.loadFile(filename);

        return null;
    }

    public boolean OBBFileExists(String filename, boolean patch)
    {
        ObbMounter mounter = csrExpansion;

        MountedFileSource source = null;
        if (patch) source = mounter.patchSource;
        if (!patch) source = mounter.mainSource;

        // false when obbMount has not yet created the chosen source.
        if (source != null) return source.fileExists(filename);

        return false;
    }

    public void RegisterAPKFilename(String apkPath)
    {
        // The holder starts out invalid and becomes valid only once the zip has opened.
        ZipFileHolder apk = new ZipFileHolder();
        apk.zipFile = null;
        apk.valid   = false;

        try
        {
            apk.zipFile = new ZipFile(apkPath);
            apk.valid   = true;

            Log.d(CSRTAG, "APK mounted, " + apk.zipFile.size() + " entries");
        }
        catch (Exception e)
        {
          Log.d(CSRTAG, "Unexpected exception " + e.getMessage());
          e.printStackTrace();
        }

        // Published even when opening failed, so a failed call replaces any earlier APK with an
        // invalid holder. APKFileExists then returns false and LoadAPKFile returns null.
        csrAPKFile = apk;
    }

    public boolean SendEmail(String htmlBody, String subject)
    {
        // The body is converted from HTML to plain text. Subject and body are each encoded once, so
        // '&', '=' and '#' inside them stay in their field when a mail app splits the query.
        String plainBody = ConvertHtmlToSpanned(htmlBody);

        Log.d(CSRTAG, "Sending email " + plainBody + " and subject " + subject);
        try
        {
            // startActivity throws ActivityNotFoundException when no app handles mailto:. That is
            // caught below, shown as an alert, and returned as false.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(plainBody))));
        }
        catch(Exception e)
        {
            alert("No email client found");
            return false;
        }
        return true;
    }

    public void TryDoLowMemoryWarningCallback()
    {
        // Sends the low-memory event to the game by name. onLowMemory calls this, and so does
        // onTrimMemory at critical levels.
        CSCaller.Call("AndroidApplicationManager:OnLowMemoryWarningCallback");
    }

    private void validateRegistration()
    {
        String appVersion, registeredVersion;
        appVersion        = getApplicationVersion();
        // This preference file is named after the package, so it is separate from mPrefs.
        SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        // The "?" default makes a first run count as a version change. getApplicationVersion also
        // returns "?" when the version can't be read, which matches the default and skips the
        // reset.
        registeredVersion = prefs.getString("RegisteredVersion","?");

        Log.d(CSRTAG, "Registered version: " + registeredVersion + ", app version: " + appVersion);

        if (!registeredVersion.equals(appVersion)) {
            try {
                Log.d(CSRTAG, "Unregister and clear current device token.");
                PushRegistration.reset(this);
                PushRegistration.unregister(this);
                mDeviceToken = "";
            }
            catch (RuntimeException e) {
                Log.d(CSRTAG, e.getMessage());
            }

            // This is a new version, write out the current version string as
            // the last used
            writeRegisteredVersion(prefs, appVersion);
        }
    }

    private void writeRegisteredVersion(SharedPreferences prefs, String appVersion)
    {
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(CSRTAG, "Writing last registration version: " + appVersion + " to shared prefs.");
        editor.putString("RegisteredVersion", appVersion);
        // apply writes in the background, while the mPrefs setters below use commit, which writes
        // before returning.
        editor.apply();
    }

    // Native Methods
    public void __showKeyboard(boolean isStartup)
    {
        Log.d(CSRTAG, "showKeyboard");

        // mKeyboardActive is set on the calling thread at once, while the focus work waits on the
        // UI thread. A second call before that work runs therefore does nothing. onResume passes
        // isStartup as true, and showKeyboard passes false.
        if (!mKeyboardActive)
        {
            runOnUiThread(new FocusKeyboardRunnable(this, isStartup));
            mKeyboardActive = true;
        }
    }


    public int _nativeNotificationAdd(int secondsAfterNow, String bodyText, String buttonText, int groupId)
    {
        // The empty tag marks an untagged entry. The tagged variant below passes its tag in the
        // same slot.
        return mNotificationClient.addNotification(secondsAfterNow, "", bodyText, buttonText, groupId);
    }

    public int _nativeNotificationAddWithTag(int secondsAfterNow, String tag, String bodyText, String buttonText, int groupId)
    {
        return mNotificationClient.addNotification(secondsAfterNow, tag, bodyText, buttonText, groupId);
    }

    public int _nativeNotificationCancel(int groupId)
    {
        // Message-based calls pack their arguments in a Bundle under fixed keys. Here "which"
        // carries the group to cancel.
        Bundle bundle = new Bundle();
        bundle.putInt("which", groupId);
        return mNotificationClient.sendMessage(CSRNotificationMessage.REMOVE_NUMBER, bundle);
    }

    public int _nativeNotificationClearAllNotifications()
    {
        return mNotificationClient.sendMessage(CSRNotificationMessage.CLEAR_ALL, null);
    }

    public int _nativeNotificationClearNotificationsWithTag(String tag)
    {
        Bundle bundle = new Bundle();
        // The two REMOVE senders differ only in isKey: true here, where the argument is a tag, and
        // false in _nativeNotificationFindMatchRemove.
        bundle.putBoolean("isKey", true);
        bundle.putString("match", tag);
        return mNotificationClient.sendMessage(CSRNotificationMessage.REMOVE, bundle);
    }

    public int _nativeNotificationFindMatchRemove(String match)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isKey", false);
        bundle.putString("match", match);
        return mNotificationClient.sendMessage(CSRNotificationMessage.REMOVE, bundle);
    }

    public int _nativeNotificationFindMatchReplace(String find, String replace)
    {
        Bundle bundle = new Bundle();
        bundle.putString("original", find);
        bundle.putString("replaceText", replace);
        return mNotificationClient.sendMessage(CSRNotificationMessage.REPLACE, bundle);
    }

    public int _nativeNotificationFindMatchUpdate(int secondsAfterNow, String bodyText, String buttonText, int groupId)
    {
        // Same arguments as the add calls, passed to updateNotification instead; the first variant
        // uses the empty tag.
        return mNotificationClient.updateNotification(secondsAfterNow, "", bodyText, buttonText, groupId);
    }

    public int _nativeNotificationFindMatchUpdateTag(int secondsAfterNow, String tag, String bodyText, String buttonText, int groupId)
    {
        return mNotificationClient.updateNotification(secondsAfterNow, tag, bodyText, buttonText, groupId);
    }

    public String _nativeNotificationGetDeviceToken()
    {
        return mDeviceToken;
    }

    public String _nativeNotificationGetScheduleNotificationJSON()
    {
        Log.d(CSRTAG, "Test JSON notification thing");
        // The JSON request is sent twice per call, once for the log and once for the return value.
        Log.d(CSRTAG, mNotificationClient.sendMessageForString(CSRNotificationMessage.JSON));
        return mNotificationClient.sendMessageForString(CSRNotificationMessage.JSON);
    }
    public String _nativeNotificationGetScheduledNotificationDebugLog()
    {
        return mNotificationClient.sendMessageForString(CSRNotificationMessage.LOG);
    }

	public void alert(String message)
	{
		// Runs the task on the UI thread. The (message, activity) argument order selects a
		// different ActivityUiTask constructor than the (activity, text) order used by
		// setKeyboardText.
		this.runOnUiThread(new ActivityUiTask(message, this));
	}

	public String assetToString(String name)
	{
		AssetManager assets = getAssets();
		String result = "";
		// Lines are decoded with the platform default charset and each one ends with '\n'.
		try (InputStream input = assets.open(name))
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuilder total = new StringBuilder();
			String line;
			while( (line = reader.readLine() ) != null)
			{
				total.append(line).append('\n');
			}
			// Set only after the whole asset has been read. A failure therefore returns an empty
			// string, the same result as an empty asset.
			result = total.toString();
		}
		catch (IOException e)
		{
			Log.e(CSRTAG, "assetToString IOException: " + name);
			e.printStackTrace();
		}
		return result;
	}

	public void cleanup()
	{
		Log.d(CSRTAG, "onDestroy");
		// Unregisters BroadcastReceivers.
        try
        {
            Context context = getApplicationContext();
            // Takes the lock on PushRegistration's class object before testing and clearing its
            // static receiver. Clearing it lets a second cleanup skip the unregister.
            synchronized (PushRegistration.class)
            {
                if (PushRegistration.receiver != null)
                {
                    Log.v("GCMRegistrar", "Unregistering receiver");
                    context.unregisterReceiver(PushRegistration.receiver);
                    PushRegistration.receiver = null;
                }
            }
        }
        catch(Exception e)
        {
            Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
		// cleanup can run twice, from onPause when finishing and again from onDestroy. So each
		// step checks for null, and the screen receiver is cleared after it is unregistered.
		if (mGooglePlayAppStoreManager != null) mGooglePlayAppStoreManager.Dispose();
		// Stops the looper behind the notification client's handler, so that handler processes no
		// more messages.
		if (mNotificationClient != null) mNotificationClient.handler.getLooper().quit();
		if (mScreenReceiver != null) unregisterReceiver(mScreenReceiver);
		mScreenReceiver = null;
        ObbMounter mounter = csrExpansion;
        if (mounter != null)
        {
        Log.d(CSRTAG, "Force Unmounting OBBs!");

            MountedFileSource source = mounter.mainSource;

            if (source != null)
                source.unmount(true);

            source = mounter.patchSource;

            // Forced unmount here; obbUnmount uses the non-forced form.
            if (source != null)
                source.unmount(true);
        }
        mIsRunning = false;
	}

	public void copyAsset(String filename, String target)
	{
		Log.d(CSRTAG, "copyAsset " + filename + " -> " + target);

		AssetManager assets = getAssets();

		// FileOutputStream creates the target or truncates an existing file. A failure partway can
		// leave a partial file, and errors are only logged.
		File output = new File(target);
		try (InputStream input = assets.open(filename);
			 FileOutputStream fos = new FileOutputStream(output))
		{
			byte buf[] = new byte[1024];
			int len;
			while ((len = input.read(buf)) != -1)
			{
				fos.write(buf, 0, len);
			}

			fos.flush();
		}
		catch (IOException e)
		{
			Log.d(CSRTAG, "copyAsset IOException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public int getAPILevel()
	{
		// Numeric API level of the running system; the permission checks compare against it.
		return android.os.Build.VERSION.SDK_INT;
	}

	public String getApplicationName()
	{
		Log.d(CSRTAG, "getApplicationName");
		return mAppName;
	}

	public String getApplicationPlatform()
	{
		return "Google";
	}

	public String getApplicationVersion()
	{
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try
		{
			info = manager.getPackageInfo(this.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// "?" when the package can't be found. validateRegistration compares this string with
			// the stored one.
			return "?";
		}
		return info.versionName;
	}

    public int getApplicationVersionCode()
    {
        PackageManager manager = this.getPackageManager();

        // Stays 0 when the package info can't be read. onCreate builds the OBB file names from
        // this value.
        int code = 0;

        PackageInfo info;
        try
        {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            code = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }


        return code;
    }

    

	public String getBuildModel()
	{
		String model = android.os.Build.MODEL;
		// The fallback keeps the result non-null.
		if ((model != null))
		{
			return model;
		}
		else
		{
			return "NOBUILDMODEL";
		}
	}

	public String getBundleIdentifier()
	{
		return this.getPackageName();
	}

	public int getConfigIntValue(char key0, char key1, char key2, char key3)
	{
		return CSRConfig.getIntValue(key0, key1, key2, key3);
	}

	public String getConfigValue(char key0, char key1, char key2, char key3)
	{
		return CSRConfig.getValue(key0, key1, key2, key3);
	}

	public String getDeviceOSCodename()
	{
		String codename = android.os.Build.VERSION.CODENAME;
		Log.d(CSRTAG, "getDeviceOSCodename: " + codename);		
		return codename;
	}

	public String getDeviceOSVersion()
	{
		String osversion = android.os.Build.VERSION.RELEASE;
		Log.d(CSRTAG, "getDeviceOSVersion: " + osversion);
		return osversion;
		
	}
    public String getDeviceSerial()
	{
		// Same null fallback as getBuildModel.
		String serial = android.os.Build.SERIAL;
		if ((serial != null))
		{
			return serial;
		}
		else
		{
			return "NOSERIAL";
		}
	}
	public String getExternalStorageDirectory()
	{
		File root = android.os.Environment.getExternalStorageDirectory();
		return root.getAbsolutePath();
	}

	public boolean getFullscreenMode()
	{
		return useFullscreen;
	}

	public String[] getGMailAddresses()
	{
		// When no accounts exist or the lookup throws, for example without account permission, the
		// result is an array holding one empty string, never an empty array.
		String[] result = { "" };
		try
		{
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccountsByType("com.google");
			if( accounts.length > 0 )
			{
				result = new String[ accounts.length ];

				for( int i = 0, l = accounts.length; i < l; i++)
				{
					result[ i ] = accounts[ i ].name;
				}
			}
		}
		catch(Exception e)
		{
			Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	public int getGPGSignInCount()
	{
		// 0 until setGPGSignInCount has stored a value.
		return mPrefs.getInt(GPG_SIGNIN_COUNT, 0);
	}	

	public String getKeyboardText()
	{
		return mDummyKeyboardView.getText().toString();
	}

	public String getLanguages(int includeLocale)
	{
		String result = "";
		// Returns the default locale as text, for example "en_US", only when includeLocale is at
		// least 1. Otherwise it returns the empty string.
		if(includeLocale >= 1)
		{
			result = Locale.getDefault().toString();
		}
		return result;
	}

	public String getLastUsedGPid()
	{
		return mPrefs.getString(GOOGLE_PLAY_ID, "");
	}

	public String getMacAddress()
	{
		WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		return info.getMacAddress();
	}
	
	public String getMainObbPath()
	{
		Log.d(CSRTAG, "Returning MAIN OBB mount path: "+csrExpansion.getMainObbFilePath());

		return csrExpansion.getMainObbFilePath();
	}

	public String getManufacturer()
	{
		return android.os.Build.MANUFACTURER;
	}

	public String getModel()
	{
		return android.os.Build.MODEL;
	}

	public int getOSUpTime()
	{
		// Milliseconds since boot, not counting deep sleep, cut to whole seconds.
		return (int)(SystemClock.uptimeMillis() / 1000);
	}

	public String getObbPath()
	{
		// Returns the same main path as getMainObbPath.
		Log.d(CSRTAG, "Returning OBB mount path: "+csrExpansion.getMainObbFilePath());

		return csrExpansion.getMainObbFilePath();
    }

    public String getPatchObbPath()
    {
        final ObbMounter expansion = csrExpansion;

        Log.d(CSRTAG, "Returning PATCH OBB mount path: "+(expansion.patchSource != null ? expansion.patchObbFile.getAbsolutePath() : null));

        // Gives a path only when obbMount created a patch source, and null otherwise. The main
        // path methods above have no such check.
        return (expansion.patchSource != null ? expansion.patchObbFile.getAbsolutePath() : null);
	}

	public String getProduct()
	{
		return android.os.Build.PRODUCT;
	}

	public int getReachability()
	{
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networks = manager.getAllNetworkInfo();
		boolean wifi = false, mobile = false;
		// Networks are matched by type name, ignoring case. The result is 2 when Wi-Fi is
		// connected, otherwise 1 for a connected mobile network, otherwise 0, so Wi-Fi wins when
		// both are connected.
		for (NetworkInfo network : networks)
		{
			if (network.getTypeName().equalsIgnoreCase("WIFI"))
			{
				if (network.isConnected())
					wifi = true;
			}
			if (network.getTypeName().equalsIgnoreCase("MOBILE"))
			{
				if (network.isConnected())
					mobile = true;
			}
		}

		if (wifi)
		{
			return 2;
		}
		else if (mobile)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

    public String getSecureAndroidID()
	{
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if ((androidId != null))
		{
        	return androidId;
        }
        else
        {
            return "NOSECUREANDROIDID";
        }

		
	}

	public String getStringForC(String key)
	{
		// A missing name returns the key itself. getIdentifier gives 0 and getString(0) throws
		// NotFoundException, which is caught.
		String ret = key;
    	try 
		{
			int stringId = getResources().getIdentifier(key, "string", 
			getPackageName());

			ret = getResources().getString(stringId);
		} 
		catch (Resources.NotFoundException nfe) 
		{
		}
		return ret;
	}

	public String getTelephonyID()
	{
		String id = null;
		// With READ_PHONE_STATE granted, it returns the device id, or "NOTELEPHONY" when there is
		// no id or no telephony service. Without the permission it throws AssertionError, so
		// callers must check the permission first or catch that error.
		if (getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED)
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(manager != null)
			{
				id = manager.getDeviceId();
				if (id !=null)
					return id;
				else
					return "NOTELEPHONY";
			}
		}
		else
		{
			throw new AssertionError();
		}

		return "NOTELEPHONY";
	}
	

	public String getUUID()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public boolean hasObbMountError(boolean patch)
	{
		ObbMounter mounter = csrExpansion;
		MountedFileSource source = null;
		if (!patch) source = mounter.mainSource;
		if (patch) source = mounter.patchSource;

		// A source that obbMount has not yet created reports false here, as it does in
		// isObbMounted and the busy checks below.
		return source != null ? source.error : false;
	}

	public void hideKeyboard()
	{
		Log.d(CSRTAG, "hideKeyboard");

		if (mKeyboardActive)
		{
			// SoftInputRunnable takes HIDE_IMPLICIT_ONLY only as a non-zero kind and hides with flags
			// 0, so the keyboard closes even if the user opened it explicitly.
			runOnUiThread(new SoftInputRunnable(this, InputMethodManager.HIDE_IMPLICIT_ONLY));
			mKeyboardActive = false;
		}
	}

	public void initCSFunctions(long callbackFuncPtr)
	{
		Log.d(CSRTAG, "initCSFunctions");	
		// Hands this activity and the callback pointer to CSCaller.
		CSCaller.Initialise(this, callbackFuncPtr);
	}

	public boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as mounted; read-only or removed storage gives false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		else		
		{
			return false;
		}
	}

	public boolean isKeyboardActive()
	{
		// Also true while paused with the keyboard due to reopen in onResume.
		return mKeyboardActive || mKeyboardActiveAfterResume;
	}

	public boolean isMobileDataEnabled()
	{
		try
		{
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// Calls a hidden ConnectivityManager method found by name through reflection. Any
			// failure, including the method not being there, gives false.
			return (Boolean)manager.getClass().getMethod("getMobileDataEnabled").invoke(manager);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public boolean isObbMounted(boolean patch)
	{
		ObbMounter mounter = csrExpansion;
		MountedFileSource source = null;
		if (!patch) source = mounter.mainSource;
		if (patch) source = mounter.patchSource;

		return source != null ? source.mounted : false;
	}

	public boolean isObbStillMounting(boolean patch)
	{
		ObbMounter mounter = csrExpansion;
		MountedFileSource source = null;
		if (!patch) source = mounter.mainSource;
		if (patch) source = mounter.patchSource;

		// Reports isBusy, the same state that isObbStillUnmounting reads.
		return source != null ? source.isBusy() : false;
	}

	public boolean isObbStillUnmounting(boolean patch)
	{
		ObbMounter mounter = csrExpansion;
		MountedFileSource source = null;
		if (!patch) source = mounter.mainSource;
		if (patch) source = mounter.patchSource;

		return source != null ? source.isBusy() : false;
	}

	public boolean isWifiEnabled()
	{
		try
		{
			WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE); 
			return manager.isWifiEnabled();
		}
		catch (Exception e) { e.printStackTrace(); }

		return false;
	}

	public void nativePromptIfShould(String yesOption,String noOption,String message,String title)
	{
	    // Reset result to 0 (no response from user yet) each time before running dialog.
        mPromptResult = 0;


		// The dialog runs on the UI thread and the call returns at once; poll nativePromptResult
		// for the answer.
		runOnUiThread(new ConfirmDialogTask(title, message, yesOption, noOption, this));
	}

	public int nativePromptResult()
	{
		int result = mPromptResult;
		// Cleared once read, so each answer is returned once and later calls give 0 until a new
		// answer arrives.
		mPromptResult = 0;
		return result;
	}

    public void nativeTriggerRateAppPage() {
        try {
            // The market: scheme opens this package's page in an installed store app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));

            // NO_HISTORY removes the store screen from the back stack once the user leaves it, and
            // NEW_DOCUMENT opens it as its own entry in recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            startActivity(intent);

            Log.d(CSRTAG, "Starting store app...");
        } catch (ActivityNotFoundException e) {
            Log.e(CSRTAG, e.getMessage());
            mPromptResult = -1;
        }
    }

	public void notify(String message)
	{
		Log.d(CSRTAG, "notify");

		// The accent colour comes from the resource named icon_color.
		int color_id = getResources().getIdentifier("icon_color", "color", getPackageName());

		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationBuilder notificationBuilder = new NotificationBuilder(this);
		notificationBuilder.setContentTitle(mAppName);
		notificationBuilder.setContentText(message);
		notificationBuilder.setSmallIcon(mNotifIconId);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		notificationBuilder.setColor(getResources().getColor(color_id));

		// The fixed id 1 makes each call replace the previous notification. Auto-cancel removes it
		// when tapped, and the big-text style shows the full message when expanded.
		manager.notify(1, notificationBuilder.build());

		Log.d(CSRTAG, "Notify: " + message);
	}

	public boolean obbMount()
	{
        ObbMounter mounter = csrExpansion;
        Log.d(CSRTAG, "Beginning async OBB mounting process.");
        String mainConfigValue = CSRConfig.getValue('S', 'M', 'O', 'K');
        // The main file gets a key from config and the patch file gets none. The sources returned
        // here are what the isObb and Load methods read.
        mounter.mainSource = mounter.mountObb(mounter.mainObbFile, false, mainConfigValue);
        mounter.patchSource = mounter.mountObb(mounter.patchObbFile, true, null);
        // The result reports only whether a patch source was created.
        return mounter.patchSource != null;
    }

	public void obbUnmount()
	{
        ObbMounter mounter = csrExpansion;
        Log.d(CSRTAG, "Unmounting OBBs!");

        MountedFileSource source = mounter.mainSource;

        // Non-forced unmount; cleanup uses the forced form when tearing down.
        if (source != null)
            source.unmount(false);

        source = mounter.patchSource;

        if (source != null)
            source.unmount(false);
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(CSRTAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set when the object is built and re-read from resources in onCreate; onConfigurationChanged
	 * compares against it.
	 */
	private Locale CurrentLocale = Locale.getDefault();
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    Log.d(CSRTAG, "onConfigurationChanged");

	    // Only a change of locale reaches the game. Other configuration changes go to the
	    // superclass alone.
	    if (!CurrentLocale.equals(newConfig.locale))
	    {
	    	Log.d(CSRTAG, "Locale changed... from " + CurrentLocale.toString() + " to " + newConfig.locale);
	    	CurrentLocale = newConfig.locale;

	    	// tell c# to kick us back to a starting screen
	    	CSCaller.Call("AndroidSpecific:KickBackOnLocaleChanged");
	    }
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(CSRTAG, "onCreate");
		super.onCreate(savedInstanceState);
        // Needs resources, so it runs after super.onCreate.
        permissionExplanations.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getStringFromResources("permissions_explain_storage"));
		// The store is named after NotificationScheduler's class name, so any code opening
		// preferences by that name shares these values.
		mPrefs = getSharedPreferences(NotificationScheduler.class.getName(), Context.MODE_PRIVATE);

		Compress = new CSRCompress();
		
		CurrentLocale = getResources().getConfiguration().locale;

		// Loaded before initializePushMessaging, which reads the sender id from config, and before
		// any obbMount.
		CSRConfig.loadKeyValuePairs(this);

        
        int versionCode = getApplicationVersionCode();
        String mainVersionCode = String.valueOf(versionCode);
        // The file name carries the version code and package. For example, version code 123 in
        // com.brarovan.racer01 gives "main.123.com.brarovan.racer01.obb". If the version code
        // can't be read it is 0.
        MainFilename     = "main." + mainVersionCode + "." + this.getBundleIdentifier() + ".obb";
        PatchFilename    = "patch." + mainVersionCode + "." + this.getBundleIdentifier() + ".obb";

        Log.d(CSRTAG, "onCreate: Main OBB Filename: " + MainFilename);
        Log.d(CSRTAG, "onCreate: Patch OBB Filename: " + PatchFilename);
        
        
        
        ObbMounter expansion = new ObbMounter();

        expansion.activity = this;
        // The OBB directory has the form <external storage root>/Android/obb/<package>. If it is
        // missing, this is only logged, and the File objects below are still created.
        String obbDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/"
                + this.getBundleIdentifier();



        File root = new File(obbDirPath);
        if (root.exists()) {
            Log.d(CSRTAG, "Obb root exists: " + root.getAbsolutePath());
        } else {
            Log.e(CSRTAG, "Obb root failed to open: " + root.getAbsolutePath());
        }

        String obbRoot = root.getAbsolutePath();
        Log.v(CSRTAG, "ObbRoot: " + obbRoot);


        String obbPath = obbRoot + "/" + MainFilename;
        Log.v(CSRTAG, obbPath);

        File mainObbFile = new File(obbPath);
        expansion.mainObbFile = mainObbFile;

        obbPath = obbRoot + "/" + PatchFilename;
        Log.v(CSRTAG, obbPath);

        File patchObbFile = new File(obbPath);
        expansion.patchObbFile = patchObbFile;


        if (expansion.mainSource != null) expansion.mainSource.path = mainObbFile.getAbsolutePath();

        if (expansion.patchSource != null) expansion.patchSource.path = patchObbFile.getAbsolutePath();

        Log.v(CSRTAG, "MainFilename: " + mainObbFile.getAbsolutePath());
        Log.v(CSRTAG, "PatchFilename: " + patchObbFile.getAbsolutePath());



        // Published only after both file paths are set, because the static helpers read
        // csrExpansion directly.
        csrExpansion = expansion;


		mAppNameId = getResources().getIdentifier("app_name", "string", getPackageName());
		// getString throws if no app_name string exists, since getIdentifier then returns 0.
		mAppName = getString(mAppNameId);
		mAppIconId = getResources().getIdentifier("app_icon", "drawable", getPackageName());
		mAppTheme = getResources().getIdentifier("AppTheme", "style", getPackageName());

		// Applied before any content view is added by setupDummyKeyboard.
		setTheme(mAppTheme);

		mNotifIconId = getResources().getIdentifier("notification_icon", "drawable", getPackageName());

		useNativeKeyboard = detectNativeKeyboard();

		if (useNativeKeyboard)
		{
			setupDummyKeyboard();
		}

		initializePushMessaging();

		CSRSharing.Instance().onCreate(this);

		mGooglePlayAppStoreManager = new GooglePlayAppStoreManager(this, mAppName);


		// The fullscreen choice saved earlier is restored. updateFullscreenMode applies it and
		// writes it back.
		useFullscreen = mPrefs.getBoolean(FULLSCREEN_MODE, false);

		updateFullscreenMode(useFullscreen);

		mNotificationClient = new NotificationServiceClient(this, false, true);

		mScreenReceiver = new CSRScreenReceiver();

		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		// The receiver hears screen off, screen on and user-present events. cleanup unregisters
		// it.
		registerReceiver(mScreenReceiver, screenStateFilter);

		Log.e(CSRTAG, UnityPlayer.currentActivity.toString());
        // Remove legacy metrics files
        try
        {
            // Any exception from the scan, such as a directory that can't be listed, is caught so
            // startup still finishes.
            deleteOldMetricsFiles();

        }
        catch( Exception  e )
        {
            Log.d(CSRTAG, "Exception when attempting to delete old metrics files: " + e.getMessage() );
        }

        mIsRunning = true;

		Log.d(CSRTAG, "onCreate END");
	}

    @Override
    public void onDestroy()
    {
        // cleanup runs before super.onDestroy, while the context can still unregister receivers.
        cleanup();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
	{
		Log.w(CSRTAG, "Low memory!!!");
		TryDoLowMemoryWarningCallback();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		Log.d(CSRTAG, "onNewIntent");
		super.onNewIntent(intent);
		
		Uri url = intent.getData();
		if (url != null)
		{
			CSCaller.Call("AndroidSpecific:URLHandlerProxy", url.toString());
		}
	}

    @Override
	public void onPause()
	{
		Log.d(CSRTAG, "onPause");
		
		if (useNativeKeyboard())
		{
			// Stores whether the keyboard was up so onResume can reopen it, then hides it for the
			// pause.
			mKeyboardActiveAfterResume = mKeyboardActive;
			if (mKeyboardActiveAfterResume)
			{
				Log.d(CSRTAG, "  mKeyboardActiveAfterResume TRUE");
			}
			else
			{
				Log.d(CSRTAG, "  mKeyboardActiveAfterResume FALSE");
			}
			if(mKeyboardActive)
			{
				hideKeyboard();
			}
		}


		// When the activity is finishing, it tears down and kills its own process at once. onStop
		// and cleanup are called directly because the process ends before the system would reach
		// them.
		if (isFinishing())
		{
			Log.d(CSRTAG, "DestroyingApp");
			onStop();
			cleanup();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Requests with any other code go to the superclass.
		if (requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
            // Because the default is granted, only an explicit denial leads to the denial dialog.
            // A result of WRITE_EXTERNAL_STORAGE denied shows the dialog, while an empty result,
            // as when the request is interrupted, counts as accepted and restarts the app.
            Map<String, Integer> perms = new HashMap<String, Integer>();

            // Default the storage permission to granted
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            // Check the storage permission
            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                Log.d(CSRTAG, "Permissions accepted! We are restarting our app...");
                // Schedules a relaunch of this activity 2000 ms ahead, then exits the process, so
                // the app comes back up with the new grants in force. FLAG_CANCEL_CURRENT replaces
                // any relaunch still pending from an earlier grant; Android 12 and later also need
                // a mutability flag.
                PendingIntent relaunchIntent = PendingIntent.getActivity(this, 5252525,
                        new Intent(this, CSRPlayerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // RTC alarms use wall-clock time and do not wake the device. System.exit follows
                // at once, so the relaunch relies on the alarm alone.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, relaunchIntent);
                System.exit(0);
            } else {
                // Permission Denied
                String message = getStringFromResources("permissions_denied");
                // Appends the explanation of each permission in the result that was not granted.
                // OK on the dialog then goes to SettingsClickListener.
                for (int i = 0; i < permissions.length; i++)
                    if (perms.get(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                        message = message + "\n" + permissionExplanations.get(permissions[i]);
                message = message + ".";
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new SettingsClickListener(this, 0))
                        .create()
                        .show();
            }
        }
	}

	@Override
	public void onResume()
	{
		Log.d(CSRTAG, "onResume");

		if (useNativeKeyboard())
		{
			if(mKeyboardActiveAfterResume)
			{
				// Cleared first because __showKeyboard does nothing while mKeyboardActive is true.
				mKeyboardActive = false;
				Log.d(CSRTAG, "mKeyboardActive TRUE");
				__showKeyboard(true);
			}
			else
			{
				Log.d(CSRTAG, "mKeyboardActive FALSE");
			}
			// Consumed once, so a later resume does not reopen the keyboard again.
			mKeyboardActiveAfterResume = false;
			
		}


		// Fullscreen is reapplied on every resume and, below, whenever the window gains focus.
		updateFullscreenMode(useFullscreen);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(CSRTAG, "onSaveInstaneState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		Log.d(CSRTAG, "onStart");
        // Storage permission is only requested below API 33
        if (getAPILevel() < Build.VERSION_CODES.TIRAMISU) {
            // Replaces the list on every start below API 33. On API 33 and later it stays empty,
            // so no permission request is made.
            requiredPermissions = Arrays.asList(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        // Checked on each start, so the rationale dialog comes back on every start until the
        // permission is granted.
        if (!hasAllPermissions()) checkPermissions();

		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.d(CSRTAG, "onStop");
		super.onStop();
	}

	@Override
	@SuppressLint("Override")
	public void onTrimMemory(int level)
	{
		Log.w(CSRTAG, "onTrimMemory: " + level);

		// Levels are ordered numbers. For example, RUNNING_LOW (10) is ignored, while
		// RUNNING_CRITICAL (15), UI_HIDDEN (20) and COMPLETE (80) all forward the warning to the
		// game.
		if (level < android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
		{
			// the level is less than 'running critical', no need to do anything here
		}
		else
		{
			TryDoLowMemoryWarningCallback();
		}
	}

	// Native Actions
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
        Log.d(CSRTAG, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			updateFullscreenMode(useFullscreen);
		}
	}

    /**
     * Lists everything below root, depth-first, with each directory's contents before the
     * directory and root itself left out. For a root holding directory d that holds file f, the
     * result is [f, d].
     */
    public List<File> recursiveScan(File root) {
        List<File> filesList = new ArrayList<File>();
        File[] files = root.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                filesList.addAll(recursiveScan(file));
            }
            filesList.add(file);
        }

        return filesList;
    }

	public void setGPGSignInCount(int game_play_services_signins_count)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(GPG_SIGNIN_COUNT, game_play_services_signins_count);
		// commit writes before returning, on the calling thread.
		editor.commit();
	}


	public void setKeyboardText(String text)
	{
		// The (activity, text) argument order picks the ActivityUiTask form that replaces the
		// hidden field's text on the UI thread.
		runOnUiThread(new ActivityUiTask(this, text));
	}

	public void setLastUsedGPid(String id)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(GOOGLE_PLAY_ID, id);
		editor.commit();
	}

	public void setMobileDataEnabled(boolean enabled)
	{	
		try
		{
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// Calls a hidden method found by name through reflection. Any failure is printed and
			// nothing else happens.
			manager.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(manager, enabled);
		}
		catch (final NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setWifiEnabled(boolean enabled)
	{
		try
		{
			WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			// Any exception is printed and the call returns without change.
			manager.setWifiEnabled(enabled);
		}
		catch (Exception e) { e.printStackTrace();	}	
	}

	public void showKeyboard()
	{
		__showKeyboard(false);
	}

	public void triggerGameCrash()
	{
		CSCaller.TriggerCrash();
	}

	public void updateFullscreenMode(boolean fullscreen)
	{
		useFullscreen = fullscreen;
		// Saves the flag before the immersive task runs. onCreate, onResume and focus gain all
		// call this, so each of them also writes mPrefs.
		updatePlayerPrefsBoolean(FULLSCREEN_MODE, useFullscreen);

		new ImmersiveModeTask(this).execute();
	}

	public void updatePlayerPrefsBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean useNativeKeyboard()
	{
		return useNativeKeyboard;
	}
	/**
	 * Set once in onCreate from detectNativeKeyboard. onPause and onResume skip the keyboard
	 * handling when it is false.
	 */
	private boolean useNativeKeyboard = false;
	EditText mDummyKeyboardView = null;
	/**
	 * Records the last show or hide request, not whether the keyboard is actually on screen.
	 * mKeyboardActiveAfterResume carries that state across a pause.
	 */
	boolean mKeyboardActive = false;
	private boolean mKeyboardActiveAfterResume = false;
	protected boolean useFullscreen = false;

	private CSRScreenReceiver mScreenReceiver = null;
	private NotificationServiceClient mNotificationClient;
	public CSRCompress Compress;
	public GooglePlayAppStoreManager mGooglePlayAppStoreManager = null;
}
