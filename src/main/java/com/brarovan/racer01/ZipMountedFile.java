package com.brarovan.racer01;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries directly from a zip archive. There is no asynchronous mount, so isBusy is always
 * false.
 */
public final class ZipMountedFile extends MountedFileSource {
	
	public ZipFile zipFile;
    
    @Override
    public boolean fileExists(String filePath) 
    {
    		if(!this.mounted)
    			return false;
    		
    		boolean result = false;
    		// Zip entry names have no leading slash, so slashes are stripped first. An empty or
    		// all-slash path throws inside the try and yields false.
    		try
    		{
    			// trim leading forward slashes
    			while(filePath.charAt(0) == '/')
    				filePath = filePath.substring(1);
    			
    			ZipEntry ze = this.zipFile.getEntry(filePath);
    			result = (ze != null);
    		}
    		catch(Exception e)
    		{
    			result = false;
    		}	    	
    	
    		return result;
    }
    
    @Override
    public boolean isBusy() 
    {
        return false;
    }
    
    @Override
    public byte[] loadFile(String filePath) 
    {	
    	// Same trimming as fileExists. An empty path, a missing entry or a read error returns null,
    	// and so does a null zipFile, because the exception is caught.
    	try 
    	{	
    		// trim leading forward slashes
    		while(filePath.charAt(0) == '/')
    			filePath = filePath.substring(1);
    		
    		ZipEntry entry = this.zipFile.getEntry(filePath);
    		if(entry == null) 
    		{
    			String obbName = this.patch ? "patch OBB" : "main OBB"; 
    			Log.d("CSR", "LoadFile: File " + filePath + " not found in " + obbName);
    			return null;
    		}
    		
    		try (InputStream is = this.zipFile.getInputStream(entry))
    		{
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			
    			byte[] buf = new byte[1024];
    			while (true) 
    			{
    				int readCount = is.read(buf, 0, buf.length);
    				if (readCount == -1)
    					break;

    				baos.write(buf, 0, readCount);
    			}
    			
    			baos.flush();
    			return baos.toByteArray();
    		}
    	}	 
    	catch (Exception e) 
    	{
    		Log.d("CSR", "Unexpected exception " + e.getMessage());
    		e.printStackTrace();
    	}
    	return null;
    }

    @Override
    public void unmount(boolean mayDetach) 
    {	
    	// Only clears the flag, after which fileExists returns false.
    	this.mounted = false;
    }

    public ZipMountedFile(File file, boolean patch) 
    {
        super(file, patch);
    }
}
