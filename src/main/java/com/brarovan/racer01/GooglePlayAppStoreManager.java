/*
 * Connects the game to Play billing. The game registers product ids, StartProductRequest and
 * RestorePurchases post inventory queries to the UI thread, and Purchase starts the billing flow
 * through BillingHelper with the product's SkuDetails. The listener objects reach this object's
 * package-private fields and call back into SetupCompletedPurchase and SetupRestoredPurchase,
 * which turn purchases into result strings on a FIFO queue. The game reads the head of that queue
 * through the three getters and then calls ReleaseTransactionResult to move to the next entry.
 */
package com.brarovan.racer01;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brarovan.csr_config.CSRConfig;
import com.brarovan.playbilling.BillingHelper;
import com.brarovan.playbilling.util.Inventory;

import java.util.ArrayList;

public class GooglePlayAppStoreManager 
{	
	private static final String PBTAG = "CSR::GooglePlayAppStoreManager";
	
	private String mAppName = "";
	
	private boolean mInAppBillingSupported = false;
	/**
	 * While true, both StartProductRequest and RestorePurchases return without starting a query.
	 */
	boolean mProductRequestInProgress = false;
	
	private static final int RC_REQUEST = 10001;
	
	// restored purchases
	ArrayList<String> mProductsToRestore = new ArrayList<String>();
	
	// query config ids
	ArrayList<ProductInfo> mProducts = new ArrayList<ProductInfo>();
	/**
	 * Reset to false by ClearProducts and reported by GotProductData.
	 */
	boolean mGotProductData = false;
	
	/**
	 * New entries are appended at the end, and every getter reads index 0 until
	 * ReleaseTransactionResult removes it, so results come out in arrival order.
	 */
	private ArrayList<TransactionResult> mQueuedTransactions = new ArrayList<TransactionResult>();
	
	private Activity mActivity;

	BillingHelper mHelper;
	
	BillingHelper.QueryInventoryFinishedListener mGotInventoryListener = new InventoryQueryListener(this);
	BillingHelper.OnPurchaseFinishedListener mPurchaseFinishedListener = new PurchaseFinishedListener(this);
    BillingHelper.OnConsumeFinishedListener mConsumeFinishedListener = new ConsumeFinishedListener(this);
	BillingHelper.QueryInventoryFinishedListener mRestoredPurchaseListener = new RestoreInventoryListener(this);
	
	public GooglePlayAppStoreManager(final Activity parent, final String appName)
	{
		this.mAppName = appName;
		mActivity = parent;
		
		// The key-value config has to be loaded before getValue can read the billing public key.
		CSRConfig.loadKeyValuePairs(parent);
		
		String m_base64EncodedPublicKey = CSRConfig.getValue('P', 'K', 'E', 'Y');
		
		Log.d(PBTAG, "Creating Google Play Billing helper.");
		mHelper = new BillingHelper(parent, m_base64EncodedPublicKey);
		
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);
	}
   
    /**
     * Linear search by id; the first match wins, so an id added twice resolves to the earlier
     * entry. AddProductId leaves skuDetails null, so a product whose details were never filled in
     * also yields null, and Purchase then does nothing.
     */
    private SkuDetails GetProductSkuDetails( String id )
	{
    		for(int i = 0; i < mProducts.size(); ++i)
		{
			ProductInfo product = mProducts.get(i);
			if(product.id.equals(id))
				return product.skuDetails;
		}

		Log.e(PBTAG, "Product with id: " + id + " does not exist!");
		return null;
	}

    /**
     * An unknown id is logged and treated as non-consumable.
     */
    final boolean IsProductConsumable( String id )
	{
    		for(int i = 0; i < mProducts.size(); ++i)
		{
			ProductInfo product = mProducts.get(i);
			if(product.id.equals(id))
				return product.consumable;
		}

		Log.e(PBTAG, "Product with id: " + id + " does not exist!");
		
		return false;
	}
    
    final void QueueTransactionResult(String result, String signature, String signedData)
    {
    		TransactionResult transRes = new TransactionResult();
    		transRes.result = result;
    		transRes.signature = signature;
    		transRes.signedData = signedData;
    		
    		mQueuedTransactions.add(transRes);
    }

    final void SetupCompletedPurchase( Purchase purchase )
    {
	    	String id = Inventory.getPurchaseSku(purchase);
	    
	    	final String SUCCESS = "1";
	    	// A leading 1 marks success, against 2 for restored and 0 for the restore errors.
	    	// Example: id coins100 with payload abc gives "1 :0 :coins100:1 :0 payload: 'abc'".
	    	String result = SUCCESS + " :0 :" + id + ":1 :0 payload: '" + purchase.getDeveloperPayload() + "'";
	    	
		Log.d(PBTAG, "SetupCompletedPurchase Result: " + result);
	    	
	    	// The signature and original JSON are queued with the result, so the caller can read
	    	// them through GetRecieptSignature and GetRecieptSignedData.
	    	QueueTransactionResult(result, purchase.getSignature(), purchase.getOriginalJson());
    }
    
    final void SetupRestoredPurchase( Purchase purchase )
    {
    	String id = Inventory.getPurchaseSku(purchase);
    
    	final String RESTORED = "2";
    	String result = RESTORED + " :0 :" + id + ":1 :0 payload: '" + purchase.getDeveloperPayload() + "'";
    	
    	Log.d(PBTAG, "SetupRestoredPurchase Result: " + result);
    	
	    	QueueTransactionResult(result, purchase.getSignature(), purchase.getOriginalJson());
    }
    
    public void AddProductId( String id , boolean consumable )
	{
		ProductInfo newItem = new ProductInfo();
		newItem.id = id;
		newItem.consumable = consumable;
		mProducts.add(newItem);
	}
    
	public void AddPurchaseToRestore(final String id)
	{
		Log.d(PBTAG, "appStoreManagerAddPurchaseToRestore() id: " + id);
		mProductsToRestore.add(id);
	}
	
	/**
	 * Dropping the products also marks the product data as not received.
	 */
	public void ClearProducts()
	{
		mGotProductData = false;
		mProducts.clear();
	}
	
	/**
	 * An exception from the helper's disposal is logged and swallowed, and mHelper is set to null
	 * either way. After this call, IAPEnabled and StartProductRequest must not be called, because
	 * they dereference mHelper.
	 */
	public void Dispose()
	{
		Log.d(PBTAG, "Destroying helper.");
		if (mHelper != null) 
		{
		    try
		    {
				mHelper.Dispose();
		    }
		    catch(Exception e)
		    {
		    		Log.d(PBTAG, "Exception: " + e.getMessage());
		    		e.printStackTrace();
		    }
		    mHelper = null;
		}
	}
	
	/**
	 * The index getters check only the upper bound, so a negative index reaches ArrayList.get,
	 * which throws.
	 */
	public String GetFullProductPrice(int index)
	{
		if(index < mProducts.size())
			return mProducts.get(index).price;
		
		Log.e(PBTAG, "Product with index: " + Integer.toString(index) + " does not exist!");
		return null;
	}
	
	public int GetProductCount()
	{
		return mProducts.size();
	}
	
	public String GetProductCurrencyCode(int index)
	{
		if(index < mProducts.size())
			return mProducts.get(index).currencyCode;
		
		Log.e(PBTAG, "Product with index: " + Integer.toString(index) + " does not exist!");
		return null;
	}
	
	public String GetProductDescription(int index)
	{
		if(index < mProducts.size())
			return mProducts.get(index).description;
		
		Log.e(PBTAG, "Product with index: " + Integer.toString(index) + " does not exist!");
		return null;
	}
	
	public String GetProductIdentifier(int index)
	{
		if(index < mProducts.size())
			return mProducts.get(index).id;
		
		Log.e(PBTAG, "Product with index: " + Integer.toString(index) + " does not exist!");
		return null;
	}
	
	public String GetProductPrice(int index)
	{
		if(index < mProducts.size())
		{
			try
			{
				// google play uses micros
				return String.format("%.2f", mProducts.get(index).priceMicros / 1000000.0f);
			}
			catch(Exception e)
			{
				Log.d(PBTAG, "Exception: " + e.getMessage());
			}
		}
		else
		{
			Log.e(PBTAG, "Product with index: " + Integer.toString(index) + " does not exist!");
		}
		
		return null;
	}
	
	public String GetProductTitle(int index)
	{
		if(index < mProducts.size())
			return mProducts.get(index).title;
		
		Log.e(PBTAG, "Product with index: " + Integer.toString(index) + " does not exist!");
		return null;
	}
	
	/**
	 * Returns null when the queue is empty; otherwise it reads the head entry without removing it.
	 */
	public String GetRecieptSignature()
	{
		if(mQueuedTransactions.size() == 0)
			return null;
		
		// return the first queued element
		return mQueuedTransactions.get(0).signature;
	}
	
	public String GetRecieptSignedData()
	{
		if(mQueuedTransactions.size() == 0)
			return null;
		
		// return the first queued element
		return mQueuedTransactions.get(0).signedData;
	}
	
	public String GetTransactionResult()
	{
		if(mQueuedTransactions.size() == 0)
			return null;
		
		// return the first queued element
		return mQueuedTransactions.get(0).result;
	}
	
	public boolean GotProductData()
	{
		return mGotProductData;
	}
	
	public boolean IAPEnabled()
	{
		return mHelper.IAPEnabled();
	}
	
	/**
	 * An unknown id, or one without SkuDetails, is logged inside GetProductSkuDetails, and the
	 * method returns without starting a purchase.
	 */
	public void Purchase( String id )
	{
		Log.d(PBTAG, "appStoreManagerPurchase() id: " + id);
		
		// the billing API takes the SkuDetails rather than the id
		final SkuDetails skuDetails = GetProductSkuDetails(id);
		if(skuDetails != null)
		{
			mHelper.launchPurchaseFlow(skuDetails, mPurchaseFinishedListener);
			return;
		}
	}
	
	/**
	 * Must only be called when the queue is non-empty, because remove(0) on an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public void ReleaseTransactionResult()
	{
		// remove the first element off the array list
		mQueuedTransactions.remove(0);
	}
	
	public void RestorePurchases()
	{
		if(!mProductRequestInProgress)
		{
			Log.d(PBTAG, "appStoreManagerRestorePurchases()");

			// The results go to RestoreInventoryListener, which reads mProductsToRestore and then
			// empties it.
			mActivity.runOnUiThread(new RestoreQueryRunnable(this));
		}
	}
	
	public void StartProductRequest()
	{
		if(IAPEnabled() && !mProductRequestInProgress) 
		{
			// query all products
			ArrayList<String> skuList = new ArrayList<String> ();
			
			// The sku list is a fresh snapshot, so AddProductId calls made after this point do not
			// change the query already posted.
			for(int i = 0; i < mProducts.size(); ++i)
				skuList.add(mProducts.get(i).id);

			// run the query on the UI thread
			Log.d(PBTAG, "StartProductRequest...");
			// The flag is set before posting, so a second call made before the runnable runs is
			// ignored.
			mProductRequestInProgress = true;
			mActivity.runOnUiThread(new InventoryQueryRunnable(this, skuList));
		}
	}

}
