/*
 * Runnable that StartProductRequest posts to the UI thread. It starts an asynchronous inventory
 * query for the captured sku list, with the first argument true, and reports to the owner's
 * inventory listener.
 */
package com.brarovan.racer01;

import java.util.ArrayList;

public final class InventoryQueryRunnable implements Runnable {
    public final GooglePlayAppStoreManager owner;
    public final ArrayList<String> skuList;
    
    public InventoryQueryRunnable(GooglePlayAppStoreManager googlePlayAppStoreManager, final ArrayList<String> skuList) {
        this.owner = googlePlayAppStoreManager;
        this.skuList = skuList;
    }

    @Override
    public final void run() {
        owner.mHelper.queryInventoryAsync(true, this.skuList, owner.mGotInventoryListener);
    }
}
