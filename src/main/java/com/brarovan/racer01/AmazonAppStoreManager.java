/*
 * Wraps Amazon in-app purchasing. The constructor registers a PurchaseObserver that holds this
 * manager. After that, the public methods send product-data, user-data, purchase and
 * purchase-update requests through PurchasingService. Purchase and restore requests record their
 * request ids as strings. Results are read back by polling HasPurchaseResult and then
 * GetPurchaseResult, which take entries from the purchaseResults queue in first-in, first-out
 * order. Native callbacks are stored as CSFunction pointers.
 */
package com.brarovan.racer01;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AmazonAppStoreManager 
{
	private PurchaseObserver purchaseObserver;
	/**
	 * Ids of purchase and restore requests, stored as strings so they can be compared with ids
	 * seen later.
	 */
	HashSet <String> requestIds = new HashSet<String>();
	ArrayList<Product> products = new ArrayList<Product>(); 
	/**
	 * SKUs sent by StartProductRequest; as a set, a SKU added twice is requested only once.
	 */
	private HashSet<String> productCodes = new HashSet<String>();
	static public class AmazonPurchaseResult
	{
		public String userId;
		public String sku;
		public String purchaseToken;
		public String transactionId;
		public boolean isSuccessful;
		public boolean validRequestId;
		public int isSandboxMode;
		public boolean isRestored;
		
		public AmazonPurchaseResult()
		{
			userId = "";
			sku = "";
			purchaseToken = "";
			transactionId = "";
			isSuccessful = false;
			validRequestId = false;
			isSandboxMode = -1;
			isRestored = false;
		}
	};
	ArrayList<AmazonPurchaseResult> purchaseResults = new ArrayList<AmazonPurchaseResult>();
	int isSandboxMode = -1;
	
	public AmazonAppStoreManager(Context context)
	{
		purchaseObserver = new PurchaseObserver(this);
		// Registering here, before any request method runs, lets the observer receive every
		// response for this manager.
		PurchasingService.registerListener(context, purchaseObserver);
		
	}
	
	public static final String TAG = "CSR";
	
	public void AddProduct(String sku)
	{
		productCodes.add(sku);
	}
	
	public void RestorePurchases()
	{
		// The true argument asks for all purchase updates from the start, not only those since the
		// previous call.
		requestIds.add(PurchasingService.getPurchaseUpdates(true).toString());
	}
	

	public void StartProductRequest()
	{
		PurchasingService.getProductData(productCodes);
	}
	public ArrayList<Product> GetProducts()
	{
		return products;
	}
	public void ClearProducts()
	{
		// Clears only the SKUs to request; products already received stay in the products list.
		productCodes.clear();
	}
	
	public void RequestUserId()
	{
		PurchasingService.getUserData();
	}
	
	public void MakePurchase(String sku)
	{
		requestIds.add(PurchasingService.purchase(sku).toString());
	}
	
	public boolean HasPurchaseResult()
	{
		return purchaseResults.size() > 0;
	}
	
	public AmazonPurchaseResult GetPurchaseResult()
	{
		// Removing index 0 on an empty list throws IndexOutOfBoundsException, so callers check
		// HasPurchaseResult first.
		return purchaseResults.remove(0);
	}
	
	CSFunction onRecievedProductDataResponse;
	CSFunction onRecievedUserIdSuccess;
	CSFunction onRecievedUserIdFailed;

	public void SetOnReceivedProductDataCallback(int ptr)
	{
		onRecievedProductDataResponse = new CSFunction(ptr);
	}
	
	public void SetUserIdReceivedCallbacks(int success, int failed)
	{
		onRecievedUserIdSuccess = new CSFunction(success);
		onRecievedUserIdFailed = new CSFunction(failed);
	}
	
	ArrayList<String> productsToRestore = new ArrayList<String>();
	public void AddProductToRestore(String sku)
	{
		productsToRestore.add(sku);
	}

	/**
	 * Matches with contains, not equals, so a sku of "gold" matches a receipt for "gold_pack". The
	 * first match in list order wins, and null is returned when none matches.
	 */
	final Receipt GetReceiptForSku(List<Receipt> receiptList, String sku) {
		for(Receipt receipt : receiptList)
		{
			if(receipt.getSku().contains(sku))
			{
				return receipt;				
			}
		}
		
		return null;
	}
}
