/*
 * Stand-in for the push SDK's activity (com.ap), which is not served: a plain activity that logs
 * its start.
 */
package com.ap;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("PActivity", "onCreate " + getClass().getName());
	}
}
