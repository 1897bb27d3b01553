/*
 * Runs Google Play purchases through GooglePlayAppStoreManager on the started game. Before each
 * test PlayStoreHost is installed on the application, the game starts, initCSFunctions(1) is
 * called, and the test waits up to 5 s for billing to be enabled. Billing answers arrive
 * asynchronously, so each check first waits on a condition with PlayStoreHost.await. Product ids
 * are added before StartProductRequest, and results are read by index in the order the ids were
 * added.
 */
package com.brarovan.racer01;

import com.android.billingclient.api.BillingClient;

import host.PlayStoreHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Google Play purchases as the engine drives them on the running game, over the unpaid Play stand-in. */
public class PurchaseTest extends GameTestBase
{
	private GooglePlayAppStoreManager store;

	@Before
	public void startGameWithPlayStore() throws InterruptedException
	{
		PlayStoreHost.install(RuntimeEnvironment.getApplication());
		startGame();
		activity.initCSFunctions(1);
		store = activity.mGooglePlayAppStoreManager;
		assertTrue("billing set up", PlayStoreHost.await(store::IAPEnabled, 5000));
	}

	private void requestProducts() throws InterruptedException
	{
		store.AddProductId("gold_small", true);
		store.AddProductId("starter_car", false);
		store.StartProductRequest();
		assertTrue("product data", PlayStoreHost.await(store::GotProductData, 5000));
	}

	@Test
	public void productRequestFillsTheProductsAndTellsTheGame() throws InterruptedException
	{
		// Added first, so it takes index 0; the store does not know this product, so its fields
		// stay unfilled.
		store.AddProductId("retired_item", false);
		requestProducts();

		// Indexes follow the order added: retired_item is 0, gold_small is 1 and starter_car is 2.
		assertEquals(3, store.GetProductCount());
		assertNull("not in the store: left unfilled", store.GetProductTitle(0));
		assertEquals("starter_car", store.GetProductIdentifier(2));
		assertEquals("Starter Car", store.GetProductTitle(2).trim());
		assertEquals("$2.49", store.GetFullProductPrice(2));
		// GetFullProductPrice includes the currency symbol, while GetProductPrice gives only the
		// number.
		assertEquals("2.49", store.GetProductPrice(2));
		assertEquals("USD", store.GetProductCurrencyCode(2));
		assertEquals("A tuned car for the first tier.", store.GetProductDescription(2));
		assertEquals("Handful of Gold", store.GetProductTitle(1).trim());
		assertTrue(logged("CSCaller", "GooglePlayAppStoreManager:FireOnRecievedProductDataResponse"));
	}

	@Test
	public void purchaseCancelledByTheUserIsQueuedUntilReleased() throws InterruptedException
	{
		requestProducts();

		store.Purchase("starter_car");

		assertTrue(PlayStoreHost.await(() -> store.GetTransactionResult() != null, 5000));
		assertEquals("0 :0 :? :CANCELLED", store.GetTransactionResult());
		assertEquals("", store.GetRecieptSignature());
		assertEquals("", store.GetRecieptSignedData());
		// The result stays queued until it is released, and releasing it leaves nothing to read.
		store.ReleaseTransactionResult();
		assertNull(store.GetTransactionResult());
	}

	@Test
	public void restoreWithNothingOwnedFailsThenDisposeClosesBilling() throws InterruptedException
	{
		store.AddPurchaseToRestore("gold_small");
		store.RestorePurchases();

		assertTrue(PlayStoreHost.await(() -> store.GetTransactionResult() != null, 5000));
		// With nothing owned, the restore answers with a failure and empties the list of ids to
		// restore.
		assertEquals("0 :0 :RESTORE FAILED DONT OWN ANY PRODUCT :-1", store.GetTransactionResult());
		assertTrue(store.mProductsToRestore.isEmpty());

		// The client is read before Dispose, because Dispose sets the helper to null.
		BillingClient client = store.mHelper.m_billingClient;
		store.Dispose();
		assertNull(store.mHelper);
		assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
	}
}
