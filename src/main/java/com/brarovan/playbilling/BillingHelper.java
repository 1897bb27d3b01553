/*
 * Wraps a Play Billing client for one host activity: it connects on construction, tracks readiness
 * and feature support in shared flags, and offers purchase, consume, acknowledge and
 * inventory-query operations that report through listeners. onBillingSetupFinished must run before
 * any public operation, because checkSetupDone throws until it sets the initialized flag. Dispose
 * nulls the client, so later calls throw. An inventory query chains asynchronous steps: owned
 * in-app purchases are fetched, signature-checked and added to a fresh Inventory, SKU details are
 * fetched if asked for, and then the same steps repeat for subscriptions when they are supported;
 * only the last step calls the listener. Purchase results arrive through onPurchasesUpdated, which
 * hands them to the single listener saved by launchPurchaseFlow.
 */
package com.brarovan.playbilling;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brarovan.playbilling.util.Inventory;
import com.brarovan.playbilling.util.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself both as the connection-state listener passed to startConnection and as the
 * purchase-update listener set on the builder, so setup, disconnect and purchase results all land
 * in this one object.
 */
public class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener
{
    /**
     * A constant false, so logVerbose always takes its Log.v branch; if set true, verbose messages
     * go through logDebug instead and then appear only while mDebugLog is on.
     */
    public	final	boolean		ForceVerboseLogging = false;	//Set TRUE to always see verbose logs
    /**
     * Gates logDebug output only; it is changed through enableDebugLogging, which throws after
     * Dispose.
     */
    public	boolean				mDebugLog = false;
    public String				mDebugTag = "BillingHelper";

    public Activity			m_hostActivity = null;
    /**
     * Null only after Dispose; checkNotDisposed and CheckBillingClientState both treat null as
     * unusable.
     */
    public BillingClient		m_billingClient;
    /**
     * Set right after startConnection and cleared at the end of onBillingSetupFinished; while it
     * is true, a disconnect callback does not clear mInAppBillingSupported.
     */
    public boolean 			m_billingServiceIsStartingUp = false;
    /**
     * Makes the subscription probe in onBillingSetupFinished run only on the first OK setup, and
     * until then lets each setup reset the two support flags to false.
     */
    public boolean 			m_billingServiceFeaturesChecked = false;
    /**
     * Set by onBillingSetupFinished whatever its result; checkSetupDone throws until then.
     */
    public boolean 			m_billingServiceIAPInitialized = false;
    /**
     * True only after a setup result of OK; cleared by a failed setup, by a disconnect outside
     * startup and by Dispose.
     */
    public boolean 			mInAppBillingSupported = false;
    /**
     * Filled in by onBillingSetupFinished; a FEATURE_NOT_SUPPORTED response to a SUBS details
     * request can later clear it, which also stops inventory queries from moving on to the SUBS
     * step.
     */
    public boolean 			m_billingServiceSupportsSubscriptions;
    /**
     * Set true on the first OK setup, since consumables are assumed available; only a
     * FEATURE_NOT_SUPPORTED response to an INAPP details request clears it.
     */
    public boolean 			m_billingServiceSupportsConsumables;

    /**
     * Upper bound in milliseconds for the wait loop in CheckBillingClientState. Each state check
     * can block its calling thread this long, and an inventory query checks once per step.
     */
    public long BillingSystemTimeoutMS = 8000;

    /**
     * Single slot: launchPurchaseFlow overwrites it, and onPurchasesUpdated calls it once and then
     * clears it, so only the latest flow's listener is told.
     */
    public OnPurchaseFinishedListener 	mPurchaseListener		= null;
    /**
     * Key string handed to Security.verifyPurchase together with each purchase's JSON and
     * signature.
     */
    public String 				mSignatureBase64 		= null;

    /**
     * Resets every state flag and then starts connecting; setup completes later in
     * onBillingSetupFinished, and public operations called before that callback throw from
     * checkSetupDone.
     */
    public BillingHelper(Activity hostActivity, String signatureBase64)
    {
        m_hostActivity = hostActivity;
        mSignatureBase64 = signatureBase64;

        m_billingServiceIsStartingUp 		= false;
        m_billingServiceFeaturesChecked 	= false;
        m_billingServiceIAPInitialized 		= false;
        mInAppBillingSupported 				= false;
        m_billingServiceSupportsConsumables	= false;
        m_billingServiceSupportsSubscriptions = false;

        logVerbose("BillingClient Build & startConnection");

        // setListener(this) routes every purchase update to onPurchasesUpdated, and pending
        // purchases are enabled before build.
        m_billingClient = BillingClient.newBuilder(hostActivity).enablePendingPurchases().setListener(this).build();
        m_billingClient.startConnection(this);
        // Stays set until onBillingSetupFinished clears it, so disconnect callbacks during startup
        // are treated as part of connecting.
        m_billingServiceIsStartingUp = true;
    }

    /**
     * Picks the next step of an inventory query once one item type is done. After INAPP it moves
     * to SUBS when subscriptions are supported; otherwise the chain ends and the listener receives
     * the shared Inventory. getDetails is carried forward so the SUBS step repeats the same work.
     */
    private void AdvanceRequestPurchasesState(final Inventory inv, final String fromStep, final List<String> moreSkusToQuery, final QueryInventoryFinishedListener foundResultListener, final boolean getDetails)
    {
        logVerbose("Advance Purchase Request from Type: " + fromStep);

        String nextStep = null;
        // This is a reference comparison against the BillingClient constant, which holds because
        // queryInventoryAsync passes the constant along unchanged; after SUBS, nextStep stays null
        // and the chain ends.
        if(fromStep == BillingClient.SkuType.INAPP && m_billingServiceSupportsSubscriptions)
        {
            nextStep = BillingClient.SkuType.SUBS;
        }

        if(nextStep != null)
        {
            RequestQueryPurchases(inv, nextStep, moreSkusToQuery, foundResultListener, getDetails);
        }
        else
        {
            // A null listener still ends the chain; the filled Inventory is then simply dropped.
            if(foundResultListener != null)
            {
                logVerbose("Inventory query call listiner!");
                foundResultListener.onQueryInventoryFinished(inv);
            }
            logVerbose("Inventory query complete and successful.");
        }
    }

    /**
     * Reports whether the client can take requests, waiting if needed. Ready or CONNECTED returns
     * true at once, and null or CLOSED returns false. DISCONNECTED restarts the connection and,
     * like CONNECTING, drops into the timed wait. Being synchronized, concurrent callers take
     * turns.
     */
    private synchronized boolean CheckBillingClientState()
    {
        if(m_billingClient == null)
        {
            logWarn("CheckBillingClientState  Billing Client Not Ready... NULL");
            return false;
        }

        if(m_billingClient.isReady())
        {
            logVerbose("CheckBillingClientState  Billing Client IsReady!");
            return true;
        }
        else
        {
            switch (m_billingClient.getConnectionState())
            {
            case BillingClient.ConnectionState.DISCONNECTED:
                logVerbose("CheckBillingClientState  Billing Client Not Ready... DISCONNECTED!");

                //Restart
                m_billingClient.startConnection(BillingHelper.this);
                // After the restart, control goes on to the wait loop below instead of returning
                // false.
                break;
            case BillingClient.ConnectionState.CONNECTING:
                logVerbose("CheckBillingClientState  Billing Client Ready... CONNECTING!");

                //Wait for it to be ready
                break;
            // CONNECTED without isReady is treated as usable at once.
            case BillingClient.ConnectionState.CONNECTED:
            {
                logVerbose("CheckBillingClientState  Billing Client Ready... CONNECTED!");

                //Yea... Start up should have called Ready!
                return true;
            }
            // A closed client cannot reconnect, so no wait is attempted.
            case BillingClient.ConnectionState.CLOSED:
                logWarn("CheckBillingClientState  Billing Client Not Ready... CLOSED!");

                // The BillingClient was already closed and can no longer be used.
                return false;
            }
        }

        // The loop polls without sleeping. waitTime is updated after the checks, so the loop ends
        // on the pass after the elapsed time first reaches BillingSystemTimeoutMS (8000 ms or a
        // little more), or as soon as the client is ready or CLOSED.
        long startTime = System.currentTimeMillis();
        long waitTime = 0;

        // Start up is taking a while, wait till ready
        while(!m_billingClient.isReady())
        {
            if(m_billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED)
            {
                break;
            }

            if(waitTime >= BillingSystemTimeoutMS)
            {
                break;
            }

            waitTime = System.currentTimeMillis() - startTime;
        }
        logVerbose("CheckBillingClientState  Waited for:  " + String.valueOf(waitTime));

        // Read fresh here, so a timeout gives false and a client that became ready during the last
        // pass gives true.
        return m_billingClient.isReady();
    }

    /**
     * Fetches details for every owned SKU of this type plus the extra SKUs and adds them to the
     * Inventory. The return value tells the caller whether to advance: true when nothing was sent
     * (not ready, or an empty list), and false when an async request went out, because its
     * callback advances the chain itself. A skipped call that returned false would stall the
     * chain, and the listener would never fire.
     */
    private boolean QuerySkuDetails(final Inventory inv, final String skuType, final List<String> moreSkusToQuery, final QueryInventoryFinishedListener foundResultListener)
    {
        logVerbose("QuerySkuDetails from Type: " + skuType);

        if(!CheckBillingClientState())
        {
            logWarn("QuerySkuDetails  Billing Client Not Ready; ignoring call: " + skuType);

            //Advance means to query the next SKU type, which will cause this same function to be called again.  If it does not advance, the result response will never be reached.  Since we are not ready here... just ignore the call all together.
            return true;
        }

        final ArrayList<String> skuList = new ArrayList<String> ();
        // The owned SKUs come from the purchases validatePurchaseList just added, so this must run
        // after that step.
        skuList.addAll(inv.getAllOwnedSkus(skuType));

        // Extra SKUs are merged without duplicates; for example, owned [a] plus extra [a, b] gives
        // [a, b].
        if (null != moreSkusToQuery)
        {
            for(String sku : moreSkusToQuery)
            {
                if(!skuList.contains(sku))
                {
                    skuList.add(sku);
                }
            }
        }

        if(skuList.size() == 0)
        {
            logDebug("QuerySkuDetails Product Request List Empty; ignoring call: " + skuType);

            //Advance means to query the next SKU type.  If it does not advance, the result response will never be reached.
            return true;
        }

        logDebug("QuerySkuDetails Request Product List of Size: " + skuList.size() + " for SKU: " + skuType);

        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        m_billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                logVerbose("onSkuDetailsResponse: " + skuType);

                // A null BillingResult is handled as ERROR and reaches the default branch.
                int responseCode = BillingClient.BillingResponseCode.ERROR;
                String debugMessage = "UNKNOWN ERROR";
                if (billingResult != null)
                {
                    responseCode = billingResult.getResponseCode();
                    debugMessage = billingResult.getDebugMessage();
                }

                switch (responseCode)
                {
                    case BillingClient.BillingResponseCode.OK:
                    {
                        if (skuDetailsList != null)
                        {
                            logDebug("getSkuDetails OK!");

                            // add the product details to the inventory
                            for (SkuDetails skuDetails : skuDetailsList)
                            {
                                logDebug("Got SKU details (" + skuDetails.getSku() + "): " +skuDetails);
                                // Details are added for unowned SKUs too, so the listener can read
                                // prices of items not yet bought.
                                inv.addSkuDetails(skuDetails);
                            }
                        }
                        else
                        {
                            // bad (invalid, empty, no details) result
                            logError("getSkuDetails returned invalid/empty details: " + debugMessage);
                        }
                        break;
                    }
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                    {
                        //User canceled has a code of 1
                        logVerbose("onSkuDetailsResponse USER_CANCELED: " + responseCode + " " + debugMessage);
                        break;
                    }
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    {
                        //The requested feature is not supported by Play Store on the current device.
                            //FEATURE_NOT_SUPPORTED is used for feature availability.
                            //This code is expected in response to either isFeatureSupported for BillingClient.FeatureType.SUBS or launchBillingFlow when launching flow for SKUs with SkuType.SUBS.

                        if(skuType == BillingClient.SkuType.INAPP)
                        {
                            logVerbose("onSkuDetailsResponse FEATURE_NOT_SUPPORTED: INAPP are not supported:" + debugMessage);
                            m_billingServiceSupportsConsumables = false;
                        }
                        else if(skuType == BillingClient.SkuType.SUBS)
                        {
                            logVerbose("onSkuDetailsResponse FEATURE_NOT_SUPPORTED: SUBS are not supported:" + debugMessage);
                            m_billingServiceSupportsSubscriptions = false;
                        };
                        break;
                    }
                    default:
                    {
                        logError("onSkuDetailsResponse FAILURE: " + responseCode + " " + debugMessage);
                        break;
                    }
                }

                // Every outcome, errors included, advances the chain, so the listener is still
                // called with whatever the Inventory holds.
                AdvanceRequestPurchasesState(inv, skuType, moreSkusToQuery, foundResultListener, true);
            }
        });
        return false;
    }

    /**
     * Fetches owned purchases of one type, adds the verified ones to the Inventory, fetches
     * details if asked, and then advances. It is called first with INAPP from queryInventoryAsync
     * and then with SUBS from AdvanceRequestPurchasesState.
     */
    private void RequestQueryPurchases(final Inventory inv, final String itemType, final List<String> moreSkusToQuery, final QueryInventoryFinishedListener foundResultListener, final boolean getDetails)
    {
        // A null type returns without advancing, so the listener is not called.
        if(itemType == null)
        {
            return;
        }
        logVerbose("Query Purchase Request for Type: " + itemType);

        if(!CheckBillingClientState())
        {
            logError("Can't Request Query Purchases... Billing System Not Ready");

            // A client that is not ready still advances so the listener is reached. For example,
            // with the client closed, INAPP fails here, SUBS fails the same way if it is
            // supported, and the listener gets an empty Inventory.
            AdvanceRequestPurchasesState(inv, itemType, moreSkusToQuery, foundResultListener, getDetails);
            return;
        }

        //@querySkuType: eg: inapp or subs
        m_billingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchasesList)
            {
                // Defaults to advancing, so an error or a null result still moves the chain on;
                // only a details request that went out sets it false, leaving the advance to that
                // request's callback.
                boolean advance = true;

                if (null != billingResult)
                {
                    final int responseCode = billingResult.getResponseCode();
                    final String debugMessage = billingResult.getDebugMessage();

                    logVerbose(String.format("onQueryPurchasesResponse: %s %s", responseCode, debugMessage));
                    switch (responseCode)
                    {
                        case BillingClient.BillingResponseCode.OK:

                            validatePurchaseList(purchasesList, inv, itemType);

                            if(getDetails)
                            {
                                // QuerySkuDetails reads the owned SKUs that validatePurchaseList
                                // just stored, so it must come after that call.
                                advance = QuerySkuDetails(inv, itemType, moreSkusToQuery, foundResultListener);
                            }

                            break;
                        default:
                            logError(String.format("ERROR onQueryPurchasesResponse: %s %s", responseCode, debugMessage));
                            break;
                    }
                }

                if(advance)
                {
                    AdvanceRequestPurchasesState(inv, itemType, moreSkusToQuery, foundResultListener, getDetails);
                }
            }
        });
    }

    /**
     * Dispose is the only place that nulls the client, so this throws only after Dispose.
     */
    private void checkNotDisposed()
    {
        if (m_billingClient == null)
        {
            throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Verifies each purchase's signature and adds a rebuilt Purchase to the Inventory under the
     * queried type. The returned list holds the SKU of every purchase, whether it was verified or
     * not.
     */
    private ArrayList<String> validatePurchaseList(final List<Purchase> purchases, final Inventory inv, final String querySkuType)
    {
        logVerbose("validatePurchaseList for Purchase Count: " + purchases.size());

        ArrayList<String> purchaseSkuList = new ArrayList<String> ();
        for(int i = 0; i < purchases.size(); ++i)
        {
            final Purchase purchase = purchases.get(i);
            String sku = Inventory.getPurchaseSku(purchase);
            purchaseSkuList.add(sku);

            String originalJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            // Purchases that fail verification are logged and left out of the Inventory, so they
            // never count as owned.
            if (Security.verifyPurchase(mSignatureBase64, originalJson, signature))
            {
                logDebug("Sku is owned: " + sku);
                if(inv != null)
                {
                    Purchase newPurchase = null;
                    try
                    {
                        // Rebuilt from the original JSON and signature instead of reusing the
                        // instance; a parse failure drops only this purchase.
                        newPurchase = new Purchase(originalJson, signature);
                    }
                    catch (JSONException e)
                    {
                        logError("JSONException creating new Purchase for Inventory");
                    }

                    //NOTE: a purchase that could not be created is not added
                    if(newPurchase != null)
                    {
                        String token = newPurchase.getPurchaseToken();
                        // An empty token is only logged; the purchase is still added.
                        if (TextUtils.isEmpty(token))
                        {
                            logWarn("BUG: empty/null token!");
                            logDebug("Purchase data: " + originalJson);
                        }

                        logDebug("Adding verified purchase to inventory... " + sku);
                        inv.addPurchase(newPurchase, querySkuType);
                    }
                }
            }
            else
            {
                logWarn("Purchase signature verification **FAILED**. Not adding item.");
                logDebug("   Purchase data: " + originalJson);
                logDebug("   Signature: " + signature);
            }
        }

        return purchaseSkuList;
    }

    /**
     * Ends the connection and nulls the client, so every public call that checks for disposal
     * throws afterward. The support flags and m_billingServiceIsStartingUp keep their values, and
     * since startConnection runs only from the constructor and a non-null client, a new
     * BillingHelper is needed to connect again.
     */
    public void Dispose()
    {
        if(m_billingClient != null)
        {
            m_billingClient.endConnection();
        }

        m_billingClient = null;
        m_billingServiceFeaturesChecked = false;
        m_billingServiceIAPInitialized = false;
        mInAppBillingSupported = false;
    }

    /**
     * Reflects only the last setup or disconnect result, not the live connection.
     */
    public boolean IAPEnabled()
    {
        return mInAppBillingSupported;
    }

    /**
     * Sends one acknowledge request per purchase. Results are only logged, and no callback reports
     * completion; an empty list sends nothing.
     */
    public void acknowledgePurchases(final List<Purchase> purchasesToAcknowledge)
    {
        checkNotDisposed();
        checkSetupDone("acknowledgePurchases");

        // After setup, a client that is not ready within the timeout makes this return with
        // nothing sent.
        if(!CheckBillingClientState())
        {
            logError("Can't Acknowledge Purchases... Billing System Not Ready");
            return;
        }

        for(int i = 0; i < purchasesToAcknowledge.size(); ++i)
        {
            final Purchase purchase = purchasesToAcknowledge.get(i);

            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        logVerbose("Purchase Acknowledge successful.");
                    }
                    else
                    {
                        logError("Purchase Acknowledge ERROR: " + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Guard for public operations. It passes once onBillingSetupFinished has run, even if setup
     * failed, so passing does not mean billing works; IAPEnabled tells that.
     */
    public void checkSetupDone(final String operation)
    {
        if (!m_billingServiceIAPInitialized)
        {
            logError("Illegal state for operation (" + operation + "): Billing Helper is not set up.");
            throw new IllegalStateException("Billing Helper is not set up. Can't perform operation: " + operation);
        }

        logVerbose("Beginning operation: (" + operation + ")");
    }

    /**
     * Consumes each purchase that has a usable token at most once, and calls the listener when all
     * responses are in. The results map is keyed by purchase token and holds one BillingResult per
     * consume response, or null for a repeated purchase. Purchases with a null or empty token get
     * no entry. The listener receives the original list.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener listener)
    {
        checkNotDisposed();
        checkSetupDone("consume");

        if(!CheckBillingClientState())
        {
            logError("Can't consume Items... Billing System Not Ready");
            return;
        }

        // purchasesToConsume drops repeats by Purchase equality. tokensToConsume counts the
        // outstanding responses, and the response that empties it fires the listener.
        final HashSet<Purchase> purchasesToConsume = new HashSet<Purchase>();
        final HashSet<String> tokensToConsume = new HashSet<String>();
        final HashMap<String, BillingResult> results = new HashMap<String, BillingResult>();

        for (Purchase purchase : purchases)
        {
            String sku = Inventory.getPurchaseSku(purchase);
            String token = purchase.getPurchaseToken();

            logVerbose("Attempting consumption of SKU (" + sku + ").");

            if (token == null || token.equals(""))
            {
                // NULL! CORRUPTED! DON'T CONSUME
                logWarn("Can't consume SKU (" + sku + "). No valid token.");
                continue;
            }
            else if (purchasesToConsume.contains(purchase))
            {
                // DUPE! ALREADY CONSUMED OR TRYING TO CONSUME NOW
                logVerbose("Don't consume SKU (" + sku + "). It is already being consumed now!");
                // A repeat is recorded with a null result, so the caller can tell it was skipped.
                results.put(token, null);
                continue;
            }

            //Add the purchase and its token to temp lists
            purchasesToConsume.add(purchase);
            tokensToConsume.add(token);
        }

        //If we have nothing to consume, ignore the call and get out.
        if(purchasesToConsume.size() == 0)
        {
            // When nothing was sent, the listener fires at once on this thread; results is then
            // empty, because a repeat is only recorded after its first copy was queued.
            if (listener != null)
            {
                logVerbose("Consume Purchases call listener");
                listener.onConsumeFinished(purchases, results);
            }
            return;
        }

        // Example: three purchases, one with an empty token and two valid, send two requests; the
        // second response to arrive empties tokensToConsume, and the listener gets a map with two
        // entries.
        for (Purchase purchase : purchasesToConsume)
        {
            final String sku = Inventory.getPurchaseSku(purchase);
            final String token = purchase.getPurchaseToken();

            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            m_billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {
                    logVerbose("onConsumeResponse");

                    boolean lastResponse = false;

                    //Add the result result to the dictionary
                    results.put(purchaseToken, billingResult);

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        logDebug("Successfully consumed SKU (" + sku + ").");
                    }
                    else
                    {
                        logError("Cannot consume SKU (" + sku + ")." + billingResult.getDebugMessage());
                    }

                    //Remove the token from the list
                    synchronized (tokensToConsume)
                    {
                        // Responses may arrive on other threads, so the removal and the emptiness
                        // check share one lock, and the response that removes the last token is
                        // the one that sees the set empty.
                        tokensToConsume.remove(purchaseToken);

                        if(tokensToConsume.size() == 0)
                        {
                            lastResponse = true;
                        }
                    }

                    //If it was the last response in the chain, call the listener if it exists.
                    if (!lastResponse)
                    {
                        return;
                    }

                    if (listener != null)
                    {
                        logVerbose("Consume Purchases call listener");
                        listener.onConsumeFinished(purchases, results);
                    }
                }
            });
        }
    }

    /**
     * Toggles only logDebug output; warnings, errors and verbose lines are unaffected.
     */
    public void enableDebugLogging(boolean enable)
    {
        checkNotDisposed();
        mDebugLog = enable;
    }

    /**
     * Opens the Play purchase screen for one SKU. The outcome arrives later in onPurchasesUpdated,
     * which calls the listener stored here. If the client is not ready, the listener is called at
     * once with null and false, and the stored listener is left unchanged.
     */
    public void launchPurchaseFlow(SkuDetails details, OnPurchaseFinishedListener listener)
    {
        checkNotDisposed();
        checkSetupDone("purchaseFlow");

        if(!CheckBillingClientState())
        {
            //Failed... Just respond with null data.
            logError("Can't purchase SKU (" + details.getSku() + "). Billing System Not Ready");
            if(listener != null)
            {
                listener.onPurchaseFinished(null, false);
            }

            return;
        }

        logDebug("Request purchase: " + details.getSku());

        // Stored before launching so the update callback finds it; a second launch before the
        // first finishes replaces it.
        mPurchaseListener = listener;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();

        //this call causes our PurchasesUpdatedListener implementaion to fire
        m_billingClient.launchBillingFlow(m_hostActivity, flowParams);
    }

    /**
     * Prints only while mDebugLog is true.
     */
    public void logDebug(String message)
    {
        if (mDebugLog)
        {
            Log.d(mDebugTag, "Google Play Billing message: " + message);
        }
    }

    /**
     * Errors and warnings are logged whatever mDebugLog is set to.
     */
    public void logError(String message)
    {
        Log.e(mDebugTag, "Google Play Billing error: " + message);
    }

    /**
     * With ForceVerboseLogging false, every message goes to Log.v and is filtered only by the
     * platform log level.
     */
    public void logVerbose(String message)
    {
        if(ForceVerboseLogging)
        {
            logDebug("**FORCED VERBOSE**: " + message);
        }
        else
        {
            Log.v(mDebugTag, "Google Play Billing message: " + message);
        }
    }

    public void logWarn(String message)
    {
        Log.w(mDebugTag, "Google Play Billing warning: " + message);
    }

    /**
     * Clears mInAppBillingSupported only when the drop happens outside startup and the client is
     * not reconnecting; the next call that finds the client DISCONNECTED restarts it through
     * CheckBillingClientState.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        if(!m_billingServiceIsStartingUp && m_billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING)
        {
            logVerbose("onBillingServiceDisconnected: She's dead Jim...");

            mInAppBillingSupported = false;
        }
        else
        {
            logVerbose("onBillingServiceDisconnected: ALREADY CONNECTING... let it goooo!");
        }
    }

    /**
     * Runs when connection setup completes. It sets mInAppBillingSupported from the response code,
     * probes subscription support once, and marks setup done at the end on every result, so
     * checkSetupDone passes afterward even on failure.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        logVerbose("onBillingSetupFinished");

        String debugMessage;
        int responseCode = BillingClient.BillingResponseCode.ERROR;

        if (billingResult != null)
        {
            responseCode = billingResult.getResponseCode();
            debugMessage = billingResult.getDebugMessage();
        }
        else
        {
            //Error case
            debugMessage = "UNKNOWN ERROR";
        }

        // Until the first successful probe, both support flags are reset, so a failed setup leaves
        // them false.
        if (!m_billingServiceFeaturesChecked)
        {
            //Default values before initializing.  Probably resetting on boot up
            m_billingServiceSupportsConsumables = false;
            m_billingServiceSupportsSubscriptions = false;
        }

        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
            {
                logDebug("Billing service connected.");

                mInAppBillingSupported = true;

                // The probe runs only on the first OK result; later setups keep the stored flags.
                if (!m_billingServiceFeaturesChecked)
                {
                    m_billingServiceFeaturesChecked = true;

                    //Just sync up these checks with Inventory Requests
                    synchronized (m_billingClient)
                    {
                        //Since Billing Setup is complete, this really does work.
                        boolean canMakeConsumables = true;
                        // Only subscriptions are probed; consumable support is taken as true.
                        boolean canMakeSubscriptions = (m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);

                        m_billingServiceSupportsConsumables = canMakeConsumables;
                        m_billingServiceSupportsSubscriptions = canMakeSubscriptions;
                    }

                    logVerbose("Setup successful.");

                    logDebug("Supports consumables: " + m_billingServiceSupportsConsumables);
                    logDebug("Supports subscriptions: " + m_billingServiceSupportsSubscriptions);
                }
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED:
            {
                logVerbose("onBillingSetupFinished: " + responseCode + " " + debugMessage);
                mInAppBillingSupported = false;
                break;
            }
            default:
            {
                logError("onBillingSetupFinished: " + responseCode + " " + debugMessage);
                mInAppBillingSupported = false;
                break;
            }
        }

        // Placed after the switch, so every result, OK or not, ends startup.
        m_billingServiceIAPInitialized = true;
        m_billingServiceIsStartingUp = false;
    }

    /**
     * Receives every purchase update from the client, and only the first purchase in the list is
     * checked. The listener gets true, with the rebuilt Purchase, only when that purchase parses
     * and its signature verifies. Canceled, already-owned and error responses give the listener
     * null and false.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        String errorMessage = "";
        Purchase info = null;

        // Stays false unless verification passes, so a parsed purchase with a bad signature
        // reaches the listener as non-null info with false.
        boolean purchaseResult = false;

        // With no result, the listener is still called once and cleared, so callers are not left
        // waiting.
        if (billingResult == null)
        {
            if(mPurchaseListener != null)
            {
                mPurchaseListener.onPurchaseFinished(info, purchaseResult);
                mPurchaseListener = null;
            }

            logError("onPurchasesUpdated: Unexpected null data in return");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logVerbose(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
            {
                //Pull the first one out since we are  not using multiple purchases.
                Purchase purchase = purchases.get(0);

                String purchaseSku = Inventory.getPurchaseSku(purchase);

                String purchaseData = purchase.getOriginalJson();
                String signature = purchase.getSignature();

                if (purchaseData == null || signature == null)
                {
                    errorMessage = "BUG: either purchaseData or dataSignature is null.";

                    logError(errorMessage);
                }
                else
                {
                    try
                    {
                        // Parsed from the JSON and signature; a parse failure leaves info null and
                        // the result false.
                        info = new Purchase(purchaseData, signature);
                    }
                    catch (JSONException ignored)
                    {
                        logError("JSONException creating new Purchase for Inventory");
                    }

                    if (info != null)
                    {
                        if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature))
                        {
                            logDebug("Purchase signature successfully verified: " + purchaseSku);

                            purchaseResult = true;
                        }
                        else
                        {
                            errorMessage = "Purchase signature verification **FAILED** for sku: " + purchaseSku;

                            logWarn(errorMessage);
                            logDebug("   Purchase data: " + purchaseData);
                            logDebug("   Signature: " + signature);
                        }
                    }
                }
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED:
            {
                logDebug("Purchase request canceled. Response: " + debugMessage);
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            {
                logVerbose("onPurchasesUpdated: The user already owns this item.  Restoring");
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            {
                errorMessage = "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys." +
                         "tl;dr: DID YOU SIGN YOUR APP!?!?!?";

                logError(errorMessage);
            }
            default:
            {
                errorMessage = "Purchase request Error / Unexpected Response: " + responseCode + "  Message: " + debugMessage;

                logError(errorMessage);
                break;
            }
        }

        // Called once and then cleared, so a later update with no pending flow shows up only in
        // the log.
        if (mPurchaseListener != null)
        {
            mPurchaseListener.onPurchaseFinished(info, purchaseResult);
            mPurchaseListener = null;
        }
    }

    /**
     Queries the inventory asynchronously. This will query all owned items from the server, as well as
     information on additional skus, if specified. The listener is called once the query is complete.

     @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     as purchase information.
     @param moreSkus additional SKUs to query information on, regardless of ownership.
     @param listener called with the resulting inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        // Throws IllegalStateException after Dispose, or before onBillingSetupFinished has run.
        checkNotDisposed();
        checkSetupDone("queryInventory");

        // Each call builds its own Inventory, shared by every step of its chain, so results from
        // separate calls never mix.
        final Inventory inv = new Inventory();

        RequestQueryPurchases(inv, BillingClient.SkuType.INAPP, moreSkus, listener, querySkuDetails);
    }

    /** Returns whether subscriptions are supported. */
    public boolean subscriptionsSupported()
    {
        // False until a successful setup probe reports subscription support; a
        // FEATURE_NOT_SUPPORTED response to a SUBS details request clears it again.
        return m_billingServiceSupportsSubscriptions;
    }

    /** Listener that notifies when a consume operation finishes. */
    public interface OnConsumeFinishedListener
    {
        /**
         Called to notify that a consume operation has finished.
         @param purchases The purchases that were requested to be consumed.
         @param results A dictionary of all tokens consumed and their Billing Result.
         */
        void onConsumeFinished(List<Purchase> purchases, HashMap<String, BillingResult> results);
    }

    /** Listener that notifies when a purchase operation finishes. */
    public interface OnPurchaseFinishedListener
    {
        /**
         Called to notify that an in-app purchase has finished. If the purchase failed,
         the purchase parameter may or may not be null, depending on how far the purchase
         process went.

         @param result The result of the purchase.
         @param info The purchase information (null if purchase failed)
         */
        void onPurchaseFinished(final Purchase info, final boolean result);
    }

    /**
     * Callback that notifies when a query inventory response is finished.
     */
    public interface QueryInventoryFinishedListener
    {
        /**
         Called to notify that an in-app purchase inventory query operation completed.

         @param inv The inventory.
         */
        void onQueryInventoryFinished(Inventory inv);
    }
}
