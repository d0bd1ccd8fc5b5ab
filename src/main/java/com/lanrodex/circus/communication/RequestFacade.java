/*
 * Single entry point for server calls, made up of a shared asynchronous client, per-call
 * synchronous clients and an authentication check. executeSync builds the request parameters and
 * runs the call on a fresh CircusSyncHttpClient whose handler fills a new ServerResponse. It then
 * copies the handler's error message and code into that response. On a 401 outside login it
 * broadcasts a session-expired intent and clears the local login state. isAuthenticated decides
 * from the stored id, the cookie store, network availability and a ping to the server, in that
 * order.
 */
package com.lanrodex.circus.communication;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.lanrodex.circus.models.CircusService;

import java.util.Date;
import java.util.Hashtable;

public class RequestFacade {
	private static final String TAG = RequestFacade.class.getSimpleName();
	
	protected AsyncHttpClient mHttpClient;
	
	public enum AuthenticationStatus {NO_ID, NO_TOKEN, NO_LONGER_AUTHENTICATED, ASSUME_VALID, VALID, TIMEOUT} ;
	
	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that creation happen once across threads.
	 */
	private static class RequestFacadeHolder { 
        private static final RequestFacade INSTANCE = new RequestFacade();
    }
 
    public static RequestFacade getInstance() {
        return RequestFacadeHolder.INSTANCE;
    }
    
    private RequestFacade() {
    	mHttpClient = new AsyncHttpClient();	
    }
    
    /**
     * Each call puts a new cookie store on the one shared client, so the store belongs to the
     * context of the latest caller.
     */
    public AsyncHttpClient getClient(Context context) {
		MultiProcessAwareCookieStore cs = new MultiProcessAwareCookieStore(context);
		mHttpClient.setCookieStore(cs);
		return mHttpClient;
	}
    
    public CircusSyncHttpClient getSynchronousClient(Context context, ServerResponse responseObj) {
    	CircusSyncHttpClient client = new CircusSyncHttpClient(responseObj);
    	// With a null context the cookie store is left as the client created it.
    	if (context != null) {
    		MultiProcessAwareCookieStore cs = new MultiProcessAwareCookieStore(context);
    		client.setCookieStore(cs);
    	}
    	
		return client;
	}
    
    public ServerResponse getSync(Context context, String url, Hashtable<String, String> values) {
    	return executeSync(context, url, values, ServerConstants.Action.GET);
    }
    
    public ServerResponse executeSync(Context context, String url, Hashtable<String, String> values, ServerConstants.Action action) {
    	RequestParams params = null;
		// Null values give an empty parameter set, so GET, POST and PUT always receive a
		// RequestParams object.
		if (values != null) {
			params = new RequestParams(values);
		}
		else {
			params = new RequestParams();
		}

		ServerResponse responseObj = new ServerResponse();

		CircusSyncHttpClient client = getSynchronousClient(context, responseObj);
	
    	try {
	  		if (action == ServerConstants.Action.GET) {
	  			client.get(url, params);
	  		}
	  		else if (action == ServerConstants.Action.POST) {
	  			client.post(url, params);
	  		}
	  		else if (action == ServerConstants.Action.PUT) {
	  			client.put(url, params);
	  		}
	  		else if (action == ServerConstants.Action.DELETE) {
	  			// DELETE sends only the URL; the parameters are not used.
	  			client.delete(url);
	  		}
    	}
    	catch (NullPointerException npe) {
    		Log.w(TAG, "NPE in Async library: ", npe);
    		return responseObj;
    	}

        responseObj.setErrorMessage(client.getError());
        responseObj.setErrorCode(client.getErrorCode());
        
        // An unauthorized response outside of login means the session has expired
        if (responseObj.getResponseCode() == ServerConstants.Codes.UNAUTHORIZED && !url.equals(ServerConstants.Urls.LOGIN)) {
			Log.d(TAG, "User's session has expired, kicking them back to the login screen.  URL call was: " + url + " and attempted " + action.toString());
			
			// With no context the expiry is only logged; nothing is broadcast and no login state
			// is cleared.
			if (context != null) {
				logoutAndLaunchLoginActivity(context);
			}
        }
    
        return responseObj;
    }
    
    public void logoutAndLaunchLoginActivity(Context context) {
    	Intent expiredSessionIntent = new Intent("com.lanrodex.circus.sessionExpired");
    	context.sendBroadcast(expiredSessionIntent);
    	CircusService.INSTANCE.removeLocalLoggedInState(context, null);
    }
    
    public ServerResponse postSync(Context context, String url, Hashtable<String, String> requestParams) {
    	return executeSync(context, url, requestParams, ServerConstants.Action.POST);
	}
    
    public AuthenticationStatus isAuthenticated(Context context, String myId) {
    	AuthenticationStatus status = null;
    	
    	if (TextUtils.isEmpty(myId)) {
    		status = AuthenticationStatus.NO_ID;
    	}
    	else {
	    	MultiProcessAwareCookieStore cs = new MultiProcessAwareCookieStore(context);
			// Expired cookies are removed first, so a store that held only expired cookies counts
			// as having no token.
			if (cs.clearExpired(new Date())) {
				Log.d(TAG, "Cookies were cleared.");
			}
			
			
			if (cs.getCookies() == null || cs.getCookies().isEmpty()) {
	    		Log.w(TAG, "An id exists, but no session cookie was found for that user: " + myId);
	    		status = AuthenticationStatus.NO_TOKEN;;
	    	}
			else {
		    	ConnectivityManager cm = 
		            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    	
		    	//If there's no connection, assume the user is still valid
		    	if (activeNetwork == null) {
		    		status = AuthenticationStatus.ASSUME_VALID;
		    	}
		    	else {
		    		ServerResponse responseObj = new ServerResponse();
		    		SyncHttpClient client = new CircusSyncHttpClient(new SynchronousCircusResponseHandler(responseObj));
		    		client.setCookieStore(new MultiProcessAwareCookieStore(context));
		    		client.get(ServerConstants.Urls.CHECK_AUTHENTICATION);
		    		
		    		int responseCode = responseObj.getResponseCode();
		    		// Only a 200 from the ping counts as valid; any other code, 201 included,
		    		// gives NO_LONGER_AUTHENTICATED.
		    		switch (responseCode) {
		    			case ServerConstants.Codes.OK:
		    				status = AuthenticationStatus.VALID;
		    				break;
		    			default:
		    				status = AuthenticationStatus.NO_LONGER_AUTHENTICATED;
		    		}
		    	}
	    	}
    	}
    	
    	return status;
    }
    
}
