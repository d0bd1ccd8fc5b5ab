/*
 * Wraps one sticker so it can be passed where an ExtensibleEmoticon is expected, as in the grid's
 * submit callback.
 */
package com.brarano.cabin.emoticons;

import com.brarano.api.v1.model.ExtensibleEmoticon;
import com.brarano.cabin.models.impl.StickerMetadata;

public class EmoticonHolder implements ExtensibleEmoticon {

	@SuppressWarnings("unused")
	private static final String TAG = EmoticonHolder.class.getSimpleName();
	/**
	 * Set once in the constructor; may be null if the caller passes null.
	 */
	protected StickerMetadata.Sticker mEmoticon;

	public EmoticonHolder(StickerMetadata.Sticker emoticon) {
		mEmoticon = emoticon;
	}

	/**
	 * @return the sticker held by this holder
	 */
	public StickerMetadata.Sticker getEmoticon() {
		return mEmoticon;
	}

}
