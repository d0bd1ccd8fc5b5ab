package com.lanrodex.circus.sync;

/**
 * Exception thrown when the session has expired and the user needs to log back in.
 */
public class SessionExpiredException extends RuntimeException {

    /**
     * Fixed so the serialized form stays stable.
     */
    private static final long serialVersionUID = 3955531203303031261L;

    @SuppressWarnings("unused")
    private static final String TAG = SessionExpiredException.class.getSimpleName();
    
}
