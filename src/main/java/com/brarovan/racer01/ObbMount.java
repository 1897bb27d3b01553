/*
 * Reads files from an archive that the system StorageManager mounts. Mounting and unmounting are
 * asynchronous, so pendingCount counts the outstanding requests, and ObbStateListener sets
 * mounted, mountedPath and error and decrements the count as each callback arrives. Lookups append
 * the requested path straight onto mountedPath, so the requested path needs its own leading
 * separator.
 */
package com.brarovan.racer01;

import android.os.storage.StorageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 
 * Uses the StorageManager from the Obb Api
 * to mount/unmount.
 *
 */

public final class ObbMount extends MountedFileSource {
	
    /**
     * Shared by all ObbMount instances. ObbMounter.mountObb assigns it before every
     * storageManager.mountObb call.
     */
    public static StorageManager storageManager;
    /**
     * Incremented before each mountObb or unmountObb request; isBusy stays true until every
     * request has had its callback.
     */
    public int pendingCount;
    public ObbStateListener listener;

	@Override
	public boolean fileExists(String filePath) {
		// Returns false until the mount callback has set mounted.
		if(!this.mounted)
			return false;
		
		File f = new File(this.mountedPath + filePath);
		return f.exists();
	}
	
	@Override
	public boolean isBusy() {
		return this.pendingCount != 0;
	}
	
	@Override
	public byte[] loadFile(String filePath) {
		if(!this.mounted) 
			return null; // cannot load if not mounted
		
		InputStream istream;
		String fileName = this.mountedPath + filePath;
	    
	    try 
	    {
	    		File fh = new File(fileName);
	    		if(fh.exists()) 
	    		{
	    			istream = new FileInputStream(fh);
	    		}
	    		else 
	    		{
	    			String obbName = this.patch ? "patch OBB" : "main OBB"; 
	    			Log.d("CSR", "LoadFile: File " + filePath + " not found in " + obbName);
	    			return null;
	    		}
	    } 
	    catch (Exception e) 
	    {
	    		Log.d("CSR", "Unexpected exception " + e.getMessage());
	    		e.printStackTrace();
	    		return null;
	    }
	    
	    // Closes the stream opened above whether the read ends normally or fails; this form of try
	    // needs Java 9 or later.
	    try (istream)
	    {
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	
	    		// Reads in 1024-byte chunks until read returns -1, so a 2500-byte file takes reads
	    		// of 1024, 1024 and 452 bytes.
	    		byte[] buf = new byte[1024];
	    		while (true) 
	    		{
	    			int readCount = istream.read(buf, 0, buf.length);
	    			if (readCount == -1)
	    				break;

	    			baos.write(buf, 0, readCount);
	    		}
	    		baos.flush();
	        return baos.toByteArray();
	    } 
	    catch (Exception e) 
	    {
	        Log.d("CSR", "Unexpected exception " + e.getMessage());
	        e.printStackTrace();
	    }
		
		return null;
	}
	
	@Override
	public void unmount(boolean mayDetach) {
		// The count rises before the request, so isBusy is true at once. The static storageManager
		// must already have been set by ObbMounter.mountObb.
		this.pendingCount++;
		storageManager.unmountObb(this.file.getAbsolutePath(), mayDetach, this.listener);
	}
	
	public ObbMount(File file, boolean patch) {
		super(file, patch);
	}
	

}
