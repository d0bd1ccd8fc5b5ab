/*
 * Counts members and adds them; members use the API model's CircusUser type.
 */
package com.lanrodex.circus.models;

import com.brarano.api.v1.model.CircusUser;

public interface Group {
    public int getMemberCount();
    public void addMember(CircusUser member);
}
