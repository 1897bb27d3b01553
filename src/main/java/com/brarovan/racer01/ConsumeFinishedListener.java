package com.brarovan.racer01;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.brarovan.playbilling.BillingHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Queues a completed-purchase result for each purchase whose consumption succeeded.
 */
public final class ConsumeFinishedListener implements BillingHelper.OnConsumeFinishedListener 
{
	public final GooglePlayAppStoreManager owner;

	public ConsumeFinishedListener(GooglePlayAppStoreManager googlePlayAppStoreManager) 
	{
		owner = googlePlayAppStoreManager;
	}

	/**
	 * list holds Purchase objects, and map links each purchase token to the BillingResult of
	 * consuming it.
	 */
	@Override
	public final void onConsumeFinished(List list, HashMap map) 
	{
		Log.d("CSR::GooglePlayAppStoreManager", "ConsumeFinished");
		
		for(int i = 0; i < list.size(); ++i)
        {
        		Purchase purchase = (Purchase)list.get(i);
        		String purchaseToken = purchase.getPurchaseToken();
        		BillingResult rs = null;
        		// A purchase with a null or empty token, or with no entry in the map, counts as
        		// failed and queues nothing.
        		if(purchaseToken != null && !purchaseToken.equals("") && map.containsKey(purchaseToken))
        		{
        			rs = (BillingResult)map.get(purchaseToken);
        		}
        		// response code 0 is OK
        		if(rs != null && rs.getResponseCode() == 0)
        		{
        			owner.SetupCompletedPurchase(purchase);
        			Log.d("CSR::GooglePlayAppStoreManager", "Purchase Consumption successful for: " + purchase);
        		}
        		else
        		{
        			Log.d("CSR::GooglePlayAppStoreManager", "Purchase Consumption FAILED for: " + purchase);
        		}
        }
		Log.d("CSR::GooglePlayAppStoreManager", "End consumption flow.");
	}

}
