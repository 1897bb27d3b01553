/*
 * Handles an inventory query result for GooglePlayAppStoreManager. It clears the in-progress flag
 * and sorts owned purchases into ones to consume and ones to acknowledge, sending each batch once.
 * It then copies store details into the manager's products and notifies the script side through
 * CSCaller. mGotProductData ends false on a null inventory and true after a full pass.
 */
package com.brarovan.racer01;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brarovan.cscaller.CSCaller;
import com.brarovan.playbilling.BillingHelper;
import com.brarovan.playbilling.util.Inventory;

import java.util.ArrayList;

public final class InventoryQueryListener implements BillingHelper.QueryInventoryFinishedListener {
  public final GooglePlayAppStoreManager storeManager;

  public InventoryQueryListener(final GooglePlayAppStoreManager manager) {
    storeManager = manager;
  }

  @Override
  public final void onQueryInventoryFinished(final Inventory inventory) {
    Log.d("CSR::GooglePlayAppStoreManager", "Query inventory finished.");
    // Cleared before either branch, so the flag is false whether or not the query succeeded.
    storeManager.mProductRequestInProgress = false;
    if (inventory == null) {
      Log.d("CSR::GooglePlayAppStoreManager", "Failed to query inventory");
      // On failure no product-data event is sent, and products keep whatever fields they already
      // had.
      storeManager.mGotProductData = false;
    } else {
      int i = 0;
      Log.d("CSR::GooglePlayAppStoreManager", "Listing purchases.  Count: " + inventory.getNumPurchases());
      final ArrayList<Purchase> consume = new ArrayList<>();
      final ArrayList<Purchase> ack = new ArrayList<>();
      while (i < inventory.getNumPurchases()) {
        final Purchase p = inventory.getPurchaseAtIndex(i);
        final String sku = Inventory.getPurchaseSku(p);
        // Consumables are consumed whatever their purchase state; only non-consumables go through
        // the acknowledge check.
        final boolean isConsumable = storeManager.IsProductConsumable(sku);
        Log.d("CSR::GooglePlayAppStoreManager", "We have " + sku);
        if (isConsumable) {
          Log.d("CSR::GooglePlayAppStoreManager", sku + "is consumable... consuming it");
          consume.add(p);
        } else {
          String skuState;
          // Only purchases in the PURCHASED state that are not yet acknowledged get acknowledged;
          // pending ones are skipped here.
          if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || p.isAcknowledged()) {
            skuState = "either not purchased or already acknowledged... skipping acknowledgement";
          } else {
            skuState = "needs to be acknowledged!";
            ack.add(p);
          }
          Log.d("CSR::GooglePlayAppStoreManager", sku + skuState);
        }
        i++;
      }
      // Each batch is sent once after the loop, and only when it is non-empty, so an inventory
      // with no purchases makes no billing calls.
      if (consume.size() > 0) {
        Log.d("CSR::GooglePlayAppStoreManager", "Consume Count: " + consume.size());
        storeManager.mHelper.consumeAsync(consume, storeManager.mConsumeFinishedListener);
      }
      if (ack.size() > 0) {
        Log.d("CSR::GooglePlayAppStoreManager", "Acknowledge Count: " + ack.size());
        storeManager.mHelper.acknowledgePurchases(ack);
      }
      Log.d("CSR::GooglePlayAppStoreManager", "Listing SKUs.  Count: " + inventory.getNumSkus());
      for (int skuIndex = 0; skuIndex < inventory.getNumSkus(); skuIndex++) {
        Log.d("CSR::GooglePlayAppStoreManager", inventory.getSkuAtIndex(skuIndex).toString());
      }
      for (int productIndex = 0; productIndex < storeManager.mProducts.size(); productIndex++) {
        final ProductInfo info = storeManager.mProducts.get(productIndex);
        // A null result means the inventory has no details for this id; that product keeps its old
        // title and price.
        final SkuDetails skuDetails = inventory.getSkuDetails(info.id);
        if (skuDetails != null) {
          String productTitle = skuDetails.getTitle();
          // Strip a trailing "(...)" suffix from the store title
          if (productTitle.endsWith(")")) {
            // Cuts at the last '(', so "Gold Pack (Racer)" becomes "Gold Pack " with its trailing
            // space kept. A title ending in ")" with no "(" is left whole.
            final int indexParens = productTitle.lastIndexOf('(');
            if (indexParens > -1) {
              productTitle = productTitle.substring(0, indexParens);
            }
          }
          info.title = productTitle;
          info.description = skuDetails.getDescription();
          info.price = skuDetails.getPrice();
          // Micros are the price times 1,000,000; for example, 0.99 becomes 990000.
          info.priceMicros = skuDetails.getPriceAmountMicros();
          info.currencyCode = skuDetails.getPriceCurrencyCode();
          info.skuDetails = skuDetails;
        } else {
          Log.e("CSR::GooglePlayAppStoreManager", "onQueryInventoryFinished: Could not get SKU details for product: " + info.id);
        }
      }
      // Fired after the product loop, before mGotProductData is set, even if some products had no
      // details.
      CSCaller.Call("GooglePlayAppStoreManager:FireOnRecievedProductDataResponse");
      storeManager.mGotProductData = true;
    }
  }
}
