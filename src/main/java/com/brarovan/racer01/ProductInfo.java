/*
 * Per-product record: the id and consumable flag set at registration, plus store details such as
 * the price in micros and the SkuDetails.
 */
package com.brarovan.racer01;

import com.android.billingclient.api.SkuDetails;

public final class ProductInfo
{
	public String id;
	public String title;
	public String description;
	public long priceMicros;
	public String price;
	public String currencyCode;
	public boolean consumable;
	public SkuDetails skuDetails;
}
