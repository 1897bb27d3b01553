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
		case 1: // MOUNTED
			// storageManager is static, so ObbMounter.mount must have assigned it before any
			// callback arrives.
			this.owner.mountedPath = ObbMount.storageManager.getMountedObbPath(filename);
			this.owner.mounted = true;
			msg = "Mounted";
			break;
		// file unmounted
		case 2:
			this.owner.mounted = false;
			this.owner.mountedPath = null;
			msg = "Unmounted";
			break;
		// internal error
		case 20:
			msg = "Error - internal";
			this.owner.error = true;
			break;
		// could not mount obb
		case 21:
			msg = "Error - could not mount";
			this.owner.error = true;
			break;
		// could not unmount obb
		case 22:
			msg = "Error - could not unmount";
			this.owner.error = true;
			break;
		// unmount not possible due to not being mounted
		case 23: 
			msg = "Error - not mounted";
			this.owner.error = true;
			break;
		// already mounted, treated as mounted
		case 24: 
			// Handled like state 1, and it also clears any earlier error flag.
			msg = "Error - already mounted";
			this.owner.mounted = true;
			this.owner.error = false;
			this.owner.mountedPath = ObbMount.storageManager.getMountedObbPath(filename);
			break;
		// permission denied to do either mount or unmount
		case 25: 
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
