/*
 * Lets the user pick a place on a map, either by panning so the wanted spot sits at the map center
 * or by typing into an autocomplete box whose text is geocoded and merged with saved notable
 * locations. Two cursor loaders feed the screen. One centers the map on the user's last stored
 * location, or has UiHandler poll the map's own location fix when none is stored. The other loads
 * notable locations into AddressAdapter. Each camera move recomputes a bounding box around the
 * center for the adapter's geocoder queries, and the done button returns the center coordinates
 * plus a name as result extras.
 */
package com.lanrodex.circus.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.base.CabinSherlockFragmentActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.models.provider.CircusMyLocationProvider;
import com.lanrodex.circus.tasks.listview.AnimationListenerAdapter;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Besides loading its cursors, the activity receives suggestion clicks from the autocomplete list
 * and the label entered in LabelLocationDialogFragment through onSave.
 */
public class ChooseLocationActivity extends CabinSherlockFragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, LabelLocationDialogFragment.OnSaveLocationLabelListener {

    /**
     * Log tag, also used by the adapter's filter when geocoding fails.
     */
    public static final String TAG = ChooseLocationActivity.class.getSimpleName();

    /**
     * Keys for the result extras written by onDoneClick; the incoming position in onCreate is read
     * under separate keys.
     */
    public static final String EXTRA_LATITUDE = "ExtraLatitude";
    public static final String EXTRA_LONGITUDE = "ExtraLongitude";
    public static final String EXTRA_LOCATION_NAME = "ExtraLocationName";
    /**
     * Put as true only when the chosen center lies closer than 50 to the device location reported
     * by the map.
     */
    public static final String EXTRA_RESET_LOCATION = "ExtraExitFirst";

    /**
     * Passed as the distance argument to LocationUtils.findBoundingCoordinates on every camera
     * change; 100 * 1000 gives 100000.
     */
    protected static final int SEARCH_RESULTS_BOUNDING_DISTANCE = 100 * 1000;
    /**
     * Caps geocoder results per query; matching notable locations are added on top, so the final
     * list can be longer than this.
     */
    private static final int MAX_RESULTS = 5;
    /**
     * Message code for UiHandler's polling of the map's own location fix.
     */
    public static final int MSG_MOVE_MAP_TO_USER_LOCATION = 0;
    public static final int MSG_SEARCH_FOR_LOCATION = 1;
    /**
     * Loader ids, dispatched on in onCreateLoader and onLoadFinished.
     */
    private static final int LOADER_LAST_LOCATION = 0;
    private static final int LOADER_NOTABLE_LOCATIONS = 1;
    /**
     * Zoom used by every camera animation in animateToLocation.
     */
    private static final float ZOOM_LEVEL = 13f;

    /**
     * Slide duration for the label field, 300 scaled by the debug multiplier from Constants.
     */
    protected static final int MAP_LOCATION_FIELD_ANIMATION_DURATION = 300 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    /**
     * True while the label section's height is WRAP_CONTENT; it guards show and hide so the layout
     * params change only on a real transition.
     */
    protected boolean mIsMapLocationLabelExpanded = false;

    protected Button mSaveMapLocationLabel;
    protected EditText mMapLocationLabel;
    protected ViewGroup mMapLocationLabelSection;

    private AutoCompleteTextView mLocationTextView;
    protected ImageView mClearButtonImage;

    private AddressAdapter mAdapter;

    private GoogleMap mMap;
    private UiHandler mUiHandler;
    private View mClearButton;
    /**
     * Set by onSave from the label dialog; when non-null it wins over the search text in
     * onDoneClick.
     */
    protected String mNewLocationLabel;
    /**
     * Must be set before the last-location loader is created, because its id is that loader's
     * selection argument.
     */
    protected CircusUser mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);

        // Suggestions come from AddressAdapter's filter, and picking one calls onItemClick.
        mLocationTextView = (AutoCompleteTextView) findViewById(R.id.location_search_text_view);
        mLocationTextView.setOnItemClickListener(this);
        mAdapter = new AddressAdapter(this);
        mLocationTextView.setAdapter(mAdapter);

        mClearButton = findViewById(R.id.delete_button_container);
        // Kept hidden until the first text change, when the TextWatcher below shows it.
        mClearButton.setVisibility(View.GONE);
        mClearButtonImage = (ImageView)findViewById(R.id.delete_button);
        // setText(null) fires the TextWatcher, which re-expands the section and shows this button,
        // so hiding both must come after clearing the text.
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationTextView.setText(null);
                mClearButton.setVisibility(View.GONE);
                hideMapLabelLocationSection();
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "clear_search_input", null);
            }
        });

        mMapLocationLabelSection = (ViewGroup)findViewById(R.id.label_map_location);
        mMapLocationLabel = (EditText)findViewById(R.id.location_name);

        // The hint is a base string followed by an optional tag; startOptionalLocation marks where
        // the tag begins, e.g. a 10-character base puts both spans from index 10 to the end.
        SpannableStringBuilder hintBuilder = new SpannableStringBuilder(getString(R.string.task_label_location_hint));
        int startOptionalLocation = hintBuilder.length();
        hintBuilder.append(getString(R.string.task_label_location_optional_tag));
        // The tag part is drawn at half size and in a fixed color so it reads as secondary to the
        // base hint.
        hintBuilder.setSpan(new RelativeSizeSpan(0.5f), startOptionalLocation, hintBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        hintBuilder.setSpan(new ForegroundColorSpan(0xFF6D6E71), startOptionalLocation, hintBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mMapLocationLabel.setHint(hintBuilder);

        // Slide-down shows the field before it moves, then focuses it, relabels the button to save
        // and opens the keyboard.
        final Animation.AnimationListener slideDownListener = new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMapLocationLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMapLocationLabel.requestFocus();
                mSaveMapLocationLabel.setText(getString(R.string.save));

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mMapLocationLabel, 0);
            }
        };

        // Slide-up makes the field INVISIBLE, so it keeps its space, then closes the keyboard and
        // relabels the button to edit.
        final Animation.AnimationListener slideUpListener = new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mMapLocationLabel.setVisibility(View.INVISIBLE);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMapLocationLabel.getWindowToken(), 0);

                mSaveMapLocationLabel.setText(getString(R.string.edit));
            }
        };

        mSaveMapLocationLabel = (Button)findViewById(R.id.save_location_label);
        // The button toggles. With search text present and the label hidden it copies the search
        // text into the label and slides it down. With the label shown and non-empty it copies the
        // label back into the search box and slides it up. In any other state a click does
        // nothing.
        mSaveMapLocationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mLocationTextView.getText()) && mMapLocationLabel.getVisibility() != View.VISIBLE) {
                    mMapLocationLabel.setText(mLocationTextView.getText());

                    // Starts one field height above its resting place, e.g. a 48 px field moves
                    // from -48 to 0.
                    TranslateAnimation slideDown = new TranslateAnimation(
                            0, 0,
                            mMapLocationLabel.getMeasuredHeight() * -1,
                            0);
                    slideDown.setInterpolator(new AccelerateInterpolator());
                    slideDown.setDuration(MAP_LOCATION_FIELD_ANIMATION_DURATION);
                    slideDown.setAnimationListener(slideDownListener);
                    mMapLocationLabel.startAnimation(slideDown);
                    EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "edited_location_label", null);

                } else if (mMapLocationLabel.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mMapLocationLabel.getText())){
                    // persist map location label
                    mLocationTextView.setText(mMapLocationLabel.getText());

                    // Mirror of slide-down, moving from 0 to minus the field height.
                    TranslateAnimation slideUp = new TranslateAnimation(
                            0, 0,
                            0, -mMapLocationLabel.getMeasuredHeight());
                    slideUp.setInterpolator(new AccelerateInterpolator());
                    slideUp.setDuration(MAP_LOCATION_FIELD_ANIMATION_DURATION);
                    slideUp.setAnimationListener(slideUpListener);
                    mMapLocationLabel.startAnimation(slideUp);
                    EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "saved_location_label", null);
                }
            }
        });

        mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);

        getSupportActionBar().hide();
        // The map can be null; every later use checks for it, and the done button is disabled in
        // that case.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Each camera move rebuilds the search box around the new center, so typed queries
            // favor places near where the user is looking; a null center clears the bounds and
            // queries run unbounded.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    LatLng currentSelection = getSelectedLocation();
                    if (currentSelection != null) {
                        mAdapter.setFilterBounds(LocationUtils.findBoundingCoordinates(currentSelection.latitude, currentSelection.longitude,
                                SEARCH_RESULTS_BOUNDING_DISTANCE));
                    } else {
                        mAdapter.setFilterBounds(null);
                    }
                }
            });
        }

        ((ViewGroup) findViewById(R.id.map_holder)).requestTransparentRegion(findViewById(R.id.map_holder));
        // The handler runs on the main thread's looper because it is created here in onCreate; it
        // holds the map only weakly.
        mUiHandler = new UiHandler(this, mMap);

        // Double.MAX_VALUE marks a missing extra. Only when both coordinates and the map are
        // present is the given name shown and the camera moved, which skips the last-location
        // loader entirely.
        final double latitude = getIntent().getDoubleExtra("Latitude", Double.MAX_VALUE);
        final double longitude = getIntent().getDoubleExtra("Longitude", Double.MAX_VALUE);
        final String locationName = getIntent().getStringExtra("LocationName");

        if (mMap != null && latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {
            mLocationTextView.setText(locationName);
            animateToLocation(mMap, latitude, longitude);
        } else {
            getSupportLoaderManager().initLoader(LOADER_LAST_LOCATION, null, this);
        }

        // onDoneClick reads coordinates from the map, so finishing is blocked when there is none.
        if (mMap == null) findViewById(R.id.positive_button).setEnabled(false);

        // Notable locations load whether or not a starting position was passed in.
        getSupportLoaderManager().initLoader(LOADER_NOTABLE_LOCATIONS, null, this);

        // Expand the label section and show the clear button once the user types
        mLocationTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                showMapLabelLocationSection();

                if (mClearButton.getVisibility() != View.VISIBLE) {
                    mClearButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Expands the label section to fit its content, once per collapsed-to-expanded transition.
     */
    protected void showMapLabelLocationSection() {
        if (!mIsMapLocationLabelExpanded) {
            mIsMapLocationLabelExpanded = true;

            ViewGroup.LayoutParams params = mMapLocationLabelSection.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mMapLocationLabelSection.setLayoutParams(params);
        }
    }

    /**
     * Restores the collapsed height from resources and resets the label field to visible and empty
     * with the save caption.
     */
    protected void hideMapLabelLocationSection() {
        if (mIsMapLocationLabelExpanded) {
            mIsMapLocationLabelExpanded = false;

            ViewGroup.LayoutParams params = mMapLocationLabelSection.getLayoutParams();
            params.height = getResources().getDimensionPixelOffset(R.dimen.task_label_map_location_initial_height);
            mMapLocationLabelSection.setLayoutParams(params);

            mMapLocationLabel.setVisibility(View.VISIBLE);
            mMapLocationLabel.setText(null);
            mSaveMapLocationLabel.setText(getString(R.string.save));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id) {
            case LOADER_LAST_LOCATION:
                loader = new CursorLoader(this, CircusMyLocationProvider.Contract.CONTENT_URI, new String[] {
                        "latitude", "longitude"
                }, null, new String[] { mCurrentUser.getId() }, null);
                break;
            case LOADER_NOTABLE_LOCATIONS:
                loader = new CursorLoader(this, CircusContentContract.NotableLocation.CONTENT_URI, null,
                        "isDeleted = 0", null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        switch (loader.getId()) {
            case LOADER_LAST_LOCATION:
                // Clears any pending poll before possibly posting a new one, so a reload does not
                // start a second polling chain.
                mUiHandler.removeMessages(MSG_MOVE_MAP_TO_USER_LOCATION);
                if (result.moveToFirst()) {
                    final String latitude = CursorUtils.safeGetString(result, "latitude");
                    final String longitude = CursorUtils.safeGetString(result, "longitude");

                    if (mMap != null && !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                        animateToLocation(mMap, Double.parseDouble(latitude), Double.parseDouble(longitude));
                    } else {
                        // The delayed message keeps retrying every 200 ms until the map reports a
                        // device location. It stops once a fix arrives, the map reference is gone
                        // or the screen is destroyed.
                        mUiHandler.sendEmptyMessageDelayed(MSG_MOVE_MAP_TO_USER_LOCATION, 200);
                    }
                } else {
                    // With no stored row the map's own location fix is polled instead.
                    mUiHandler.sendEmptyMessageDelayed(MSG_MOVE_MAP_TO_USER_LOCATION, 200);
                }
                break;
            case LOADER_NOTABLE_LOCATIONS:
                // An empty cursor leaves the adapter's previous notable list in place.
                if (result.moveToFirst()) {
                    ArrayList<Address> locations = new ArrayList<Address>();
                    while (!result.isAfterLast()) {
                        final String latitude = CursorUtils.safeGetString(result, "latitude");
                        final String longitude = CursorUtils.safeGetString(result, "longitude");
                        final String label = LocationUtils
                                .convertLocationToLabel(this, CursorUtils.safeGetString(result, "label"));

                        Address addr = new Address(Locale.getDefault());
                        addr.setFeatureName(label);
                        addr.setAddressLine(0, label);
                        addr.setLatitude(Double.parseDouble(latitude));
                        addr.setLongitude(Double.parseDouble(longitude));
                        locations.add(addr);

                        result.moveToNext();
                    }
                    mAdapter.setNotableLocations(locations);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    protected void onDestroy() {
        // Drops queued polls so the handler stops moving the camera after the screen is gone.
        mUiHandler.removeMessages(MSG_MOVE_MAP_TO_USER_LOCATION);
        super.onDestroy();
    }

    /**
     * Converts the pixel at the center of the map fragment's view into coordinates, e.g. a
     * 720x1080 view gives point (360, 540). Returns null without a map; before layout the measured
     * size is 0, so the point is (0, 0).
     */
    protected LatLng getSelectedLocation() {
        final Point center = new Point();
        final View view = getSupportFragmentManager().findFragmentById(R.id.map).getView();
        center.x = view.getMeasuredWidth() / 2;
        center.y = view.getMeasuredHeight() / 2;
        LatLng lng = null;

        if (mMap != null) {
            final Projection proj = mMap.getProjection();
            lng = proj.fromScreenLocation(center);
        }

        return lng;
    }

    /**
     * The name is the dialog label if one was saved, else the search text. An empty name opens the
     * label dialog, whose onSave sets the label and calls back here. The returned position is
     * always the map center, not the picked suggestion's coordinates.
     */
    public void onDoneClick(View button) {
        CharSequence name = mNewLocationLabel != null ? mNewLocationLabel : mLocationTextView.getText();
        if (TextUtils.isEmpty(name)) {
            LabelLocationDialogFragment dialogFragment = new LabelLocationDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "fragment_label_location_dialog");

        } else {
            final LatLng latLng = getSelectedLocation();

            final Intent data = new Intent();
            data.putExtra(EXTRA_LATITUDE, latLng.latitude);
            data.putExtra(EXTRA_LONGITUDE, latLng.longitude);
            data.putExtra(EXTRA_LOCATION_NAME, name);

            // distanceBetween stores the distance in results[0] and the initial bearing in
            // results[1].
            float[] results = new float[2];
            // iff the user hasn't moved the map far enough away from their current location, try to reset their location
            final Location myLoc = mMap.getMyLocation();
            if (myLoc != null) {
                Location.distanceBetween(latLng.latitude, latLng.longitude,
                        myLoc.getLatitude(), myLoc.getLongitude(), results);
                // The comparison is strict: a distance of 30 sets the reset flag, while exactly 50
                // does not.
                if (results[0] < 50) {
                    data.putExtra(EXTRA_RESET_LOCATION, true);
                }
            }

            setResult(RESULT_OK, data);
            finish();
            EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "chosen_location", null);
        }
    }

    /**
     * Returns no extras, only RESULT_CANCELED.
     */
    public void onCancelClick(View button) {
        setResult(RESULT_CANCELED);
        finish();
        EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "cancel_choose_location", null);
    }

    /**
     * Static so UiHandler can call it without the activity; it does nothing for a null map and
     * always uses ZOOM_LEVEL.
     */
    protected static void animateToLocation(GoogleMap map, double latitude, double longitude) {
        if (map != null) {
            LatLng latlng = new LatLng(latitude, longitude);
            final CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(ZOOM_LEVEL).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Address addr = mAdapter.getItem(position);
        if (addr.hasLatitude() && addr.hasLongitude()) {
            animateToLocation(mMap, addr.getLatitude(), addr.getLongitude());
            EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "selected_prepopulated_location", null);
        } else if (mAdapter.getNoMatchesFoundAddress().equals(addr)) {
            EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "selected_no_matches_found", null);
        }
    }

    @Override
    public void onSave(String label) {
        mNewLocationLabel = label;
        onDoneClick(null);
        EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "label_location_after_done", null);
    }

    /**
     * Polls map.getMyLocation every 200 ms until a fix arrives, then animates to it; the weak
     * reference keeps queued messages from holding the map alive.
     */
    static class UiHandler extends Handler {
        private WeakReference<GoogleMap> mMapRef;

        public UiHandler(ChooseLocationActivity activity, GoogleMap map) {
            mMapRef = new WeakReference<GoogleMap>(map);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MOVE_MAP_TO_USER_LOCATION:
                    final GoogleMap map = mMapRef.get();
                    if (map != null) {
                        final Location loc = map.getMyLocation();
                        if (loc != null) {
                            animateToLocation(map, loc.getLatitude(), loc.getLongitude());
                        } else {
                            sendMessageDelayed(obtainMessage(MSG_MOVE_MAP_TO_USER_LOCATION), 200);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Suggestion adapter; the resource id -1 is never inflated because getView builds its own
     * rows. It merges geocoder results with the notable locations and one shared no-matches
     * placeholder.
     */
    private static class AddressAdapter extends ArrayAdapter<Address> {
        LayoutInflater mInflater;
        Geocoder mGeocoder;
        protected Address mNoMatchesFound;
        /**
         * Two corners, passed to the geocoder as lower-left [0] and upper-right [1].
         */
        protected LatLng[] mBounds;
        List<Address> mNotableLocations;

        public AddressAdapter(Context context) {
            super(context, -1);
            mInflater = LayoutInflater.from(context);
            mGeocoder = new Geocoder(context, Locale.getDefault());
            mNoMatchesFound = new Address(Locale.getDefault());
            mNoMatchesFound.setAddressLine(0, getContext().getString(R.string.task_choose_location_no_results));
        }

        public void setData(List<Address> data) {
            clear();
            for (Address addr : data) {
                add(addr);
            }

            notifyDataSetChanged();
        }

        /**
         * Written on the main thread by the loader and read while filtering, which Filter runs on
         * a worker thread.
         */
        public synchronized void setNotableLocations(List<Address> locations) {
            mNotableLocations = locations;
        }

        /**
         * Reusable buffer, reset by createFormattedAddressFromAddress on each call.
         */
        private StringBuilder mSb = new StringBuilder();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                vh = new ViewHolder();
                vh.text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.text.setText(createFormattedAddressFromAddress(getItem(position)));

            return convertView;
        }

        private String createFormattedAddressFromAddress(Address address) {
            mSb.setLength(0);
            final int addressLineSize = address.getMaxAddressLineIndex();
            for (int i = 0; i <= addressLineSize; i++) {
                mSb.append(address.getAddressLine(i));
                if (addressLineSize != 0 && i != addressLineSize) mSb.append(", ");
            }

            return mSb.toString();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call; it reads the adapter's current bounds and
            // notable list each time it runs.
            Filter myFilter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    List<Address> addressList = null;
                    if (constraint != null) {
                        try {
                            if (mBounds != null) {
                                addressList = mGeocoder.getFromLocationName(
                                        (String) constraint,
                                        MAX_RESULTS,
                                        mBounds[0].latitude,
                                        mBounds[0].longitude,
                                        mBounds[1].latitude,
                                        mBounds[1].longitude);
                            } else {
                                addressList = mGeocoder.getFromLocationName((String) constraint, MAX_RESULTS);
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "Could not geo-code location: " + constraint, e);
                        }
                    }

                    if (addressList == null) {
                        addressList = new ArrayList<Address>();
                    }

                    if (constraint != null) {
                        synchronized (this) {
                            try {
                                if (mNotableLocations != null) {
                                    // Case-insensitive substring match on the feature name. Each
                                    // hit is inserted at index 0, so notable entries come first in
                                    // reverse load order, e.g. Home then Homestead with "home"
                                    // gives Homestead, Home, then geocoder hits.
                                    for (Address address : mNotableLocations) {
                                        String addr = address.getFeatureName().toLowerCase(Locale.getDefault());
                                        if (addr.contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                                            addressList.add(0, address);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while matching is logged, and the entries gathered
                                // so far are kept.
                                Log.e(TAG, "Exception: ", e);
                            }
                        }
                    }

                    //add a no results entry
                    if (constraint != null && addressList.size() == 0) {
                        // The placeholder makes a query with nothing found still show a row, which
                        // onItemClick recognizes.
                        addressList.add(mNoMatchesFound);
                    }

                    final Filter.FilterResults filterResults = new Filter.FilterResults();
                    filterResults.values = addressList;
                    filterResults.count = addressList.size();

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence contraint, Filter.FilterResults results) {
                    // Replaces the adapter's content on the main thread; a zero count marks the
                    // data invalid rather than changed.
                    clear();
                    for (Address address : (List<Address>) results.values) {
                        add(address);
                    }

                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Decides the text put into the box when a row is picked: the placeholder and
                    // null give empty text, and other entries give their first address line.
                    return resultValue == mNoMatchesFound
                            ? ""
                            : resultValue == null
                                    ? ""
                                    : ((Address) resultValue).getAddressLine(0);
                }
            };

            return myFilter;
        }

        private class ViewHolder {
            TextView text;
        }

        /**
         * Takes effect on the next filtering pass; null means unbounded geocoding.
         */
        public void setFilterBounds(LatLng[] bounds) {
            mBounds = bounds;
        }

        /**
         * onItemClick compares the clicked item with this to detect the placeholder.
         */
        public Address getNoMatchesFoundAddress() {
            return mNoMatchesFound;
        }
    }
}
