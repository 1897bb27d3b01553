package com.brarovan.racer01;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import compat.NotificationBuilder;
import com.nordemex.csrracing.R;

// Local notification scheduler: stores scheduled notifications, groups them and shows the merged notification.
public final class NotificationScheduler
{
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
	
    public final HashSet notifications;
    // ArrayList of notifications grouped by their group ID. groups is used
    // purely for the purpose of displaying the notification. When things are added/remove from
    // the group it still needs to be kept up to date.
    public final ArrayList groups;
    
    // -----------------------------
    // StringBuilder of the current notification text
    public StringBuilder currentText = new StringBuilder("");    
    // Stores a count of how many notifications the current one contains.
    public int notificationCount;
    
    // -----------------------------
    // context used for system services and for the preferences
    public final Context context;
    // persisted scheduler state
    public final SharedPreferences prefs;
    
    // number given to the next scheduled notification, stops duplicates landing in the HashSet
    public int nextNumber;
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    
    public NotificationScheduler(Context context)
    {
    	// Loads saved state. If the stored array cannot be parsed, the error is logged and the
    	// scheduler starts empty, keeping only the stored next number.
    	notificationCount = 0;
    	this.context = context;
        nextNumber = 0;
        notifications = new HashSet();
        groups = new ArrayList();
        currentText = new StringBuilder("");
        prefs = context.getSharedPreferences(NotificationScheduler.class.getName(), Context.MODE_PRIVATE);
        
        try
        {
            // Restores the counter so numbers keep rising across restarts instead of starting
            // again at 0 and clashing with stored entries.
            nextNumber = prefs.getInt("NEXT_NUMBER", 0);
            
            String json = prefs.getString("NOTIFICATIONS", "[]");
            JSONArray savedArray = new JSONArray(json);
            
            for (int i = 0; i < savedArray.length(); i++)
            {
                // An entry that fails to parse is skipped on its own, so one bad record does not
                // drop the rest.
                try
                {
                    ScheduledNotification notification = new ScheduledNotification(savedArray.getJSONObject(i));
                    notifications.add(notification);
                }
                catch (Exception e) { } // continue
            }
            
            // add notifications to group
            regroupNotifications();                                                                    
        }
        catch (Exception e)
        {
            Log.e("CSR", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
                 
    public final int addNotification(final int secondsAfterNow, final String tag, 
                                final String bodyText, final String buttonText, final int groupId 
    )
    {
        // Post-increment: the caller gets the current value and the counter moves on. For example,
        // 4 is returned and 5 is saved as the next number.
        final int number = nextNumber++;
        final ScheduledNotification notification = new ScheduledNotification(secondsAfterNow, tag, bodyText, buttonText, number, groupId);
        notifications.add(notification);
        
        boolean found = false;
        // add to grouped list too for regrouping
        if (groups != null)
        {                
            // Groups are matched on groupId. The first match takes the
            // notification, and a new group is made only when none matches.
            for (int i = 0; i < groups.size(); ++i)
            {
                if (((CounterList)groups.get(i)).groupId == notification.groupId)
                {
                    ((CounterList)groups.get(i)).items.add(notification);
                    found = true;
                    break;
                }
            }
            if (!found) 
            {
                final CounterList group = new CounterList();
                group.groupId = notification.groupId;
                // The group's notificationId is its id offset by 3162. For example, group 5 gets
                // notificationId 3165.
                group.notificationId = notification.groupId + 3162;
                group.items.add(notification);
                groups.add(group);
            }               
        }
        else
        {
            Log.e("CSR", "mGroupedNotifications is null!!!");
        }
        
        // Saves and rearms after every add, so the new time can become the next alarm.
        saveAndScheduleAlarm();        
        return number;
    }
    
    // -----------------------------
    
    public final int clearAll()
    {
        // Returns how many scheduled entries were dropped. When the set is already empty it
        // returns 0 and saves nothing, but the display state is still wiped.
        int count = 0;
        if (notifications.size() > 0)
        {
            count = notifications.size();
            notifications.clear();
            saveAndScheduleAlarm();            
        }
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the merged one.
        notificationManager.cancelAll();
        groups.clear();
        currentText.setLength(0);
        this.notificationCount = 0;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CURRENT_NOTIFICATION", "");
        editor.putInt("NOTIFICATION_COUNT", 0);
        editor.commit();
        
        return count;
    }    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------   
    
    public final void regroupNotifications() throws Exception
    {    
        // Appends to groups without clearing them, so each call adds every notification again. The
        // constructor calls it once, while groups is still empty.
        final Iterator it = notifications.iterator();
        while (it.hasNext()) 
        {
            final ScheduledNotification notification = (ScheduledNotification)it.next();
            
            if (groups != null)
            {                
                boolean found = false;
                for (int i = 0; i < groups.size(); ++i)
                {
                    if (((CounterList)groups.get(i)).groupId == notification.groupId)
                    {
                        ((CounterList)groups.get(i)).items.add(notification);
                        found = true;
                        break;
                    }
                }
                if (!found) 
                {
                    final CounterList group = new CounterList();
                    group.groupId = notification.groupId;
                    group.notificationId = notification.groupId + 3162;
                    group.items.add(notification);
                    groups.add(group);
                }               
            }
            else
            {
                throw new Exception("mGroupedNotifications is null!!!");
            }            
        }
    }    
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------    
    
    public final String toDebugString()
    {
    	String description = "";
        
    	final ArrayList list = new ArrayList(notifications);
        // Entries are listed in comparator order, and times are formatted in GMT rather than local
        // time.
        Collections.sort(list , new SortComparator(0));
        
        final Iterator it = list.iterator();
        while (it.hasNext()) 
        {
            final ScheduledNotification notification = (ScheduledNotification)it.next();
            
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        
         	description += "Time:" + dateFormat.format(notification.time) + ", Number:" + notification.number + ", Fired:" + notification.fired + " GroupID:" + notification.groupId + 
                  "\nTAGID:" + notification.notificationType + 
				  "\nMessage: " + notification.bodyText + "\nButton: " +
                  " " + notification.buttonText + "\n\n";                  
        }
        
        return description;
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    
    public final String toJson()
    {
        Log.d("CSR", "GetScheduledNotificationJSON");
        
        final JSONObject json = new JSONObject();
        final JSONArray array = new JSONArray();
        
        try
        {        	
            final Iterator it = notifications.iterator();
            while (it.hasNext()) 
            {
                final ScheduledNotification notification = (ScheduledNotification)it.next();
                // Only unfired entries are exported here, while saveAndScheduleAlarm stores fired
                // ones too.
                if (!notification.fired) 
                {
                    array.put(notification.toJson());
                }
            }

            json.put("notifications", array);
            Log.d("CSR", "final json: " + json.toString());
        }
        catch (Exception e)
        {
            Log.e("CSR", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
        return json.toString();
    }
           
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    /// <summary>
    /// Saves the schedule if anything was removed and clears the display when the group index is valid.
    /// </summary>
    /// <param name="numberRemoved">Number removed.</param>
    public final void refreshGroup(int numberRemoved, int groupIndex)
    {        
        // Saves only when something was removed. The display is reset only when groupIndex is a
        // valid position in groups.
        if (numberRemoved > 0)
        {
            saveAndScheduleAlarm();            
        }
        
        // can't check for empty group alone as there might have been another group which had more so numberRemoved = 0
        if (groupIndex >= 0 && groupIndex < groups.size())
        {
            resetDisplay();
        }
    }
    
    // ---------------------------------------------------------------------------
    
    /// <summary>
    /// Cancel all of a particular group ID.
    /// </summary>
    /// <param name="groupId">ID.</param>
    public final void cancelGroup(int groupId)
    {
        int numberRemoved = 0;
        int groupIndex = -1;
        
        Log.d("CSR", "Prune group " + groupId);
        
        // remove from all notifications
        final Iterator it = notifications.iterator();
        // Removal goes through the iterator, so the set can shrink while it is walked without a
        // ConcurrentModificationException.
        while (it.hasNext()) 
        {
            final ScheduledNotification notification = (ScheduledNotification)it.next();
            if (notification.groupId == groupId) 
            {
                ++numberRemoved;
                // also removes it from its group
    			groupIndex = removeNotification(notification);                
                it.remove();
            }
        }
        refreshGroup(numberRemoved, groupIndex);
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
   
    /// <summary>
    /// Cancels the notification(s) matching the id, or the body text when byID is false
    /// </summary>
    /// <param name="toCancel">Identifier or body text.</param>
    /// <param name="byID">Whether to match on the identifier.</param>
    public final int cancelMatching(String toCancel, boolean byID)
    {
        int numberRemoved = 0;
        
        // run through all notifications and match any of them where the ID exists
        final Iterator it = notifications.iterator();
        while (it.hasNext()) 
        {
            final ScheduledNotification notification = (ScheduledNotification)it.next();
            // byID compares the type string, otherwise the body text. Both are exact,
            // case-sensitive matches.
            if ((byID && notification.notificationType.equals(toCancel)) ||
                (!byID && notification.bodyText.equals(toCancel))) 
            {              
                	// removeNotification updates only groups; it.remove below takes the entry out
                	// of the set.
                	removeNotification(notification);                    
                    // now take it out of the list
                    it.remove();                 
                ++numberRemoved;
            }
        }
        // When nothing matched, nothing is saved and the display is left as it is.
        if (numberRemoved > 0)
        {            
            saveAndScheduleAlarm();
            
            resetDisplay();
        }
        
        return numberRemoved;
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    
    // Removes the notification from its group and returns the group's index, or -1 if it was in none.
    public final int removeNotification(final ScheduledNotification notification)
    {
    	// Matching is by reference, so only the same object instance is removed. A group emptied
    	// here stays in the list, so later positions do not shift.
    	int groupIndex = 0;
    	
        for(CounterList groupList: (ArrayList<CounterList>) groups)
        {          
            Iterator it = groupList.items.iterator();
            
            while (it.hasNext()) 
            {
                ScheduledNotification row = (ScheduledNotification)it.next();
                if (row == notification)
                {
                    // remove from the real group
                    it.remove();                                                       
                    // The display is wiped whether or not the entry was found in a group.
                    resetDisplay();
                    return groupIndex;
                }
            }
			groupIndex++;                    
        }
        final String removed = notification.bodyText;
        resetDisplay();
        return -1;
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    
    public final void saveAndScheduleAlarm()
    {
        try
        {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("NEXT_NUMBER", nextNumber);
            
            final JSONArray array = new JSONArray();
            // 0 means no pending time has been found; if it stays 0, no alarm is set.
            long time = 0;
            final Iterator it = notifications.iterator();
            while (it.hasNext()) 
            {
                final ScheduledNotification notification = (ScheduledNotification)it.next();
                array.put(notification.toJson());
                // earliest time of a notification that has not fired yet
                if (time == 0 || notification.time < time)
                {
                    // Fired entries are still saved but never chosen as the alarm time. For
                    // example, unfired entries at 5000 and 3000 give 3000.
                    if (!notification.fired)
                    {
                        time = notification.time;
                    }
                }
            }
            editor.putString("NOTIFICATIONS", array.toString());
            editor.commit();
            
            // Get the AlarmManager service
            final AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            
            // The same intent and request code 0 are used each time, so cancel removes the alarm
            // armed before and at most one stays pending.
            Intent notificationIntent = new Intent(context, CSRNotificationManager.NotificationIntent.class);
        	PendingIntent pendingIntent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
			} else {
				pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
            
            alarmManager.cancel(pendingIntent);            
            if (time != 0)
            {
                // RTC does not wake the device; an alarm due while it sleeps is delivered when it
                // next wakes.
                alarmManager.set(AlarmManager.RTC, time, pendingIntent);
            }
        }
        catch (Exception e)
        {
            Log.e("CSRNotificationManager", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
         
	/// <summary>
	/// Shows a notification to the user
	/// </summary>
	public final void showNotification()
	{
		NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final String packageName = this.context.getPackageName();
		final Resources resources = this.context.getResources();
		
		final int smallIconId = resources.getIdentifier("notification_icon", "drawable", packageName);		
        final long currentTime = System.currentTimeMillis();
		
        // text of the notification currently shown; messages already in it are not added again
		final String previousText = this.prefs.getString("CURRENT_NOTIFICATION", "");
		
		currentText = new StringBuilder();
		// The count continues from the value stored with the notification already shown.
		notificationCount = this.prefs.getInt("NOTIFICATION_COUNT", 0);
				
		Notification notification;
	
        NotificationBuilder builder = new NotificationBuilder(this.context);
        builder.setSmallIcon(smallIconId);			
      		
        Bitmap icon = BitmapFactory.decodeResource(this.context.getResources(), AppResourceIds.app_icon);
        // Scaling happens only below O_MR1, and only when the icon exceeds either limit.
        if (icon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // scale the large icon down to the maximum size on older versions
			int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
			int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
			if (icon.getWidth() > maxWidth || icon.getHeight() > maxHeight) {
			    // The smaller factor keeps the aspect ratio, and Math.max(1, ...) avoids dividing
			    // by zero. For example, 256x192 with 128x128 limits gives ratio 0.5 and 128x96.
			    double ratio = Math.min(maxWidth / (double) Math.max(1, icon.getWidth()),
			            maxHeight / (double) Math.max(1, icon.getHeight()));
			    // ceil rounds up, so a scaled side never becomes 0.
			    icon = Bitmap.createScaledBitmap(icon,
			            (int) Math.ceil(icon.getWidth() * ratio),
			            (int) Math.ceil(icon.getHeight() * ratio),
			            true);
			}
        }
        builder.setLargeIcon(icon);                     
                   
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        	builder.setContentTitle("CSR Racing");
 
        final NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
				
		// loop through the groups of notifications and merge the messages that have fired
		for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++)
		{
			final CounterList group = (CounterList)groups.get(groupIndex);
            
			final HashMap latestTimeByText = new HashMap();
            
            final int size = group.items.size();
			for (int i = 0 ; i < size; i++) 
			{
			    final ScheduledNotification item = (ScheduledNotification)group.items.get(i);
				long dueTime =  item.time;			
				String bodyText = item.bodyText;
				
                // Only entries due by now and not yet shown are merged. Marking them fired keeps
                // them out of the next alarm time and out of later merges once saved at the end.
                if (dueTime <= currentTime && !item.fired) 
                {
					item.fired = true;            
    				// Repeated body texts in a group collapse to one, keeping the latest trigger
    				// time.
    				if (!latestTimeByText.containsKey(bodyText) || (Long)latestTimeByText.get(item.bodyText) < dueTime) 
    				{
    					latestTimeByText.put(item.bodyText, dueTime);
    				}
                }			
			}
                        
			if (!latestTimeByText.isEmpty())
			{
				// sorted by trigger time, identical times are moved on by a millisecond
				final TreeMap textByTime = new TreeMap();
				final Iterator textIterator = latestTimeByText.keySet().iterator();
				while (textIterator.hasNext()) 
				{
					final String text = (String)textIterator.next();
					long time = (Long)latestTimeByText.get(text);					
					// Keys must be unique in the TreeMap, so an equal time is moved on by 1 ms.
					// For example, two messages at 1000 become 1000 and 1001.
					while(textByTime.containsKey(time))
					{
						// account for duplicates
						time += 1;
					}

					textByTime.put(time, text);
				}
								
				Set set = textByTime.keySet();
				Iterator iter = set.iterator();
				
				while(iter.hasNext())
				{						
	                Long time = (Long)iter.next();
					// A message already inside the shown text, even as part of a longer line, is
					// skipped and not counted again.
					final String	msgToSend = (String)textByTime.get(time);
		            
		            // working off the sorted list now 
		            if (previousText.contains(msgToSend))
		            {
		               continue;
		            }
		            else
		            {
		                // append
		                currentText.append(msgToSend);
		                currentText.append("\n");
		                // The count rises only for messages appended now.
		                notificationCount++;
		            }
  				}
			}
		}

		// New messages come first, then the earlier text. The trailing newline is trimmed only
		// when there was no earlier text.
		if (!previousText.isEmpty())
		{
            currentText.append(previousText);
		}
		else if (currentText.length() > 0)
		{
		    // strip off the last \n otherwise it looks like theres going to be something else coming.
			currentText.setLength(currentText.length() - 1);
		}

		bigStyle.bigText(currentText.toString());
		builder.setStyle(bigStyle);
												
		builder.setWhen(currentTime);
		builder.setAutoCancel(true);        
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        
    	builder.setContentText(currentText.toString());

        // Count text appears only when the merged notification holds more than one message, and
        // the first line then stands as the summary.
        if (notificationCount > 1)
        {
            builder.setContentInfo("(" + notificationCount + ")");
            builder.setContentText(currentText.toString().split("\n")[0]);
        }
        
        // tapping the notification switches back to the game
        Intent taskSwitch = new Intent(context, CSRTaskSwitchIntent.class);        
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;        
		// From Android 12 a mutability flag must be given, so FLAG_MUTABLE is added there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
		}
        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, taskSwitch, flags));

        Intent deleteIntent = new Intent(context, CSRNotificationManager.DeleteIntent.class);
        deleteIntent.setAction(3162 + "");
        int deleteIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			deleteIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
		}
		final PendingIntent deletePendingIntent = PendingIntent.getService(this.context, 0, deleteIntent, deleteIntentFlags);
        builder.setDeleteIntent(deletePendingIntent);
         		
		final int colourId = resources.getIdentifier("icon_color", "color", packageName);	
		builder.setColor(this.context.getResources().getColor(colourId));
		
		notification = builder.build();

		// update the sharedPreferences with the merged new notification, in case it's dumped.
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("CURRENT_NOTIFICATION", currentText.toString());
		editor.putInt("NOTIFICATION_COUNT", notificationCount);        	
		editor.commit();
		
		// A fixed id means each call replaces the one merged notification instead of adding
		// another.
		notificationManager.notify(3162, notification);            
        
		// reevaluate schedule in case an update time wasn't processed
		saveAndScheduleAlarm();        
	}
	
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
	
    /// <summary>
    /// Reset the display (wipe it)
    /// </summary>
    public final void resetDisplay()
    {
    	NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);         
    	                        
        // remove the data from the display, 
        currentText.setLength(0);
        notificationCount = 0;			
        // With the stored text and count cleared, the next showNotification rebuilds only from the
        // due entries still in groups.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CURRENT_NOTIFICATION", "");
        editor.putInt("NOTIFICATION_COUNT", 0);
        editor.commit();
        
        notificationManager.cancelAll();
    }
}
