/*
 * Deprecated metadata for a custom heart, stored as an index into HEART_COLLECTION rather than as
 * a drawable id. The no-arg constructor picks a random index. asJson writes it as heartId, parse
 * reads it back, and getDrawable turns it into a drawable resource id.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.brarano.cabin.R;
import com.brarano.api.v1.model.impl.AbstractAdditionalMetadata;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content metadata that represents a Custom Heart.
 *
 */
@Deprecated
public class HeartMetadata extends AbstractAdditionalMetadata {
	private static final String TAG = HeartMetadata.class.getSimpleName();

	public static final String METADATA_TYPE = "CustomHeart";

	protected static final int HEART_APPLE = R.drawable.hearts_2;
    protected static final int HEART_BW_TRIANGLES = R.drawable.hearts_7;
    protected static final int HEART_CHECKERBOARD = R.drawable.hearts_8;
    protected static final int HEART_DEFAULT = R.drawable.love_tap;
    protected static final int HEART_FOLDED = R.drawable.hearts_1;
    protected static final int HEART_MESMER = R.drawable.hearts_9;
    protected static final int HEART_OVERLAPPING_SHAPES = R.drawable.hearts_4;
    protected static final int HEART_PIXELATED = R.drawable.hearts_5;
    protected static final int HEART_SHATTERED = R.drawable.hearts_6;
    protected static final int HEART_SUN = R.drawable.hearts_3;

    /**
     * The list's order is part of the stored format, because JSON keeps positions rather than
     * resource ids. Reordering it changes which drawable existing indices resolve to, and its size
     * bounds the random pick.
     */
    public static List<Integer> HEART_COLLECTION = new ArrayList<Integer>();

    static {
        HEART_COLLECTION.add(HEART_DEFAULT);
        HEART_COLLECTION.add(HEART_FOLDED);
        HEART_COLLECTION.add(HEART_APPLE);
        HEART_COLLECTION.add(HEART_SUN);
        HEART_COLLECTION.add(HEART_OVERLAPPING_SHAPES);
        HEART_COLLECTION.add(HEART_PIXELATED);
        HEART_COLLECTION.add(HEART_SHATTERED);
        HEART_COLLECTION.add(HEART_BW_TRIANGLES);
        HEART_COLLECTION.add(HEART_CHECKERBOARD);
        HEART_COLLECTION.add(HEART_MESMER);
    }

	protected static final String FIELD_HEART_ID = "heartId";

	/**
	 * An index into HEART_COLLECTION, not a resource id.
	 */
	protected int mHeartId;

	public HeartMetadata() {
		super();

		Random r = new Random();
        // With ten entries, nextInt returns 0 to 9, so every random choice lands on a listed
        // heart.
        mHeartId = r.nextInt(HEART_COLLECTION.size());
	}

	public HeartMetadata(String jsonAsString) {
		super(jsonAsString);
	}

	/* (non-Javadoc)
	 * @see com.lanrodex.circus.models.impl.AbstractAdditionalMetadata#asJson()
	 */
	@Override
	public JSONObject asJson() {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(FIELD_HEART_ID, mHeartId);

			jsonObject = wrapMetadataType(jsonObject);

		} catch (JSONException e) {
			Log.e(TAG, "Could not construct JSON object from content.", e);
			jsonObject = null;
		}
		return jsonObject;
	}

	@Override
	public String getMetadataType() {
		return METADATA_TYPE;
	}

	/* (non-Javadoc)
     * @see com.lanrodex.circus.models.impl.AbstractAdditionalMetadata#parse(org.json.JSONObject)
	 */
	@Override
	protected void parse(JSONObject json) {

		// A missing heartId gives 0, the first entry, HEART_DEFAULT.
		mHeartId = JSONUtils.safeGetInt(json, FIELD_HEART_ID, 0);
	}

	/**
	 * Get the resource ID to the drawable used to render this Heart.
	 * @return	The resource ID to the drawable.
	 */
	public int getDrawable() {

		// An index at or past the list size (10 or more here) falls back to HEART_DEFAULT.
		return mHeartId < HEART_COLLECTION.size() ? HEART_COLLECTION.get(mHeartId)
				: HEART_DEFAULT;
	}
}
