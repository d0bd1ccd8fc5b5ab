/*
 * Holds a photo's pixel width and height and converts them to and from the JSON metadata form.
 * asJson writes them under "width" and "height" and passes the object through wrapMetadataType,
 * and parse reads the same keys back. Subclasses such as SendLocationMetadata reuse these keys and
 * fields.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoMetadata extends AbstractAdditionalMetadata {

    private final static String TAG = PhotoMetadata.class.getSimpleName();

    public final static String METADATA_TYPE = "PhotoComment";
    protected final static String WIDTH = "width";
    protected final static String HEIGHT = "height";

    protected int mWidth;
    protected int mHeight;

    public PhotoMetadata() {
        mWidth = 0;
        mHeight = 0;
    }

    public PhotoMetadata(final String jsonAsString) {
        super(jsonAsString);
    }

    public PhotoMetadata(final int width, final int height) {
        setDimensions(width, height);
    }

    public void setDimensions(final int width, final int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * A square image, for example 100 by 100, counts as portrait, so for any pair of values
     * exactly one of isPortrait and isLandscape is true.
     */
    public boolean isPortrait() {
        return mHeight >= mWidth;
    }

    public boolean isLandscape() {
        return mWidth > mHeight;
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put(WIDTH, mWidth);
            json.put(HEIGHT, mHeight);

            json = wrapMetadataType(json);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            json = null;
        }

        return json;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    @Override
    protected void parse(JSONObject json) {
        // A missing or unreadable dimension becomes -1, unlike the 0 set by the no-argument
        // constructor, so the two cases can be told apart.
        mWidth = JSONUtils.safeGetInt(json, WIDTH, -1);
        mHeight = JSONUtils.safeGetInt(json, HEIGHT, -1);
    }

}
