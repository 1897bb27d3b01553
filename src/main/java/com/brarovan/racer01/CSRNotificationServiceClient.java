/*
 * Sends commands to CSRNotificationService by putting the enum ordinal in "w", arguments in "b"
 * and a ResultReceiver in "p", then waits up to 500 ms for the reply. Replies are delivered on a
 * private HandlerThread, so a caller blocked on a receiver's FutureTask does not also block the
 * thread that must complete it. dispatchIntent decides whether the command runs through
 * startService or runs at once in-process, and it reports whether the reply is worth waiting for.
 * A timeout or failure gives 0 for int commands and "" for string commands.
 */
package com.brarovan.racer01;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CSRNotificationServiceClient {

    /**
     * The thread is started in the constructor before any command is sent, because every receiver
     * is built on its looper.
     */
    public HandlerThread handlerThread;
	public Handler handler;
	
    public boolean notifyOnStart;
    public boolean pruneOnStart;
    public Context context;
    
	/**
	 * NOTIFY is sent before PRUNE when both flags are set; pruneOnStart is reset after use, and
	 * dispatch errors are only logged.
	 */
	public CSRNotificationServiceClient(Context context, boolean notifyOnStart, boolean pruneOnStart) {
		this.notifyOnStart = notifyOnStart;
		this.pruneOnStart = pruneOnStart;
		this.context = context;
        handlerThread = new HandlerThread("CSRNotificationServiceClient");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    	if (this.notifyOnStart)
    		notifyNow();
    	if (this.pruneOnStart) {
    		this.pruneOnStart = false;
            Intent intent = new Intent(context, CSRNotificationService.class);
            intent.putExtra("w", CSRNotificationMessage.PRUNE.ordinal());

            try {
            	dispatchIntent(intent);
            }
            catch (Exception ex) {
            	Log.d("CSR", "Caught unexpected exception " + ex.getMessage());
            	ex.printStackTrace();
            }
    	}
	}

	/**
	 * Same as the other constructor, but it prunes only one group and sends nothing when groupId
	 * is negative.
	 */
	public CSRNotificationServiceClient(Context context, boolean notifyOnStart, boolean pruneOnStart, int groupId) {
		this.notifyOnStart = notifyOnStart;
		this.pruneOnStart = pruneOnStart;
		this.context = context;
        handlerThread = new HandlerThread("CSRNotificationServiceClient");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    	if (this.notifyOnStart)
    		notifyNow();
    	if (this.pruneOnStart) {
    		this.pruneOnStart = false;
    		if (groupId >= 0) {
                Intent intent = new Intent(context, CSRNotificationService.class);
                intent.putExtra("w", CSRNotificationMessage.PRUNE_GROUP.ordinal());
    			Bundle bundle = new Bundle();
                bundle.putInt("groupId", groupId);
                intent.putExtra("b", bundle);

                try {
                	dispatchIntent(intent);
                }
                catch (Exception ex) {
                	Log.d("CSR", "Caught unexpected exception " + ex.getMessage());
                	ex.printStackTrace();
                }
    		}
    	}
	}
	
    public void notifyNow() {
        Intent intent = new Intent(context, CSRNotificationService.class);
        intent.putExtra("w", CSRNotificationMessage.NOTIFY.ordinal());

        try {
        	dispatchIntent(intent);
        }
        catch (Exception ex) {
        	Log.d("CSR", "Caught unexpected exception " + ex.getMessage());
        	ex.printStackTrace();
        }
    }
    
    /**
     * Returns the code the service replies with for ADD, or 0 if no reply came in time.
     */
    public int addNotification(int secondsAfterNow, String id, String bodyText, String buttonText, int groupId) {

        Bundle bundle = new Bundle();
        bundle.putInt("secondsAfterNow", secondsAfterNow);
        bundle.putString("id", id);
        bundle.putString("bodyText", bodyText);
        bundle.putString("buttonText", buttonText);
        bundle.putInt("groupId", groupId);
    	return sendMessageForInt(CSRNotificationMessage.ADD, bundle);
    }
    
    /**
     * The reply is the removal result from the service's UPDATE case, not the result of the add
     * that follows it.
     */
    public int updateNotification(int secondsAfterNow, String id, String bodyText, String buttonText, int groupId) {

        Bundle bundle = new Bundle();
        bundle.putInt("secondsAfterNow", secondsAfterNow);
        bundle.putString("id", id);
        bundle.putString("bodyText", bodyText);
        bundle.putString("buttonText", buttonText);
        bundle.putInt("groupId", groupId);
    	return sendMessageForInt(CSRNotificationMessage.UPDATE, bundle);
    	
    }
    
    /**
     * A real reply of 0 can't be told apart from a timeout, a failure, or a dispatch that returned
     * false and was never waited on.
     */
    public final int sendMessageForInt(CSRNotificationMessage what, Bundle data) {
        int reply = 0;
        try {
        	ServiceResultReceiver resultReceiver = new ServiceResultReceiver(handler);
        	Intent intent = new Intent(context, CSRNotificationService.class);
            Log.d("CSR", "what.ordinal() = " + what.ordinal());
        	intent.putExtra("w", what.ordinal());
        	intent.putExtra("b", data);
        	intent.putExtra("p", resultReceiver);
        	
            if (dispatchIntent(intent)){
	            try {
	            	// The FutureTask completes only when onReceiveResult runs on handlerThread, so
	            	// get returns the resultCode or times out after 500 ms.
	            	reply = resultReceiver.task.get(500, TimeUnit.MILLISECONDS);
	            } catch (TimeoutException e) {
	            	// just proceed
	            }
            }
            else {
            	// couldn't do this on the main thread
            }
	        
        }
        catch (Exception ex) {
        	Log.d("CSR", "Caught unexpected exception " + ex.getMessage());
        	ex.printStackTrace();
        }
        
        return reply;
    }
    
    
    /**
     * Works like sendMessageForInt, but reads the reply text from the bundle and defaults to "".
     */
    public final String sendMessageForString(CSRNotificationMessage what, Bundle data) {
        String result = "";
        
        Log.d("CSR", "SendMessageAndReceiveString, " + what + ", " + data);
        try {
        	ServiceResultReceiverString resultReceiver = new ServiceResultReceiverString(handler);
        	resultReceiver.resultKey = "stringResult";
        	Intent intent = new Intent(context, CSRNotificationService.class);
        	intent.putExtra("w", what.ordinal());
        	intent.putExtra("b", data);
        	intent.putExtra("p", resultReceiver);
        	
        	Log.d("CSR", "before start service");
            if (dispatchIntent(intent)){
	            try {
		    		result = resultReceiver.task.get(500, TimeUnit.MILLISECONDS);
		    		Log.d("CSR", "should return something? " + result);
	            } 
	            catch (TimeoutException e) {
	            	Log.d("CSR", "timeout exception, return blank");
				}
            }
            else {
            	Log.d("CSR", "not able to get result straight away, blank result");
            }
	        
        }
        catch (Exception ex) {
        	Log.d("CSR", "Caught unexpected exception " + ex.getMessage());
        	ex.printStackTrace();
        	Log.d("CSR", "just reached the end and returned nothing");
        }
        return result;
    }
	
    /**
     * resultKey must be set before the reply arrives, since onReceiveResult reads the bundle with
     * it.
     */
    public static class ServiceResultReceiverString extends ResultReceiver {
		public String resultKey;

		public ServiceResultReceiverString(Handler handler) {
			super(handler);
		}

    	public String result;
    	 
		/**
		 * The callable reads result only when task.run is called, after result is set, so get
		 * returns the replied value; a FutureTask runs once, so only the first reply counts.
		 */
		public FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			
	         public String call() {
		        return result;
		    }});

		@Override
        public void onReceiveResult(int resultCode, Bundle data) {
 	    	// Reads the string under resultKey; a reply without a bundle throws here.
 	    	result = data.getString(resultKey);
 	        task.run();
        }
    }

    public static class ServiceResultReceiver extends ResultReceiver {

		public ServiceResultReceiver(Handler handler) {
			super(handler);
		}
		
    	public int result;
    	 
		public FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
	         public Integer call() {
	            return result;
	         }});

		@Override
        public void onReceiveResult(int resultCode, Bundle data) {
 	    	// Only the result code is kept; any bundle sent with it is ignored.
 	    	result = resultCode;
 	        task.run();
        }
    }

    
    /**
     * Checks whether any running service's class name equals CSRNotificationService's, and returns
     * false when no entry matches.
     */
    public final boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CSRNotificationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * On the main thread with the service stopped, the command runs right here and true is
	 * returned. If the service is running, the loop polls every 1 ms for up to 500 ms. If the
	 * service is still running after that, the intent goes to startService and false is returned,
	 * so callers skip the wait. Off the main thread, the method always calls startService and
	 * returns true.
	 */
	public final boolean dispatchIntent(Intent intent) throws InterruptedException {
		boolean result = false;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// running on the UI thread: wait briefly for a running service, else handle the intent directly
			long serviceTimeout = 500;
			long deadline = System.currentTimeMillis() + serviceTimeout;
			while (isServiceRunning() && System.currentTimeMillis() < deadline)
				Thread.sleep(1);
			// Checked again because the loop can end on the deadline while the service is still
			// up.
			if (!isServiceRunning()) {
				CSRNotificationService service = new CSRNotificationService(context);
				service.onHandleIntent(intent);
				result = true;
			}
			else
				context.startService(intent);
		}
		else {
			context.startService(intent);
			result = true;
		}
		
		return result;
	}


}
