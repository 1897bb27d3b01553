/*
 * Handles the end of a purchase flow for GooglePlayAppStoreManager. Failures queue a cancelled
 * transaction result. Consumable products go to consumeAsync. Other products are acknowledged when
 * needed and then passed to SetupCompletedPurchase.
 */
package com.brarovan.racer01;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.brarovan.playbilling.BillingHelper;
import com.brarovan.playbilling.util.Inventory;

import java.util.ArrayList;

public final class PurchaseFinishedListener implements BillingHelper.OnPurchaseFinishedListener {
  public final GooglePlayAppStoreManager storeManager;

  public PurchaseFinishedListener(final GooglePlayAppStoreManager manager) {
    storeManager = manager;
  }

  @Override
  public final void onPurchaseFinished(final Purchase purchase, final boolean isSuccessful) {
    if (purchase == null || !isSuccessful) {
      Log.d("CSR::GooglePlayAppStoreManager", "Error purchasing: " + purchase);
      // A null purchase and a failed flow both report the same cancelled result, with empty extra
      // fields.
      storeManager.QueueTransactionResult("0 :0 :? :CANCELLED", "", "");
    } else {
      Log.d("CSR::GooglePlayAppStoreManager", "Purchase successful: " + purchase);
      final String sku = Inventory.getPurchaseSku(purchase);
      final boolean isConsumable = storeManager.IsProductConsumable(sku);
      // The same consumable check as the inventory query, so a product is handled the same way
      // here and on restore.
      if (isConsumable) {
        Log.d("CSR::GooglePlayAppStoreManager", sku + "is consumable... consuming it");
        final ArrayList<Purchase> consume = new ArrayList<>();
        consume.add(purchase);
        storeManager.mHelper.consumeAsync(consume, storeManager.mConsumeFinishedListener);
        // Returns early, so this listener never calls SetupCompletedPurchase for a consumable;
        // what follows is left to mConsumeFinishedListener.
        return;
      }
      String skuState;
      // A pending or already acknowledged purchase is not acknowledged here, but it still reaches
      // SetupCompletedPurchase below.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
        skuState = "needs to be acknowledged!";
        final ArrayList<Purchase> ack = new ArrayList<>();
        ack.add(purchase);
        storeManager.mHelper.acknowledgePurchases(ack);
      } else {
        skuState = "either not purchased or already acknowledged... skipping acknowledgement";
      }
      Log.d("CSR::GooglePlayAppStoreManager", sku + skuState);
      storeManager.SetupCompletedPurchase(purchase);
    }
  }
}
