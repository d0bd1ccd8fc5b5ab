/*
 * Renders a fallback card for card types the app cannot display, urging the user to update the
 * app. It builds an intent for the app's own store listing and hides the store prompt and graphic
 * when nothing on the device can open it. A click on the graphic checks again before launching the
 * intent.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.cabin.R;

import java.util.List;

public class UnsupportedCardDecorator extends AbstractCardViewDecorator {
	private static final String TAG = UnsupportedCardDecorator.class.getSimpleName();

    protected View mCardView;
    protected TextView mBigType;
    protected TextView mSmallType;
    /**
     * Built in doPopulateView and read by the click listener, so it must exist before any click.
     */
    protected Intent mRateIntent;
    protected View mGooglePlayGraphic;

    @Override
    protected void initializeLayout(Context context, ViewGroup parent) {
        mCardView = LayoutInflater.from(context).inflate(R.layout.card_layout_unsupported, parent);
        mBigType = (TextView) mCardView.findViewById(R.id.bigtype);
        mSmallType = (TextView) mCardView.findViewById(R.id.smalltype);
        mGooglePlayGraphic = mCardView.findViewById(R.id.google_play_logo);
    }

    @Override
    protected View doPopulateView(final Context context) {
        mBigType.setText(Html.fromHtml(context.getString(R.string.autogen_unknown)));

        // The listing is keyed by this app's package name, so it opens this app's page in
        // whichever store handles market URIs.
        mRateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NO_HISTORY keeps the store screen off the back stack, and CLEAR_WHEN_TASK_RESET drops it
        // when the task is reset from the launcher.
        mRateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(mRateIntent, 0);
        // With no handler, both the small explanatory text and the graphic are hidden, so only the
        // big message remains.
        if(list == null || list.isEmpty()) {
            mSmallType.setVisibility(View.GONE);
            mGooglePlayGraphic.setVisibility(View.GONE);
        }

        mGooglePlayGraphic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolution is repeated at click time, since a store app could be removed after
                // the card was populated; a toast replaces the launch in that case.
                if(mRateIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(mRateIntent);
                } else {
                    Toast.makeText(context, R.string.no_activity_for_store, Toast.LENGTH_LONG).show();
                }

            }
        });

        return mCardView;
    }

    @Override
    public boolean shouldShowReplyBar() {
        return false;
    }
}
