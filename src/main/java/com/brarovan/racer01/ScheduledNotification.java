/*
 * Record of one scheduled notification that converts to and from JSON under the same seven keys,
 * with the fired flag stored under isFired. The time field holds absolute epoch milliseconds.
 */
package com.brarovan.racer01;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScheduledNotification
{
	public long time;
    public String notificationType;
    public String bodyText;
    public String buttonText;
    public int number;
    public boolean fired;
    public int groupId;
    
    public ScheduledNotification( JSONObject json ) throws JSONException
    {
    		// Every key is required: getLong and the other getters throw JSONException when a key
    		// is missing or holds the wrong type.
    		this.time = json.getLong("time");
    		this.notificationType = json.getString("notificationType");
    		this.bodyText = json.getString("bodyText");
    		this.buttonText = json.getString("buttonText");
    		this.number = json.getInt("number");
    		this.fired = json.getBoolean("isFired");
    		this.groupId = json.getInt("groupId");
    }

    public final JSONObject toJson() throws JSONException
    {
		return new JSONObject().put("time", this.time)
				.put("notificationType", this.notificationType)
				.put("bodyText", this.bodyText)
				.put("buttonText", this.buttonText)
				.put("number", this.number)
				.put("isFired", this.fired)
				.put("groupId", this.groupId);

    }
    
    /**
     * A new, unfired entry due secondsAfterNow seconds from now.
     */
    public ScheduledNotification( int secondsAfterNow, String notificationType, String bodyText, String buttonText, int number, int groupId )
    {
    		// The 1000L literal makes the product a long, so a large second count cannot overflow
    		// int. Example: 90 seconds adds 90000 ms to the current time.
    		this.time = System.currentTimeMillis() + secondsAfterNow * 1000L;
    		this.notificationType = notificationType;
    		this.bodyText = bodyText;
    		this.buttonText = buttonText;
    		this.number = number;
    		this.fired = false;
    		this.groupId = groupId;
    }

    public ScheduledNotification(){}
}
