/*
 * Handles the result of consuming purchases. For each purchase it looks up the consume outcome by
 * purchase token, and only when that outcome is OK does it hand the purchase to the owning store
 * manager, which queues a success result. Purchases with a missing, empty or unmatched token, or
 * with a non-OK response code, are only logged as failed.
 */
package com.brarovan.racer01;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.brarovan.playbilling.BillingHelper;

import java.util.HashMap;
import java.util.List;

public final class ConsumeFinishedListener implements BillingHelper.OnConsumeFinishedListener 
{
	public final GooglePlayAppStoreManager owner;

	public ConsumeFinishedListener(GooglePlayAppStoreManager googlePlayAppStoreManager) 
	{
		owner = googlePlayAppStoreManager;
	}

	/**
	 * results links each purchase token to the BillingResult of consuming it.
	 */
	@Override
	public final void onConsumeFinished(List<Purchase> purchases, HashMap<String, BillingResult> results) 
	{
		Log.d("CSR::GooglePlayAppStoreManager", "ConsumeFinished");
		
		for(int i = 0; i < purchases.size(); ++i)
        {
        		Purchase purchase = purchases.get(i);
        		String purchaseToken = purchase.getPurchaseToken();
        		BillingResult consumeResult = null;
        		// A null or empty token, or one absent from results, leaves consumeResult null, so
        		// the purchase falls to the failure branch.
        		if(purchaseToken != null && !purchaseToken.equals("") && results.containsKey(purchaseToken))
        		{
        			consumeResult = results.get(purchaseToken);
        		}
        		if(consumeResult != null && consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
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
