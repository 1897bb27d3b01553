package org.nordemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class NmgGooglePlayCampaignReceiver
extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v("NmgGooglePlayCampaignReceiver", "onReceive: [context=" + context.toString() + "]");

		String str;
		// The same keys are read from the data URI's query and from the extras; keys outside this
		// list are dropped.
		String[] keyArray = { "referrer", "utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content", "gclid", "dclid" };
		int nKeys = keyArray.length;
		int i;


		Bundle intentExtras = new Bundle();

		// A null intent still starts the service, with an empty bundle.
		if (intent != null)
		{
			Uri referrer = intent.getData();
			if (referrer != null)
			{
				for (i = 0; i < nKeys; i++)
				{
					str = referrer.getQueryParameter(keyArray[i]);
					if (str != null)
					{
						intentExtras.putString(keyArray[i], str);
					}
				}
			}

			// Extras are copied after the query, so a key present in both keeps the extra's value.
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				for (i = 0; i < nKeys; i++)
				{
					str = bundle.getString(keyArray[i]);
					if (str != null)
					{
						intentExtras.putString(keyArray[i], str);
					}
				}
			}
		}

		intent = new Intent(context, NmgGooglePlayCampaignReceiverService.class);
		intent.putExtras(intentExtras);
		context.startService(intent);
	}
}
