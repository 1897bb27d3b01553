/*
 * Stand-in for the Play Store's in-app billing service (package com.android.vending), which the
 * Play billing library 4.0.0 binds for the action com.android.vending.billing.InAppBillingService.BIND
 * and calls through the binder interface com.android.vending.billing.IInAppBillingService.
 * It answers the calls that the game's billing makes, unpaid: billing is supported, product
 * details come from the catalogue play_catalogue.properties beside it, no purchase is owned, and a
 * purchase ends as cancelled by the user.
 */
package host;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class PlayBillingService extends Binder
{
	static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	// The calls, by transaction code. Each parcel holds the interface token, then the arguments;
	// a Bundle travels as an int (0 for null) followed by the bundle.
	/** int apiVersion, String packageName, String type; answers an int response code. */
	static final int IS_BILLING_SUPPORTED = 1;
	/** int apiVersion, String packageName, String sku, String type, String payload, Bundle extras. */
	static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
	/** int apiVersion, String packageName, String type, String continuationToken, Bundle extras. */
	static final int GET_PURCHASES_EXTRA_PARAMS = 11;
	/** int apiVersion, String packageName, String type, Bundle skus (ITEM_ID_LIST), Bundle extras. */
	static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;

	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4;

	private final Properties catalogue = new Properties();

	public PlayBillingService()
	{
		try (InputStream in = PlayBillingService.class.getResourceAsStream("play_catalogue.properties"))
		{
			catalogue.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("no billing catalogue", e);
		}
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
		case IS_BILLING_SUPPORTED:
		{
			data.enforceInterface(DESCRIPTOR);
			data.readInt();
			data.readString();
			String type = data.readString();
			reply.writeNoException();
			reply.writeInt("inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE);
			return true;
		}
		case GET_SKU_DETAILS_EXTRA_PARAMS:
		{
			data.enforceInterface(DESCRIPTOR);
			data.readInt();
			data.readString();
			String type = data.readString();
			Bundle skus = data.readTypedObject(Bundle.CREATOR);
			ArrayList<String> details = new ArrayList<>();
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
				if (type.equals(catalogue.getProperty(sku + ".type")))
					details.add(skuDetails(sku, type));
			Bundle answer = answer(OK, "");
			answer.putStringArrayList("DETAILS_LIST", details);
			return reply(reply, answer);
		}
		case GET_PURCHASES_EXTRA_PARAMS:
		{
			data.enforceInterface(DESCRIPTOR);
			// Nothing is owned: three empty lists (skus, purchase data, signatures).
			Bundle answer = answer(OK, "");
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return reply(reply, answer);
		}
		case GET_BUY_INTENT_EXTRA_PARAMS:
		{
			data.enforceInterface(DESCRIPTOR);
			data.readInt();
			data.readString();
			String sku = data.readString();
			String type = data.readString();
			// Unpaid: the user backs out of the purchase dialog without paying.
			if (type.equals(catalogue.getProperty(sku + ".type")))
				return reply(reply, answer(USER_CANCELED, "The user cancelled the purchase."));
			return reply(reply, answer(ITEM_UNAVAILABLE, "The item is not for sale: " + sku));
		}
		default:
			return super.onTransact(code, data, reply, flags);
		}
	}

	/** The product's details as Play sends them: one JSON object. */
	private String skuDetails(String sku, String type)
	{
		try
		{
			return new JSONObject()
					.put("productId", sku)
					.put("type", type)
					.put("title", catalogue.getProperty(sku + ".title"))
					.put("description", catalogue.getProperty(sku + ".description"))
					.put("price", catalogue.getProperty(sku + ".price"))
					.put("price_amount_micros", Long.parseLong(catalogue.getProperty(sku + ".price_amount_micros")))
					.put("price_currency_code", catalogue.getProperty(sku + ".price_currency_code"))
					.toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Bundle answer(int responseCode, String debugMessage)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		answer.putString("DEBUG_MESSAGE", debugMessage);
		return answer;
	}

	private static boolean reply(Parcel reply, Bundle answer)
	{
		reply.writeNoException();
		reply.writeTypedObject(answer, 0);
		return true;
	}
}
