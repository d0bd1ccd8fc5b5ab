/*
 * Metadata for a shared location. It extends the photo metadata with an optional preset message,
 * accuracy, altitude, bearing, speed and a device id, and it reports the type "SendLocation" in
 * place of the photo type. The four doubles use -1 and the message uses null to mean unset, and
 * asJson leaves those out. asJson also skips a null or empty device id, while width and height are
 * always written. parse reads the superclass fields first, then the same keys asJson writes, and
 * maps the numeric message id back to the nested Message enum.
 */
package com.brarano.api.v1.model.impl;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around the JSON returned [to/from] the server for metadata payloads
 * associated to sent locations.
 */
public class SendLocationMetadata extends PhotoMetadata {
    private static final String TAG                = SendLocationMetadata.class.getSimpleName();
    public final static String  METADATA_TYPE      = "SendLocation";

    /**
     * JSON metadata
     */
    protected static final String FIELD_MESSAGE_ID = "messageId";
    protected static final String FIELD_ACCURACY   = "accuracy";
    protected static final String FIELD_ALTITUDE   = "altitude";
    protected static final String FIELD_BEARING    = "bearing";
    protected static final String FIELD_SPEED      = "speed";
    protected static final String FIELD_DEVICE_ID  = "deviceId";

    /**
     * Data fields
     */
    protected Message             mMessage;
    /**
     * asJson compares each of these against exactly -1d. A stored value of -1 is therefore omitted
     * from the JSON, whatever its origin.
     */
    protected double              mAccuracy;
    protected double              mAltitude;
    protected double              mBearing;
    protected double              mSpeed;
    protected String              mDeviceId;

    /**
     * Constructor used to create the JSON object
     */
    public SendLocationMetadata() {
        // Set defaults as needed
        mAccuracy = -1d;
        // The implicit PhotoMetadata() call has already set width and height to 0 before these
        // assignments run.
        mAltitude = -1d;
        mBearing = -1d;
        mSpeed = -1d;
    }

    /**
     * Constructs and object using raw JSON
     * 
     * @see JSONUtils
     * @param jsonAsString
     */
    public SendLocationMetadata(String jsonAsString) {
        // Goes through PhotoMetadata(String). This constructor itself assigns none of the location
        // fields.
        super(jsonAsString);
    }

    @Override
    public JSONObject asJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Essentially extract the fields from the class and "jsonify"
            // them...
            if (mMessage != null) {
                // Writes the enum's numeric id (1, 2 or 3), the same values the switch in parse
                // turns back into Message constants.
                jsonObj.put(FIELD_MESSAGE_ID, mMessage.getId());
            }

            if (mAccuracy != -1d) {
                jsonObj.put(FIELD_ACCURACY, mAccuracy);
            }
            if (mAltitude != -1d) {
                jsonObj.put(FIELD_ALTITUDE, mAltitude);
            }
            if (mBearing != -1d) {
                jsonObj.put(FIELD_BEARING, mBearing);
            }
            if (mSpeed != -1d) {
                jsonObj.put(FIELD_SPEED, mSpeed);
            }
            // Null and empty device ids are both left out.
            if (!TextUtils.isEmpty(mDeviceId)) {
                jsonObj.put(FIELD_DEVICE_ID, mDeviceId);
            }

            // Fields from the super class...
            jsonObj.put(WIDTH, mWidth);
            jsonObj.put(HEIGHT, mHeight);

            // Be sure to ALWAYS wrap the "inner" JSON content with the
            // metadata
            // type content.
            jsonObj = wrapMetadataType(jsonObj);
        } catch (JSONException e) {
            // On a JSONException, asJson returns null instead of a partial object, so callers must
            // handle a null result.
            Log.e(TAG, "Could not construct JSON object from content.", e);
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
        // Reads width and height first. PhotoMetadata.parse falls back to -1 for each when the key
        // is missing.
        super.parse(data);

        // A missing messageId falls back to 0, which maps to a null message like any id outside 1
        // to 3. For example, messageId 2 gives RunningLate.
        int msgId = JSONUtils.safeGetInt(data, FIELD_MESSAGE_ID, 0);
        switch (msgId) {
        case 1:
            mMessage = Message.HereRightNow;
            break;
        case 2:
            mMessage = Message.RunningLate;
            break;
        case 3:
            mMessage = Message.BeThereIn15;
            break;
        default:
            mMessage = null;
            break;
        }
        // Missing keys fall back to -1, the same marker asJson uses to omit a value. A parse
        // followed by asJson therefore keeps absent values absent.
        mAccuracy = JSONUtils.safeGetDouble(data, FIELD_ACCURACY, -1d);
        mAltitude = JSONUtils.safeGetDouble(data, FIELD_ALTITUDE, -1d);
        mBearing = JSONUtils.safeGetDouble(data, FIELD_BEARING, -1d);
        mSpeed = JSONUtils.safeGetDouble(data, FIELD_SPEED, -1);
        mDeviceId = JSONUtils.safeGetString(data, FIELD_DEVICE_ID);
    }

    public SendLocationMetadata setMessageId(Message message) {
        this.mMessage = message;
        return this;

    }

    /**
     * Passing -1 for any argument marks that value as unset, so asJson will not write it.
     */
    public SendLocationMetadata setLocationData(double accuracy, double altitude, double bearing, double speed) {
        mAccuracy = accuracy;
        mAltitude = altitude;
        mBearing = bearing;
        mSpeed = speed;

        return this;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public double getBearing() {
        return mBearing;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public Message getMessage() {
        return mMessage;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public SendLocationMetadata setDeviceId(String imei) {
        this.mDeviceId = imei;

        return this;
    }

    /********************************************************************************************************
     * Nested enum that contains the discrete values for the messages we
     * can send.
     */
    public enum Message {
        /**
         * These ids are what asJson writes and what the switch in parse expects; the two must stay
         * in step.
         */
        HereRightNow(1), RunningLate(2), BeThereIn15(3);

        protected int mId;

        Message(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }
}
