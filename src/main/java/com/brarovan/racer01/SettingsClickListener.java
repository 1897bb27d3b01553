/*
 * Dialog button handler that acts on kind. Kind 0 opens the system settings page for the app
 * package. Any other kind only closes the activity. Both paths finish the activity.
 */
package com.brarovan.racer01;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class SettingsClickListener implements DialogInterface.OnClickListener 
{
    public final CSRPlayerActivity activity;
    public final int kind;

    public SettingsClickListener(CSRPlayerActivity activity, int kind) 
    {
    	this.kind = kind;
        this.activity = activity;       
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    { switch (kind)
      {
    	 // default is listed first, but case 0 still matches exact zero, so only non-zero kinds
    	 // reach here.
    	 default:
    	        activity.finish();
    	    	return;
    	    	
    	case 0:
    		try
    		{
    			// This opens the details page for package "com.nordemex.csrracing". If no activity
    			// handles it, the fallback opens the applications settings list with the other
    			// package URI.
    			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    			intent.setData(Uri.parse("package:com.nordemex.csrracing"));
    			activity.startActivity(intent);
            } 
    		catch (ActivityNotFoundException e) 
    		{
                Intent fallbackIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                fallbackIntent.setData(Uri.parse("package:com.brarovan.racer01"));
                activity.startActivity(fallbackIntent);
            } 
    		finally 
    		{
                // finally finishes the activity even when the fallback startActivity throws.
                activity.finish();
            }
    		
    		return;
	    	
      }
    }
}
