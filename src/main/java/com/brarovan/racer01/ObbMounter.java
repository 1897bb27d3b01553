/*
 * Chooses how to open an expansion archive. It reads the first four bytes, and when they match the
 * zip local header signature it opens the file directly with ZipFile; otherwise it asks the system
 * StorageManager to mount it as an OBB, which happens asynchronously. Either way the caller gets a
 * MountedFileSource to poll. An ObbMount reports mounted only after its listener fires, while a
 * ZipMountedFile is either mounted or flagged as an error at once.
 */
package com.brarovan.racer01;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.ZipFile;

public final class ObbMounter 
{	
	public File mainObbFile;
	public File patchObbFile;
    public CSRPlayerActivity activity;
    
    public MountedFileSource mainSource;
    public MountedFileSource patchSource;
    
    /**
     * packageName is appended unchanged after "/Android/obb/" under the external storage directory.
     */
    public static String buildObbPath(String packageName) {
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    	return path + "/Android/obb/" + packageName;
    }

    /**
     * Returns non-null only once mainSource is set, and mainObbFile must then be set too, or
     * getAbsolutePath throws.
     */
    public String getMainObbFilePath() 
    {
    	if(this.mainSource != null) 
    	{
    		Log.d("CSR", "Returning " + this.mainObbFile.getAbsolutePath());
    		return this.mainObbFile.getAbsolutePath();
    	}
    	
    	return null;
    }
    
    /**
     * Returns null only when the path does not exist; a zip that fails to open still comes back,
     * with error set.
     */
    public MountedFileSource mountObb(File path, boolean patch, String key) 
    {
    	// An empty key is passed to mountObb as null.
    	if(key != null && key.length() == 0)
    		key = null; // ignore blank keys
    	
    	// quick exit if path does not exist
    	if(!path.exists()) 
    	{
    		Log.e("CSR", "Not mounting:" + path.getAbsolutePath() + " doesn't exist");
    		return null;
    	}
    	
    	boolean mountAsZip = false;
    	try (RandomAccessFile raf = new RandomAccessFile(path, "r"))
    	{
    		raf.seek(0);
    		
    		// check the header to see if we are loading a zip file
			int header = raf.readInt();
			// Reverses the byte order of the big-endian int that readInt returns. Example: the
			// bytes 50 4B 03 04 read as 0x504B0304 and become 0x04034B50, which matches the check.
			int signature = ((header & 0xff) << 24) + ((header & 0xff00) << 8) + ((header & 0xff0000) >>> 8) + ((header >>> 24) & 0xff);
			if(signature == 0x04034B50)
			{
				mountAsZip = true;
			}
    	}
    	catch(Exception e) 
    	{
    		// A file shorter than four bytes, or a read error, leaves mountAsZip false, so the
    		// file is tried as an OBB instead.
    		Log.d("CSR", "Caught unexpected exception " + e.getMessage());
    		e.printStackTrace();
    		
    		// fall back to mounting via the StorageManager
    	}
    	
    	// load as a traditional storagemanager obb
    	if(!mountAsZip) 
    	{
    		Log.d("CSR", "Mounting " + path.getAbsolutePath() + " via StorageManager");
    		ObbMount obbMount = new ObbMount(path, patch);
    		obbMount.pendingCount = 0;
    		// Sets the shared static StorageManager that ObbMount.unmount and the listener use
    		// later.
    		ObbMount.storageManager = (StorageManager)this.activity.getSystemService(Context.STORAGE_SERVICE);
    		obbMount.listener = new ObbStateListener(obbMount);
    		
    		if(key != null)
    			Log.d("CSR", "Mounting OBB: " + path.getAbsolutePath() + " with key");
		    else
		    	Log.d("CSR", "Mounting OBB: " + path.getAbsolutePath() + " with NO KEY!");
    		
		    // The count goes to one before the request, so isBusy stays true until the listener's
		    // callback decrements it.
		    obbMount.pendingCount++;
		    obbMount.error = false;
		    ObbMount.storageManager.mountObb(path.getAbsolutePath(), key, obbMount.listener);
		    return obbMount;
    	}
    	
    	// load as a zipfile, which doesn't copy it into local storage
    	Log.d("CSR", "Mounting " + path.getAbsolutePath() + " as zip file");
    	ZipMountedFile zipMount = new ZipMountedFile(path, patch);
    	zipMount.zipFile = null;
    	try 
    	{
    		zipMount.zipFile = new ZipFile(path);
    		zipMount.mounted = true;
    		Log.d("CSR", "Zip mounted, " + zipMount.zipFile.size() + " entries");
    	}
    	catch (Exception e)
    	{
    		Log.d("CSR", "Unexpected exception " + e.getMessage());
    		e.printStackTrace();
    		zipMount.error = true;
    	}
    	
    	return zipMount;
    }
}
