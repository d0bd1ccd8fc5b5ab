/*
 * Pulls distance and walking data through DistanceDataRetriever and uploads nothing.
 */
package com.brarano.cabin.sync;

import android.content.Context;
import android.util.Log;

public class QuantifiedDataSynchronizer extends AbstractCabinSynchronizer {
	private static final String TAG = QuantifiedDataSynchronizer.class.getSimpleName();
	
	public QuantifiedDataSynchronizer(Context context) {
		super(context);
	}

	@Override
	public String getSynchronizationPreference() {
		return null;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Returns the row count reported by DistanceDataRetriever.retrieve.
	 */
	@Override
	protected int synchronizeNewServerItems(Context context, SynchronizeAction action){
		int result = 0;

		Log.d(TAG, "Synchronizing distance & walking data.");
		result += new DistanceDataRetriever(context).retrieve();
		Log.v(TAG, result + " rows updated for distance travelled.");
		
		return result;
	}
}
