package com.lanrodex.circus.models;

/**
 * CircusUser object for the currently logged-in user
 *
 */
public interface ActiveCircusUser extends CircusUser {
}
