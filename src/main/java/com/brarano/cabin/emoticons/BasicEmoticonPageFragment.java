/*
 * A fragment page that shows a grid of stickers. Tapping one sends it to the hosting activity for
 * a card, then closes the parent dialog. The sticker list travels through the arguments bundle as
 * the stickers' string forms. newInstance writes them, onCreate turns them back into stickers with
 * StickerSetDetails.hydrateIcons, and onCreateView builds the grid from that list. Subclasses can
 * inflate their own layout, then call populateGrid and override the two boolean hooks that are
 * passed to the grid adapter.
 */
package com.brarano.cabin.emoticons;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicEmoticonPageFragment extends CabinFragment {

    private static final String TAG = BasicEmoticonPageFragment.class.getSimpleName();

    /**
     * Bundle key for the sticker strings; it is absent when newInstance got a null or empty list.
     */
    protected static final String BUNDLE_EMOTICON_LIST = "EmoticonList";
    protected AddEmoticonDialogFragment.EmoticonAdapter mGridAdapter;
    protected GridView mGridView;
    protected List<StickerMetadata.Sticker> mIconList;

    public static BasicEmoticonPageFragment newInstance(String cardId, List<StickerMetadata.Sticker> iconList) {
        BasicEmoticonPageFragment fragment = new BasicEmoticonPageFragment();

        Bundle arguments = new Bundle();
        // A null or empty list leaves the key out, so onCreate keeps an empty grid list.
        if (iconList != null && !iconList.isEmpty()) {
            ArrayList<String> iconListAsString = new ArrayList<>();
            for (StickerMetadata.Sticker icon : iconList) {
                // Stored as text and parsed back in hydrateIcons with Sticker.valueOf, so the
                // string form has to match a constant name.
                iconListAsString.add(icon.toString());
            }
            arguments.putStringArrayList(BUNDLE_EMOTICON_LIST, iconListAsString);
        }
        // The card id is stored even when null; the click handler then sends nothing.
        arguments.putString("CardId", cardId);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always non-null, so the adapter built in populateGrid gets a list even without
        // arguments.
        mIconList = new ArrayList<>();
        if (getArguments() != null && getArguments().containsKey(BUNDLE_EMOTICON_LIST)) {
            // Strings that fail to parse, and UnsupportedSticker, are dropped during hydration.
            mIconList.addAll(StickerSetPageFragment.StickerSetDetails.hydrateIcons(getArguments().getStringArrayList(BUNDLE_EMOTICON_LIST)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoticon_page, container, false);

        populateGrid(view);
        return view;
    }

    /**
     * Needs mIconList from onCreate. It also assigns mGridAdapter, which StickerSetPageFragment
     * uses right after calling this.
     */
    protected void populateGrid(View view) {
        mGridView = (GridView) view.findViewById(R.id.emoticon_grid);
        mGridAdapter = new AddEmoticonDialogFragment.EmoticonAdapter(getActivity(), mIconList, shouldFillEmoticonSpace(), shouldRemoveEmoticonPadding());
        mGridView.setAdapter(mGridAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from the adapter at the clicked position, not from mIconList.
                StickerMetadata.Sticker icon = (StickerMetadata.Sticker) mGridView.getAdapter().getItem(position);
                String cardId = getArguments().getString("CardId");
                // Sends only when the activity implements OnSubmitEmoticonListener and a card id
                // is present. Whether or not it sends, the parent fragment, which must be a
                // DialogFragment, is dismissed afterwards.
                if (icon != null
                        && getActivity() instanceof AddEmoticonDialogFragment.OnSubmitEmoticonListener
                        && !TextUtils.isEmpty(cardId)) {
                    ((AddEmoticonDialogFragment.OnSubmitEmoticonListener) getActivity()).onSubmitEmoticon(cardId,
                            new EmoticonHolder(icon));
                    // Both analytics events are recorded only after a sticker was actually
                    // submitted.
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("StickerType", icon.toString());
                    FlurryAgent.logEvent("ChatDialog_SendSticker", parameters);
                    AnalyticsHelper.sendEvent(getActivity(), "chat",
                            "button_pressed", "emoticon" + icon.getIconId(), null);
                }
                ((DialogFragment) getParentFragment()).dismiss();
            }
        });
    }

    /**
     * Adapter hook; false here, and the sticker set page returns true.
     */
    protected boolean shouldFillEmoticonSpace() {
        return false;
    }

    protected boolean shouldRemoveEmoticonPadding() {
        return false;
    }
}
