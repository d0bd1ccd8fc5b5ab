package com.brarano.api.v1.model.impl;

import android.util.Log;

import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around the JSON returned [to/from] the server for metadata payloads
 * associated to photos.
 */
public class PhotoMetadata extends AbstractAdditionalMetadata {
    private static final String TAG           = PhotoMetadata.class.getSimpleName();
    public final static String  METADATA_TYPE = "PhotoComment";

    /**
     * JSON metadata
     */
    protected static final String WIDTH       = "width";
    protected static final String HEIGHT      = "height";

    /**
     * Data fields
     */
    protected int                 mWidth;
    protected int                 mHeight;

    /**
     * Constructor used to create the JSON object
     */
    public PhotoMetadata() {
        // Set defaults as needed
        mWidth = 0;
        mHeight = 0;
    }

    /**
     * Constructs and object using raw JSON
     * 
     * @see JSONUtils
     * @param jsonAsString
     */
    public PhotoMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    public PhotoMetadata(int width, int height) {
        setDimensions(width, height);
    }

    public void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isPortrait() {
        // Width equal to height counts as portrait, so a square image is portrait and never
        // landscape.
        return (mHeight >= mWidth);
    }

    public boolean isLandscape() {
        return (mWidth > mHeight);
    }

    @Override
    public JSONObject asJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Essentially extract the fields from the class and "jsonify" them
            jsonObj.put(WIDTH, mWidth);
            jsonObj.put(HEIGHT, mHeight);

            // Be sure to ALWAYS wrap the "inner" JSON content with the metadata
            // type content.
            jsonObj = wrapMetadataType(jsonObj);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            // On a JSON error the caller receives null instead of a partial object.
            jsonObj = null;
        }

        return jsonObj;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    @Override
    protected void parse(JSONObject data) {
        mWidth = JSONUtils.safeGetInt(data, WIDTH, -1);
        // Missing dimensions become -1; with both -1, isPortrait returns true.
        mHeight = JSONUtils.safeGetInt(data, HEIGHT, -1);
    }

}
