/*
 * Adds an optional time window to an API action: an updated-after bound and a page start become
 * the "after" and "before" request parameters.
 */
package com.brarano.api.communication;

import android.content.Context;

public abstract class BaseCabinContentApiAction<E> extends BaseCabinApiAction<E> {
    private static final String TAG = BaseCabinContentApiAction.class.getSimpleName();

    public static final long NO_PAGE_OFFSET = Long.MAX_VALUE;

    protected long mUpdatedAfter;
    protected long mPageStartAt;

    public BaseCabinContentApiAction(Context context, long updatedAfter) {
        super(context);
        mUpdatedAfter = updatedAfter;
        mPageStartAt = NO_PAGE_OFFSET;
    }

    public BaseCabinContentApiAction<E> setUpdatedAfter(long updatedAfter) {
        mUpdatedAfter = updatedAfter;
        return this;
    }

    public BaseCabinContentApiAction<E> setPageStartDate(long startAt) {
        mPageStartAt = startAt;
        return this;
    }

    @Override
    protected void populateRequestParameters() {
        super.populateRequestParameters();

        // Only positive values are sent; 0 or a negative time omits "after". Example: updatedAfter
        // 1500 with no page start gives only after=1500.
        if (mUpdatedAfter > 0) {
            mRequestParameters.put("after", String.valueOf(mUpdatedAfter));
        }

        // Long.MAX_VALUE is the no-paging marker, so any other value, including 0, is sent as
        // "before".
        if (mPageStartAt != NO_PAGE_OFFSET){
            mRequestParameters.put("before", String.valueOf(mPageStartAt));
        }
    }
}
