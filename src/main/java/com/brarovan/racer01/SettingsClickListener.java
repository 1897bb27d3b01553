package com.brarovan.racer01;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class SettingsClickListener implements DialogInterface.OnClickListener 
{
    public final CSRPlayerActivity activity;
    public final int kind;

    public SettingsClickListener(CSRPlayerActivity activity, int type) 
    {
    	kind = type;
        this.activity = activity;       
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    { switch (kind)
      {
    	 default:
    	        activity.finish();
    	    	return;
    	    	
    	case 0:
            CSRPlayerActivity activity = this.activity;
    		try
    		{
    			final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    			intent.setData(Uri.parse("package:com.nordemex.csrracing"));
    			activity.startActivity(intent);
            } 
    		catch (ActivityNotFoundException e) 
    		{
                Intent intent2 = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                intent2.setData(Uri.parse("package:com.brarovan.racer01"));
                activity.startActivity(intent2);
            } 
    		finally 
    		{
                // finally ends the activity in every case, even when the fallback also throws.
                activity.finish();
            }
    		
    		return;
	    	
      }
    }
}
