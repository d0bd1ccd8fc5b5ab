/*
 * Named HTTP status codes for the request layer; BaseCabinApiAction dispatches on OK, UNAUTHORIZED
 * and ERROR, and any other code takes its generic branch.
 */
package com.brarano.api;

public interface HttpResponseCodes {
    static final int OK = 200;
    static final int CREATED = 201;
    static final int NO_CONTENT = 204;

    static final int BAD_REQUEST = 400;
    static final int UNAUTHORIZED = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    static final int UPGRADE_REQUIRED = 412;
    static final int UNPROCCESSABLE_ENTITY = 422;

    static final int ERROR = 500;
}
