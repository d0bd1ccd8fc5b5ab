package com.lanrodex.circus.models;

import com.brarano.api.v1.model.CircusUser;

/**
 * CircusUser object for the currently logged-in user
 *
 */
public interface ActiveCircusUser extends CircusUser {
}
