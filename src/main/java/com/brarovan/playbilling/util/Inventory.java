package com.brarovan.playbilling.util;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an in-app billing store.
 */
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    public Map<String, String> mTypeMap = new HashMap<String, String>();

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return hasDetails(sku) ? mSkuMap.get(sku) : null;
    }

    /** Returns purchase details for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return hasPurchase(sku) ? mPurchaseMap.get(sku) : null;
    }

    /** Returns a list of purchases that have been made **/
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /** Returns a list of skus that been bought **/
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /** Returns a list of bought skus with the producttype of the parameter **/
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            // Throws IndexOutOfBoundsException for any purchase that does not carry exactly one
            // sku.
            String currentSkuId = getPurchaseSku(p);
            // Throws NullPointerException when a purchased sku has no stored type, since
            // getSkuType returns null for it.
            if (getSkuType(currentSkuId).equals(itemType))
            {
                result.add(currentSkuId);
            }
        }
        return result;
    }

    /*
     * Returns a sku given from its index in the sku list
     *
     */
    public SkuDetails getSkuAtIndex(int index)
    {
        // A negative index skips every iteration and yields null, the same as an index past the
        // end.
        if (index < mSkuMap.size()) {
            int currentIndex = 0;
            // HashMap iteration order is unspecified and can change after a put, so an index is
            // only stable while the map is left unchanged.
            for (String key : mSkuMap.keySet()) {
                if (currentIndex == index) {
                    return mSkuMap.get(key);
                }
                currentIndex++;
            }
        }
        return null;
    }

    /*
     * Returns a purchase given from its index in the purchases list
     *
     */
    public Purchase getPurchaseAtIndex(int index)
    {
        if (index < mPurchaseMap.size()) {
            int currentIndex = 0;
            // Same ordering rule as getSkuAtIndex: indexes follow HashMap iteration order, which
            // can shift when purchases are added or erased.
            for (String key : mPurchaseMap.keySet()) {
                if (currentIndex == index) {
                    return mPurchaseMap.get(key);
                }
                currentIndex++;
            }
        }
        return null;
    }

    /** Returns whether there is details for the given sku. */
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /** Returns whether there is a purchase for the given sku. */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** Returns the type of the sku. */
    public String getSkuType(String sku) {
        return hasType(sku) ? mTypeMap.get(sku) : null;
    }

    /** Returns whether the given sku has associated type. */
    public boolean hasType(String sku) {
        return mTypeMap.containsKey(sku);
    }

    /* Returns the number skus in the detail map */
    public int getNumSkus() {
      return mSkuMap.size();
    }

    /* Returns the number of purchases in the purchase map */
    public int getNumPurchases() {
      return mPurchaseMap.size();
    }

    /**
     * Removes the purchase and its type together, so getAllOwnedSkus(itemType) never meets a
     * purchase without a type. Sku details are kept.
     */
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
        if (mTypeMap.containsKey(sku)) mTypeMap.remove(sku);
    }

    /**
     * Returns the first owned sku containing partialSku, in HashMap order, so with several matches
     * the one returned is not fixed. An empty partialSku matches any owned sku.
     */
    public String findMatchingSku(String partialSku) {
        for (String sku : mPurchaseMap.keySet()) {
           if (sku.contains(partialSku))
            {
                return sku;
            }
        }
        return null;
    }

    public void addSkuDetails(SkuDetails d) {
        // A later details object for the same sku replaces the earlier one.
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * Every map here is keyed by a single sku, so a multi-sku purchase has no key and is rejected
     * instead of being stored under one of its skus.
     */
    public static String getPurchaseSku(Purchase p) {
        ArrayList<String> skus = p.getSkus();
        if (skus.size() == 1) return skus.get(0);

        throw new IndexOutOfBoundsException("Purchases should always have only 1 SKU!");
    }

    public void addPurchase(Purchase p, String itemType) {
        String sku = getPurchaseSku(p);
        // A second purchase of the same sku replaces the first, and its type is overwritten with
        // it.
        mPurchaseMap.put(sku, p);
        mTypeMap.put(sku, itemType);
    }
}
