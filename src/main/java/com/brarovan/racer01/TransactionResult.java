/*
 * One queued billing outcome: the result string plus the signature and the signed purchase data.
 */
package com.brarovan.racer01;

public final class TransactionResult
{
	public String result;
	public String signature;
	public String signedData;
}
