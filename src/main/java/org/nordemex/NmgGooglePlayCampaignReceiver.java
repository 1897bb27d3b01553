/*
 * Gathers install-campaign values from an incoming broadcast and passes them to
 * NmgGooglePlayCampaignReceiverService to be stored. It copies a fixed list of keys from the
 * intent's data URI query and then from its string extras, and starts the service with what it
 * found.
 */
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

		String value;
		// Only these keys are copied; any other query parameter or extra is dropped.
		String[] campaignKeys = { "referrer", "utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content", "gclid", "dclid" };
		int nKeys = campaignKeys.length;
		int i;


		Bundle campaignExtras = new Bundle();

		if (intent != null)
		{
			Uri dataUri = intent.getData();
			if (dataUri != null)
			{
				for (i = 0; i < nKeys; i++)
				{
					value = dataUri.getQueryParameter(campaignKeys[i]);
					if (value != null)
					{
						campaignExtras.putString(campaignKeys[i], value);
					}
				}
			}

			// Extras are read after the URI, so an extra overwrites a query value with the same
			// key: for ?utm_source=a plus extra utm_source=b, the bundle holds b.
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				for (i = 0; i < nKeys; i++)
				{
					value = extras.getString(campaignKeys[i]);
					if (value != null)
					{
						campaignExtras.putString(campaignKeys[i], value);
					}
				}
			}
		}

		// The service is started even when the intent was null or matched no keys; in that case it
		// gets an empty bundle.
		intent = new Intent(context, NmgGooglePlayCampaignReceiverService.class);
		intent.putExtras(campaignExtras);
		context.startService(intent);
	}
}
