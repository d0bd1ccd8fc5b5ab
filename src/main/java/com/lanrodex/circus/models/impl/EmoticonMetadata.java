/*
 * Carries one emoticon choice as content metadata. asJson writes the chosen emoticon's numeric id
 * under emoticonId and passes the object through wrapMetadataType. parse reads that integer back
 * and maps it through getEmoticonById, so the ids in the enum and the cases in that switch must
 * stay in step. An instance built with the no-arg constructor holds no emoticon, and until parse
 * runs its JSON has no emoticonId field.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.brarano.cabin.R;
import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = EmoticonMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "Emoticon";

    /**
     * Each constant pairs a unique numeric id (1 to 19) with a title string resource and an icon
     * drawable. The drawable numbers do not follow id order (Sorry uses emoticons_04), so neither
     * value can be worked out from the other.
     */
    public enum Emoticon {
		Happy(1, R.string.emoticon_happy, R.drawable.emoticons_01),
		Jealous(2, R.string.emoticon_jealous, R.drawable.emoticons_02),
		Sorry(3, R.string.emoticon_sorry, R.drawable.emoticons_04),
		Angry(4, R.string.emoticon_angry, R.drawable.emoticons_08),
		Down(5, R.string.emoticon_down, R.drawable.emoticons_03),
		Excited(6, R.string.emoticon_excited, R.drawable.emoticons_05),
		Serious(7, R.string.emoticon_serious, R.drawable.emoticons_09),
		Sad(8, R.string.emoticon_sad, R.drawable.emoticons_07),
		Flirty(9, R.string.emoticon_flirty, R.drawable.emoticons_06),

        /**
         * The heart entries have no title and use -1 for titleId, so a caller reading getTitleId
         * must check for -1 before resolving a string.
         */
        HeartDefault(10, -1, R.drawable.love_tap),
        HeartFolded(11, -1, R.drawable.hearts_1),
        HeartApple(12, -1, R.drawable.hearts_2),
        HeartSun(13, -1, R.drawable.hearts_3),
        HeartOverlapingShapes(14, -1, R.drawable.hearts_4),
        HeartPixelated(15, -1, R.drawable.hearts_5),
        HeartShattered(16, -1, R.drawable.hearts_6),
        HeartMesmer(17, -1, R.drawable.hearts_9),
        HeartBWTriangles(18, -1, R.drawable.hearts_7),
        HeartCheckerboard(19, -1, R.drawable.hearts_8)
        ;
		
		/**
		 * This is the value written to JSON, so changing an existing id changes how stored
		 * metadata is read back.
		 */
		protected int id;
		protected int titleId;
		protected int iconId;
		
		private Emoticon(int id, int titleId, int iconId) {
			this.id = id;
			this.titleId = titleId;
			this.iconId = iconId;
		}

        public int getId() {
            return this.id;
        }
		
		public int getTitleId() {
			return this.titleId;
		}
		
		public int getIconId() {
			return this.iconId;
		}
    }

    protected static final String FIELD_EMOTICON_ID = "emoticonId";

    /**
     * Null after the no-arg constructor until parse runs; asJson then leaves out emoticonId.
     */
    protected Emoticon mEmoticon;

    /**
     * Construct a new {@link EmoticonMetadata} instance.
     */
    public EmoticonMetadata() {
        super();
    }

    /**
     * Construct a new {@link EmoticonMetadata} instance with the designated
     * emoticon.
     *
     * @param emoticon
     *            An emoticon to use.
     */
    public EmoticonMetadata(Emoticon emoticon) {
        mEmoticon = emoticon;
    }

    /**
     * Construct a new {@link EmoticonMetadata} instance.
     *
     * @param jsonAsString
     *            The JSON string to construct this instance from.
     */
    public EmoticonMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanrodex.circus.models.impl.AbstractAdditionalMetadata#
     * asJson()
     */
    @Override
    public JSONObject asJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            if (mEmoticon != null) {
                jsonObject.put(FIELD_EMOTICON_ID, mEmoticon.id);
            }

            jsonObject = wrapMetadataType(jsonObject);

        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            // Callers get null instead of a partial object when a put or the wrapping fails, so
            // they must check the result.
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanrodex.circus.models.impl.AbstractAdditionalMetadata#
     * parse(org.json.JSONObject)
     */
    @Override
    protected void parse(JSONObject json) {

        // A missing field yields 0, which matches no case in getEmoticonById, so it resolves to
        // HeartDefault.
        int emoticonId = JSONUtils.safeGetInt(json, FIELD_EMOTICON_ID, 0);

        mEmoticon = getEmoticonById(emoticonId);
    }

    /**
     * Get the emoticon represented by this metadata entity.
     *
     * @return A constant from Emoticons of the emoticon this entity represents.
     */
    public Emoticon getEmoticon() {
        return this.mEmoticon;
    }

    /**
     * Maps an id to its constant with an explicit switch rather than a search over the enum. Any
     * id outside 1 to 19 (for example 0 or 20) returns HeartDefault, never null. A new enum
     * constant also needs a new case here.
     */
    public static Emoticon getEmoticonById(int id) {
        Emoticon em = Emoticon.HeartDefault;
        switch(id) {
            case 1:
                em = Emoticon.Happy;
                break;
            case 2:
                em = Emoticon.Jealous;
                break;
            case 3:
                em = Emoticon.Sorry;
                break;
            case 4:
                em = Emoticon.Angry;
                break;
            case 5:
                em = Emoticon.Down;
                break;
            case 6:
                em = Emoticon.Excited;
                break;
            case 7:
                em = Emoticon.Serious;
                break;
            case 8:
                em = Emoticon.Sad;
                break;
            case 9:
                em = Emoticon.Flirty;
                break;
            case 10:
                em = Emoticon.HeartDefault;
                break;
            case 11:
                em = Emoticon.HeartFolded;
                break;
            case 12:
                em = Emoticon.HeartApple;
                break;
            case 13:
                em = Emoticon.HeartSun;
                break;
            case 14:
                em = Emoticon.HeartOverlapingShapes;
                break;
            case 15:
                em = Emoticon.HeartPixelated;
                break;
            case 16:
                em = Emoticon.HeartShattered;
                break;
            case 17:
                em = Emoticon.HeartMesmer;
                break;
            case 18:
                em = Emoticon.HeartBWTriangles;
                break;
            case 19:
                em = Emoticon.HeartCheckerboard;
                break;
        }
        return em;
    }
}
