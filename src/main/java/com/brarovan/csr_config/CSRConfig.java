package com.brarovan.csr_config;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The game's configuration: values keyed by four characters, read from the asset
 * "csr_config.properties" (KEY=value lines). A missing asset or key reads as "" or 0.
 */
public final class CSRConfig
{
	public static final String ASSET = "csr_config.properties";

	private static Map<String, String> values = new HashMap<String, String>();

	/**
	 * Reads the pairs again on every call, replacing those read before.
	 */
	public static void loadKeyValuePairs(Context context)
	{
		Map<String, String> loaded = new HashMap<String, String>();
		try
		{
			InputStream input = context.getAssets().open(ASSET);
			Properties properties = new Properties();
			properties.load(input);
			input.close();
			for (String key : properties.stringPropertyNames())
				loaded.put(key, properties.getProperty(key).trim());
		}
		catch (Exception e)
		{
			Log.d("CSR", "No config pairs loaded: " + e.getMessage());
		}
		values = loaded;
	}

	public static String getValue(char key0, char key1, char key2, char key3)
	{
		String value = values.get(new String(new char[] { key0, key1, key2, key3 }));
		return value != null ? value : "";
	}

	public static int getIntValue(char key0, char key1, char key2, char key3)
	{
		return (int) getLongValue(key0, key1, key2, key3);
	}

	public static long getLongValue(char key0, char key1, char key2, char key3)
	{
		try
		{
			return Long.parseLong(getValue(key0, key1, key2, key3));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
