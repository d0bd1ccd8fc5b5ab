package com.brarano.cabin.debug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.api.v1.model.Location;
import com.brarano.cabin.R;
import com.brarano.cabin.location.MovementSummary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * A map fragment specifically for showing movement recordings.
 */
public class MovementMapFragment extends Fragment {

    /**
     * Wraps a SupportMapFragment from the layout and draws markers and polylines for a list of
     * LocationData.
     */
    private static final String TAG = MovementMapFragment.class.getSimpleName();
    /**
     * The map fragment that we'll use to display results.
     */
    protected SupportMapFragment mMapFragment;
    /**
     * List of existing markers on the map from the most recent refresh operation.
     */
    protected List<Marker> mExistingMarkers = new ArrayList<Marker>();

    /**
     * The path of all the data points.
     */
    protected Polyline mAllPathLine;
    /**
     * The path of just the points used to make the distance calculation. Should be slightly different than
     * {@link #mAllPathLine}.
     */
    protected Polyline mDistancePathLine;

    /**
     * Current data displayed in the map.
     */
    protected List<MovementSummary.LocationData> mCurrentData;
    /**
     * Current initial location - helps to calculate distance from map data points.
     */
    protected MovementSummary.LocationData mCurrentInitialLocation;

    /**
     * As we plot data points we'll keep track of the lat/lon bounds of the data so we may snap to it.
     */
    protected LatLngBounds.Builder mCurrentBoundsBuilder;

    /**
     * Indicates if we should show all the datapoints, or just the points that we base movements on. I.e. attempt to display non-movement data.
     */
    protected boolean mFilterNonMovementLocations = true;

    /**
     * Track a loading indicator while updating data.
     */
    protected ProgressDialog mUpdateMapDialog;

    /**
     * Construct a new MovementMapFragment
     * @return the new instance.
     */
    public static MovementMapFragment newInstance() {
        MovementMapFragment fragment = new MovementMapFragment();

        Bundle arguments = new Bundle();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inner map is looked up with getFragmentManager(), not getChildFragmentManager().
        // getMap() may return null before the map is ready.
        mMapFragment = (SupportMapFragment)getFragmentManager().findFragmentById(R.id.map);

        mMapFragment.getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the default window frame and uses getInfoContents for
                // the body, so multi-line titles are shown in full.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                TextView popup = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.debug_movement_map_window, null);

                popup.setText(marker.getTitle());

                return popup;
            }
        });

        mMapFragment.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                marker.hideInfoWindow();
            }
        });

        mAddMarkerHandler = new AddMarkerHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.debug_movement_fragment, null);
    }



    /**
     * This will display the given data on the map.
     * @param initialLocation The initial location used to determine vector positions of the points. If null, the initial point will be used.
     * @param data The movement information. Fuzz factor will be used to distribute all data points.
     */
    public void displayLocationData(MovementSummary.LocationData initialLocation, List<MovementSummary.LocationData> data) {

        mCurrentInitialLocation = initialLocation;
        mCurrentData = data;
        mCurrentBoundsBuilder = new LatLngBounds.Builder();

        if (mCurrentData != null && mCurrentData.size() > 0) {
            if (mCurrentInitialLocation == null) {
                mCurrentInitialLocation = mCurrentData.get(0);
            }

            refreshDisplayedData();
        }
    }

    /**
     * If data is attached and we have new data to display. This will flag the data to be updated.
     */
    public void refreshDisplayedData() {

        // Clears the map at once and plots 250ms later, so the progress dialog can appear before
        // the UI thread is busy plotting.
        mUpdateMapDialog = ProgressDialog.show(getActivity(), null, "Updating map...");

        clearMap();

        //Render the data shortly afterward.
        mMapFragment.getView().postDelayed(new Runnable() {

            @Override
            public void run() {
                plotData();
            }
        }, 250);
    }

    /**
     * Plots the current data as markers and paths on the map.
     */
    protected void plotData() {

        //Lat/lon pairs of locations (i.e. those locations that are distinctly away from the last location by a required distance).
        //Light green by default.
        PolylineOptions distancePathOptions = new PolylineOptions();

        //Path of all data points, a possibly denser path than the distance path above.
        //Show a red line.
        PolylineOptions allPathOptions = null;

        if (!mFilterNonMovementLocations) {
            allPathOptions = new PolylineOptions();
        }

        StringBuffer csvData = new StringBuffer();

        MovementSummary.LocationData mLastLocation = mCurrentInitialLocation; //Ensures that we can display distances away from the initial location.
        MovementSummary.LocationData mLastPoint = mCurrentInitialLocation; //Ensures that we can display distances away from the initial location.

        //Position keeping to help draw lines.
        LatLng initialLocationLatLng = new LatLng(mCurrentInitialLocation.getLocation().getLatitude(), mCurrentInitialLocation.getLocation().getLongitude());
        LatLng lastLatLng = initialLocationLatLng;
        LatLng lastLocationLatLng = initialLocationLatLng;

        //Initialize the CSV data. Note that the initial location is a LocationData with the first data's information but not really part of the data.
        addToCsvOutput(csvData, 0, mCurrentInitialLocation, null);

        int i = 1;
        for (MovementSummary.LocationData aData : mCurrentData) {

            //Serialize the data in CSV format.
            addToCsvOutput(csvData, i, aData, mLastLocation);

            // When filtering, only distinct locations are drawn. Otherwise every point is drawn,
            // and non-distinct points get a hue 0 (red) marker.
            if (aData.isDistinctLocation() || !mFilterNonMovementLocations) {

                LatLng position = new LatLng(
                        aData.getLocation().getLatitude() + getFuzzFactor(), //We will plot points that overlap, so we need to move them a little to ensure they don't overlap.
                        aData.getLocation().getLongitude() + getFuzzFactor());

                MarkerOptions options = new MarkerOptions().position(position);

                String title = (i++) + ". Recorded on " + MovementSummary.DEBUG_DATE_OUTPUT.format(new Date(aData.getTimestamp()))
                        + " by " + Location.CircusLocationProvider.getFromDbId(aData.getProviderId()) + "\r\n";

                if (!aData.isDistinctLocation()) {
                    options.icon(BitmapDescriptorFactory.defaultMarker(0));

                    title += "Ignored:";
                }
                else {
                    options.icon(BitmapDescriptorFactory.defaultMarker(120));

                    title += "Location:";

                    // Only distinct locations and the initial location are added to the bounds, so
                    // the camera does not zoom out for ignored points.
                    mCurrentBoundsBuilder.include(position);
                }

                title += " (" + aData.getLocation().getLatitude() + "," + aData.getLocation().getLongitude() + ")\r\n";

                if (mLastLocation != null) {
                    title += "From last location: " + mLastLocation.getLocation().distanceTo(aData.getLocation()) + "m.\r\n";
                }

                if (mLastPoint != null) {
                    title += "From last point: " + mLastPoint.getLocation().distanceTo(aData.getLocation()) + "m.\r\n";
                }

                options.title(title);

                Marker theMarker = mMapFragment.getMap().addMarker(options);

                mExistingMarkers.add(theMarker);

                // The green distance path joins consecutive distinct locations. The red all-points
                // path joins every plotted point.
                if (aData.isDistinctLocation()) {
                    mLastLocation = aData;
                    distancePathOptions.add(lastLocationLatLng, position);
                    lastLocationLatLng = position;
                }

                mLastPoint = aData;
                if (!mFilterNonMovementLocations) {
                    allPathOptions.add(lastLatLng, position);
                }
                lastLatLng = position;
            }
        }

        // This check is always true here, because the location was already dereferenced above.
        if (mCurrentInitialLocation != null) {
            mCurrentBoundsBuilder.include(initialLocationLatLng);

            //Show an initial marker.
            MarkerOptions initialMarkerOptions = new MarkerOptions().position(initialLocationLatLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(180))
                    .title("Initial location: (" + mCurrentInitialLocation.getLocation().getLatitude() + ","
                            + mCurrentInitialLocation.getLocation().getLongitude() + ") at " + MovementSummary.DEBUG_DATE_OUTPUT.format(new Date(mCurrentInitialLocation.getTimestamp())));

            Marker initialMarker = mMapFragment.getMap().addMarker(initialMarkerOptions);
            initialMarker.showInfoWindow();

            mExistingMarkers.add(initialMarker);
        }
        else {
            //Show the info window of the latest marker.
            mExistingMarkers.get(mExistingMarkers.size() - 1).showInfoWindow();
        }

        mDistancePathLine = mMapFragment.getMap().addPolyline(distancePathOptions.width(5).color(Color.GREEN));

        if (allPathOptions != null) {
            mAllPathLine = mMapFragment.getMap().addPolyline(allPathOptions.width(1).color(Color.RED));
        }

        if (mUpdateMapDialog != null && mUpdateMapDialog.isShowing()) {
            mUpdateMapDialog.dismiss();
        }

        csvData.toString();

        // A 50px padding keeps edge markers inside the view. The bounds always include at least
        // the initial location, so build() has a point.
        mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(mCurrentBoundsBuilder.build(), 50));
    }

    /**
     * @return Whether or not non-movement location updates will be excluded from the map. These points are likely useless and can make finding heat spots difficult.
     */
    public boolean isFilterNonMovementLocations() {
        return mFilterNonMovementLocations;
    }

    /**
     * Set this prior to calling {@link #displayLocationData(com.brarano.cabin.location.MovementSummary.LocationData, java.util.List)}.
     */
    public void setFilterNonMovementLocations(boolean filterNonMovementLocations) {
        this.mFilterNonMovementLocations = filterNonMovementLocations;
    }

    /**
     * To assist with showing data points that would get plotted at the exact same spot, add a little "fuzz factor" so that they plot neighboring points.
     */
    protected double getFuzzFactor() {

        Random rand = new Random();
        int random = rand.nextInt(10);

        return .000005 * random;
    }

    /**
     * Will remove all markers from the map
     */
    protected void clearMap() {

        if (mAllPathLine != null) {
            mAllPathLine.remove();
        }

        if (mDistancePathLine != null) {
            mDistancePathLine.remove();
        }

        for (Marker aMarker : mExistingMarkers) {
            aMarker.remove();
        }

        mExistingMarkers.clear();
    }

    /**
     * Serializes the given data to a StringBuffer (so we have a human readable form of what's displayed in the map).
     *
     * Appends results to the given StringBuffer.
     */
    protected void addToCsvOutput(StringBuffer csvData, int positionNumber, MovementSummary.LocationData aData, MovementSummary.LocationData lastLocation) {

        if (aData != null) {
            csvData.append( positionNumber + ", "
                + MovementSummary.DEBUG_DATE_OUTPUT.format(new Date(aData.getTimestamp())) + ", "
                + aData.getTimestamp() + ", "
                + Location.CircusLocationProvider.getFromDbId(aData.getProviderId()) + ", ");

            csvData.append((aData.isDistinctLocation()? "location" : "point") + ", ");

            csvData.append(aData.getLocation().getLatitude() + ", " + aData.getLocation().getLongitude() + ", ");

            if (aData.getDistanceFromLastLocation() <= 0 && lastLocation != null) {
                csvData.append(aData.getLocation().distanceTo(lastLocation.getLocation()) + ", ");
            }
            else {
                csvData.append(aData.getDistanceFromLastLocation() + ", ");
            }

            csvData.append((aData.getPreviousLocationTimestamp() > 0? MovementSummary.DEBUG_DATE_OUTPUT.format(aData.getPreviousLocationTimestamp()) : "")
                    + ",\r\n");
        }
    }

    /**
     * Passive handler that replots the data on the map when a message arrives.
     */
    public static class AddMarkerHandler extends Handler {

        /**
         * Keeping this as a weak reference just in case the fragment dies.
         */
        protected WeakReference<MovementMapFragment> mFragmentReference;

        public AddMarkerHandler(MovementMapFragment aFragment) {
            mFragmentReference = new WeakReference<MovementMapFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MovementMapFragment aFragment;

            if ((aFragment = mFragmentReference.get()) != null) {
                aFragment.plotData();
            }
        }
    }

    /**
     * Display details for a map marker.
     */
    public static class MarkerDetails {
        float markerColor;
    }

    /**
     * Allows the adding of new markers on to the screen. I.e. those we are processing asynchronously.
     */
    protected Handler mAddMarkerHandler;
}
