package com.brarano.api.v1;

import com.brarano.api.v1.model.CircusUser;

/**
 * Listener for callbacks from the backend service. Must be implemented by the
 * class that handles the lifecycle of the application
 * 
 */
public interface CircusServiceListener {
    
    /**
     * Supplies user lookups and reacts to login, logout and session state on behalf of the API
     * layer.
     */
    public CircusUser getCurrentUser();
    
    public CircusUser getUserById( String userId );

    /**
     * Called with the credentials to store after a login or a login state change.
     */
    public void updateLoginState( final String userId,
                                  final String accessToken,
                                  final String gcmId );

    /**
     * CircusRequestFacade calls this with a null message when the session expires.
     */
    public void onLogout( final String message );

    /**
     * 
     * @return True if the logout process was performed without any problems
     */
    public boolean performLogout();
}
