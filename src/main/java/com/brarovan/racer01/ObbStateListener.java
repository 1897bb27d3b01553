package com.brarovan.racer01;

import android.os.storage.OnObbStateChangeListener;
import android.util.Log;

/**
 * Applies storage manager callbacks to its ObbMount and decrements that mount's pending count once
 * per callback.
 */
public final class ObbStateListener extends OnObbStateChangeListener
{

	public final ObbMount owner;
	
	public ObbStateListener(ObbMount owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void onObbStateChange(String filename, final int state)
	{
		String msg = "";
		
		switch(state)
		{
		// file mounted
		case MOUNTED:
			// storageManager is static, so ObbMounter.mountObb must have assigned it before any
			// callback arrives.
			this.owner.mountedPath = ObbMount.storageManager.getMountedObbPath(filename);
			this.owner.mounted = true;
			msg = "Mounted";
			break;
		// file unmounted
		case UNMOUNTED:
			this.owner.mounted = false;
			this.owner.mountedPath = null;
			msg = "Unmounted";
			break;
		// internal error
		case ERROR_INTERNAL:
			msg = "Error - internal";
			this.owner.error = true;
			break;
		// could not mount obb
		case ERROR_COULD_NOT_MOUNT:
			msg = "Error - could not mount";
			this.owner.error = true;
			break;
		// could not unmount obb
		case ERROR_COULD_NOT_UNMOUNT:
			msg = "Error - could not unmount";
			this.owner.error = true;
			break;
		// unmount not possible due to not being mounted
		case ERROR_NOT_MOUNTED:
			msg = "Error - not mounted";
			this.owner.error = true;
			break;
		// already mounted, treated as mounted
		case ERROR_ALREADY_MOUNTED:
			// Handled like MOUNTED, and it also clears any earlier error flag.
			msg = "Error - already mounted";
			this.owner.mounted = true;
			this.owner.error = false;
			this.owner.mountedPath = ObbMount.storageManager.getMountedObbPath(filename);
			break;
		// permission denied to do either mount or unmount
		case ERROR_PERMISSION_DENIED:
			msg = "Error - permission denied";
			this.owner.error = true;
			break;
		}
		// Runs for every state, including ones not listed, so it balances the increment made
		// before each mountObb or unmountObb call.
		--this.owner.pendingCount;
		Log.d("CSR", "onObbStateChange: " + filename + " - " + msg);
	}

}
