/*
 * Handles a broadcast by starting CSRPlayerActivity when it is not running. Otherwise it starts
 * TaskSwitchActivity, which finishes inside its own onCreate, so no second player activity is
 * created.
 */
package com.brarovan.racer01;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CSRTaskSwitchIntent extends BroadcastReceiver {

	public static class TaskSwitchActivity extends Activity {
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			Log.d("CSRNotification", "TaskSwitchActivity");
			super.onCreate(savedInstanceState);
			finish();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Class activityClass = CSRPlayerActivity.class;
		Log.d("CSRNotification", "CSRTaskSwitchIntent mIsRunning " + CSRPlayerActivity.mIsRunning);
		
		if (CSRPlayerActivity.mIsRunning)
		{
			activityClass = TaskSwitchActivity.class;
		}

		Intent restartIntent = new Intent(context, activityClass);
		// A receiver's context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(restartIntent);
	}

}
