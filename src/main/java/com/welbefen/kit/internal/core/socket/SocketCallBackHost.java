/*
 * Process-wide registry mapping generated string keys to pending socket callbacks. putCallback
 * stores a callback and returns its key. popCallback removes and returns the entry, so each
 * registered callback can be taken only once.
 */
package com.welbefen.kit.internal.core.socket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SocketCallBackHost {
	
	private static SocketCallBackHost mInstance;

	private SocketCallBackHost(){
		
	}
	
	public static SocketCallBackHost getInstance(){
		if( mInstance == null ){
			mInstance = new SocketCallBackHost();
			// The map is built before the instance is returned, so put and pop see a non-null map
			// after getInstance.
			mInstance.init();
		}
		return mInstance;
	}
	/**
	 * A synchronized HashMap, as put and pop run on caller and Timer threads.
	 */
	private Map<String, MXSocketCallBack> mCallbacks = null;
	private void init(){
		if( mCallbacks != null ){
			mCallbacks.clear();
			mCallbacks = null;
		}
		mCallbacks = Collections.synchronizedMap(new HashMap<String, MXSocketCallBack>());
	}
	
	public String putCallback(MXSocketCallBack callback){
		// Returns null for a null callback; callers treat a null key as failed registration.
		if( mCallbacks == null || callback == null ){
			return null;
		}
		String key = generateCallbackKey();
		mCallbacks.put(key, callback);
		return key;
	}
	
	public MXSocketCallBack popCallback(String key){
		if( mCallbacks != null ){
			return mCallbacks.remove(key);
		}else{
			return null;
		}
	}
	
	private String generateCallbackKey(){
		int randomNumber = (new Random()).nextInt(999999);
		// A random number below 999999 followed by the current milliseconds; random 42 at time
		// 1000 gives "421000". A repeated key would replace the earlier callback in the map.
		return String.valueOf(randomNumber) + System.currentTimeMillis();
	}
}
