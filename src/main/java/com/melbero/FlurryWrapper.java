/*
 * Bridges a Unity game to the Flurry analytics SDK through a shared singleton. The constructor
 * finds Unity's current activity by reflection, and getActivity uses it, falling back to the
 * static _activity. onStartSession builds the Flurry agent with this object as listener, so Flurry
 * later calls onSessionStarted, which opens the session. Each logging method posts its Flurry call
 * to the activity's UI thread. The JSON-parameter variants turn a JSON object string into a string
 * map through fromJSON.
 */
package com.melbero;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryWrapper implements FlurryAgentListener
{
	/**
	 * Single shared instance, created lazily by instance().
	 */
	private static FlurryWrapper _instance = null;
	/**
	 * Fallback activity used by getActivity when Unity's currentActivity cannot be read; it stays
	 * null unless other code sets it.
	 */
	public static Activity _activity = null;

	// reflection cache
	private Class<?> _unityPlayerClass = null;
	/**
	 * Stays null if the UnityPlayer class or its field was not found, which makes getActivity use
	 * _activity.
	 */
	private Field _unityPlayerActivityField = null;
	
	@SuppressWarnings("unused")
	private Method _unitySendMessageMethod = null;
	
	/**
	 * Creates the wrapper on the first call, and every later call returns that same object.
	 */
	public static FlurryWrapper instance( )
	{
		if (_instance == null)
			_instance = new FlurryWrapper();
		
		return _instance;
	}
	
	/**
	 * Each lookup failure is only logged, and the fields that were not reached stay null. If the
	 * field lookup fails, the method lookup after it is skipped.
	 */
	public FlurryWrapper()
	{
		// cache up our reflection fields
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
			
		}
		catch( ClassNotFoundException ex )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + ex.getMessage() );
		}
		catch( NoSuchFieldException ex )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + ex.getMessage() );
		}
		catch( Exception ex )
		{
			Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + ex.getMessage() );
		}
	}
	
	
	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is read through the cached Field; the class object passed as
				// target is the usual argument for reading a static field.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "FlurryWrapper", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		// Reached when reflection is unavailable or the read threw; the result may be null.
		return _activity;
	}

	
	public void onStartSession( String appKey, boolean isChartBoost, boolean isSandbox )
	{
		Log.i( "FlurryWrapper", "Initializing FlurryAgent");

		// Registering this object as listener is what makes Flurry call onSessionStarted once the
		// agent is ready. The app key goes to the application context, not the activity.
		new FlurryAgent.Builder().withLogEnabled(true).
				withListener(this).
					build(getActivity().getApplicationContext(),appKey);

		
		Log.i( "FlurryWrapper", "End initialization FlurryAgent");
		
	}
	
	@Override
	public void onSessionStarted() {
		Log.i("FlurryWrapper", "FlurryAgent initialized");
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAgent.onStartSession( getActivity().getApplicationContext() );
			}
		});
		
	}
	
	public void onEndSession() 
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAgent.onEndSession(getActivity().getApplicationContext());
			}
		});
		
	};

	/**
	 * Simple method to quickly send off a single event to Flurry
	 * @param eventName
	 */
	public void logEvent(final String eventName )
	{	
		// As in every logging method here, the Flurry call runs later on the UI thread, so the
		// caller does not wait for it.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{	
				FlurryAgent.logEvent( eventName );
			}
		});

	}
	
	/**
	* Simple method to quickly send off a single event to Flurry
	* @param eventName
	*/
  	public void logTimedEvent(final String eventName )
	{	
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The true flag starts a timed event, which endTimedEvent closes by the same name.
				FlurryAgent.logEvent( eventName, true );
			}
		});
		
	}
	
	 /**
	  * Simple method to quickly send off a single event to Flurry with parameters packed in JSON format
	  * @param eventName
	  * @param jsonFormat
	  */
	 public void logEventWithParams(final String eventName, final String jsonFormat )
	 {
		 getActivity().runOnUiThread( new Runnable()
		 {
			public void run()
			{
				 // fromJSON returns null for an empty or unparsable string, and that null goes to
				 // Flurry unchanged.
				 Map<String, String> params = fromJSON(jsonFormat);
				 FlurryAgent.logEvent(eventName, params);
			}
		});
	 }
	 
	  
	 /**
	  * Simple method to quickly send off a single event to Flurry with parameters packed in JSON format
	  * @param eventName
	  * @param jsonFormat
	  */
	 public void logTimedEventWithParams(final String eventName, final String jsonFormat )
	 {
		 getActivity().runOnUiThread( new Runnable()
		 {
			public void run()
			{
				 Map<String, String> params = fromJSON(jsonFormat);
				 FlurryAgent.logEvent(eventName, params, true);
			}
		});
	 }
	 
	 public void endTimedEvent(final String eventName)
	 {
		 getActivity().runOnUiThread( new Runnable()
		 {
			public void run()
			{
				 FlurryAgent.endTimedEvent(eventName);
			}
		 });
	 }
	 
	  /**
	   * Converts a flat JSON object into a String-to-String map. For example,
	   * {"level":"3","coins":10} yields level→"3" and coins→"10", because getString turns numbers
	   * into text. A key whose value cannot be read is logged and left out, and the other keys are
	   * kept.
	   */
	  protected Map<String, String> fromJSON(final String userInfoJSON)
	  {
		  // no-op of we have nil an info
		  if (userInfoJSON == null || userInfoJSON.length() == 0)
			  return null;
		 
		  // create our result map   
		  Map<String, String> result = new HashMap<String, String>();
		 
        JSONObject jObject;
        try
        {
        	jObject = new JSONObject(userInfoJSON);
        }
        catch (JSONException e)
        {
    		Log.i( "FlurryWrapper", "failed to parse userInfoJSON: " + e.getMessage() );
        	return null;
        }
        
        // keys() has a raw Iterator type in this JSON API, so the cast to Iterator<String> is
        // unchecked.
        @SuppressWarnings("unchecked")
        Iterator<String> iter = jObject.keys();
        while (iter.hasNext())
        {
        	String key = iter.next();
	        try
	        {
	            String value = jObject.getString(key);
	            result.put(key, value);
	        } 
	        catch (JSONException e)
	        {
	    		Log.i( "FlurryWrapper", "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
	        };
        }

        return result;
    }

}
