/*
 * The person to invite, given by email address and name.
 */
package com.lanrodex.circus.models;

public interface Invitee {
    public String getEmail();
    public String getName();
}
