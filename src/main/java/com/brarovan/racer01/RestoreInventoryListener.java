/*
 * Finishes a restore query. For each product id the caller asked to restore, it finds the matching
 * purchase in the returned inventory and queues a restored result on the owner. A null inventory
 * queues a single error result instead. If none of the requested ids is owned, one failure result
 * is queued, and the request list is cleared only when the inventory is non-null.
 */
package com.brarovan.racer01;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.brarovan.playbilling.BillingHelper;
import com.brarovan.playbilling.util.Inventory;

public final class RestoreInventoryListener implements BillingHelper.QueryInventoryFinishedListener 
{
	
	public final GooglePlayAppStoreManager owner;
	
	public RestoreInventoryListener(GooglePlayAppStoreManager googlePlayAppStoreManager) 
	{
		owner = googlePlayAppStoreManager;
	}

	@Override
	public final void onQueryInventoryFinished(Inventory inventory) 
	{
		boolean result = (inventory != null);
		Log.d("CSR::GooglePlayAppStoreManager", "Product restore finished. Result: " + result);
		if(!result)
    		{
    			// Error results carry an empty signature and empty signed data, with a leading
    			// code of 0 and a trailing -1.
    			owner.QueueTransactionResult("0 :0 :RESTORE REQUEST ERROR :-1", "", "");
    			return;
    		}
    		
    		// restore the requested purchases that the inventory holds
    		int restoredCount = 0;
    		final int restoreCount = owner.mProductsToRestore.size();
    		for(int i = 0; i < restoreCount; ++i)
    		{
    			String productId = owner.mProductsToRestore.get(i);
    			String matchingSku = inventory.findMatchingSku(productId);
    			Purchase purchase = inventory.getPurchase(matchingSku);
    			
    			if(purchase != null)
    			{
        			Log.d("CSR::GooglePlayAppStoreManager", "Restore successful for id: " + productId);
    				owner.SetupRestoredPurchase(purchase);
    				restoredCount++;
    			}
    		}
    		
    		owner.mProductsToRestore.clear();
    		
    		// fire off an error if we did not restore at least one product
    		if(restoredCount == 0)
    		{
    			String failResult = "0 :0 :RESTORE FAILED DONT OWN ANY PRODUCT :-1";
    			Log.d("CSR::GooglePlayAppStoreManager", "Restore failed, product has not been purchased for this user");
    			owner.QueueTransactionResult(failResult, "", "");
    		}
	}

}
