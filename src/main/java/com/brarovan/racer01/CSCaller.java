/*
 * Bridges to native code: the cscaller library is loaded once when the class is initialised, and
 * the Call overloads take a pointer plus zero to two arguments.
 */
package com.brarovan.racer01;

public class CSCaller
{
	static
	{
		System.loadLibrary( "cscaller" );
	}
	public native void Call(int ptr, String param1, String param2);
	public native void Call(int ptr, String param);
	public native void Call(int ptr, Boolean param);
	public native void Call(int ptr);
	
	
}
