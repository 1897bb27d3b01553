/*
 * Holds four key arrays behind a shared instance, and y turns a string into a hex string using one
 * of them. The key is picked by type, passed through xorDecode, and handed to objects that y
 * builds by reflection. Every class and member name comes from CSRConfig.z, so the code never
 * names them directly. Each step's checked exceptions are printed and leave its variable null, so
 * a later step fails on that null and the outer catch throws a RuntimeException. x reads a
 * CSRConfig value, while xx and yy return empty strings whatever they are given.
 */
package com.brarovan.racer01;

import com.brarovan.csr_config.CSRConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.binary.Hex;

public class CSRPlatform {
	
	/**
	 * Created on the first Instance call and shared after that.
	 */
	public static CSRPlatform sInstance = null;
	
	// XOR-masked key bytes, selected by getKey
	public byte[] sA = new byte[32];
	public byte[] sB = new byte[32];
	public byte[] sC = new byte[8];
	public byte[] sD = new byte[32];
	
    public static CSRPlatform Instance()
    {
        if (sInstance == null)
            sInstance = new CSRPlatform();
        return sInstance;
    }
    
	/**
	 * Type 0 selects the 8-byte sC, 1 sB, 2 sA and 3 sD, each 32 bytes.
	 */
	private byte[] getKey(int type) {
	    switch(type) {
	    	case 0:
	        return sC;
	    	case 1:
	        return sB;
	    	case 2:
	        return sA;
	    	case 3:
	        return sD;
	    }
	
	    // Any other type ends up here, and y's outer catch wraps it in a second RuntimeException.
	    throw new RuntimeException("Type " + type + " Not Supported");
	}
	
	private String xorDecode(byte[] data) {
	    String decodedKey = "";
	    byte[] protector = new byte[16];
	    
	    for (int i = 0; i < data.length; i++) {
	        // The XOR promotes both bytes to signed ints, so a result of -128 becomes char U+FF80;
	        // only results from 0 to 127 come back unchanged from key.getBytes() later.
	        decodedKey += (char)(data[i] ^ protector[i % protector.length]);
	    }
	    
	    return decodedKey;
	}
    
    public String x()
    {
    	// The four characters are passed as given; the key they form is resolved in CSRConfig.
    	return CSRConfig.getValue('S', 'N', 'A', 'N');
    }
    
    public String xx()
    {
         // Always a new empty string.
         return new String();
    }
    
    // resolves all classes and methods reflectively from CSRConfig strings, then hex-encodes the result
    public String y(String data, int keyType)
    {
    try
		{
		    // An unsupported keyType throws here before any reflection runs.
		    String key = xorDecode(getKey(keyType));
    	Method method = null;
    	Method methodGetter = null;
	
		Class<?> cls1 = null, cls2 = null;
		try
		{
		    // A name that fails to load is printed and leaves cls1 null, which makes the getMethod
		    // call below throw.
		    cls1 = Class.forName(CSRConfig.z(3));
		}
		catch (ClassNotFoundException e)
		{
		    e.printStackTrace();
		}
		
		try
		{
		    cls2 = Class.forName(CSRConfig.z(4));
		}
		catch (ClassNotFoundException e)
		{
		    e.printStackTrace();
		}
		
		try
		{
		    // method is a public method of cls1 that takes one cls2 argument; invoked with a null
		    // receiver and a name, its result is cast to Class to load cls3, cls4, cls5, cls6 and
		    // cls7.
		    method = cls1.getMethod(CSRConfig.z(5), cls2);
		    
		}
		catch (SecurityException e)
		{
		    e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
		    e.printStackTrace();
		}
		
		Class cls3 = null;
		try
		{
		    cls3 = (Class) method.invoke(null, CSRConfig.z(6));
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		try
		{
		    // methodGetter takes a name plus a cls3 argument and is invoked on a Class object with
		    // a parameter-type array; it supplies every Method and Constructor that follows.
		    methodGetter = cls1.getMethod(CSRConfig.z(7), cls2, cls3);
		}
		catch (SecurityException e)
		{
		    e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
		    e.printStackTrace();
		}
		try
		{
		    Method getWithOnlyKey = (Method) methodGetter.invoke(cls1, CSRConfig.z(8), new Class<?>[]{ cls2 });
		}
		catch (IllegalArgumentException e)
	  {
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Class cls4 = null;
		Constructor cst1 = null;
		try
		{
		    cls4 = (Class) method.invoke(null, CSRConfig.z(29));
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Method getConstructor = null;
		try
		{
		    // The lookup is done on cls1, and its result is invoked on cls4 to get a constructor.
		    getConstructor = (Method) methodGetter.invoke(cls1, CSRConfig.z(34), new Class<?>[]{ cls3 });
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Class cls5 = null;
		try
		{
		    cls5 = (Class) method.invoke(null, CSRConfig.z(35));
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		try
		{
		    // The type array is wrapped in an Object[] so the reflective call receives it as one
		    // argument, not as varargs.
		    cst1 = (Constructor) getConstructor.invoke(cls4, new Object[]{ new Class<?>[]{ cls5, cls2} });
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		// The key object is built from the decoded key's bytes in the platform default charset,
		// together with the z(38) string.
		Object ky = cst1.newInstance(key.getBytes(), CSRConfig.z(38));
		
		Class cls6 = null;
		try
		{
		    cls6 = (Class) method.invoke(null, CSRConfig.z(40));
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Method getInstance = null;
		try
		{
		    // getInstance is a static factory on cls6; it is called with the same z(38) string
		    // that went to the key constructor.
		    getInstance = (Method) methodGetter.invoke(cls6, CSRConfig.z(31), new Class<?>[]{ cls2 });
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Object instance = null;
		try
		{
		    instance = getInstance.invoke(cls6, CSRConfig.z(38));
		}
		
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
	   Class cls7 = null;
		try
		{
		    cls7 = (Class) method.invoke(null, CSRConfig.z(36));
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Method setKey = null;
		try
		{
		    setKey = (Method) methodGetter.invoke(cls6, CSRConfig.z(32), new Class<?>[]{ cls7 });
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
		
		Method doFinal = null;
		try
		{
		    doFinal = (Method) methodGetter.invoke(cls6, CSRConfig.z(33), new Class<?>[]{ cls5 });
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
	 
		byte[] encryptedBytes = null;
		try
		{
	    // The key must be set on the instance before doFinal, which runs the data through it.
	    setKey.invoke(instance, ky);
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
	
		try
		{
		    // The input is encoded with the platform default charset, so the same text can give
		    // different bytes on devices with other defaults.
		    encryptedBytes = (byte[])doFinal.invoke(instance, data.getBytes());
		}
		catch (IllegalArgumentException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
		    e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
		    e.printStackTrace();
		}
	
		Hex hex = new Hex();
		// Hex.encode writes two lowercase hex digits per byte, so 3 output bytes become 6 ASCII
		// bytes.
		encryptedBytes = hex.encode(encryptedBytes);
	  
		return new String(encryptedBytes,CSRConfig.z(39)); 
	
	}
	catch (Exception ex)
	{
	   // Wraps any failure, including a NullPointerException from a step left null above.
	   throw new RuntimeException(ex);
	}
	}
	
	public String yy(String sTest, int arguments)
	{
        // Ignores both arguments.
        return new String();
	}
}
