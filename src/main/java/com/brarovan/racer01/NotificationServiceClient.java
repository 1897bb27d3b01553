/*
 * Sends requests to the notification service as intents that carry the message ordinal in "w", a
 * data Bundle in "b" and a result receiver in "p", then waits up to 500 ms for the answer. The
 * constructor starts a private HandlerThread whose handler is passed to every result receiver.
 * dispatch chooses how each intent is delivered. Off the main thread, or when a service is
 * running, it calls startService. On the main thread with no service running, a
 * CSRNotificationService object handles the intent in-process. The constructor can also send
 * NOTIFY and then PRUNE.
 */
package com.brarovan.racer01;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class NotificationServiceClient
{
    /**
     * Receivers post their results to this handler's thread, so results can arrive while the
     * calling thread is blocked in get.
     */
    public Handler handler;
    public Context context;
    
    
    // ------------------------------------------------
    // ------------------------------------------------

    public NotificationServiceClient(final Context context, final boolean notifyOnStart, final boolean pruneOnStart)
    {
    	this.context = context;
    	final HandlerThread handlerThread = new HandlerThread("CSRNotificationServiceClient");
    	handlerThread.start();                
        this.handler = new Handler(handlerThread.getLooper());
        if (notifyOnStart)
        {
	        Intent intent = new Intent(this.context, CSRNotificationService.class);
	        // NOTIFY's ordinal goes in the "w" extra, as in sendMessage. A dispatch failure is
	        // only logged.
	        intent.putExtra("w", CSRNotificationMessage.NOTIFY.ordinal());
			try {
				this.dispatch(intent);
			} catch (Exception e1) {
				 Log.d("CSR", "Caught unexpected exception " + e1.getMessage());
	             e1.printStackTrace();
			}
        }
        // PRUNE goes after NOTIFY as a separate intent, with no bundle or receiver.
        if (pruneOnStart)
        {
	        Intent intent = new Intent(context, CSRNotificationService.class);
	        intent.putExtra("w", CSRNotificationMessage.PRUNE.ordinal());
			try {
				this.dispatch(intent);
			} catch (Exception e1) {
				 Log.d("CSR", "Caught unexpected exception " + e1.getMessage());
	             e1.printStackTrace();
			}
        }
    }
    
    // ------------------------------------------------
    // ------------------------------------------------
    
    public final int addNotification(final int secondsAfterNow, 
									 final String tag, final String bodyText, 
									 final String buttonText, final int groupId
									 )
    {    	
    	// "id" carries the tag. The service reads these keys for ADD, and updateNotification uses
    	// the same layout.
    	final Bundle bundle = new Bundle();
        bundle.putInt("secondsAfterNow", secondsAfterNow);
        bundle.putString("id", tag);
        bundle.putString("bodyText", bodyText);
        bundle.putString("buttonText", buttonText);
        bundle.putInt("groupId", groupId);
    	// Returns the service's integer result, or 0 when delivery fails, times out or throws.
    	return this.sendMessage(CSRNotificationMessage.ADD, bundle);
    }
    
    // ------------------------------------------------
    // ------------------------------------------------
    
    public final int updateNotification(final int secondsFromNow, final String id, final String bodyText, final String buttonText, final int groupId) 
    {
        final Bundle bundle = new Bundle();
        bundle.putInt("secondsAfterNow", secondsFromNow);
        bundle.putString("id", id);
        bundle.putString("bodyText", bodyText);
        bundle.putString("buttonText", buttonText);
        bundle.putInt("groupId", groupId);
        return this.sendMessage(CSRNotificationMessage.UPDATE, bundle);
    }
    
    // ------------------------------------------------
    // ------------------------------------------------
    
    public final int sendMessage(final CSRNotificationMessage message, final Bundle data)
    {
        int returnVal = 0;
        
        try
        {
            // The FutureTask wraps ResultCallable kind 0, which reads receiver.result. get returns
            // only after that task has run, or fails with a timeout after 500 ms.
            final CSRNotificationServiceClient.ServiceResultReceiver receiver = new CSRNotificationServiceClient.ServiceResultReceiver(handler);
            receiver.task = new FutureTask(new ResultCallable(receiver, 0));
            final Intent intent = new Intent(context, CSRNotificationService.class);
            Log.d("CSR", "what.ordinal() = " + message.ordinal());
            intent.putExtra("w", message.ordinal());
            intent.putExtra("b", data);
            intent.putExtra("p", receiver);
            // dispatch returns false when it started the service from the main thread after its
            // wait, so no wait happens here and 0 is returned.
            if (this.dispatch(intent))
            {
                try
                {					
					returnVal = receiver.task.get(500, TimeUnit.MILLISECONDS);
                }
                catch (TimeoutException e)
                {
                    // A timeout and a real result of 0 look the same to callers.
                    returnVal = 0;
                }
            }
        }
        catch (Exception e)
        {
            Log.d("CSR", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }       
         
        return returnVal;
    }
    
    // ------------------------------------------------
    // ------------------------------------------------
    
    public final String sendMessageForString(final CSRNotificationMessage message)
    {
        Log.d("CSR", "SendMessageAndReceiveString, " + message + ", null");
        
        try
        {            
            final CSRNotificationServiceClient.ServiceResultReceiverString receiver = new CSRNotificationServiceClient.ServiceResultReceiverString(this.handler);
            // Kind 1 makes ResultCallable read the string receiver's result.
            receiver.task = new FutureTask(new ResultCallable(receiver, 1));
            receiver.resultKey = "stringResult";
			final Intent intent = new Intent(this.context, CSRNotificationService.class);
			intent.putExtra("w", message.ordinal());
			// The cast selects the putExtra(String, Bundle) overload; a bare null would be
			// ambiguous.
			intent.putExtra("b", (Bundle)null);
			intent.putExtra("p", receiver);

            Log.d("CSR", "before start service");
            
            if (this.dispatch(intent))
            {
                try
                {
					// Every failure path returns "" rather than null: timeout, failed dispatch or
					// exception.
					final String returnVal = receiver.task.get(500, TimeUnit.MILLISECONDS);
                    Log.d("CSR", "should return something? " + returnVal);
                    return returnVal;
                }
                catch (final TimeoutException e)
                {
                    Log.d("CSR", "timeout exception, return blank");
                    return "";
                }
            }
            Log.d("CSR", "not able to get result straight away, blank result");
            return "";
        }
        catch (Exception e)
        {
            Log.d("CSR", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
            Log.d("CSR", "just reached the end and returned nothing");
            return "";
        }
    }
    
    // ------------------------------------------------
    // ------------------------------------------------
    
    public final boolean isServiceRunning()
    {
        final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name against CSRNotificationService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (CSRNotificationService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
    
    // ------------------------------------------------
    // ------------------------------------------------
    
    // Off the main thread the service is started. On the main thread it waits briefly for a running
    // service; if none is running the intent is handled in-process so a result is available at once.
    public final boolean dispatch(final Intent intent) throws InterruptedException
    {
        final Thread mainThread = Looper.getMainLooper().getThread();
        final Thread currentThread = Thread.currentThread();
        // On a worker thread the service is started and true is returned, so the caller may block
        // in get without stalling the main thread.
        if (mainThread != currentThread)
        {
            context.startService(intent);
            return true;
        }
        // The deadline is 500 ms from now. While a service instance is running, the loop polls
        // every 1 ms until it stops or time runs out.
        final long maximumDelay = System.currentTimeMillis() + 500L;

        while (isServiceRunning() && System.currentTimeMillis() < maximumDelay)
        {
            Thread.sleep(1);
        }

        // If the service is still running at the deadline, the intent is queued to it. false tells
        // the caller not to block the main thread for a result.
        if (isServiceRunning())
        {
            context.startService(intent);
            return false;
        }
        
        // With no service running, a new service object is given its message table and context,
        // then handles the intent synchronously. The receiver's result is therefore set before
        // dispatch returns true.
        final CSRNotificationService service = new CSRNotificationService(context);
        service.messages = CSRNotificationMessage.values();
        Log.d("CSR", "CSRNotificationService constructor");
        service.context = context;
        service.onHandleIntent(intent);
        return true;
    }

    // ------------------------------------------------
    // ------------------------------------------------

    public NotificationServiceClient() {}
}
