/*
 * A sticker page for one sticker set. Besides the parent's grid, it shows the artist's name, a
 * website link and, when flagged, a buy-now button. newInstance flattens a StickerSetDetails into
 * the arguments bundle and writes the title, row height, padding and buy flags only when they
 * differ from their defaults. onCreateView reads them back, wires the link clicks, calls
 * populateGrid, then applies the row height to the adapter it created. StickerSetDetails is a
 * holder whose row height, title, padding and buy setters return itself for chaining; its
 * hydrateIcons turns stored sticker strings back into stickers.
 */
package com.brarano.cabin.emoticons;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.brarano.cabin.utils.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

public class StickerSetPageFragment extends BasicEmoticonPageFragment {

    private static final String TAG = StickerSetPageFragment.class.getSimpleName();

    /**
     * Optional keys are written only when set; readers fall back through a null getString, a false
     * getBoolean default or a containsKey check.
     */
    protected static final String ARGUMENT_ARTIST = "ArgumentArtist";
    protected static final String ARGUMENT_ARTIST_WEBISTE = "ArgumentArtistWebsite";
    protected static final String ARGUMENT_WEBSITE_TITLE = "ArgumentWebsiteTitle";
    protected static final String ARGUMENT_ROW_HEIGHT = "ArgumentRowHeight";
    protected static final String ARGUMENT_STICKERS_INCLUDE_PADDING = "ArgumentStickersIncludePadding";
    protected static final String ARGUMENT_SHOW_BUY_NOW = "ArgumentCanBuyNow";

    protected TextView mStickerArtist;
    protected TextView mStickerArtistWebsite;
    protected View mBuyNow;

    public static StickerSetPageFragment newInstance(String cardId, StickerSetDetails details) {
        StickerSetPageFragment fragment = new StickerSetPageFragment();

        Bundle args = new Bundle();

        // Stored even when details is null; the parent's click handler checks it before sending.
        args.putString("CardId", cardId);
        if (details != null) {
            args.putString(ARGUMENT_ARTIST, details.getArtist());
            args.putString(ARGUMENT_ARTIST_WEBISTE, details.getArtistWebsite());
            // Always a list, possibly empty, so the parent's onCreate finds this key whenever
            // details was given.
            args.putStringArrayList(BUNDLE_EMOTICON_LIST, details.getIconListAsStringArray());

            if (!TextUtils.isEmpty(details.getWebsiteTitle())) {
                args.putString(ARGUMENT_WEBSITE_TITLE, details.getWebsiteTitle());
            }

            // A height equal to DEFAULT_ROW_HEIGHT (-1) is omitted, and onCreateView then leaves
            // the adapter's measured height alone.
            if (details.getRowHeight() != StickerSetDetails.DEFAULT_ROW_HEIGHT) {
                args.putInt(ARGUMENT_ROW_HEIGHT, details.getRowHeight());
            }

            if (details.isIconsIncludePadding()) {
                args.putBoolean(ARGUMENT_STICKERS_INCLUDE_PADDING, true);
            }

            if (details.isCanBuy()) {
                args.putBoolean(ARGUMENT_SHOW_BUY_NOW, true);
            }
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_set, container, false);

        mStickerArtist = (TextView) view.findViewById(R.id.sticker_artist_name);
        mStickerArtistWebsite = (TextView) view.findViewById(R.id.sticker_artist_website);
        // Opens the URL kept in this view's tag, which is set below only for a non-empty website;
        // without a tag the click does nothing.
        mStickerArtistWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof String && getActivity() != null) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse((String) v.getTag())));
                    AnalyticsHelper.sendEvent(getActivity(), "chat", "button_pressed",
                            "view_website", null);
                }
            }
        });

        mBuyNow = view.findViewById(R.id.buy_now);

        if (getArguments() != null) {
            mStickerArtist.setText(getArguments().getString(ARGUMENT_ARTIST));
            final String website = getArguments().getString(ARGUMENT_ARTIST_WEBISTE);
            String websiteTitle = getArguments().getString(ARGUMENT_WEBSITE_TITLE);
            String websiteUrl = null;
            // A title, when given, replaces the raw website as the link text; the target URL still
            // comes from the website.
            if (!TextUtils.isEmpty(websiteTitle)) {
                mStickerArtistWebsite.setText(websiteTitle);
            } else {
                mStickerArtistWebsite.setText(website);
            }

            if (!TextUtils.isEmpty(website)) {
                if (!website.startsWith("http")) {
                    websiteUrl = "http://" + website;
                } else {
                    websiteUrl = website;
                }

                mStickerArtistWebsite.setTag(websiteUrl);
            }

            // final copy so that the listener below can use it
            final String finalWebsiteUrl = websiteUrl;
            // Shared by the artist name and the buy-now button, so both open the same artist
            // website; with no website both do nothing.
            View.OnClickListener handleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && finalWebsiteUrl != null) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalWebsiteUrl)));
                        AnalyticsHelper.sendEvent(getActivity(), "chat", "button_pressed",
                                "view_website", null);
                    }
                }
            };

            mStickerArtist.setOnClickListener(handleClick);

            // The button is made visible and given a click handler only when the buy flag was set.
            if (getArguments().getBoolean(ARGUMENT_SHOW_BUY_NOW, false)) {
                mBuyNow.setVisibility(View.VISIBLE);
                mBuyNow.setOnClickListener(handleClick);
            }
        }

        // Runs after the arguments are read and must come before the row-height step, because it
        // creates mGridAdapter.
        populateGrid(view);

        // Present only when newInstance got a non-default row height.
        if (getArguments().containsKey(ARGUMENT_ROW_HEIGHT)) {
            mGridAdapter.setMeasuredHeight(getArguments().getInt(ARGUMENT_ROW_HEIGHT));
        }

        return view;
    }

    @Override
    protected boolean shouldFillEmoticonSpace() {
        // Sticker set pages always ask the adapter to fill the emoticon space.
        return true;
    }

    @Override
    protected boolean shouldRemoveEmoticonPadding() {
        // True only when the details said the icons include padding. Reads the arguments, so it
        // needs setArguments to have run, which newInstance does.
        return getArguments().getBoolean(ARGUMENT_STICKERS_INCLUDE_PADDING, false);
    }

    /**
     * Describes one sticker set before newInstance flattens it into arguments. The row height
     * starts at DEFAULT_ROW_HEIGHT and both flags start false.
     */
    public static class StickerSetDetails {

        /**
         * Marks that no custom row height was set; newInstance skips writing it.
         */
        protected static final int DEFAULT_ROW_HEIGHT = -1;

        protected String mArtist;
        protected String mArtistWebsite;
        protected List<StickerMetadata.Sticker> mIconList;
        protected String mWebsiteTitle;
        protected int mRowHeight;
        protected boolean mIconsIncludePadding;
        protected boolean mCanBuy;

        public StickerSetDetails(String artist, String artistWebsite, List<StickerMetadata.Sticker> iconList) {
            mArtist = artist;
            mArtistWebsite = artistWebsite;
            mRowHeight = DEFAULT_ROW_HEIGHT;
            mIconList = iconList;
        }

        public String getArtist() {
            return mArtist;
        }

        public String getArtistWebsite() {
            return mArtistWebsite;
        }

        public List<StickerMetadata.Sticker> getIconList() {
            return mIconList;
        }

        /**
         * Returns a new list each call, empty rather than null when there are no icons, so it can
         * always be put into a Bundle.
         */
        public ArrayList<String> getIconListAsStringArray() {
            ArrayList<String> iconListAsString = new ArrayList<>();

            if (mIconList != null && !mIconList.isEmpty()) {
                for (StickerMetadata.Sticker icon : mIconList) {
                    iconListAsString.add(icon.toString());
                }
            }
            return iconListAsString;
        }

        /**
         * Parses each string with valueOf and keeps the input order. Strings that throw are logged
         * and skipped, and UnsupportedSticker is filtered out, so only supported stickers remain.
         * For example, ["HeartDefault", "NotASticker"] gives [HeartDefault].
         */
        public static List<StickerMetadata.Sticker> hydrateIcons(ArrayList<String> icons) {
            List<StickerMetadata.Sticker> emoticons = new ArrayList<>();
            for (String iconEnum : icons) {
                StickerMetadata.Sticker icon = StickerMetadata.Sticker.UnsupportedSticker;
                try {
                    icon = StickerMetadata.Sticker.valueOf(iconEnum);
                } catch (Exception e) {
                    Log.w(TAG, "Could not parse emoticon: " + iconEnum, e);
                    continue;
                }

                if (icon != StickerMetadata.Sticker.UnsupportedSticker) {
                    emoticons.add(icon);
                }
            }
            return emoticons;
        }

        public String getWebsiteTitle() {
            return mWebsiteTitle;
        }

        public int getRowHeight() {
            return mRowHeight;
        }

        public void setArtist(String artist) {
            mArtist = artist;
        }

        /**
         * Returns this for chaining, as in new StickerSetDetails(artist, site,
         * icons).setRowHeight(h).setCanBuy(true).
         */
        public StickerSetDetails setRowHeight(int rowHeight) {
            this.mRowHeight = rowHeight;
            return this;
        }

        public StickerSetDetails setWebsiteTitle(String title) {
            this.mWebsiteTitle = title;
            return this;
        }

        public boolean isIconsIncludePadding() {
            return mIconsIncludePadding;
        }

        /**
         * Read by the page as whether to remove emoticon padding in the adapter.
         */
        public StickerSetDetails setIconsIncludePadding(boolean iconsIncludePadding) {
            this.mIconsIncludePadding = iconsIncludePadding;
            return this;
        }

        public boolean isCanBuy() {
            return mCanBuy;
        }

        /**
         * When true, newInstance stores the flag that shows the buy-now button.
         */
        public StickerSetDetails setCanBuy(boolean canBuy) {
            mCanBuy = canBuy;
            return this;
        }
    }
}
