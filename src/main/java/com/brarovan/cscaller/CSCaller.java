package com.brarovan.cscaller;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

public class CSCaller
{
// PUBLIC CONFIGURATION VARIABLES
	//------------------------------------------------------------------------------	
	public static long CSCallbackFunc = 0;	
	public static Activity MainActivity = null;

	static
	{
		// Loads the library when the class is first used, before any native method can be called.
		System.loadLibrary( "cscaller" );
	}

// COMMON OPERATION FUNCTIONS
	//------------------------------------------------------------------------------
	/**
	 * Stores the main activity and the native callback pointer used for all calls
	 * 
	 * @param[in] Activity The main android activity whose UI thread the calls run on
	 * @param[in] long The function Pointer address pointer to the main C call
	 */
	public static void Initialise( Activity NewActivity, long CallbackFuncPtr ) 
	{
		MainActivity =  NewActivity;	
		CSCallbackFunc = CallbackFuncPtr;
	}
	//------------------------------------------------------------------------------
	/**
	 * Forwards the named call and its arguments to the native callback function
	 */			
	static public native void Call( long Function, String Name, String[] Args );
	
	/**
	 * Calls the named function without arguments
	 */	 
	static public void Call( final String Name )
	{	
		Call( Name, null );			
	}
	//------------------------------------------------------------------------------	
	/**
	 * Call the passed in function name and we will make sure that we are on the UI thread 
	 * 
	 * @param[in] String Name The name of the function to call
	 */		  
	static public void Call( final String Name, Object... Args )
	{
		// An uninitialised call is logged and dropped, with nothing queued for later.
		if( IsInitialised() != true )
		{	
			Log.e( "CSR", "CSCaller Error: CSCallbackFunc is null and has not been set!" );
		}
		else
		{
			String[] NewArgs = null;
			final String[] LastArgs;

			if( Args != null )
			{
				NewArgs = new String[ Args.length ];	
			}
			
			if( Args != null )
			{
				for( int i = 0; i < Args.length; i++ )
				{
					// A null element in Args throws NullPointerException here, before anything is
					// sent to native code.
					NewArgs[i] = Args[i].toString();
				}		
			}
			
			LastArgs = NewArgs;
			
			// Calls made on the UI thread go straight to native code, so they run in order and
			// before this method returns.
			if( Looper.myLooper() == Looper.getMainLooper() )
			{		
				Call( CSCallbackFunc, Name, LastArgs );	
			}
			else
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run() 
					{
					   // Reads CSCallbackFunc when the runnable runs, not when it was queued, so a
					   // later Initialise changes which pointer is used.
					   Call( CSCallbackFunc, Name, LastArgs );
					}
				};
				
				// Queued without waiting, so this overload returns before the native call runs and
				// any caller-side work after it is not ordered against the call.
				MainActivity.runOnUiThread( r );
			}	
		}	
	}	

	static public native void Crash();
	
	static public void TriggerCrash()
	{
		Crash();
	}

	static public Boolean IsInitialised()
	{
		// Both values must be set, because a call off the UI thread needs MainActivity to post it.
		if( CSCallbackFunc != 0 &&
			MainActivity != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}	
};
//------------------------------------------------------------------------------
// END FILE
//------------------------------------------------------------------------------
