/*
 * Callable run by a FutureTask that reads the result field of a notification-service result
 * receiver.
 */
package com.brarovan.racer01;

import android.os.ResultReceiver;

import java.util.concurrent.Callable;

public final class ResultCallable implements Callable
{
	public final ResultReceiver receiver;
	public final int kind;

    public ResultCallable(ResultReceiver resultReceiver, int kind)
    {
    	this.kind = kind;
        this.receiver = resultReceiver;
    }
    
    @Override
    public final Object call()
    {
        switch (kind)
        {
        // Kind 0 casts to the integer receiver and any other kind to the string receiver. A
        // mismatch throws ClassCastException, which FutureTask.get rethrows wrapped in
        // ExecutionException.
        case 0: 
        	return ((CSRNotificationServiceClient.ServiceResultReceiver)receiver).result;
        	
        default:
        	return ((CSRNotificationServiceClient.ServiceResultReceiverString)receiver).result;
        }
    }
}
