package com.brarovan.playbilling.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's signature on purchase data against the app's public key.
 */
public class Security
{
    private static final String TAG = "IABUtil/Security";

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the base64
     * X.509 public key; a missing or bad key, data or signature gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                return true;
            Log.e(TAG, "Signature verification failed.");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
        }
        return false;
    }
}
