/*
 * Active-user form of the imported user class that only adds the ActiveCircusUser interface; both
 * constructors pass straight to the superclass.
 */
package com.lanrodex.circus.models.impl;

import com.brarano.api.v1.model.impl.CircusUserImpl;
import com.lanrodex.circus.models.ActiveCircusUser;

public class ActiveCircusUserImpl extends CircusUserImpl implements
		ActiveCircusUser {
	private static final String TAG = ActiveCircusUserImpl.class
			.getSimpleName();

	public ActiveCircusUserImpl(String id) {
		super(id);
	}

	public ActiveCircusUserImpl(CircusUserImpl copyFrom) {
		super(copyFrom);
	}

}
