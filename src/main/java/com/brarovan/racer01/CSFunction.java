/*
 * Holds an int pointer and forwards each Call overload, with its arguments, to one CSCaller shared
 * by all instances.
 */
package com.brarovan.racer01;

public class CSFunction
{
	static CSCaller caller = new CSCaller(); 
	private int ptr;
	public CSFunction( int ptr )
	{
		this.ptr = ptr;
	}
	
	public void Call()
	{
		caller.Call(ptr);
	}
	
	public void Call(Boolean param)
	{
		caller.Call(ptr, param);
	}
	
	public void Call(String param)
	{
		caller.Call(ptr, param);
	}
	
	public void Call(String param1, String param2)
	{
		caller.Call(ptr, param1, param2);
	}
	
}
