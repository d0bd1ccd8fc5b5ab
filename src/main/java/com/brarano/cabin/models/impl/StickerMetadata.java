/*
 * Maps a fixed catalogue of stickers to and from the JSON payload of an additional-metadata
 * record. Each sticker has a numeric id, string and drawable resource ids and, for many, a remote
 * image url. The Sticker enum holds the catalogue. asJson writes the chosen sticker's id and a url
 * under two keys, and parse reads them back, turning the id into a constant through the
 * getEmoticonById switch. The sticker and the url live in separate fields, so after parsing the
 * url comes from the payload and not from the enum.
 */
package com.brarano.cabin.models.impl;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.impl.AbstractAdditionalMetadata;
import com.brarano.cabin.R;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerMetadata extends AbstractAdditionalMetadata {

	/**
	 * Returned by getMetadataType to name this kind of metadata; changing it changes what every
	 * payload from asJson is labelled with.
	 */
	public final static String METADATA_TYPE = "Emoticon";

	/**
	 * JSON keys shared by asJson and parse; renaming one means payloads written with the old key
	 * are no longer read back.
	 */
	protected final static String FIELD_EMOTICON_ID = "emoticonId";
	protected final static String FIELD_EMOTICON_URL = "emoticonUrl";

	/**
	 * Each constant carries its wire id, a title string resource or -1 when it has none, a small
	 * icon, a large icon or -1 to reuse the small one, and for some a download url. Ids follow
	 * neither declaration order nor a contiguous range, so an id is turned into a constant through
	 * getEmoticonById and never through ordinal().
	 */
	public enum Sticker {

		/**
		 * Fallback for any id the lookup does not know, including the 0 that parse uses when no id
		 * is read; its -1 large icon makes getLargeIconId return the love_tap drawable.
		 */
		UnsupportedSticker(-1, -1, R.drawable.love_tap, -1),
		Happy(1, R.string.emoticon_happy, R.drawable.emoticons_01, R.drawable.emoticonslg_01),
		Jealous(2, R.string.emoticon_jealous, R.drawable.emoticons_02, R.drawable.emoticonslg_02),
		Sorry(3, R.string.emoticon_sorry, R.drawable.emoticons_04, R.drawable.emoticonslg_04),
		Angry(4, R.string.emoticon_angry, R.drawable.emoticons_08, R.drawable.emoticonslg_08),
		Down(5, R.string.emoticon_down, R.drawable.emoticons_03, R.drawable.emoticonslg_03),
		Excited(6, R.string.emoticon_excited, R.drawable.emoticons_05, R.drawable.emoticonslg_05),
		Serious(7, R.string.emoticon_serious, R.drawable.emoticons_09, R.drawable.emoticonslg_09),
		Sad(8, R.string.emoticon_sad, R.drawable.emoticons_07, R.drawable.emoticonslg_07),
		Flirty(9, R.string.emoticon_flirty, R.drawable.emoticons_06, R.drawable.emoticonslg_06),

		//Hearts Collection
		HeartDefault(10, -1, R.drawable.love_tap, -1),
		HeartFolded(11, -1, R.drawable.hearts_1, R.drawable.heartslg_01),
		HeartApple(12, -1, R.drawable.hearts_2, R.drawable.heartslg_02),
		HeartSun(13, -1, R.drawable.hearts_3, R.drawable.heartslg_03),
		HeartOverlapingShapes(14, -1, R.drawable.hearts_4, R.drawable.heartslg_04),
		HeartPixelated(15, -1, R.drawable.hearts_5, R.drawable.heartslg_05),
		HeartShattered(16, -1, R.drawable.hearts_6, R.drawable.heartslg_06),
		HeartMesmer(17, -1, R.drawable.hearts_9, R.drawable.heartslg_09),
		HeartBWTriangles(18, -1, R.drawable.hearts_7, R.drawable.heartslg_07),
		HeartCheckerboard(19, -1, R.drawable.hearts_8, R.drawable.heartslg_08),

		/**
		 * Constants from here to the end use the five-argument constructor and carry a download
		 * url; every constant above this one has a null url.
		 */
		JB_Pizza(20, -1, R.drawable.jb1_sticker, R.drawable.jb1_sticker_lg, "http://stickers.example/jb1_sticker.png"),
		JB_Birds(21, -1, R.drawable.jb2_sticker, R.drawable.jb2_sticker_lg, "http://stickers.example/jb2_sticker.png"),
		JB_Family(22, -1, R.drawable.jb3_sticker, R.drawable.jb3_sticker_lg, "http://stickers.example/jb3_sticker.png"),
		JB_Clown(23, -1, R.drawable.jb4_sticker, R.drawable.jb4_sticker_lg, "http://stickers.example/jb4_sticker.png"),
		JB_Donut(24, -1, R.drawable.jb5_sticker, R.drawable.jb5_sticker_lg, "http://stickers.example/jb5_sticker.png"),
		JB_Egg(25, -1, R.drawable.jb6_sticker, R.drawable.jb6_sticker_lg, "http://stickers.example/jb6_sticker.png"),
		JB_Onion(26, -1, R.drawable.jb7_sticker, R.drawable.jb7_sticker_lg, "http://stickers.example/jb7_sticker.png"),
		JB_Girl(27, -1, R.drawable.jb8_sticker, R.drawable.jb8_sticker_lg, "http://stickers.example/jb8_sticker.png"),
		JB_GreenGuy(28, -1, R.drawable.jb9_sticker, R.drawable.jb9_sticker_lg, "http://stickers.example/jb9_sticker.png"),
		JB_BlueGuy(29, -1, R.drawable.jb10_sticker, R.drawable.jb10_sticker_lg, "http://stickers.example/jb10_sticker.png"),
		JB_YellowGuy(1234030, -1, R.drawable.jb11_sticker, R.drawable.jb11_sticker_lg, "http://stickers.example/jb11_sticker.png"),
		JB_HatGuy(1234031, -1, R.drawable.jb12_sticker, R.drawable.jb12_sticker_lg, "http://stickers.example/jb12_sticker.png"),

		Pablo_Surprise(31, -1, R.drawable.pablo1_sticker, R.drawable.pablo1_sticker_lg, "http://stickers.example/pablo1_sticker.png"),
		Pablo_Facepalm(32, -1, R.drawable.pablo2_sticker, R.drawable.pablo2_sticker_lg, "http://stickers.example/pablo2_sticker.png"),
		Pablo_Vampire(33, -1, R.drawable.pablo3_sticker, R.drawable.pablo3_sticker_lg, "http://stickers.example/pablo3_sticker.png"),
		Pablo_FoodFight(34, -1, R.drawable.pablo4_sticker,  R.drawable.pablo4_sticker_lg, "http://stickers.example/pablo4_sticker.png"),
		Pablo_IceCream(35, -1, R.drawable.pablo5_sticker, R.drawable.pablo5_sticker_lg, "http://stickers.example/pablo5_sticker.png"),
		Pablo_Ramen(36, -1, R.drawable.pablo6_sticker, R.drawable.pablo6_sticker_lg, "http://stickers.example/pablo6_sticker.png"),
		Pablo_Pizza(37, -1, R.drawable.pablo7_sticker, R.drawable.pablo7_sticker_lg, "http://stickers.example/pablo7_sticker.png"),

		Tattly_Hello(101, -1, R.drawable.tt1_sticker,R.drawable.tt1_stickerlg, "http://stickers.example/tt1_sticker.png"),
		Tattly_Map(102, -1, R.drawable.tt2_sticker,R.drawable.tt2_stickerlg, "http://stickers.example/tt2_sticker.png"),
		Tattly_Sunglasses(103, -1, R.drawable.tt3_sticker,R.drawable.tt3_stickerlg, "http://stickers.example/tt3_sticker.png"),
		Tattly_Awesome(104, -1, R.drawable.tt4_sticker,R.drawable.tt4_stickerlg, "http://stickers.example/tt4_sticker.png"),
		Tattly_Hug(105, -1, R.drawable.tt5_sticker,R.drawable.tt5_stickerlg, "http://stickers.example/tt5_sticker.png"),
		Tattly_Party(106, -1, R.drawable.tt6_sticker,R.drawable.tt6_stickerlg, "http://stickers.example/tt6_sticker.png"),
		Tattly_Yay(107, -1, R.drawable.tt7_sticker,R.drawable.tt7_stickerlg, "http://stickers.example/tt7_sticker.png"),
		Tattly_MissYou(108, -1, R.drawable.tt8_sticker,R.drawable.tt8_stickerlg, "http://stickers.example/tt8_sticker.png"),
		Tattly_LoveYou(109, -1, R.drawable.tt9_sticker,R.drawable.tt9_stickerlg, "http://stickers.example/tt9_sticker.png"),

		SL_BEAR(201, -1, R.drawable.sl1_sticker, R.drawable.sl1_sticker_lg, "http://stickers.example/sl1_sticker_lg.png"),
		SL_RED_FLAG(202, -1, R.drawable.sl2_sticker, R.drawable.sl2_sticker_lg, "http://stickers.example/sl2_sticker_lg.png"),
		SL_TENT(203, -1, R.drawable.sl3_sticker, R.drawable.sl3_sticker_lg, "http://stickers.example/sl3_sticker_lg.png"),
		SL_SUN(204, -1, R.drawable.sl4_sticker, R.drawable.sl4_sticker_lg, "http://stickers.example/sl4_sticker_lg.png"),
		SL_MOUNTAINS(205, -1, R.drawable.sl5_sticker,R.drawable.sl5_sticker_lg, "http://stickers.example/sl5_sticker_lg.png"),
		SL_CUP(206, -1, R.drawable.sl6_sticker, R.drawable.sl6_sticker_lg, "http://stickers.example/sl6_sticker_lg.png"),
		SL_BUFFALO(207, -1, R.drawable.sl7_sticker, R.drawable.sl7_sticker_lg, "http://stickers.example/sl7_sticker_lg.png"),
		SL_BLUE_FLAG(208, -1, R.drawable.sl8_sticker, R.drawable.sl8_sticker_lg, "http://stickers.example/sl8_sticker_lg.png"),
		SL_WOODS(209, -1, R.drawable.sl9_sticker, R.drawable.sl9_sticker_lg, "http://stickers.example/sl9_sticker_lg.png"),

		BDR_DANCING(301, -1, R.drawable.br1_sticker, R.drawable.br1_sticker_lg, "http://stickers.example/br1_sticker_lg.png"),
		BDR_SWIMMING(302, -1, R.drawable.br2_sticker, R.drawable.br2_sticker_lg, "http://stickers.example/br2_sticker_lg.png"),
		BDR_BURN(303, -1, R.drawable.br3_sticker, R.drawable.br3_sticker_lg, "http://stickers.example/br3_sticker_lg.png"),
		BDR_PUMPED(304, -1, R.drawable.br4_sticker, R.drawable.br4_sticker_lg, "http://stickers.example/br4_sticker_lg.png"),
		BDR_GOLD(305, -1, R.drawable.br5_sticker, R.drawable.br5_sticker_lg, "http://stickers.example/br5_sticker_lg.png"),
		BDR_HEART(306, -1, R.drawable.br6_sticker,R.drawable.br6_sticker_lg, "http://stickers.example/br6_sticker_lg.png"),
		BDR_POWERUP(307, -1, R.drawable.br7_sticker, R.drawable.br7_sticker_lg, "http://stickers.example/br7_sticker_lg.png"),
		BDR_STRETCH(308, -1, R.drawable.br8_sticker, R.drawable.br8_sticker_lg, "http://stickers.example/br8_sticker_lg.png"),
		BDR_GUNSOUT(309, -1, R.drawable.br9_sticker,R.drawable.br9_sticker_lg, "http://stickers.example/br9_sticker_lg.png"),

		MM_RAINING(401, -1, R.drawable.mm1_sticker, R.drawable.mm1_stickerlg, "http://stickers.example/mm1_stickerlg.png"),
		MM_CLOUD(402, -1, R.drawable.mm2_sticker, R.drawable.mm2_stickerlg, "http://stickers.example/mm2_stickerlg.png"),

		MM_WINTER(403, -1, R.drawable.mm3_sticker, R.drawable.mm3_stickerlg, "http://stickers.example/mm3_stickerlg.png"),
		MM_DRINKS(404, -1, R.drawable.mm4_sticker, R.drawable.mm4_stickerlg, "http://stickers.example/mm4_stickerlg.png"),

		MM_SUNGLASSES(405, -1, R.drawable.mm5_sticker, R.drawable.mm5_stickerlg, "http://stickers.example/mm5_stickerlg.png"),
		MM_BRANCH(406, -1, R.drawable.mm6_sticker, R.drawable.mm6_stickerlg, "http://stickers.example/mm6_stickerlg.png"),
		MM_TOPHAT(407, -1, R.drawable.mm7_sticker, R.drawable.mm7_stickerlg, "http://stickers.example/mm7_stickerlg.png"),
		MM_ICY(408, -1, R.drawable.mm8_sticker, R.drawable.mm8_stickerlg, "http://stickers.example/mm8_stickerlg.png"),
		MM_LIGHTNING(409, -1, R.drawable.mm9_sticker, R.drawable.mm9_stickerlg, "http://stickers.example/mm9_stickerlg.png");

		/**
		 * Assigned by the constructors. downloadUrl stays null for constants built with the
		 * four-argument form.
		 */
		protected int id;
		protected int titleId;
		protected int iconId;
		protected int largeIconId;
		protected String downloadUrl;

		Sticker(int id, int titleId, int iconId, int largeIconId) {
			this.id = id;
			this.titleId = titleId;
			this.iconId = iconId;
			this.largeIconId = largeIconId;
		}
		
		/**
		 * Delegates to the four-argument constructor so the shared fields are assigned in one
		 * place, then adds the url.
		 */
		Sticker(int id, int titleId, int iconId, int largeIconId, String downloadUrl) {
			this(id, titleId, iconId, largeIconId);
			this.downloadUrl = downloadUrl;
		}

		public int getId() {
			return id;
		}

		/**
		 * Returns -1 for every constant except the nine emoticons with ids 1 to 9, so callers must
		 * check for -1 before resolving it as a string resource.
		 */
		public int getTitleId() {
			return titleId;
		}

		public int getIconId() {
			return iconId;
		}

		/**
		 * Falls back to the small icon when no large one was given. For example, HeartDefault has
		 * largeIconId -1 and so returns R.drawable.love_tap, while HeartFolded returns
		 * R.drawable.heartslg_01.
		 */
		public int getLargeIconId() {
			return (largeIconId == -1) ? iconId : largeIconId;
		}

		/**
		 * Null for UnsupportedSticker, the emoticons and the hearts group, since all of them use
		 * the four-argument constructor.
		 */
		public String getDownloadUrl() { return downloadUrl; }
	}

	/**
	 * Null after the no-argument constructor. After parse it is never null, because an unknown id
	 * maps to UnsupportedSticker.
	 */
	protected Sticker mEmoticon;
	/**
	 * Set from the enum by the Sticker constructor but from the payload by parse, so it need not
	 * match mEmoticon's own url.
	 */
	protected String mEmoticonUrl;

	private final static String TAG = StickerMetadata.class.getSimpleName();

	/**
	 * Leaves both fields null, so asJson on such an instance wraps an object with neither key.
	 */
	public StickerMetadata() {

	}
	
	/**
	 * The sticker must not be null, since its url is read at once. For a sticker without a url the
	 * field stays null and asJson leaves the url key out.
	 */
	public StickerMetadata(Sticker emoticon) {
		mEmoticon = emoticon;
		mEmoticonUrl = emoticon.getDownloadUrl();
	}

	/**
	 * Passes the raw string to the inherited constructor; no field of this class is set here
	 * directly.
	 */
	public StickerMetadata(String jsonAsString) {
		super(jsonAsString);
	}

	/**
	 * Writes each key only when it has a value, so a null sticker or a null or empty url leaves
	 * that key out. For example, Happy gives only emoticonId 1, while JB_Pizza gives both keys. If
	 * a JSONException occurs, it is logged and null is returned in place of a payload, so callers
	 * must handle null.
	 */
	@Override
	public JSONObject asJson() {
		JSONObject json = new JSONObject();

		try {
			if (mEmoticon != null) {
				json.put(FIELD_EMOTICON_ID, mEmoticon.getId());
			}
			
			if (!TextUtils.isEmpty(mEmoticonUrl)) {
				json.put(FIELD_EMOTICON_URL, mEmoticonUrl);
			}
			
			// Wrap the json with the metadata type.
			return wrapMetadataType(json);
		} catch (JSONException e) {
			Log.e(TAG, "Could not construct JSON object from content.", e);
		}

		return null;
	}

	@Override
	public String getMetadataType() {
		return METADATA_TYPE;
	}

	/**
	 * The id falls back to the default 0 passed here, which matches no case and yields
	 * UnsupportedSticker rather than null. The url is read on its own, so a payload with an
	 * unrecognised id still keeps whatever url it carried.
	 */
	@Override
	protected void parse(JSONObject json) {
		// Extract the id and match it to the Sticker enumeration
		int emoticonId = JSONUtils.safeGetInt(json, FIELD_EMOTICON_ID, 0);
		mEmoticon = getEmoticonById(emoticonId);
		mEmoticonUrl = JSONUtils.safeGetString(json, FIELD_EMOTICON_URL);
	}

	/**
	 * Null only on an instance that got no sticker from a constructor and was never parsed.
	 */
	public Sticker getEmoticon() {
		return mEmoticon;
	}

	/**
	 * Utility method to map an id to a sticker.
	 *
	 * @param id
	 * 		The id to match against.
	 *
	 * @return The matching sticker or {@link com.brarano.cabin.models.impl.StickerMetadata.Sticker#UnsupportedSticker} if not found.
	 */
	public static Sticker getEmoticonById(int id) {
		// Starting from the fallback means any id without a case, such as 0 or 110, returns
		// UnsupportedSticker. For example, 305 hits its case and returns BDR_GOLD.
		Sticker emoticon = Sticker.UnsupportedSticker;

		// The switch must be kept in step with the enum by hand: a sticker added to the enum but
		// not given a case here parses back as UnsupportedSticker.
		switch (id) {

			// Each case number must equal the id declared on its constant. Otherwise a sticker
			// would be written under one id by asJson and parsed back as a different constant.
			case 1:
				emoticon = Sticker.Happy;
				break;
			case 2:
				emoticon = Sticker.Jealous;
				break;
			case 3:
				emoticon = Sticker.Sorry;
				break;
			case 4:
				emoticon = Sticker.Angry;
				break;
			case 5:
				emoticon = Sticker.Down;
				break;
			case 6:
				emoticon = Sticker.Excited;
				break;
			case 7:
				emoticon = Sticker.Serious;
				break;
			case 8:
				emoticon = Sticker.Sad;
				break;
			case 9:
				emoticon = Sticker.Flirty;
				break;

			case 10:
				emoticon = Sticker.HeartDefault;
				break;

			case 11:
				emoticon = Sticker.HeartFolded;
				break;

			case 12:
				emoticon = Sticker.HeartApple;
				break;

			case 13:
				emoticon = Sticker.HeartSun;
				break;

			case 14:
				emoticon = Sticker.HeartOverlapingShapes;
				break;

			case 15:
				emoticon = Sticker.HeartPixelated;
				break;

			case 16:
				emoticon = Sticker.HeartShattered;
				break;

			case 17:
				emoticon = Sticker.HeartMesmer;
				break;

			case 18:
				emoticon = Sticker.HeartBWTriangles;
				break;

			case 19:
				emoticon = Sticker.HeartCheckerboard;
				break;

			case 20:
				emoticon = Sticker.JB_Pizza;
				break;

			case 21:
				emoticon = Sticker.JB_Birds;
				break;

			case 22:
				emoticon = Sticker.JB_Family;
				break;

			case 23:
				emoticon = Sticker.JB_Clown;
				break;

			case 24:
				emoticon = Sticker.JB_Donut;
				break;

			case 25:
				emoticon = Sticker.JB_Egg;
				break;

			case 26:
				emoticon = Sticker.JB_Onion;
				break;

			case 27:
				emoticon = Sticker.JB_Girl;
				break;

			case 28:
				emoticon = Sticker.JB_GreenGuy;
				break;

			case 29:
				emoticon = Sticker.JB_BlueGuy;
				break;

			// Matched by the exact ids declared on these two constants, not by their place in the
			// JB group.
			case 1234030:
				emoticon = Sticker.JB_YellowGuy;
				break;

			case 1234031:
				emoticon = Sticker.JB_HatGuy;
				break;

			case 31:
				emoticon = Sticker.Pablo_Surprise;
				break;

			case 32:
				emoticon = Sticker.Pablo_Facepalm;
				break;

			case 33:
				emoticon = Sticker.Pablo_Vampire;
				break;

			case 34:
				emoticon = Sticker.Pablo_FoodFight;
				break;

			case 35:
				emoticon = Sticker.Pablo_IceCream;
				break;

			case 36:
				emoticon = Sticker.Pablo_Ramen;
				break;

			case 37:
				emoticon = Sticker.Pablo_Pizza;
				break;

			case 101:
				emoticon = Sticker.Tattly_Hello;
				break;

			case 102:
				emoticon = Sticker.Tattly_Map;
				break;

			case 103:
				emoticon = Sticker.Tattly_Sunglasses;
				break;

			case 104:
				emoticon = Sticker.Tattly_Awesome;
				break;

			case 105:
				emoticon = Sticker.Tattly_Hug;
				break;

			case 106:
				emoticon = Sticker.Tattly_Party;
				break;

			case 107:
				emoticon = Sticker.Tattly_Yay;
				break;

			case 108:
				emoticon = Sticker.Tattly_MissYou;
				break;

			case 109:
				emoticon = Sticker.Tattly_LoveYou;
				break;

			case 201:
				emoticon = Sticker.SL_BEAR;
				break;

			case 202:
				emoticon = Sticker.SL_RED_FLAG;
				break;

			case 203:
				emoticon = Sticker.SL_TENT;
				break;

			case 204:
				emoticon = Sticker.SL_SUN;
				break;

			case 205:
				emoticon = Sticker.SL_MOUNTAINS;
				break;

			case 206:
				emoticon = Sticker.SL_CUP;
				break;

			case 207:
				emoticon = Sticker.SL_BUFFALO;
				break;

			case 208:
				emoticon = Sticker.SL_BLUE_FLAG;
				break;

			case 209:
				emoticon = Sticker.SL_WOODS;
				break;

			case 301:
				emoticon = Sticker.BDR_DANCING;
				break;

			case 302:
				emoticon = Sticker.BDR_SWIMMING;
				break;

			case 303:
				emoticon = Sticker.BDR_BURN;
				break;

			case 304:
				emoticon = Sticker.BDR_PUMPED;
				break;

			case 305:
				emoticon = Sticker.BDR_GOLD;
				break;

			case 306:
				emoticon = Sticker.BDR_HEART;
				break;

			case 307:
				emoticon = Sticker.BDR_POWERUP;
				break;

			case 308:
				emoticon = Sticker.BDR_STRETCH;
				break;

			case 309:
				emoticon = Sticker.BDR_GUNSOUT;
				break;

			case 401:
				emoticon = Sticker.MM_RAINING;
				break;

			case 402:
				emoticon = Sticker.MM_CLOUD;
				break;

			case 403:
				emoticon = Sticker.MM_WINTER;
				break;

			case 404:
				emoticon = Sticker.MM_DRINKS;
				break;

			case 405:
				emoticon = Sticker.MM_SUNGLASSES;
				break;

			case 406:
				emoticon = Sticker.MM_BRANCH;
				break;

			case 407:
				emoticon = Sticker.MM_TOPHAT;
				break;

			case 408:
				emoticon = Sticker.MM_ICY;
				break;

			case 409:
				emoticon = Sticker.MM_LIGHTNING;
				break;
			// Unrecognised ids keep the UnsupportedSticker assigned before the switch.
			default:
				break;
		}

		return emoticon;
	}
	
	/**
	 * For an instance built from a Sticker this equals that sticker's url; for a parsed one it is
	 * whatever the payload's url key held.
	 */
	public String getDownloadUrl() {
		return mEmoticonUrl;
	}
	
	
}
