/*
 * Keeps a persistent set of scheduled notifications, sorts them into groups by group id, and shows
 * the due ones as a single combined system notification. The set and the next sequence number are
 * stored as JSON in SharedPreferences. The constructor loads them, and saveState rewrites them and
 * reschedules one alarm for the earliest unfired notification. When that alarm fires,
 * NotificationIntent runs; dismissing the shown notification runs DeleteIntent. The notifications
 * set and the groups lists hold the same objects, so a removal has to update both, and the text
 * already on screen is kept under CURRENT_NOTIFICATION and NOTIFICATION_COUNT.
 */
package com.brarovan.racer01;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import compat.NotificationBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSRNotificationManager {
    public static class DeleteIntent extends IntentService {

        public DeleteIntent() {
            super("CSRDeleteIntent");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // The action string carries the notification id. showNotification sets it to "3162",
            // and an action that is not numeric throws NumberFormatException.
            int notificationId = Integer.parseInt(intent.getAction());
            // Builds a client with the dismissed id and then quits its handlerThread.
            new CSRNotificationServiceClient(getApplicationContext(),false, true, notificationId).handlerThread.quit();
        }
    }

    public static class NotificationIntent extends IntentService {

        public NotificationIntent () {
            super("CSRNotificationIntent");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // Same pattern as DeleteIntent, but with the opposite flag pair and no id.
            new CSRNotificationServiceClient(getApplicationContext(),true, false).handlerThread.quit();
        }
    }

    public Context context;
    /**
     * A HashSet, so iteration order is not defined, and that order decides the order of groups and
     * the JSON entries.
     */
    public Set<ScheduledNotification> notifications;
    /**
     * Sequence number for the next added notification, stored under NEXT_NUMBER.
     */
    public int nextNumber;
    public SharedPreferences preferences;
    /**
     * Text of the shown notification, rebuilt by showNotification and emptied by clearNotification
     * and clearAll.
     */
    public StringBuilder notificationText = new StringBuilder("");
    public int notificationCount = 0;


    /**
     * One entry per distinct groupId. Entries are never removed when they become empty, so a
     * group's index stays the same until clearAll.
     */
    public List<NotificationGroup> groups;

    public class NotificationGroup {
        public List<ScheduledNotification> items;
        /**
         * Set to groupId + 3162, so group 2 gets 3164.
         */
        public int notificationId;
        public int groupId;

        NotificationGroup(){
            items = new ArrayList<ScheduledNotification>();
        }
    }

    public CSRNotificationManager(Context ctx) {
        this.context = ctx;
        this.nextNumber = 0;
        this.notifications = new HashSet<ScheduledNotification>();
        this.groups = new ArrayList<NotificationGroup>();
        this.notificationText = new StringBuilder("");
        // Preferences file named after this class and private to the app.
        this.preferences = ctx.getSharedPreferences(CSRNotificationManager.class.getName(), Context.MODE_PRIVATE);

        try {

            this.nextNumber = preferences.getInt("NEXT_NUMBER", 0);
            // A missing key gives "[]", so a first run starts with no notifications.
            JSONArray array = new JSONArray(preferences.getString("NOTIFICATIONS", "[]"));

            for (int i = 0; i < array.length(); i++) {
                // The try is per entry, so one unreadable entry is skipped and the rest still
                // load.
                try {
                    JSONObject obj = array.getJSONObject(i);

                    this.notifications.add(new ScheduledNotification(obj));
                } catch (Exception e) {
                    // pass, so we can recover from a corrupt entry.
                }
            }

            regroupNotifications();

        } catch (Exception e){
            Log.e("CSR","Caught unexpected exception " + e.getMessage());

            e.printStackTrace();
        }
    }

    /**
     * Appends to groups without clearing it first, so call it only while groups holds none of
     * these notifications, as the constructor does. Each notification goes into the first group
     * with an equal groupId, or into a new group added at the end.
     */
    public final void regroupNotifications() throws Exception {
        for (ScheduledNotification n: this.notifications) {
            boolean groupAssigned = false;

            if (groups != null) {
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).groupId == n.groupId) {
                        groups.get(i).items.add(n);
                        groupAssigned = true;
                        break;
                    }
                }
            } else {
                throw new Exception("mGroupedNotifications is null!!!");
            }
            if (!groupAssigned) {
                NotificationGroup group = new NotificationGroup();
                group.groupId = n.groupId;
                group.notificationId = group.groupId + 3162;

                group.items.add(n);
                groups.add(group);
            }
        }
    }

    /**
     * Takes the current nextNumber as this notification's number and advances it. For example, if
     * nextNumber is 5, the method returns 5 and 6 is stored. saveState then persists the
     * notification and moves the alarm if this one is now the earliest.
     */
    public int addNotification(int secondsAfterNow, String tag, String bodyText, String buttonText, int groupId) {
        boolean groupAssigned = false;

        int number = nextNumber;
        nextNumber += 1;

        ScheduledNotification n = new ScheduledNotification(secondsAfterNow, tag, bodyText, buttonText, number, groupId);

        this.notifications.add(n);

        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupId == n.groupId) {
                    groups.get(i).items.add(n);
                    groupAssigned = true;
                    break;
                }
            }

            if (!groupAssigned) {
                NotificationGroup group = new NotificationGroup();
                group.groupId = n.groupId;
                group.notificationId = group.groupId + 3162;
                group.items.add(n);
                groups.add(group);
            }
        } else {
            Log.e("CSR", "mGroupedNotifications is null!!!");
        }

        saveState();
        return number;
    }

    /**
     * Returns how many notifications were scheduled before clearing. The saveState call with an
     * empty set cancels the alarm, but it runs only when there was something to clear.
     */
    public int clearAll() {
        int count = this.notifications.size();

        if (count > 0) {

            this.notifications.clear();
            saveState();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes every notification this app has shown, not only id 3162.
        notificationManager.cancelAll();

        groups.clear();
        notificationText.setLength(0);
        notificationCount = 0;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CURRENT_NOTIFICATION", "");
        editor.putInt("NOTIFICATION_COUNT", 0);
        editor.commit();

        return count;
    }

    /**
     * Times are formatted in GMT. DateFormat treats the boxed long time as epoch milliseconds.
     */
    public String describeNotifications() {
        ArrayList<ScheduledNotification> sorted = new ArrayList<ScheduledNotification>(notifications);
        Collections.sort(sorted, new SortComparator(0));

        String description = "";

        for (ScheduledNotification n : sorted) {
            SimpleDateFormat  formatter = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            description += "Time:" + formatter.format(n.time)
                    + ", Number:" + n.number
                    + ", Fired:" + n.fired
                    + " GroupID:" + n.groupId
                    + "\nTAGID:" + n.notificationType
                    + "\nMessage: " + n.bodyText
                    + "\nButton:  " + n.buttonText
                    + "\n\n";
        }
        return description;
    }

    /**
     * Exports only unfired notifications, as {"notifications":[...]}. If an entry fails to
     * serialize, the entries added so far are still returned.
     */
    public String toScheduledJson() {
        Log.d("CSR", "GetScheduledNotificationJSON");

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (ScheduledNotification n : notifications) {
                if (!n.fired) {
                    array.put(n.toJson());
                }
            }

            json.put("notifications", array);
            Log.d("CSR","final json: " + json.toString());
        } catch (Exception e) {
            Log.e("CSR","Caught unexpected exception " + e.getMessage());

            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * groupIdx is -1 when nothing was found, and then the shown notification is left alone.
     */
    public final void refreshGroup(int removedCount, int groupIdx) {
        if (removedCount > 0) {
            saveState();
        }

        // groupIdx is a position in groups, as removeNotification returns it.
        if (groupIdx >= 0 && groupIdx < groups.size())
        {
            clearNotification();

        }
    }

    /**
     * Removes every notification with this groupId from both groups and the set. groupIdx ends as
     * the index returned for the last match.
     */
    public void pruneGroup(int groupId) {
        Log.d("CSR", "Prune group " + groupId);
        int removed = 0;
        int groupIdx = -1;
        Iterator<ScheduledNotification> itr = notifications.iterator();

        while (itr.hasNext()) {
            ScheduledNotification n = itr.next();
            if (n.groupId == groupId) {
                removed++;

                groupIdx = removeNotification(n);

                itr.remove();
            }
        }
        refreshGroup(removed, groupIdx);
    }

    public int removeMatching(boolean isTag, String tagOrText, boolean fired) {
        int removed = 0;
        Iterator<ScheduledNotification> itr = notifications.iterator();

        while (itr.hasNext()) {
            ScheduledNotification n = itr.next();

            // With isTag the tag is compared to notificationType; otherwise it is compared to
            // bodyText.
            if ((isTag && n.notificationType.equals(tagOrText)) ||
                    !isTag && n.bodyText.equals(tagOrText)) {
                removeNotification(n);

                itr.remove();
                removed++;
            }
        }

        if (removed > 0) {
            saveState();

            clearNotification();
        }
        return removed;
    }

    /**
     * Matches by identity, not equality, and searches every group. Returns the index in groups of
     * the group that held the notification, or -1. The shown notification is cleared in both
     * cases.
     */
    public final int removeNotification(ScheduledNotification notification) {
        int groupIndex = 0;

        Iterator<NotificationGroup> groupItr = groups.iterator();

        while (groupItr.hasNext()) {
            NotificationGroup group = groupItr.next();
            Iterator<ScheduledNotification> itr = group.items.iterator();

            while (itr.hasNext()) {
                if (itr.next() == notification) {

                    itr.remove();
                    clearNotification();

                    return groupIndex;
                }
            }
            groupIndex++;
        }

        String lastRemoved = notification.bodyText;
        clearNotification();
        return -1;
    }

    /**
     * The request code is 0 and the intent is the same every time, so cancel removes any earlier
     * alarm before the new one is set. RTC takes wall-clock milliseconds and does not wake the
     * device.
     */
    public final void scheduleAlarm(long runAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationIntent.class);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // On Android S and later the flags are replaced rather than combined, so
            // FLAG_CANCEL_CURRENT is not passed there.
            flags = PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, flags);

        alarmManager.cancel(pendingIntent);

        // runAt 0 means nothing is pending, so the old alarm is cancelled and no new one is set.
        if (runAt == 0) return;

        alarmManager.set(AlarmManager.RTC, runAt, pendingIntent);
    }


    public void saveState() {
        try {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("NEXT_NUMBER", nextNumber);

            JSONArray array = new JSONArray();

            long nextScheduled = 0;

            // The alarm is set for the earliest notification that has not fired yet.
            for (ScheduledNotification n : notifications) {
                // Fired notifications are also saved, so their fired flag survives a restart.
                array.put(n.toJson());

                // 0 marks that no time has been picked yet. For times 500 (fired), 900 and 700,
                // nextScheduled ends at 700.
                if ((n.time < nextScheduled || nextScheduled == 0) && !n.fired) {
                    nextScheduled = n.time;
                }
            }

            editor.putString("NOTIFICATIONS", array.toString());

            editor.commit();

            scheduleAlarm(nextScheduled);
        } catch (Exception e){
            Log.e("CSRNotificationManager", "Caught unexpected exception " + e.getMessage());

            e.printStackTrace();
        }
    }

    public void showNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Looked up by resource name. The lookup gives 0 when the drawable does not exist.
        int icon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        long now = System.currentTimeMillis();

        // Text already on screen. New lines go in front of it, and any message it already contains
        // is skipped.
        String existingText = preferences.getString("CURRENT_NOTIFICATION", "");

        notificationText = new StringBuilder();

        notificationCount = preferences.getInt("NOTIFICATION_COUNT", 0);

        NotificationBuilder notificationBuilder = new NotificationBuilder(context);

        notificationBuilder.setSmallIcon(icon);

        Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), AppResourceIds.app_icon);

        notificationBuilder.setLargeIcon(appIcon);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentTitle("CSR Racing");
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        for (int g = 0; g < groups.size(); g++) {
            NotificationGroup group = groups.get(g);

            HashMap<String, Long> latestForEachMessage = new HashMap<String, Long>();

            // Keep the latest due time for each distinct message.
            for (ScheduledNotification item: group.items) {
                // Marks each due, unfired item as fired and keeps the latest due time per distinct
                // body text. Items "A"@100, "A"@300 and "B"@200 with now at 400 give {A:300,
                // B:200}.
                long dueTime = item.time;
                String text = item.bodyText;
                if (dueTime <= now && !item.fired) {
                    item.fired = true;

                    if (latestForEachMessage.containsKey(text)) {
                        long stored = latestForEachMessage.get(item.bodyText);

                        if (stored < item.time) {
                            latestForEachMessage.put(item.bodyText,item.time);
                        }
                    } else {
                        latestForEachMessage.put(item.bodyText, item.time);
                    }
                }
            }

            if (!latestForEachMessage.isEmpty()) {
                TreeMap<Long, String> itemsByTime = new TreeMap<Long, String>();

                Set<String> messages = latestForEachMessage.keySet();

                for (String msg : messages) {
                   long time = latestForEachMessage.get(msg);

                   // Shift equal times so that every message keeps its own key.
                   while (itemsByTime.containsKey(time)){
                       // Two messages both due at 300 get keys 300 and 301. Which one gets 300
                       // follows the HashMap's iteration order.
                       time += 1;
                   }
                   itemsByTime.put(time, msg);
                }
                Set<Long> times = itemsByTime.keySet();

                for (long time: times) {
                    String message = itemsByTime.get(time);

                    // A substring check: a message found anywhere in the existing text is neither
                    // appended nor counted.
                    if (!existingText.contains(message)) {
                        notificationText.append(message);
                        notificationText.append("\n");
                        notificationCount++;
                    }
                }
            }
        }

        // New lines end with "\n", so the existing text can follow them directly. New "B\nA\n"
        // before existing "C" gives "B\nA\nC". With no existing text, the trailing newline is
        // removed instead.
        if (!existingText.isEmpty()) {
            notificationText.append(existingText);
        } else if (notificationText.length() > 0) {
            notificationText.setLength(notificationText.length() - 1);
        }

        String textBlock = notificationText.toString();
        // The whole block goes in as a single inbox line.
        inboxStyle.addLine(textBlock);
        notificationBuilder.setStyle(inboxStyle);

        notificationBuilder.setWhen(now);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        notificationBuilder.setContentText(notificationText.toString());

        // With more than one message, the collapsed text shows only the first line, which is the
        // earliest new message or, if none is new, the first line of the existing text.
        if (notificationCount > 1) {
            notificationBuilder.setContentInfo("(" + notificationCount + ")");
            String mainText = textBlock.split("\n")[0];
            notificationBuilder.setContentText(mainText);
        }
        Intent notificationIntent = new Intent(context, CSRTaskSwitchIntent.class);


        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Unlike scheduleAlarm, FLAG_MUTABLE is added to FLAG_CANCEL_CURRENT here.
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent contentIntent =  PendingIntent.getBroadcast(context, 0, notificationIntent, flags);

        notificationBuilder.setContentIntent(contentIntent);

        Intent deleteIntent = new Intent(context, DeleteIntent.class);

        // DeleteIntent parses this action back into the id.
        deleteIntent.setAction("3162");

        PendingIntent deleteIntentPending = PendingIntent.getService(context, 0, deleteIntent, flags);

        notificationBuilder.setDeleteIntent(deleteIntentPending);

        int colourId = context.getResources().getIdentifier("icon_color", "color", context.getPackageName());
        int colour = context.getResources().getColor(colourId);
        notificationBuilder.setColor(colour);

        Notification notification = notificationBuilder.build();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CURRENT_NOTIFICATION", notificationText.toString());
        editor.putInt("NOTIFICATION_COUNT", notificationCount);
        editor.commit();

        // The fixed id means each call replaces the previous notification instead of adding
        // another one.
        notificationManager.notify(3162, notification);

        // Persists the new fired flags and moves the alarm to the next unfired notification.
        saveState();
    }
    /**
     * Resets both the in-memory and the stored text and count, then cancels every notification
     * this app has shown.
     */
    public final void clearNotification()
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationText.setLength(0);
        notificationCount = 0;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CURRENT_NOTIFICATION", "");
        editor.putInt("NOTIFICATION_COUNT", 0);
        editor.commit();

        notificationManager.cancelAll();
    }

}
