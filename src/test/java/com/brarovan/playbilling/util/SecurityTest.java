/*
 * Checks Security.verifyPurchase with a fresh 2048-bit RSA pair. Data signed with SHA1withRSA by
 * the private half must verify under the base64 public key. An empty key, a signature over
 * different data and a string that is no key must each fail.
 */
package com.brarovan.playbilling.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest
{
	/**
	 * Signs with the same algorithm and UTF-8 bytes that verifyPurchase checks, and returns
	 * standard base64 for it to decode.
	 */
	private static String sign(KeyPair keys, String data) throws Exception
	{
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	@Test
	public void verifiesOnlyPlaysSignatureUnderTheAppKey() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_small\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";

		assertTrue(Security.verifyPurchase(key, data, sign(keys, data)));
		assertFalse("no key", Security.verifyPurchase("", data, sign(keys, data)));
		// Only the purchase token differs, so the key is right and only the signed bytes disagree.
		assertFalse("signature of other data", Security.verifyPurchase(key, data, sign(keys, data.replace("t1", "t2"))));
		// Key generation throws inside verifyPurchase's try, so its catch gives false.
		assertFalse("not a key", Security.verifyPurchase("bm90IGEga2V5", data, sign(keys, data)));
	}
}
