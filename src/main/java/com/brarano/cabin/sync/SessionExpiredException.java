/*
 * Unchecked exception the synchronizers throw on a 401 reply, ending the sync.
 */
package com.brarano.cabin.sync;

public class SessionExpiredException extends RuntimeException{
	
	private static final long serialVersionUID = 3955531203303031261L;
	private static final String TAG = SessionExpiredException.class.getSimpleName();
	
}
