/*
 * Lets the user pick a point on a Google map and name it, then returns the coordinates and name to
 * the calling screen as an activity result. The search field suggests matches from the platform
 * Geocoder plus the user's notable locations, which a CursorLoader reads from the content
 * provider. Picking a suggestion moves the map camera, and the chosen point is the map's visual
 * center, read from the map projection when Done is pressed. A collapsible label section lets the
 * user edit the name, moving text between the search field and the label field with slide
 * animations. If no name exists at Done, a dialog asks for one and onSave re-enters onDoneClick.
 */
package com.brarano.cabin.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.location.CurrentLocationHelper;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.tasks.listview.AnimationListenerAdapter;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the loader callback for notable locations, the click listener for search suggestions,
 * and the save listener for the label dialog.
 */
public class ChooseLocationActivity extends CabinFragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, LabelLocationDialogFragment.OnSaveLocationLabelListener {
    public static final String TAG = ChooseLocationActivity.class.getSimpleName();
    public static final String EXTRA_LATITUDE = "ExtraLatitude";
    public static final String EXTRA_LONGITUDE = "ExtraLongitude";
    public static final String EXTRA_LOCATION_NAME = "ExtraLocationName";
    /**
     * Set to true in the result only when the chosen point is less than 50 meters from the
     * device's current map location.
     */
    public static final String EXTRA_RESET_LOCATION = "ExtraExitFirst";
    /**
     * Fixed zoom used by animateToLocation for every camera move, whether it starts from the
     * intent, the device location or a picked suggestion.
     */
    private static final float ZOOM_LEVEL = 13f;
    private AutoCompleteTextView mLocationTextView;
    protected FusedLocationProviderApi mFusedLocationClient;
    /**
     * Caps Geocoder results per query only; matching notable locations are added on top, so a
     * suggestion list can hold more than five entries.
     */
    private static final int MAX_RESULTS = 5;
    private static final int LOADER_LAST_LOCATION = 0;
    private static final int LOADER_NOTABLE_LOCATIONS = 1;
    private GoogleMap mMap;
    protected static final int SEARCH_RESULTS_BOUNDING_DISTANCE = 100000;
    public static final int MSG_MOVE_MAP_TO_USER_LOCATION = 0;
    public static final int MSG_SEARCH_FOR_LOCATION = 1;
    /**
     * Set only by onSave from the label dialog; when non-null, onDoneClick uses it instead of the
     * search text.
     */
    protected String mNewLocationLabel;
    protected ViewGroup mMapLocationLabelSection;
    protected EditText mMapLocationLabel;
    protected Button mSaveMapLocationLabel;
    /**
     * Lets show and hide act only on a real state change, so repeated text edits do not reset the
     * section's layout or button state.
     */
    protected boolean mIsMapLocationLabelExpanded = false;
    /**
     * 300 ms, scaled by the debug multiplier from Constants; used for both the slide-down and
     * slide-up of the label field.
     */
    protected static final int MAP_LOCATION_FIELD_ANIMATION_DURATION = 300 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;
    /**
     * When null, onCreateLoader returns no loader, so no notable locations are offered as
     * suggestions.
     */
    protected CircusUser mCurrentUser;

    private View mClearButton;
    protected ImageView mClearButtonImage;
    private AddressAdapter mAdapter;


    /**
     * Wires up the search field, the clear button and the label section first, then sets up the
     * map, the initial camera position and the notable-locations loader; the search TextWatcher is
     * added last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);

        mLocationTextView = (AutoCompleteTextView) findViewById(R.id.location_search_text_view);
        mLocationTextView.setOnItemClickListener(this);
        mAdapter = new AddressAdapter(this);
        mLocationTextView.setAdapter(mAdapter);

        mClearButton = findViewById(R.id.delete_button_container);
        // Starts hidden; the search field's TextWatcher shows it on the first text change.
        mClearButton.setVisibility(View.GONE);
        mClearButtonImage = (ImageView) findViewById(R.id.delete_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the search TextWatcher, which expands the label section
                // and shows this button again, so the two hide calls below must come after it to
                // undo that.
                mLocationTextView.setText(null);
                mClearButton.setVisibility(View.GONE);
                hideMapLabelLocationSection();
                FlurryAgent.logEvent("Tasks_ClearLocationSearch");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                        "button_pressed",
                        "clear_search_input", null);
            }
        });
        mMapLocationLabelSection = (ViewGroup) findViewById(R.id.label_map_location);

        mMapLocationLabel = (EditText) findViewById(R.id.location_name);
        // The hint is the main hint string followed by an optional tag, styled from the end of the
        // first string to the end of the hint: half size and grey.
        SpannableStringBuilder hintBuilder = new SpannableStringBuilder(getString(R.string.task_label_location_hint));
        int startOptionalLocation = hintBuilder.length();
        hintBuilder.append(getString(R.string.task_label_location_optional_tag));
        hintBuilder.setSpan(new RelativeSizeSpan(0.5f), startOptionalLocation, hintBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        hintBuilder.setSpan(new ForegroundColorSpan(0xFF6d6e71), startOptionalLocation, hintBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mMapLocationLabel.setHint(hintBuilder);
        mMapLocationLabel.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only enables the button once the label has text; nothing in this watcher
                // disables it.
                if (s.length() > 0) {
                    mSaveMapLocationLabel.setEnabled(true);
                }
            }
        });

        // Makes the field visible at the start so the slide can be seen, then at the end gives it
        // focus, opens the keyboard and changes the button to Save.
        Animation.AnimationListener slideDownListener = new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set the edit text to visible
                mMapLocationLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMapLocationLabel.requestFocus();
                mSaveMapLocationLabel.setText(getString(R.string.save));
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mMapLocationLabel, 0);
            }
        };

        // Hides the field, closes the keyboard and changes the button back to Edit once the field
        // has slid out.
        Animation.AnimationListener slideUpListener = new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mMapLocationLabel.setVisibility(View.INVISIBLE);
                InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMapLocationLabel.getWindowToken(), 0);
                mSaveMapLocationLabel.setText(getString(R.string.edit));
            }
        };

        // Assigned after the watchers above refer to it; they only run on later text changes, when
        // this field is already set.
        mSaveMapLocationLabel = (Button) findViewById(R.id.save_location_label);
        mSaveMapLocationLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button toggles between two modes: with search text and a hidden label field
                // it opens the field for editing; with a visible, non-empty label it saves the
                // label back. In any other case a press does nothing.
                if (!TextUtils.isEmpty(mLocationTextView.getText()) && mMapLocationLabel.getVisibility() != View.VISIBLE) {
                    // Copy the text to the map label
                    mMapLocationLabel.setText(mLocationTextView.getText());

                    // Slide the label field down into view
                    TranslateAnimation slideDown = new TranslateAnimation(0,0,-1 * mMapLocationLabel.getMeasuredHeight(),0);
                    slideDown.setInterpolator(new AccelerateInterpolator());
                    slideDown.setDuration(MAP_LOCATION_FIELD_ANIMATION_DURATION);

                    // Show the field and keyboard around the animation
                    slideDown.setAnimationListener(slideDownListener);
                    // Run the slide down animation
                    mMapLocationLabel.startAnimation(slideDown);
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                            "button_pressed",
                            "edited_location_label", null);
                }

                else if (mMapLocationLabel.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mMapLocationLabel.getText())) {
                    // Copy the label back to the search field
                    mLocationTextView.setText(mMapLocationLabel.getText());

                    // Slide up out of the view
                    TranslateAnimation slideUp = new TranslateAnimation(0,0,0,-1 * mMapLocationLabel.getMeasuredHeight());
                    slideUp.setInterpolator(new AccelerateInterpolator());
                    slideUp.setDuration(MAP_LOCATION_FIELD_ANIMATION_DURATION);

                    // Hide the field and keyboard when the animation ends
                    slideUp.setAnimationListener(slideUpListener);
                    // Run the slide up animation
                    mMapLocationLabel.startAnimation(slideUp);

                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                            "button_pressed",
                            "saved_location_label", null);
                }
            }

        });

        // Read before the loader starts, because onCreateLoader checks it.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);

        getActionBar().hide();
        // The map can be null here; each later use checks for null, and the Done button is
        // disabled further down when it is.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        ((ViewGroup) findViewById(R.id.map_holder)).requestTransparentRegion(findViewById(R.id.map_holder));

        // Task.NO_LOCATION is the default when the caller sent no coordinates. If either
        // coordinate is missing, or there is no map, the camera goes to the device's last known
        // location instead and no name is filled in.
        double latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, Task.NO_LOCATION);
        double longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, Task.NO_LOCATION);
        String locationName = getIntent().getStringExtra(EXTRA_LOCATION_NAME);
        if (mMap == null || latitude == Task.NO_LOCATION || longitude == Task.NO_LOCATION) {
            new CurrentLocationHelper().getLastLocation(this, new CurrentLocationHelper.OnCurrentLocationRetrievedCallback() {

                @Override
                public void onCurrentLocationRetrieved(SimpleCabinLocation location) {
                    // animateToLocation does nothing for a null map, so this callback is harmless
                    // when the map failed to load.
                    animateToLocation(mMap, location.getLatitude(), location.getLongitude());
                }
            });
        }
        else {
            // The search TextWatcher is registered later in onCreate, so this prefill does not
            // expand the label section or show the clear button.
            mLocationTextView.setText(locationName);
            animateToLocation(mMap, latitude, longitude);
        }

        // Disable choose location button if no map available
        if(mMap == null) {
            // onDoneClick reads the map center and the device location from the map, so choosing
            // is blocked when there is no map.
            findViewById(R.id.positive_button).setEnabled(false);
        }

        // Only the notable-locations loader is started; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_NOTABLE_LOCATIONS, null, this);

        mLocationTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, including one made by choosing a suggestion, expands the label section
                // and shows the clear button.
                showMapLabelLocationSection();
                if (mClearButton.getVisibility() != View.VISIBLE) {
                    mClearButton.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * Expands the section to wrap its content and enables Save only if the label already holds
     * text.
     */
    protected void showMapLabelLocationSection() {
        if (!mIsMapLocationLabelExpanded) {
            mIsMapLocationLabelExpanded = true;
            ViewGroup.LayoutParams layoutParams = mMapLocationLabelSection.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mMapLocationLabelSection.setLayoutParams(layoutParams);

            mSaveMapLocationLabel.setEnabled(!TextUtils.isEmpty(mMapLocationLabel.getText()));
        }
    }

    /**
     * Collapses the section to its initial height from resources and resets it: the label field is
     * made visible and emptied, and the button reads Save again.
     */
    protected void hideMapLabelLocationSection() {
        if (mIsMapLocationLabelExpanded) {
            mIsMapLocationLabelExpanded = false;

            // Collapse the section
            ViewGroup.LayoutParams layoutParams = mMapLocationLabelSection.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.task_label_map_location_initial_height);
            mMapLocationLabelSection.setLayoutParams(layoutParams);

            // Reset the label field and the button text
            mMapLocationLabel.setVisibility(View.VISIBLE);
            // Emptying the label fires its TextWatcher, which only enables on non-empty text, so
            // the button state is not changed by it.
            mMapLocationLabel.setText(null);
            mSaveMapLocationLabel.setText(getString(R.string.save));

        }
    }

    /**
     * Returns null when there is no signed-in user or the id is unknown. Otherwise it queries all
     * columns of non-deleted notable locations.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;
        if(mCurrentUser != null) {
            switch (id) {
                case LOADER_NOTABLE_LOCATIONS:
                    cursorLoader = new CursorLoader(this,
                            CircusContentContract.NotableLocation.CONTENT_URI,
                            null, "isDeleted = 0", null, null);
                    break;
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Turns each cursor row into an Address whose feature name and first line are the display
        // label. Each row needs numeric latitude and longitude strings, because Double.parseDouble
        // throws otherwise. An empty cursor leaves the adapter's previous notable list in place.
        switch (cursorLoader.getId()) {
            case LOADER_NOTABLE_LOCATIONS:
                if (data.moveToFirst()) {
                    // Turn the user's notable locations into addresses for the search suggestions
                    ArrayList<Address> locations = new ArrayList<Address>();
                    String latitude, longitude;
                    String label;
                    while (!data.isAfterLast()) {
                        latitude = CursorUtils.safeGetString(data, "latitude");
                        longitude = CursorUtils.safeGetString(data, "longitude");
                        // The stored label passes through LocationUtils before display, and the
                        // filter matches against that converted text.
                        label = LocationUtils.convertLocationToLabel(this, CursorUtils.safeGetString(data, "label"));
                        Address addr = new Address(Locale.getDefault());
                        addr.setFeatureName(label);
                        addr.setAddressLine(0, label);
                        addr.setLatitude(Double.parseDouble(latitude));
                        addr.setLongitude(Double.parseDouble(longitude));
                        locations.add(addr);

                        data.moveToNext();
                    }
                    // Replaces the list that the next filtering pass searches; suggestions already
                    // on screen are not refreshed.
                    mAdapter.setNotableLocations(locations);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Converts the center pixel of the map fragment's view into coordinates. For a 1080x1600 view
     * it asks the projection for point (540, 800). Returns null if the fragment, its view or the
     * map is missing.
     */
    protected LatLng getSelectedLocation() {
        Point centerPoint = new Point();
        LatLng center = null;
        Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            View view = mapFragment.getView();
            if (view != null) {
                centerPoint.x = view.getMeasuredWidth() / 2;
                centerPoint.y = view.getMeasuredHeight() / 2;
                if (mMap != null) {
                    Projection proj = mMap.getProjection();
                    center = proj.fromScreenLocation(centerPoint);
                }
            }
        }
        return center;
    }

    /**
     * Uses the dialog label if one was saved, otherwise the search text. An empty name opens the
     * label dialog, whose save calls onSave and then this method again; a non-empty name sends the
     * map center and the name back with RESULT_OK.
     */
    public void onDoneClick(View button) {
        CharSequence name = mNewLocationLabel != null ? mNewLocationLabel : mLocationTextView.getText();
        if (TextUtils.isEmpty(name)) {//The name text view is empty, display a dialog box to get one.
            LabelLocationDialogFragment dialog = new LabelLocationDialogFragment();
            dialog.show(getSupportFragmentManager(),
                    "fragment_label_location_dialog");
        }
        else {
            LatLng latLng = getSelectedLocation();
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_LATITUDE, latLng.latitude);
            returnIntent.putExtra(EXTRA_LONGITUDE, latLng.longitude);
            returnIntent.putExtra(EXTRA_LOCATION_NAME, name);
            // Location.distanceBetween writes the distance in meters to index 0 and the initial
            // bearing to index 1 of this array.
            float[] result = new float[2];
            Location myLoc = mMap.getMyLocation();
            if (myLoc != null) {
                Location.distanceBetween(
                        latLng.latitude,
                        latLng.longitude,
                        myLoc.getLatitude(),
                        myLoc.getLongitude(), result);

                // For example, a center 30 m from the device gives the flag true; at 80 m the
                // extra is left out, so the caller sees its own default.
                if (result[0] < 50) returnIntent.putExtra(EXTRA_RESET_LOCATION, true);
            }
            setResult(RESULT_OK, returnIntent);
            // finish only schedules the activity to close, so the analytics calls below still run.
            finish();
            FlurryAgent.logEvent("Tasks_SetLocationConfirm");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                    "button_pressed",
                    "chosen_location", null);
        }
    }

    /**
     * Ends with RESULT_CANCELED and no extras, so the caller gets no coordinates or name.
     */
    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
        FlurryAgent.logEvent("Tasks_SetLocationCancel");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                "button_pressed",
                "cancel_choose_location", null);
    }

    /**
     * Static and does nothing for a null map. It animates to the point at ZOOM_LEVEL, and tilt and
     * bearing take the CameraPosition.Builder defaults.
     */
    protected static void animateToLocation(GoogleMap map, double latitude, double longitude) {
        if (map != null) {
            LatLng latlng = new LatLng(latitude, longitude);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latlng)
                    .zoom(ZOOM_LEVEL)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Geocoder results and notable locations carry coordinates and move the map. The no-matches
     * placeholder has none, so only analytics is logged for it, and convertResultToString has
     * already put an empty string into the field.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Address addr = mAdapter.getItem(position);
        if (addr.hasLatitude() && addr.hasLongitude()) {
            animateToLocation(mMap, addr.getLatitude(), addr.getLongitude());
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                    "button_pressed",
                    "selected_prepopulated_location", null);
        }
        else if (mAdapter.getNoMatchesFoundAddress().equals(addr)) {
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                    "button_pressed",
                    "selected_no_matches_found", null);
        }
    }

    /**
     * Stores the label first so the re-entered onDoneClick picks it over the search text. An empty
     * label would open the dialog again.
     */
    @Override
    public void onSave(String label) {
        mNewLocationLabel = label;
        onDoneClick(null);
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                "button_pressed",
                "label_location_after_done", null);
    }

    /**
     * Supplies search suggestions. getFilter runs the Geocoder lookup and the notable-location
     * matching, and getView draws each Address as one comma-joined line.
     */
    private static class AddressAdapter extends ArrayAdapter<Address> {
        Geocoder mGeocoder;
        /**
         * When set, index 0 is passed to the Geocoder as the lower-left corner and index 1 as the
         * upper-right corner of the search area.
         */
        protected LatLng[] mBounds;
        List<Address> mNotableLocations;
        /**
         * Reused by createFormattedAddressFromAddress, which is called from getView, to avoid a
         * new builder per row.
         */
        private StringBuilder mSb = new StringBuilder();
        LayoutInflater mInflater;
        /**
         * Placeholder with a single address line and no coordinates, shown when a query finds
         * nothing; onItemClick and convertResultToString recognise it.
         */
        protected Address mNoMatchesFound;

        public AddressAdapter(Context context) {
            // The resource id is never used because getView inflates its own row layout.
            super(context, -1);
            mInflater = LayoutInflater.from(context);
            mGeocoder = new Geocoder(context, Locale.getDefault());
            mNoMatchesFound = new Address(Locale.getDefault());
            mNoMatchesFound.setAddressLine(0, getContext().getString(R.string.task_choose_location_no_results));
        }

        /**
         * Clears the list, adds each address in order and then notifies the view.
         */
        public void setData(List<Address> data) {
            clear();
            for (Address addr : data) {
                add(addr);
            }
            notifyDataSetChanged();
        }

        public synchronized void setNotableLocations(List<Address> locations) {
            mNotableLocations = locations;
        }

        /**
         * Standard holder pattern: a new row stores its TextView in the tag, and a recycled row
         * reads it back.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            final ViewHolder vh;

            if (convertView == null) {
                //Create a new view
                view = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                vh = new ViewHolder();
                vh.text = (TextView) view.findViewById(android.R.id.text1);

                //Store the holder with the view
                view.setTag(vh);
            } else {
                //Recycle an existing view.
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }

            //Update row values with info from item
            vh.text.setText(createFormattedAddressFromAddress(getItem(position)));

            return view;
        }

        /**
         * Joins all address lines with ", ". For lines "1 Main St" and "Springfield" the max index
         * is 1, giving "1 Main St, Springfield". A single line has index 0 and no separator. An
         * address with no lines reports -1, so the loop is skipped and the result is empty.
         */
        private String createFormattedAddressFromAddress(Address address) {
            mSb.setLength(0);
            int addressLineSize = address.getMaxAddressLineIndex();

            for (int i = 0; i <= addressLineSize; i++) {
                mSb.append(address.getAddressLine(i));

                if (addressLineSize != 0 && i != addressLineSize) {
                    mSb.append(", ");
                }
            }

            return mSb.toString();
        }

        private class ViewHolder {
            TextView text;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call and reads the adapter's current bounds and
            // notable list.
            Filter myFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Address> addressList = null;
                    if (constraint != null) {
                        try {
                            if(mBounds != null)
                                addressList = mGeocoder.getFromLocationName((String)constraint, MAX_RESULTS,mBounds[0].latitude, mBounds[0].longitude, mBounds[1].latitude, mBounds[1].longitude);
                            else
                                addressList = mGeocoder.getFromLocationName((String)constraint, MAX_RESULTS);
                        } catch (IOException ioe) {
                            Log.w(TAG, "Could not geo-code location: "+constraint, ioe);
                        }
                    }
                    if (addressList == null) {
                        addressList = new ArrayList<Address>();
                    }

                    // Filter by notable locations
                    if (constraint != null) {
                        synchronized (this){
                            try {
                                if (mNotableLocations != null) {
                                    String addr;
                                    // Case-insensitive substring match on the feature name. Each
                                    // match is inserted at index 0, so notable places come before
                                    // Geocoder results in reverse list order: notable "Home" then
                                    // "Homestead" with query "home" gives Homestead, Home, then
                                    // Geocoder results.
                                    for (Address address : mNotableLocations) {
                                        addr = address.getFeatureName().toLowerCase(Locale.getDefault());
                                        if (addr.contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                                            addressList.add(0, address);
                                        }
                                    }
                                }
                            } catch(Exception e){
                                // Any exception, such as a notable entry with a null feature name,
                                // is logged and ends notable matching for this query; the results
                                // gathered so far are still returned.
                                Log.e(TAG,"Exception: ",e);
                            }
                        }
                    }

                    // Guarantees a non-empty list for any non-null query; only a null query yields
                    // zero results.
                    if (constraint != null && addressList.size() == 0) {
                        addressList.add(mNoMatchesFound);
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = addressList;
                    filterResults.count = addressList.size();

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    clear();
                    for (Address address : (List<Address>) results.values) {
                        add(address);
                    }
                    if (results.count > 0) {
                        notifyDataSetChanged();
                        FlurryAgent.logEvent("Tasks_LocationSearched");
                        AnalyticsHelper.sendEvent(getContext(), "tasks",
                                "button_pressed",
                                "location_earch_performed", null);
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return resultValue == mNoMatchesFound ?
                            "" : resultValue == null ? "" : ((Address) resultValue).getAddressLine(0);
                }
            };
            return myFilter;
        }

        /**
         * Bounds apply from the next filtering pass; null returns to an unbounded Geocoder search.
         */
        public void setFilterBounds(LatLng[] bounds) {
            mBounds = bounds;
        }

        /**
         * Lets onItemClick tell the placeholder apart from real suggestions.
         */
        public Address getNoMatchesFoundAddress(){
            return mNoMatchesFound;
        }
    }

}
