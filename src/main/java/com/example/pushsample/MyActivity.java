/*
 * Activity that writes a debug log entry before handing creation to PActivity's onCreate.
 */
package com.example.pushsample;

import android.os.Bundle;
import android.util.Log;

import com.ap.PActivity;

public class MyActivity extends PActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ooqqxx","akb");
		super.onCreate(savedInstanceState);
		 
	}
}
