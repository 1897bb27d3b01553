/*
 * Posted to the UI thread by RestorePurchases. It starts an inventory query with false and no sku
 * list, and reports to the owner's restore listener.
 */
package com.brarovan.racer01;

public final class RestoreQueryRunnable implements Runnable 
{

	public final GooglePlayAppStoreManager owner;

	public RestoreQueryRunnable(GooglePlayAppStoreManager googlePlayAppStoreManager) 
	{
		owner = googlePlayAppStoreManager;
	}

	@Override
	public final void run() 
	{
		owner.mHelper.queryInventoryAsync(false, null, owner.mRestoredPurchaseListener);
	}

}
