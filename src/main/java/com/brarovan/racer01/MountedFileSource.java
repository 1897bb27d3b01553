/*
 * Base for a mountable archive of game files. It holds the archive file, whether the archive is
 * the patch or the main one, and the mount state flags, while each subclass supplies lookup,
 * loading, busy checks and unmounting.
 */
package com.brarovan.racer01;

import java.io.File;

public abstract class MountedFileSource
{
	public final File file;
	public final boolean patch;
	
	public boolean error;
	public boolean mounted = false;
	public String mountedPath = null;
	public String path;
	
	public MountedFileSource(File file, boolean patch)
	{
		super();
	
		this.error = false;
		
		this.file = file;
		this.patch = patch;
	}
	
	public abstract boolean fileExists(String filePath);
	public abstract boolean isBusy();
	public abstract byte[] loadFile(String filePath);
	public abstract void unmount(boolean mayDetach);
}
