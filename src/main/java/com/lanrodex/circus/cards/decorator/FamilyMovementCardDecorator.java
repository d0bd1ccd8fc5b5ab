/*
 * Renders a family movement summary: one row per known person, sorted by total distance with the
 * largest first, plus an info dialog and a date range. The rows kept in mRows are shared by three
 * methods. doPopulateView rebuilds them, onVisible hides them and then reveals them one by one
 * from an AsyncTask, and onHidden hides them again. onVisible animates only the rows from the last
 * populate, so doPopulateView must run first. If it has not, the task gets a null list and reveals
 * nothing.
 */
package com.lanrodex.circus.cards.decorator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.FamilyMovementMetadata;
import com.lanrodex.circus.profile.ProfileImageLoadingListener;
import com.lanrodex.circus.utils.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FamilyMovementCardDecorator extends AbstractCardViewDecorator {
    private static final String TAG = FamilyMovementCardDecorator.class
	    .getSimpleName();
    /**
     * For March 5 on a Tuesday, this formats as "Tue, 3.5". One static instance is shared by every
     * card.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat TITLE_DATE_FORMAT = new SimpleDateFormat(
	    "EEE, M.d");

    protected View mCardView;
    protected View mInfoButton;

    /**
     * Milliseconds between row reveals, so four rows take about one second to appear.
     */
    protected static final int ANIMATION_DELAY = 250;

    protected LinearLayout mPersonTravelStatsLayout;
    /**
     * Rows added by the last populate. The next populate removes them from the layout so that rows
     * don't pile up.
     */
    protected List<RelativeLayout> mRows;

    @Override
    protected void initializeLayout(Context context, ViewGroup container) {

	// Because the container is the root, inflate returns the container, and later lookups search
	// within it.
	mCardView = LayoutInflater.from(context).inflate(
		R.layout.card_layout_family_movement, container);

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected View doPopulateView(final Context context) {
	String additionalMetadata = CursorUtils.safeGetString(mCursor,
		"additionalMetadata");

	FamilyMovementMetadata meta = null;
	if (!TextUtils.isEmpty(additionalMetadata)) {
	    // The cast requires the parsed metadata to be a FamilyMovementMetadata; any other type
	    // throws ClassCastException.
	    meta = (FamilyMovementMetadata) ModelFactory.INSTANCE
		    .parseMetadata(additionalMetadata);
	}
	// Without metadata the view is returned with nothing filled in.
	if (meta == null) {
	    return mCardView;
	}

	mInfoButton = mCardView.findViewById(R.id.family_movement_about);

	mInfoButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		new AlertDialog.Builder(context)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, null)
			.setTitle(R.string.autogen_family_movement_info_title)
			.setMessage(R.string.autogen_family_movement_info_content)
			.show();
	    }
	});

	mPersonTravelStatsLayout = (LinearLayout) mCardView
		.findViewById(R.id.frame);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    // The layout transition is cleared so that adding and removing rows does not animate.
	    // onVisible drives the reveal itself.
	    mPersonTravelStatsLayout.setLayoutTransition(null);
	}
	if (mPersonTravelStatsLayout != null) {
	    if (mRows != null) {
		for (RelativeLayout oldRow : mRows) {
		    mPersonTravelStatsLayout.removeView(oldRow);
		}
	    }
	    mRows = new ArrayList<RelativeLayout>();
	    // One builder is reused for every row. Each row's distances are set on it just before
	    // createConfiguredView.
	    PersonTravelStatsViewBuilder ptsvb = new PersonTravelStatsViewBuilder(
		    context, R.layout.card_family_movement_row)
		    .inflateWith(LayoutInflater.from(context)).container(
			    mPersonTravelStatsLayout);
	    meta.getAverageTotalDistanceOfGroup(FamilyMovementMetadata.MovementUnit.Miles);
	    List<FamilyMovementMetadata.PersonMovementData> dataSet = meta.getData();
	    // The sort works in place on the metadata's list and puts the largest distance first. For
	    // example, lhs 3.2 and rhs 5.0 give 1.8, which maps to 1, so rhs comes first. Mapping the
	    // sign keeps a difference like 0.4 from truncating to 0.
	    Collections.sort(dataSet,
		    new Comparator<FamilyMovementMetadata.PersonMovementData>() {
			@Override
			public int compare(final FamilyMovementMetadata.PersonMovementData lhs,
				final FamilyMovementMetadata.PersonMovementData rhs) {
			    double value = rhs.getTotalDistance(null) - lhs.getTotalDistance(null);
			    return value == 0 ? 0 : (value < 0 ? -1 : 1);
			}

		    });
	    for (FamilyMovementMetadata.PersonMovementData data : dataSet) {
		// A person with no matching user is logged and skipped, so there can be fewer rows than
		// entries in the data.
		CircusUser user = CircusService.INSTANCE.getUserFromId(context,
			data.getPerson());
		if (user == null) {
		    Log.w(TAG,
			    "Encountered data for user that doesn't exist: "
				    + data.getPerson());
		    continue;
		}
		ptsvb.averageDistance(
			(float) data
				.getAverageDistance(FamilyMovementMetadata.MovementUnit.Miles))
			.curDistance(
				(float) data
					.getTotalDistance(FamilyMovementMetadata.MovementUnit.Miles));
		RelativeLayout rowLayout = ptsvb.createConfiguredView();
		// Loads the user's profile photo asynchronously into the photo view that the builder
		// exposes after creating this row.
		ImageLoader.getInstance().displayImage(user.getProfilePhotoUri().toString(), ptsvb.getProfilePhotoView(), new ProfileImageLoadingListener(context, user.getEmail(), false));
		mRows.add(rowLayout);
		// Rows start hidden while the card is not visible, and onVisible reveals them later.
		rowLayout
			.setVisibility(mViewInfo.isVisible ? View.VISIBLE
				: View.INVISIBLE);
		mPersonTravelStatsLayout.addView(rowLayout);
	    }
	}

	TextView dates = (TextView) mCardView.findViewById(R.id.dates);
	// The end date is the start time plus the length, both on the millisecond scale that new Date
	// expects.
	dates.setText(context.getString(R.string.autogen_family_movement_dates,
		TITLE_DATE_FORMAT.format(new Date(meta.getStartTime())),
		TITLE_DATE_FORMAT.format(new Date(meta.getStartTime()
			+ meta.getLength()))));

	return mCardView;
    }

    @Override
    public void onVisible() {

	// onPreExecute runs on the UI thread: it hides every row and prepares the layout animation.
	// doInBackground publishes each row and then sleeps. onProgressUpdate, back on the UI thread,
	// makes each published row visible.
	new AsyncTask<List<RelativeLayout>, View, Void>() {

	    @Override
	    protected void onPreExecute() {
		super.onPreExecute();
		if (mRows != null) {
		    for (RelativeLayout row : mRows) {
			row.setVisibility(View.INVISIBLE);
		    }
		}

		// The context is held through a reference whose get can return null. In that case the
		// animation prep is skipped, but the rows are still revealed.
		Context c = mContextRef.get();
		if (c != null) {
		    PersonTravelStatsViewBuilder.prepLayoutAnimation(c,
			    mPersonTravelStatsLayout);
		}
	    }

	    @Override
	    protected Void doInBackground(List<RelativeLayout>... rowsList) {
		if (rowsList != null && rowsList.length >= 0) {
		    List<RelativeLayout> rowlist = rowsList[0];
		    if (rowlist != null) {
			// reveal the rows one after another
			for (RelativeLayout row : rowlist) {
			    publishProgress(row);
			    try {
				// An interrupt only cuts the pause short; the reveal carries on with the next row.
				Thread.sleep(ANIMATION_DELAY);
			    } catch (InterruptedException e) {
				// pass
			    }
			}
		    }
		}
		return null;
	    }

	    @Override
	    protected void onProgressUpdate(View... values) {
		if (values != null) {
		    View row = values[0];
		    if (row != null) {
			row.setVisibility(View.VISIBLE);
		    }
		}
	    }

	}.execute(mRows);
    }

    @Override
    public void onHidden() {
	// Scrolls the comment list back to the top and hides the rows, so the next onVisible reveals
	// them again from an empty state.
	mViewInfo.commentList.setSelectionFromTop(0, 0);
	if (mRows != null) {
	    for (RelativeLayout row : mRows) {
		row.setVisibility(View.INVISIBLE);
	    }
	}
    }

    @Override
    public boolean shouldShowReplyBar() {
	return false;
    }
}
