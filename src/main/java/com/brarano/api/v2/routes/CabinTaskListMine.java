/*
 * Reuses CabinTaskList's request parameters and response parsing, but sends the request to the
 * TaskListMine route and action; only getUri and getAction are overridden.
 */
package com.brarano.api.v2.routes;

import android.content.Context;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v2.CabinRoutes;

public class CabinTaskListMine extends CabinTaskList implements CabinRoutes.TaskListMine {
    private static final String TAG = CabinTaskListMine.class.getSimpleName();

    public CabinTaskListMine(Context context, long updatedAfter) {
        super(context, updatedAfter);
    }

    @Override
    protected String getUri() {
        return CabinRoutes.TaskListMine.URI;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return CabinRoutes.TaskListMine.ACTION;
    }
}
