/*
 * Runs notification commands for the app, one queued intent at a time. The "w" extra holds an enum
 * ordinal that the messages array turns back into a command, "b" holds the arguments and "p" holds
 * the ResultReceiver that gets the reply. Every command works on a CSRNotificationManager that is
 * built on the first intent and kept for later ones, and several commands edit its notifications
 * list directly. Any exception is caught and logged, so a command that fails before its send call
 * returns no reply.
 */
package com.brarovan.racer01;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.Iterator;

public class CSRNotificationService extends IntentService {

    /**
     * Lookup table from the "w" ordinal back to a message, so the numbers senders put in "w"
     * must follow the enum's declaration order.
     */
    public CSRNotificationMessage[] messages = CSRNotificationMessage.values();
    /**
     * Built from context on the first handled intent and then reused, so the list edits below act
     * on the same in-memory state for the life of this instance.
     */
    public CSRNotificationManager notificationManager;
    /**
     * Set only by the one-argument constructor, otherwise filled on the first intent; when it is
     * set, the lookup of the service's own application context is skipped.
     */
    public Context context;
 
    /**
     * Android creates services through a public no-argument constructor, so this one is needed
     * when the intent goes through startService.
     */
    public CSRNotificationService() {
        super("CSRNotificationService");
        Log.d("CSR", "CSRNotificationService constructor");
    }

    /**
     * For running a command by calling onHandleIntent on the caller's thread; such an instance has
     * no system-attached context, so the caller's context stands in for getApplicationContext.
     */
    public CSRNotificationService(Context ctx) {
        super("CSRNotificationService");
        Log.d("CSR", "CSRNotificationService constructor");
        context = ctx;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CSR", "onCreate");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d("CSR", "onHandleIntent {");
        
    	try {
        	CSRNotificationMessage message;
            ResultReceiver receiver;
    
            if (notificationManager == null) {
            	if (context == null)
            		context = getApplicationContext();
            	
    	        notificationManager = new CSRNotificationManager(context);
            }
            
            // A missing "w" reads as 0 and selects the first enum constant; a value past the array
            // end throws, the catch below logs it, and nothing is sent back.
            int messageOrdinal = intent.getIntExtra("w", 0);
    		
            message = messages[messageOrdinal];
    		// NOTIFY, PRUNE and PRUNE_GROUP never reply; every other case reads "p" and sends
    		// exactly one reply if it runs to the end.
    		switch (message) {
        	case NOTIFY:
                Log.d("CSR", "Notify...");
                notificationManager.showNotification();
        		break;
        	case PRUNE:
                Log.d("CSR", "Prune...");
                // lastGroupIndex stays -1 when nothing expired, and refreshGroup receives that value.
                int pruned = 0;
                int lastGroupIndex = -1;
    	        // Entries are removed through the iterator so the list can shrink mid-loop; if
    	        // entries 2 and 5 have fired, pruned ends at 2 and lastGroupIndex holds what
    	        // removeNotification returned for entry 5.
    	        for (Iterator<ScheduledNotification> i = notificationManager.notifications.iterator(); i.hasNext(); ) {
    	            ScheduledNotification notification = i.next();
    	            if (notification.fired) {
    	                pruned++;
    	                lastGroupIndex = notificationManager.removeNotification(notification);
    	                i.remove();
    	            }
    	        }
        		notificationManager.refreshGroup(pruned, lastGroupIndex);
        		break;
        	case PRUNE_GROUP:
                Log.d("CSR", "Prune Group...");
        		// A missing "groupId" gives -1, while a missing "b" bundle throws and is caught
        		// below.
        		int groupId = intent.getBundleExtra("b").getInt("groupId", -1);
        		notificationManager.pruneGroup(groupId);
        		break;
        	case LOG:
                Log.d("CSR", "Log...");
        		// The text goes back under "stringResult" with result code 0, the key the
        		// string-reply receiver is told to read.
        		String log = notificationManager.describeNotifications();
                Bundle bundle = new Bundle();
                bundle.putString("stringResult", log);
                receiver = intent.getParcelableExtra("p");
                receiver.send(0, bundle);
        		break;
        	case JSON:
                Log.d("CSR", "JSON...");
        		String json = notificationManager.toScheduledJson();
                Bundle clientBundle = new Bundle();
                clientBundle.putString("stringResult", json);
                receiver = intent.getParcelableExtra("p");
                receiver.send(0, clientBundle);
        		break;
        	case REMOVE_NUMBER:
        		// cancel every notification of the given group
        		int groupIdToCancel = intent.getBundleExtra("b").getInt("which");
                // A missing "which" reads as 0, so group 0 is cancelled.
                int count = 0;
    	        for (Iterator<ScheduledNotification> i = notificationManager.notifications.iterator(); i.hasNext(); ) {
    	            ScheduledNotification notification = i.next();
    	            if (notification.groupId == groupIdToCancel) {
    	                notificationManager.removeNotification(notification);
    	                i.remove();
    	                count++;
    	            }                                
    	        }
    	        // State is saved and clearNotification runs only when at least one entry matched;
    	        // the reply code is the number removed, 0 when nothing matched.
    	        if (count > 0) {
    	            notificationManager.saveState();
    	            notificationManager.clearNotification();
    	        }

                receiver = intent.getParcelableExtra("p");
                receiver.send(count, null);
        		break;
        	case CLEAR_ALL:
        		// clear all
                int returnCode = notificationManager.clearAll();
                receiver = intent.getParcelableExtra("p");
                receiver.send(returnCode, null);
    	        break;
        	case REMOVE:
        		// remove matching notifications
                bundle = intent.getBundleExtra("b");
                // The third argument is true here and false in UPDATE; the return code goes back
                // unchanged as the result code.
                returnCode = notificationManager.removeMatching(bundle.getBoolean("isKey"), bundle.getString("match"), true);
                receiver = intent.getParcelableExtra("p");
                receiver.send(returnCode, null);
        		break;
        	case ADD:
        		// add
				bundle = intent.getBundleExtra("b");
                // Missing int keys read as 0, so a bundle with no "secondsAfterNow" schedules at a
                // 0-second offset.
                returnCode = notificationManager.addNotification(
						bundle.getInt("secondsAfterNow"),
						bundle.getString("id"),
						bundle.getString("bodyText"),
						bundle.getString("buttonText"),
						bundle.getInt("groupId"));
                receiver = intent.getParcelableExtra("p");
                receiver.send(returnCode, null);
        		break;
        	case UPDATE:
        		// update: remove the former entry, then add; replies with the removal result
				bundle = intent.getBundleExtra("b");
				String id = bundle.getString("id");
				int secondsAfterNow = bundle.getInt("secondsAfterNow");
				String bodyText = bundle.getString("bodyText");

				String buttonText = bundle.getString("buttonText");
				int newGroupId = bundle.getInt("groupId");
				// An empty id matches by body text, otherwise by key; a null id throws here before
				// anything is removed.
				if (id.equals(""))
					returnCode = notificationManager.removeMatching(false, bodyText, false);
				else
					returnCode = notificationManager.removeMatching(true, id, false);
                // The add result is dropped, so the reply only reflects the removal step, even
                // when the add creates a new entry.
                notificationManager.addNotification(secondsAfterNow, id, bodyText, buttonText, newGroupId);
                receiver = intent.getParcelableExtra("p");
                receiver.send(returnCode, null);
        		break;
        	case REPLACE:
        		// replace text in all notifications
				bundle = intent.getBundleExtra("b");
        		// A null "original" or "replaceText" makes replace throw, and the catch below ends
        		// the command with no reply.
        		String original = bundle.getString("original");
        		String newText = bundle.getString("replaceText");
        		
                // count tracks notifications changed, not occurrences: with bodies "a a" and "b"
                // and original "a", both occurrences in the first body change and the reply is 1.
                count = 0;
    	        for (Iterator<ScheduledNotification> i = notificationManager.notifications.iterator(); i.hasNext(); ) {
    	            ScheduledNotification notification = i.next();
    	            String originalStr = notification.bodyText;
    	            String newStr = originalStr.replace(original, newText);
    	            if(!newStr.equals(originalStr)){
    	                count++;
    	                notification.bodyText = newStr;
    	            }                                
    	        }
    	        if (count > 0) {
    	            notificationManager.saveState();
    	        }

                receiver = intent.getParcelableExtra("p");
                receiver.send(count, null);
				break;
          	}
        } catch(Exception ex) {
            // Failures are only logged, so a client waiting on the reply gets its own default once
            // its wait ends.
            Log.d("CSR", "Caught unexpected exception " + ex.getMessage());
            ex.printStackTrace();
        }
        
        Log.d("CSR", "} onHandleIntent");
    }
}
