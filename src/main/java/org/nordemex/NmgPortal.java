/*
 * Keeps a client session with a remote portal service and exposes the service URLs and switch
 * values it returns. Connect checks its arguments, then Initialise builds a form-encoded request
 * prefix from device and locale data, registers a reachability listener, and either uses an
 * unexpired response cached on disk or starts a background POST. PostTask sends the request and,
 * on completion, validates and filters the JSON reply, stores it in the shared PortalResponse,
 * applies the refresh-time switch and writes the cache file. The host must keep calling Update,
 * which counts down a retry timer and starts reconnects after failures, expired sessions or
 * changed client info. The lifecycle runnables, the reachability callback, the task's completion
 * and the public methods take the NmgPortal class lock before touching the shared static fields.
 */
package org.nordemex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NmgPortal {
	
	private static final String TAG               = "NmgPortal";
	
	/**
	 * Status codes returned by Update. Only 0 to 4 are ever stored in s_portalStatus;
	 * STATUS_UPDATED_RESPONSE is returned in their place while a refreshed response waits to be
	 * acknowledged through SetHandledUpdatedResponse.
	 */
	public static final int STATUS_CONNECTION_NONE = 0;
	public static final int STATUS_CONNECTION_IN_PROGRESS = 1;
	public static final int STATUS_FAILED_TO_CONNECT = 2;
	public static final int STATUS_CONNECTED_WITH_ERROR = 3;
	public static final int STATUS_CONNECTED_SUCCESS = 4;
	public static final int STATUS_UPDATED_RESPONSE = 5;

	/**
	 * Sent as the protocolVersion field at the start of every request body.
	 */
	private static final String PROTOCOL_VERSION                 = "3";
	private static final String RESPONSE_DATA_FILENAME           = "portal.response";
	/**
	 * Delay in seconds that Update arms before reconnecting when client info has changed or the
	 * session has expired.
	 */
	private static final double DEFAULT_RECONNECT_TIME           = 3;
	private static final String DEFAULT_RESPONSE_DATA_FOLDER     = "NmgPortal";
	private static final int DEFAULT_HTTP_TIMEOUT_SECONDS        = 20;
	/**
	 * 5 * 60 = 300 seconds between a failed attempt and the next retry; SetRetryConnectionTime
	 * replaces it and Deinitialise restores it.
	 */
	private static final double DEFAULT_RETRY_CONNECT_TIME       = 5 * 60;
	/**
	 * 24 * 60 * 60 = 86400 seconds of session life measured from s_lastConnectTime; the
	 * NMGPortalRefreshTime switch can replace it.
	 */
	private static final int SESSION_EXPIRED_TIME_SECONDS        = 24 * 60 * 60;
	
	public static native void LogError(String log);
		
	private static final boolean DEBUG_ASSERT  = false;
	private static final boolean DEBUG_LOG_DEV = false;
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_LOG_ENABLED = false;
	private static final boolean DEBUG_PERCENT_ENCODING_DISABLED = false;
	
	private static final boolean MAC_ADDRESS_ENABLED = false;
	
	private static NetworkReachListener s_networkReachListener = null;
	private static boolean s_hasNativeLogImplementation = true;
	
	/**
	 * Set only by Connect after Initialise succeeds, and it makes any later Connect return false
	 * until Deinitialise clears it.
	 */
	private static boolean  s_initialised        = false;
	/**
	 * True while a retry countdown is armed; TriggerRetryConnect sets it and Update clears it once
	 * RetryConnect has started a request.
	 */
	private static boolean  s_autoRetryUpdate    = false;
	private static boolean  s_autoRetryEnabled   = true;
	/**
	 * Set by the client-data setters only while connected or connecting, so that Update schedules
	 * a reconnect carrying the new data.
	 */
	private static boolean  s_clientInfoUpdated  = false;
	/**
	 * Update sets the request flag just before a refresh; onPostExecute turns a successful reply
	 * to that refresh into the received flag, which Update reports as STATUS_UPDATED_RESPONSE.
	 */
	private static boolean  s_requestedNewPortalInfo  = false;
	private static boolean  s_receivedNewPortalInfo  = false;

	private static int      s_httpTimeoutSeconds = DEFAULT_HTTP_TIMEOUT_SECONDS;
	/**
	 * Both values are in seconds; Update subtracts the elapsed time from s_connectTimer and
	 * retries once it reaches zero or below.
	 */
	private static double   s_retryConnectTime   = DEFAULT_RETRY_CONNECT_TIME;
	private static double   s_connectTimer       = 0;

	private static PostTask s_httpPostTask  = null;
	private static org.nordemex.b s_networkReach  = null;
	/**
	 * Reachability status in the range 0 to 2; 0 is treated as offline by the listener and by
	 * Update.
	 */
	private static int s_networkReachStatus = 0;

	private static URL	  s_url                = null;
	/**
	 * Fixed part of the POST body, built once in Initialise; GetLineProtocol appends the
	 * per-request fields to it.
	 */
	private static String s_cachedLineProtocol = "";
	private static String s_nmClientId         = "";
	private static String s_advertisingId      = "";
	private static String s_androidId          = "";
	private static String s_preSharedKey       = "";
	private static String s_productKey         = "";
	private static String s_cacheFolderPath    = "";
	private static String s_cacheFolderName    = "";
	private static String s_gameCenterId       = "";

	private static JSONObject s_socialNetworkData = null;
	
	/**
	 * In-memory copy of the last accepted response: urls maps service names to URLs, switches
	 * holds keyed string values, updateFrequency is the cache lifetime in seconds, and timeStamp
	 * is the device epoch second at which the reply was validated.
	 */
	private static final class PortalResponse
	{
		JSONObject urls            ;
		JSONObject switches        ;
		String coreId                    ;
		String lastUpdate                ;
		long   updateFrequency    ;
		long timeStamp;
	}
	private static PortalResponse s_portalResponse = null;
	
	private static int    s_portalStatus         = STATUS_CONNECTION_NONE;
	/**
	 * s_prevTime holds a System.nanoTime reading for Update's delta; s_lastConnectTime and
	 * s_sessionExpireTime are epoch seconds and a duration in seconds.
	 */
	private static double s_prevTime             = 0;
	private static long s_lastConnectTime = 0;
	private static long s_sessionExpireTime = SESSION_EXPIRED_TIME_SECONDS;

	/**
	 * Run when the app loses focus: an in-flight request is cancelled and marked failed, and a
	 * retry is armed so that Update restarts it once the host calls Update again.
	 */
	public static Runnable s_appLostFocusRunnable =  new Runnable()
    {		
		public void run()
		{
			   synchronized(NmgPortal.class) 
			   {
			      LOG_TO_CONSOLE("Lost Focus Callback");
			       
			       if( s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
			       {
			           s_portalStatus = STATUS_FAILED_TO_CONNECT;
			           if( s_httpPostTask != null )
			           {
			        	    s_httpPostTask.cancel(true);
			        	    s_httpPostTask = null;
			           }
			           TriggerRetryConnect( s_retryConnectTime );
			       }
			   }
    }};
	
	/**
	 * Same abort as the lost-focus runnable, but no retry is armed because the app is ending.
	 */
	public static Runnable s_appTerminateRunnable = new Runnable()
	{
		public void run()
		{
		   synchronized(NmgPortal.class) 
		   {
		       LOG_TO_CONSOLE("App Terminate Callback");
		       
		       if( s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
		       {
		           s_portalStatus = STATUS_FAILED_TO_CONNECT;
		           if( s_httpPostTask != null )
		           {
		        	   	s_httpPostTask.cancel(true);
		        	   	s_httpPostTask = null;
		           }
		       }
		   }
	}};
			

	
    /**
     * Receives reachability changes; going offline during a request aborts it and arms a retry
     * instead of waiting for the HTTP timeout.
     */
    public static final class NetworkReachListener implements org.nordemex.b.b_2
    {
        public final void a(int status)
        {
            synchronized(NmgPortal.class)
            {
                try {
                    // An out-of-range status makes ASSERT throw, which the catch below absorbs, so
                    // the previous status is kept.
                    ASSERT (status >= 0 && status < 3);
                    s_networkReachStatus = status;
                    if( s_networkReachStatus == 0 )
                    {
                    	LOG_ERROR("SDK Warning: Internet connection maybe be offline");
                        if( s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
                        {
                            s_portalStatus = STATUS_FAILED_TO_CONNECT;
                            if( s_httpPostTask != null )
                            {
                            	 s_httpPostTask.cancel(true);
                           	 	s_httpPostTask = null;
                            }
                            TriggerRetryConnect( s_retryConnectTime );
                        }
                    }
                } catch (Exception e) {
                	LOG_ERROR ("Reachability status invalid", e);
                }
            }
        }
    };
    
    /**
     * Runs one POST off the main thread; its parameters are the Context, the URL and the encoded
     * body, and it yields the response text or null for any failure.
     */
    private static final class PostTask extends AsyncTask<Object, Integer, String>
    {
       /**
        * Held in a field so that onCancelled on the main thread can disconnect a connection that
        * doInBackground is blocked on.
        */
       private HttpURLConnection connection = null;
    	
       private void closeConnection()
       {
    	   if (connection != null)  {
  				connection.disconnect();
  				connection = null;
  		   }
       }
       
       @Override
       protected final String doInBackground(Object... params) {
    	   Context context  = null;
    	   URL     url      = null;
    	   String  postLine = null; 
    	   
	       try
	       {
				InputStream  in   = null;
	            OutputStream out  = null;
	            
	            StringBuilder responseContents = new StringBuilder();
	            
	            // A wrong parameter list makes ASSERT throw, which the outer catch turns into a
	            // null result.
	            ASSERT (params != null && params.length == 3 && params[0] instanceof Context  && params [1] instanceof URL && params [2] instanceof String);
	            {
	            	context  = (Context)params[0];
	            	url      = (URL)    params[1];
	            	postLine = (String)params[2];
	            }
	
	            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
	            // test for connection
	            if (connManager == null || connManager.getActiveNetworkInfo() == null) 
	            {
	            	return null;
	            }
	            
	            connection = (HttpURLConnection)url.openConnection();
		
	    		try  
	    		{   		
	    			connection.setRequestMethod("POST");
	    			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    			connection.setDoOutput(true);
	    			// The setting is in milliseconds, so the default 20 seconds becomes 20000.
	    			connection.setConnectTimeout(s_httpTimeoutSeconds*1000);
	    		
	    			if (!isCancelled()) {
			            try 
			            {
			            	out = connection.getOutputStream();
			            	// The body has already been percent-encoded, so every character is
			            	// ASCII.
			            	out.write(postLine.getBytes("US-ASCII"));
			        		out.flush();
			            } 
			            catch (UnsupportedEncodingException ex) 
			            {
			            	ex.printStackTrace();
			            } 
			            finally 
			            {    
			                if (null != out) {
			                    out.close();
			                }
			            }
	    			}
	 
	    			int statusCode = connection.getResponseCode();
	    			
	    			// A cancelled or non-200 request is marked failed here and a retry is armed.
	    			// When it was not cancelled, onPostExecute still runs with null and replaces
	    			// the status with CONNECTED_WITH_ERROR, which Update treats the same way.
	    			if( isCancelled() || statusCode != java.net.HttpURLConnection.HTTP_OK ) 
	    			{
	    				LOG_ERROR(String.format("SDK Warning: HTTP POST failed: Server Response Status Code [%d]", statusCode ) ); 
	    				LOG_ERROR("Could not connect to Portal Service");
	    				synchronized(NmgPortal.class)
	    				{
	    					s_portalStatus = STATUS_FAILED_TO_CONNECT;
	    					TriggerRetryConnect( s_retryConnectTime );
	    				}
	    				return null; //failed
	    			}
	    			else
	    			{
	    				LOG_ERROR("Connected to Portal Service");
	    			}
	    			
	    			//read response
	    			in = connection.getInputStream();
	    				
	    	        //GetThe Response
	    	        try
	    	        {
	    	        	BufferedReader reader  = new BufferedReader(new InputStreamReader(in));
	    		
	    	        	String contentLine = null;
	    	        
	    	        	// Read the response into an contentLine
	    	        	while ( !isCancelled() && (contentLine = reader.readLine()) != null) 
	    	        	{
	    	        		responseContents.append(contentLine);
	    	        	}
	    	        
	    	        	in.close();
	    	        } 
	    	        catch (IOException e) 
	    	        {
	    	        	//TODO:- close socket
	    	        	e.printStackTrace();
	    	        	return null; // truncated response
	    	        }
	    		}
	    		catch (SocketTimeoutException e) 
	    		{
	    			return null;
	    		} 
	    		catch (UnknownHostException e)  
	    		{
	    			return null;
	    		}

	            // A cancel that arrived while reading means the collected text may be partial, so
	            // it is not returned.
	            if (isCancelled()) 
	            {
	            	return null;
	            }
	            else
	            {
	            	return responseContents.toString();
	            }
	       } 
	       catch (Exception e)
	       {
	    	   LOG_ERROR( "SDK Error: HTTP POST failed", e ); 
	    	   return null;
	       } 
           finally 
           {     
        	   // Runs on every return path, so each task releases its connection whatever the
        	   // outcome.
        	   closeConnection();
           }
	    }

		/**
		 * Called instead of onPostExecute once cancel(true) has been requested, so a cancelled
		 * task never changes the portal state.
		 */
		@Override
		protected final void onCancelled()
		{
	       	closeConnection();
		}
    	   
		@Override
		protected final void onPostExecute(String result) {
			
        synchronized(NmgPortal.class) 
        {
            if (result != null && result.length() > 0)
            {
            	LOG_ERROR("Received response data from Portal Service");
            	
            	// The order matters: the reply is validated first, the fields are copied, then the
            	// refresh switch is read from the new switches, and only then is the filtered JSON
            	// written to the cache.
            	JSONObject json = NmgPortal.ValidateAndSanitizePortalResponse(result);
            	
            	if (json != null)
            	{
            		NmgPortal.SetPortalResponse( json );
            		NmgPortal.SetSystemPropertiesFromPortalResponse();
            		NmgPortal.SavePortalResponse( json );
            		
            		s_portalStatus = STATUS_CONNECTED_SUCCESS;
            		// The session-expiry check in Update measures from this moment.
            		s_lastConnectTime = System.currentTimeMillis() / 1000;
            		
            		// Only a request started from Update's refresh path raises the received flag;
            		// the first connection after Initialise does not.
            		if(s_requestedNewPortalInfo)
            		{
            			s_receivedNewPortalInfo = true;
            		}
            	}
            	else
            	{
            		// rejected or unparsable response
            		s_portalStatus = STATUS_CONNECTED_WITH_ERROR;
            		TriggerRetryConnect( s_retryConnectTime );
            	}
            }
            else
            {
            	// connected but failed
            	s_portalStatus = STATUS_CONNECTED_WITH_ERROR;
            	TriggerRetryConnect( s_retryConnectTime );
            }
            
            // Cleared on every outcome, so a failed refresh does not leave the request flag set
            // for a later reply.
            s_requestedNewPortalInfo = false;
        }
    }
    };
    
	// logging is disabled in this build
	private static void LOG_ERROR(String message)
    {
    }
    
	private static void LOG_ERROR(String message, Throwable t)
	{
	}
    
	private static void LOG_TO_CONSOLE(String message)
	{
	}
	
	private static void LOG_TO_CONSOLE(String message, Throwable t)
	{
	}
	
	/**
	 * Active whatever DEBUG_ASSERT holds; a false condition always throws IllegalStateException,
	 * and the message always ends in "false".
	 */
	private static void ASSERT(boolean condition) 
	{
	    if ( condition == false) 
	    {
	        throw new IllegalStateException("ASSERT failed " + condition);
	    }
	}
	
	/**
	 * Called only from Connect, which runs Deinitialise when this returns false. It sets up the
	 * response object, cache path, device identifiers, URL and request prefix, registers
	 * reachability, and then either starts a request or adopts the cached response.
	 */
	private static synchronized boolean Initialise(String url, String preSharedKey, String productKey, String productDescription)
	{
	    synchronized(NmgPortal.class) 
	    {
	    	if (url == null && url.length() <= 0)
	        {
	            LOG_ERROR("Error: Initialise: No URL");
	            return false;
	        }
	        else if (preSharedKey == null || preSharedKey.length() <= 0)
	        {
	        	LOG_ERROR("Error: Initialise: Invalid preSharedKey");
	        	return false;
	        }
	        else if (productKey == null || productKey.length() <= 0)
	        {
	        	LOG_ERROR("Error: Initialise: Invalid productKey");
	        }
	        else if (productKey == null)
	        {
	        	LOG_ERROR("Error: Initialise: Invalid productKey");
	        	return false;
	        }
	        else
	        {
	        	// A fresh empty response object lets the getters and ShouldConnectToPortal read
	        	// its fields before any reply has arrived.
	        	s_portalResponse = new PortalResponse();
	        	s_portalResponse.urls = new JSONObject();
	        	s_portalResponse.switches = new JSONObject();
	        	s_portalResponse.coreId = "";
	        	s_portalResponse.lastUpdate = "";
	        	s_portalResponse.updateFrequency = 0;
	        	s_portalResponse.timeStamp = 0;
	        	
	        	s_httpPostTask = null;
	        	
		        Activity activity = NmgJNIPlugin.GetActivity();
		        Configuration config = activity.getResources().getConfiguration();
		
		        // The cache folder defaults to NmgPortal and the response file is stored inside it
		        // as portal.response.
		        if(s_cacheFolderName.length() == 0)
		        {
		        	s_cacheFolderName = DEFAULT_RESPONSE_DATA_FOLDER;
		        }
		        String extStorageDirectory = c.a(NmgJNIPlugin.GetActivity());
		        c.a(extStorageDirectory);
		        s_cacheFolderPath = String.format("%s/%s", extStorageDirectory, s_cacheFolderName );
		        c.a(s_cacheFolderPath);
		
		        // get device info
		   	 	s_nmClientId = String.format("%s%s%s", c.m, 
		   	 		c.e(activity), 
		   	 		c.f(activity));
		   	 		
		   	 	// Google advertising identifier
		   	 	try {
		   	 		// If the advertising id cannot be read, s_advertisingId stays as it was, which is
		   	 		// empty after Deinitialise.
		   	 		s_advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		   	 	}
		   	 	catch(Exception e){
		   	 	    Log.e(TAG, "Exception while getting advertisingID", e);
		   	 	}
				
				// Android ID
				s_androidId = c.f(activity);
			 
			    // store these for reuse
			    NmgPortal.s_preSharedKey = preSharedKey;
			    NmgPortal.s_productKey   = productKey;
			    
			    // A malformed URL leaves s_url null, and ConnectToPortal then refuses to start a
			    // request.
			    if( s_url == null )
			    {
			    	try {
			    		s_url = new URL(url);
			    	}  catch (MalformedURLException e)  {
			    		Log.e("NmgPortal", "Failed creating portal URL", e);
			    	}
			    }
				
		   		String version = org.nordemex.c.g(activity);
				String device = org.nordemex.c.h + "/" + org.nordemex.c.c + "/" + org.nordemex.c.j;
				String deviceOs = "Android";
				String deviceVersion = org.nordemex.c.o;
				String resolution = String.format("%dx%d", c.b(activity), c.c(activity) );
			    // Sent as the deviceData field after percent-encoding.
			    String deviceData = "{   \"device\" :   {     \"PRODUCT\" : \"" + Build.PRODUCT + "\",     \"DEVICE\" : \"" + Build.DEVICE + "\",     \"BOARD\" : \"" + Build.BOARD + "\",     \"MANUFACTURER\" : \"" + Build.MANUFACTURER + "\",     \"BRAND\" : \"" + Build.BRAND + "\",     \"MODEL\" : \"" + Build.MODEL + "\",     \"HARDWARE\" : \"" + Build.HARDWARE + "\"   } }"; 	
			    
				// Divides the value by 3600 and formats it with a sign and two decimals: 19800
				// gives "+5.50", which URLEncoder then sends as "%2B5.50".
				String offset = String.format("%+.2f", (float)org.nordemex.a.a() / 3600);
				String countryCode = config.locale.getCountry();
				String languageCode = config.locale.getLanguage();
				// Each value is percent-encoded so that characters such as & and = inside it
				// cannot split the form fields.
				try {
					productDescription = URLEncoder.encode(productDescription, "UTF-8");
					version = URLEncoder.encode(version, "UTF-8");
					device = URLEncoder.encode(device, "UTF-8");
					deviceOs = URLEncoder.encode(deviceOs, "UTF-8");
					deviceVersion = URLEncoder.encode(deviceVersion, "UTF-8");
					resolution = URLEncoder.encode(resolution, "UTF-8");
					offset = URLEncoder.encode(offset, "UTF-8");
					
					countryCode = URLEncoder.encode(countryCode, "UTF-8");
					languageCode = URLEncoder.encode(languageCode, "UTF-8");
					
					deviceData = URLEncoder.encode(deviceData, "UTF-8");
					
					String protocolVersion = URLEncoder.encode(PROTOCOL_VERSION, "UTF-8");
					
					// Holds the field order of the body's fixed part; GetLineProtocol starts every
					// request body with this string.
					s_cachedLineProtocol = "protocolVersion="   + protocolVersion  +
							"&productVersion="   + version  +
							"&productDesc="      + productDescription +
							"&deviceType="       + device  +
							"&deviceOS="         + deviceOs +
							"&deviceOSVersion="  + deviceVersion  +
							"&deviceResolution=" + resolution  +
							"&deviceData="       + deviceData +
		                    "&countryCode="      + countryCode +
		                    "&utcOffset="        + offset +
		                    "&language="         + languageCode ;
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
			
				// Seeds Update's clock so its first delta is measured from initialisation rather
				// than from zero.
				s_prevTime = System.nanoTime();
				
		   	 	// The listener is registered before the first request so that losing the network
		   	 	// can abort it; the initial status is read right away.
		   	 	s_networkReach = new org.nordemex.b(s_url);        
		   	    s_networkReachListener = new NetworkReachListener();
		   	 	s_networkReach.a(NmgJNIPlugin.GetActivity(), s_networkReachListener);
		   	 	s_networkReachStatus = s_networkReach.b(NmgJNIPlugin.GetActivity());
		        
		        //try connect
		        if( ShouldConnectToPortal() )
		        {
		        	 // After an expired cache has been deleted the core id is back to "", so the
		        	 // request then goes out without one.
		        	 if( !ConnectToPortal(s_portalResponse.coreId) )
		        	 {
		           		LOG_ERROR("Failed to connect to Portal Service on initialisation");
		           		return false;
		           	 }
		        	 
		           	 // The class lock held here makes the task's own status updates wait until
		           	 // this assignment and the retry flag are set.
		           	 s_portalStatus = STATUS_CONNECTION_IN_PROGRESS;
		           	 s_autoRetryUpdate = false;
		        }
		        else
		        {
		           LOG_ERROR("Connecting to Portal Service...");
		           LOG_ERROR("Using cached portal response");
		           LOG_ERROR("Connected to Portal Service");
		           // The cached reply is used as is, and session expiry is counted from now rather
		           // than from the cache's timestamp.
		           s_portalStatus = STATUS_CONNECTED_SUCCESS;
		           
		           s_lastConnectTime = System.currentTimeMillis() / 1000;
		        }

                return true;
	        }           
	    }
	    
	    // Reached from the empty-productKey branch, which has no return of its own.
	    return false;
	}
		
		//#######################################
		private static synchronized JSONObject LoadPortalResponse()
		{
		    LOG_ERROR("Loading portal response from cache");
		    JSONObject json = null;
		    String filepath = String.format("%s/%s", s_cacheFolderPath, RESPONSE_DATA_FILENAME );
		    File file = new File(filepath);
		    
		    if(!file.exists())
		    {
		    	return null;
		    }
		    
		    char[] buffer = new char[4096];
		    StringBuffer contents = new StringBuffer();
		   
		    try {

		        FileReader reader = new FileReader(file);
		        int read = 0;
		        while ((read = reader.read(buffer)) > 0) 
		        {
		            contents.append(buffer, 0, read);
		        }
		        reader.close();
		    } 
		    catch (FileNotFoundException e) 
		    {
		    	e.printStackTrace();
		    } 
		    catch (IOException e) 
		    {
		    	e.printStackTrace();
		    }
		    
		    try 
		    {
		    	json = new JSONObject(contents.toString());
		    }
		    catch (JSONException e) 
		    {
		    	e.printStackTrace();
		    }
		    
		 	return json;
		}
		
		//#######################################
		private static synchronized void LogPortalResponse()
		{
			
		}
		
		//#######################################
		private static boolean ConnectToPortal(String coreId)
		{
		    synchronized(NmgPortal.class) 
		    {
		        LOG_ERROR( "Connecting to Portal Service..." );
		        
		        String lineProtocol = GetLineProtocol(coreId);
		        if( s_url == null || lineProtocol.length() <= 0 ) 
		        {
		        	LOG_ERROR("SDK Warning: Connect failed: No line protocol");
		            return false;
		        }
		        
			   	if( s_httpPostTask != null )
			   	{
			    	s_httpPostTask.cancel(true);
			    	s_httpPostTask = null;
			   	}
			    
				s_httpPostTask = new PostTask();
				
				s_httpPostTask.execute(NmgJNIPlugin.GetActivity(), s_url, lineProtocol);
				
		        return true;
		    }
		}
		
		//#######################################
		private static synchronized boolean RetryConnect()
		{
		    String coreId = NmgPortal.GetCoreID();
		    if( !ConnectToPortal( coreId ) )
		    {
		        LOG_ERROR("SDK Warning: Retry Connect failed: No line protocol");
		        return false;
		    }
		    
		    s_portalStatus = STATUS_CONNECTION_IN_PROGRESS;
		    return true;
		}
		
		//#######################################
		private static void TriggerRetryConnect(double delay)
		{
		    if( s_autoRetryEnabled ) 
		    {
		        LOG_ERROR(String.format("Retrying Connect in %.1f seconds", (float)delay ) );      
		        s_autoRetryUpdate = true;
		        s_connectTimer    = delay;
		    }
		}
		
		//#######################################
		private static boolean ShouldConnectToPortal()
		{
		    boolean shouldConnect = false;
		    
		    // attempt to load a cached portal response
		    JSONObject json = NmgPortal.LoadPortalResponse();
		    if( json == null || json.length() <= 0 )
		    {
		        LOG_ERROR("No cached portal response");
		        shouldConnect = true;
		    }
		    else
		    {
		        // set portal data from loaded cached response
		    	NmgPortal.SetPortalResponse(json);
		    	NmgPortal.SetSystemPropertiesFromPortalResponse();
		        
		        long now = System.currentTimeMillis() / 1000L;
		        long cacheAgeSeconds = now - s_portalResponse.timeStamp;
		        // A cached reply without updateFrequency keeps the 0 set by Initialise, so any age
		        // above zero seconds counts as expired.
		        if( cacheAgeSeconds > s_portalResponse.updateFrequency )
		        {
		            LOG_ERROR("Cached portal response has expired");
		            InvalidateAndDeleteCachedPortalResponse();
		            shouldConnect = true;
		        }
		        else
		        {
		            shouldConnect = false;
		        }
		    }   	
		    
		    // After an invalidation urls is null, but shouldConnect is already true then and the
		    // check stops before reading it; a cache without urls keeps Initialise's empty object
		    // and forces a connection.
		    if (shouldConnect == false && s_portalResponse.urls.length() == 0)
		    {
		    	shouldConnect = true;
		    }
		    
		    return shouldConnect;
		}
		
		//#######################################
		private static synchronized void SavePortalResponse(JSONObject json)
		{
		    LOG_ERROR("Saving portal response to cache");
		    
		    String path = String.format("%s/%s", s_cacheFolderPath, RESPONSE_DATA_FILENAME );
		    File file = new File(path);
		    
			try (FileOutputStream out = new FileOutputStream(file)) {
			
			    out.write(json.toString(2).getBytes());
			    
			    out.flush();
			    out.close();
			    
			    return;
			    
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SecurityException e)
			{
				e.printStackTrace();
			}
			
			LOG_ERROR("SDK Error: SavePortalResponse: Failed to save Portal Response data");
		}
		
		//#######################################
		private static synchronized void InvalidateAndDeleteCachedPortalResponse()
		{
		    LOG_ERROR("Invalidating cached portal response");
		    //reset portal parameters
		    s_portalResponse.urls = null;
		    s_portalResponse.switches = null;
		    s_portalResponse.coreId = "";
		    s_portalResponse.lastUpdate = "";
		    s_portalResponse.updateFrequency = 0;
		    s_portalResponse.timeStamp = 0;
		    
		    String path = String.format("%s/%s", s_cacheFolderPath, RESPONSE_DATA_FILENAME );
		    File file = new File(path);
		    
		    //remove the cached response file
			try {
				if (file.exists()) file.delete();
			} catch (SecurityException e)
			{
				e.printStackTrace();
			}
				
		    return;
		}
		
		//#######################################
		private static synchronized JSONObject ValidateAndSanitizePortalResponse(final String response)
		{
			JSONObject result = null;
			
			try 
			{
				JSONObject json = new JSONObject(response);
				
				if (json.length() <= 0) 
				{
					LOG_ERROR("SDK Error: Could not parse server JSON response");
					return result;
				}
				
				long responseCode = 0;
				boolean isError = false;
				boolean hasResponseCode = false;
				
				LOG_ERROR("Validating portal response");
				
				if (json.has("responseCode"))
				{	
					// A responseCode that is not numeric makes getLong throw, and the catch below
					// returns null.
					responseCode = json.getLong("responseCode");
					hasResponseCode = true;
				}
				else
				{
					// Missing Object
					isError = true;
				}
				
				if (isError)
				{
					LOG_ERROR("SDK Error: Missing JSON Object [responseCode]");
				}
				// Has Response Code & it is an error
				else if (hasResponseCode && responseCode != 0)
				{
					if (json.has("responseMessage"))
					{	
						String responseMessage = json.getString("responseMessage");
						LOG_ERROR("Server Error: Response Message: " + responseMessage);
					}
					else
					{
						// Report status code error
						LOG_ERROR("Server Error: Response Code: " + responseCode);
					}

					isError = true;
				}
				
				if (isError == false)
				{
					// Let's sanitize the received response to ensure teh objects are what we need
					String expectedKeys[] = {"nmCoreId", "lastUpdate", "urls", "updateFrequency", "switches"};
					
					JSONObject sanitizedJSON = new JSONObject();

					for (int i = 0; i < expectedKeys.length; ++i)
					{
						if (json.has(expectedKeys[i]))
						{
							sanitizedJSON.put(expectedKeys[i], json.get(expectedKeys[i]));
						}
					}
					
					// Stamped with device time so that ShouldConnectToPortal compares device clock
					// with device clock when judging the cache's age.
					sanitizedJSON.put("timeStamp", System.currentTimeMillis() / 1000L);
					
					result = sanitizedJSON;
				}
			}
			catch (JSONException e)  
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		//#######################################
		private static synchronized void SetSystemPropertiesFromPortalResponse()
		{
	    	// GetSwitchValue returns "" when the switch is absent, so a reply without it keeps the
	    	// current expiry; a value of "3600" sets a one-hour session.
	    	String refreshTimeSwitch = GetSwitchValue("NMGPortalRefreshTime");

	    	// The switch must hold a decimal integer; any other value, zero or a negative value
	    	// leaves the current expiry time unchanged.
	    	if (refreshTimeSwitch.length() > 0)
	    	{
	    		try {
	    			long refreshTime = Long.parseLong(refreshTimeSwitch);
	    			if (refreshTime > 0)
	    			{
	    				s_sessionExpireTime = refreshTime;
	    			}
	    		} catch (NumberFormatException e) {
	    			e.printStackTrace();
	    		}
	    	}
		}
		
		//#######################################
		private static synchronized void SetPortalResponse(JSONObject json)
		{
			if (json != null)
			{
		    	LOG_ERROR("Setting portal response information");
		    	
				try 
				{
		 		    if( json.has("nmCoreId") )
		 		    {
		 		        s_portalResponse.coreId = json.getString("nmCoreId");
		 		    }
		 		    else
		 		    {
		 		        LOG_ERROR("SDK Error: Missing JSON Object [nmCoreId]");
		 		    }
		 	        
		 		    if( json.has("lastUpdate") )
		 		    {
		 		        s_portalResponse.lastUpdate = json.getString("lastUpdate");
		 		    }
		 		    else
		 		    {
		 		        LOG_ERROR("SDK Error: Missing JSON Object [lastUpdate]");
		 		    }
		 		    
		 		    if( json.has("urls") )
		 		    {
		 		        s_portalResponse.urls = json.getJSONObject("urls");
		 		    }
		 		    else
		 		    {
		 		        LOG_ERROR("SDK Error: Missing JSON Object [urls]");
		 		    }
		 		    
		 		    if( json.has("updateFrequency") )
		 		    {
		 		        s_portalResponse.updateFrequency = json.getLong("updateFrequency");
		 		    }
		 		    else
		 		    {
		 		        LOG_ERROR("SDK Error: Missing JSON Object [updateFrequency]");
		 		    }
		 		    
		 		    if( json.has("switches") )
		 		    {
		 		        s_portalResponse.switches = json.getJSONObject("switches");
		 		    }
		 		    else
		 		    {
		 		        LOG_ERROR("SDK Error: Missing JSON Object [switches]");
		 		    }
		 		    
		 		    if( json.has("timeStamp") )
		 		    {
		 		        s_portalResponse.timeStamp = json.getLong("timeStamp");
		 		    }
		 		    else
		 		    {
		 		        LOG_ERROR("SDK Error: Missing JSON Object [timeStamp]");
		 		    }
				} 
				catch (JSONException e) 
				{
				}
			}
		}
		
		//#######################################
		private static synchronized String GetLineProtocol(String coreId)
		{
		    String productName = NmgPortal.s_productKey;
		    String secret	   = NmgPortal.s_preSharedKey;
		    String clientId    = NmgPortal.s_nmClientId;
			String advertisingId = NmgPortal.s_advertisingId;
			String androidId   = NmgPortal.s_androidId;
		    String playerId    = NmgPortal.s_gameCenterId;
		    String macAddress  = org.nordemex.c.d(NmgJNIPlugin.GetActivity());
		    
		    //create and encode hash
		    String hash = org.nordemex.a.a( String.format("%s%s%s%s%s%s", coreId, clientId, playerId, macAddress, productName, secret) );
		
		    //create time in seconds since epoch
		    String timeSinceEpochInSeconds = Long.toString(System.currentTimeMillis() / 1000L);
		
		    //create other push data
		    // TODO Not yet supported
		    String pnsToken = "";
		    String pnsData = "";
		    String socialData = "";
		    String campaignData = "";
		    
		    // The social data is serialised with two-space indentation and percent-encoded below;
		    // if it serialises to nothing, an empty field is sent.
		    if( s_socialNetworkData != null )
		    {
	    	    try {
					socialData = s_socialNetworkData.toString(2);

		    	    if(socialData.length() <=  0)
		    	    {
		    	    	LOG_ERROR("SDK Warning: Could not parse Social Data JSON");
		    	    	socialData = "";
		    	    }
		    	    	
		    	} catch (JSONException e) 
		    	{
					e.printStackTrace();
				}
		    }
		    
		    // Builds a JSON string by hand from every entry in the GooglePlayCampaignPrefs
		    // preferences, separated by ", ". No entries gives {   "gpcm" :   {   } }, and one
		    // entry k=v gives {   "gpcm" :   { "k" : "v"  } }.
		    campaignData = "{   \"gpcm\" :   { ";
		    SharedPreferences prefs = NmgJNIPlugin.GetActivity().getSharedPreferences("GooglePlayCampaignPrefs", Context.MODE_PRIVATE);
			Map<String, ?> allEntries = prefs.getAll();
			
			boolean hasPreviousEntry = false;
			for(Map.Entry<String, ?> entry : allEntries.entrySet())
			{
				if( hasPreviousEntry == true )
					campaignData = campaignData + ", ";
				
				campaignData = campaignData + "\"" + entry.getKey() + "\" : \"" + entry.getValue().toString() + "\"";

				hasPreviousEntry = true;
			}
			campaignData = campaignData + "  } }";
		    //encode
		    try 
		    {
				playerId   = URLEncoder.encode(playerId,   "UTF-8");
				clientId   = URLEncoder.encode(clientId,   "UTF-8");
				advertisingId = URLEncoder.encode(advertisingId, "UTF-8");
				androidId  = URLEncoder.encode(androidId,  "UTF-8");
				macAddress = URLEncoder.encode(macAddress, "UTF-8");
				coreId     = URLEncoder.encode(coreId,     "UTF-8");
				productName= URLEncoder.encode(productName,"UTF-8");
				hash       = URLEncoder.encode(hash,       "UTF-8");
				pnsToken   = URLEncoder.encode(pnsToken,   "UTF-8");
				pnsData    = URLEncoder.encode(pnsData,    "UTF-8");
				socialData = URLEncoder.encode(socialData, "UTF-8");
				timeSinceEpochInSeconds = URLEncoder.encode(timeSinceEpochInSeconds,   "UTF-8");
				campaignData = URLEncoder.encode(campaignData,   "UTF-8");

			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		    //append data
		    return s_cachedLineProtocol +
				"&playerId="		+	playerId +
				"&nmClientId="		+	clientId +
				"&macAddr="			+	macAddress +
				"&nmCoreId="		+	coreId +
				"&productName="		+	productName +
				"&securityHash="	+	hash +
				"&pnsToken="		+	pnsToken +
				"&pnsData="			+	pnsData +
				"&socialData="		+	socialData +
				"&campaignData="	+	campaignData + 
				"&clientUtc="		+	timeSinceEpochInSeconds +
				"&gpsadid="			+	advertisingId +
				"&aid="				+	androidId;
		}
		
		//#######################################
		// Public Interface
		//#######################################
		
		//#######################################
		public static synchronized boolean Connect(String url, String preSharedKey, String productName, String productDescription)
		{
		    if (s_portalStatus == STATUS_CONNECTED_SUCCESS)
		    {
		        LOG_ERROR("Error: Connect: Portal already connected");
		        return false;
		    }
		    else if (s_portalStatus == STATUS_CONNECTION_IN_PROGRESS)
		    {
		        LOG_ERROR("Error: Connect: Portal connection is in progress");
		        return false;
		    }
		    else if (s_initialised)
		    {
		        LOG_ERROR("Error: Connect: Already initialised");
		        return false;
		    }
		    else if (url == null || url.length() <= 0)
		    {
		        LOG_ERROR("Error: Connect: Invalid url");
		        return false;
		    }
		    else if (preSharedKey == null || preSharedKey.length() <= 0)
		    {
		        LOG_ERROR("Error: Connect: Invalid preSharedKey");
		        return false;
		    }
			
			// An empty description keeps URLEncoder.encode in Initialise from being given null.
			if( productDescription == null || productDescription.length() <= 0 )
			{
				// use empty description
				productDescription = "";
			}
			
		    boolean success = NmgPortal.Initialise(url, preSharedKey, productName, productDescription);
		    if( !success )
		    {
		        NmgPortal.LOG_ERROR("SDK Error: Failed to initialise");
		        // Resetting everything lets a later Connect start over.
		        NmgPortal.Deinitialise();
		    }

		    s_initialised = success;
		    return success;
		}

		//#######################################
		public static synchronized int Update()
		{
		    double time = System.nanoTime() ;
			double delta = (time - s_prevTime) * 1.0e-9 ;
		    
		    s_prevTime = time;
		    
		    switch( s_portalStatus )
		    {
		        case STATUS_CONNECTION_NONE:
		            break;
		        case STATUS_CONNECTION_IN_PROGRESS:
		            break;
		        case STATUS_FAILED_TO_CONNECT:
		        case STATUS_CONNECTED_WITH_ERROR:
		        {
		            if( s_autoRetryEnabled && s_autoRetryUpdate )
		            {
		                if( s_connectTimer <= 0 )
		                {
		                    // While offline, the attempt is skipped and the full retry delay is
		                    // armed again.
		                    if( s_networkReachStatus == 0 )
		                    {
		                    	LOG_ERROR("Retry failed: Internet connection offline");
		                        TriggerRetryConnect( s_retryConnectTime );
		                        break;
		                    }
		                        
		                    // If RetryConnect fails, the flag stays set with the timer at zero or
		                    // below, so the next Update tries again at once.
		                    if( RetryConnect() == true )
		                    {
		                        s_autoRetryUpdate = false;
		                    }
		                }
		                else
		                {
		                    s_connectTimer -= delta;
		                }
		            }
		            break;
		        }
		        case STATUS_CONNECTED_SUCCESS:
		        {
		        	// While an updated response waits to be handled, the refresh logic for the
		        	// connected state is paused.
		        	if(s_receivedNewPortalInfo == false)
		        	{
			        	// Example: s_lastConnectTime 1000, now 90000 and the default 86400 give
			        	// 89000 > 86400, so the session has expired.
			        	boolean sessionExpired = ((System.currentTimeMillis()/1000L) - s_lastConnectTime) > s_sessionExpireTime;
			        			        	
		        		// A refresh is armed with a 3-second delay unless a countdown is already
		        		// running.
		        		if( (s_clientInfoUpdated || sessionExpired) && s_autoRetryUpdate == false )
		        		{
		        			TriggerRetryConnect(DEFAULT_RECONNECT_TIME);
		        		}
		        		
			            if( s_autoRetryUpdate )
			            {
			                if( s_connectTimer <= 0 )
			                {
			                	// Set before the request starts so that onPostExecute can tell
			                	// this reply came from a refresh.
			                	s_requestedNewPortalInfo = true;
		                        
			                	if( RetryConnect() == true )
			                    {
			                        s_autoRetryUpdate = false;
			                    }
		                    }
			                else
		                	{
		                		s_connectTimer -= delta;
		                	}
		            	}
		            	
		            	// Cleared on every pass through this branch, since any needed reconnect
		            	// has already been armed.
		            	s_clientInfoUpdated = false;
		        	}
		            break;
		    	}
		        default:
		            break;
		    }
		    

		    // Overrides the real status until SetHandledUpdatedResponse(true) clears the flag.
		    if(s_receivedNewPortalInfo)
		    {
			    return STATUS_UPDATED_RESPONSE;
		    }
		    
		    return s_portalStatus;
		}
		
		//#######################################
		public static synchronized String GetDeviceID()
		{
		    return s_nmClientId;
		}
		
		//#######################################
		public static synchronized String GetGoogleAdvertisingID()
		{
		    return s_advertisingId;
		}
		
		//#######################################
		public static synchronized String GetAndroidID()
		{
		    return s_androidId;
		}
		
		//#######################################
		public static synchronized String GetCoreID()
		{
			if (s_portalResponse.coreId.length() > 0)
				return s_portalResponse.coreId;
			
			return "";
		}
		
		//#######################################
		public static synchronized String GetServerTimestamp()
		{
			if (s_portalResponse.lastUpdate.length() > 0)
				return s_portalResponse.lastUpdate;
			
			return "";
		}
		
		//#######################################
		public static synchronized String GetServiceURL(String service)
		{
			try {
				if (s_portalResponse.urls != null && s_portalResponse.urls.length() > 0)
				{
					if (s_portalResponse.urls.has(service))
						return s_portalResponse.urls.getString(service);
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		    return "";
		}

		//#######################################
		public static synchronized String GetSwitchValue(String key)
		{
			try {
				if (s_portalResponse.switches != null && s_portalResponse.switches.length() > 0)
				{
					if (s_portalResponse.switches.has(key))
						return s_portalResponse.switches.getString(key);
						
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
				
		    return "";
		}
		
		//#######################################
		public static synchronized void AddSocialNetworkData(String key, String dataItem)
		{
		    if (s_socialNetworkData == null)
		    {
		    	s_socialNetworkData = new JSONObject();
		    }
		    
		    if( s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
		    {
		        s_clientInfoUpdated = true;
		    }
		    
		    try {
				s_socialNetworkData.put(key, JSONObject.quote(dataItem));
			} catch (JSONException e) {
				e.printStackTrace();
			}	    	
		}
		
		//#######################################
		public static synchronized void AddSocialNetworkDatas(String key, List<String> dataItems)
		{
			if (s_socialNetworkData == null)
		    {
		    	s_socialNetworkData = new JSONObject();
		    }
		    
		    if( s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
		    {
		        s_clientInfoUpdated = true;
		    }
		    
		    try {
				for(int i = 0; i < dataItems.size(); ++i)
				{
					dataItems.set(i, JSONObject.quote(dataItems.get(i)));
				}
				
				s_socialNetworkData.put(key, dataItems);
			} catch (JSONException e) {
				e.printStackTrace();
			}	    	
		}

		//#######################################
		public static synchronized void SetGameCenterID( String gameCenterId )
		{
		    if( s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
		    {
		        s_clientInfoUpdated = true;
		    }
		    
		    s_gameCenterId = gameCenterId;
		}
		
		//#######################################
		public static synchronized void SetAutoRetryConnectionEnabled( boolean enabled )
		{
		    s_autoRetryEnabled = enabled;
		}
		
		//#######################################
		public static synchronized void SetRetryConnectionTime( int retryConnectionTime )
		{
		    s_retryConnectTime = retryConnectionTime;
		}
		
		//#######################################
		public static synchronized void SetHTTPConnectionTimeout( int timeout )
		{
		    s_httpTimeoutSeconds = timeout;
		}
		
		//#######################################
		public static synchronized  void SetPushNotificationData(byte[] token, boolean canBadge, boolean canSound, boolean canAlert)
		{
		    if( s_portalStatus == STATUS_CONNECTED_SUCCESS || s_portalStatus == STATUS_CONNECTION_IN_PROGRESS )
		    {
		        s_clientInfoUpdated = true;
		    }
		    //TODO:  may require processing of push notification data in the future
		}
		
		//#######################################
		public static synchronized boolean Reconnect()
		{
			boolean success = false;
		    if( s_portalStatus == STATUS_CONNECTED_SUCCESS )
		    {
		    	s_clientInfoUpdated = true;
		        TriggerRetryConnect( 0 );
		        success = true;
		    }

		    return success;
		}
		
		//#######################################
		private static synchronized boolean Deinitialise()
		{
		    s_initialised = false;
		    
		    // reset all values to default
		  	s_autoRetryUpdate = false;
		   	s_autoRetryEnabled = true;
		   	s_clientInfoUpdated = false;
		   	s_requestedNewPortalInfo = false;
		   	s_receivedNewPortalInfo = false;
		    s_httpTimeoutSeconds = DEFAULT_HTTP_TIMEOUT_SECONDS;
		   	s_retryConnectTime = DEFAULT_RETRY_CONNECT_TIME;
		   	s_connectTimer = 0;
		    
		   	if( s_httpPostTask != null )
		   	{
		    	s_httpPostTask.cancel(true);
		    	s_httpPostTask = null;
		   	}
		    
		    // The activity is handed to s_networkReach.a before the reference is dropped, and the
		    // status returns to 0.
		    if( s_networkReach != null )
		    {
		    	s_networkReach.a( NmgJNIPlugin.GetActivity() );
		    	s_networkReach = null;
		    }
		    s_networkReachStatus = 0;
		    s_networkReachListener = null;
		    
		    s_url = null;
		    s_cachedLineProtocol = "";
		    s_nmClientId = "";
		    s_advertisingId = "";
		    s_androidId = "";
		    s_preSharedKey = "";
		    s_productKey = "";
		    s_cacheFolderPath = "";
		    s_cacheFolderName = "";
		    s_gameCenterId = "";
		    
		    //reset portal parameters (not yet created if Initialise failed early)
		    if( s_portalResponse != null )
		    {
		        s_portalResponse.urls = null;
		        s_portalResponse.switches = null;
		        s_portalResponse.coreId = "";
		        s_portalResponse.lastUpdate = "";
		        s_portalResponse.updateFrequency = 0;
		        s_portalResponse.timeStamp = 0;
		    }
		    s_socialNetworkData = null;
		    
		    s_portalStatus = STATUS_CONNECTION_NONE;
		    s_prevTime = 0;
		    s_lastConnectTime = 0;
		    s_sessionExpireTime = SESSION_EXPIRED_TIME_SECONDS;
		    return true;
		}


		/**
		 * Passing true clears the updated-response flag so Update reports the real status again;
		 * passing false sets the flag again.
		 */
		public static synchronized  void SetHandledUpdatedResponse(boolean handled)
		{
			s_receivedNewPortalInfo = !handled;
		}

	private static native void onNativeInit(Class myClass);

		/**
		 * Loading the class registers it with the native side; if no native library is linked, the
		 * UnsatisfiedLinkError is swallowed so the Java side still works.
		 */
		static
	    {	   
			try
			{
				onNativeInit(NmgPortal.class);
			}
			catch (UnsatisfiedLinkError e)
			{
				// Do nothing, just carry on
			}
	    }


}
