/*
 * Shows a full-screen, transparent dialog with a three-cell grid for new post, reminder and send
 * location. Tapping a cell first runs animateUnselected, which shrinks and fades the grid's cells,
 * and then runs a per-cell action. The post and reminder actions start an activity and dismiss the
 * dialog. Send location swaps the grid for a list of canned messages and a map. mLocation, set by
 * a LocationClient and by the map's my-location callback, decides whether those messages are
 * enabled and whether tapping one starts the card and location-update services. MapHandler polls
 * until the map is ready and then sets it up.
 */
package com.lanrodex.circus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.PropertyValuesHolder;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.lanrodex.circus.cards.CreateCardActivity;
import com.lanrodex.circus.cards.CreateCardService;
import com.lanrodex.circus.location.UpdateLocationService;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.impl.SendLocationMetadata;
import com.lanrodex.circus.tasks.CreateTaskActivity;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.LocationUtils;
import com.lanrodex.circus.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateContentDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Grid positions; ContentAdapter, onItemClick and getView all switch on these values, so they
     * must stay 0 to 2 to match the adapter's fixed count of three.
     */
    public static final int POSITION_POST = 0;
    public static final int POSITION_REMINDER = 1;
    public static final int POSITION_SEND_LOCATION = 2;
    /**
     * Map keys for each canned-message row: FIELD_TEXT holds the shown string and FIELD_ENUM holds
     * a SendLocationMetadata.Message name that is parsed back with valueOf on click.
     */
    protected static final String FIELD_TEXT = "text";
    protected static final String FIELD_ENUM = "enum";

    public static final String TAG = CreateContentDialogFragment.class.getSimpleName();

    /**
     * Per-cell length of the shrink-and-fade animation, in milliseconds, scaled by the debug
     * multiplier.
     */
    private static final long DURATION = 200 * (Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER);

    protected static final int SEND_LOCATION_TIMEOUT = 15 * 1000;

    private GridView mGridView;
    private ListView mLocationList;
    private FrameLayout mMapImage;
    private TextView mActionText;
    protected long mLocationRequestTime;
    private View mMapContainer;
    private ProgressBar mMapProgress;
    /**
     * Connected in onActivityCreated and disconnected in onDestroyView; its last known location is
     * the first value of mLocation.
     */
    LocationClient mLocationClient;
    List<HashMap<String, String>> mLocationData;
    /**
     * Current device location, or null until the client or the map reports one;
     * SendLocationAdapter enables rows only while this is non-null.
     */
    Location mLocation;
    private ContentAdapter mAdapter;
    private SimpleAdapter mLocationAdapter;
    private SupportMapFragment mMapFragment;
    GoogleMap mMap;
    /**
     * Created lazily in onResume and kept across resumes; it reaches this fragment only through a
     * weak reference.
     */
    MapHandler mMapHandler;

    public static CreateContentDialogFragment newInstance() {
        CreateContentDialogFragment frag = new CreateContentDialogFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_content_dialog, container, false);

        mActionText = (TextView) view.findViewById(R.id.action);

        mMapContainer = view.findViewById(R.id.send_location_map_container);
        // Taps on the area around the map dismiss the dialog, but only when neither the map nor
        // its progress bar is showing.
        mMapContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // grab click events on the map_container when the map is loading or it could be a bit confusing when
                // the menu animates away
                if (mMapImage.getVisibility() != View.VISIBLE && mMapProgress.getVisibility() != View.VISIBLE) {
                    animateDismiss();
                }
            }
        });

        mMapProgress = (ProgressBar) view.findViewById(R.id.send_location_progress);

        mMapImage = (FrameLayout) view.findViewById(R.id.map_image);
        mGridView = ((GridView) view.findViewById(R.id.grid));
        mGridView.setOnItemClickListener(this);
        mGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mGridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(inflater.getContext(),
                    R.anim.create_content_grid_animation));
        }

        mLocationList = ((ListView) view.findViewById(R.id.location_list));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mLocationList.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(inflater.getContext(),
                    R.anim.send_location_layout_animation));
        }

        // Disable dialog title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clear dialog background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Consumes the back key so the dialog leaves through the same shrink animation instead of
        // closing at once.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    animateDismiss();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ContentAdapter(getActivity());
        mGridView.setAdapter(mAdapter);

        // Builds the three fixed canned messages in display order; a row's list position is used
        // to look its data back up on click.
        mLocationData = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(FIELD_TEXT, getResources().getString(R.string.im_here_now));
        item.put(FIELD_ENUM, SendLocationMetadata.Message.HereRightNow.toString());
        mLocationData.add(item);

        item = new HashMap<String, String>();
        item.put(FIELD_TEXT, getResources().getString(R.string.running_late));
        item.put(FIELD_ENUM, SendLocationMetadata.Message.RunningLate.toString());
        mLocationData.add(item);

        item = new HashMap<String, String>();
        item.put(FIELD_TEXT, getResources().getString(R.string.be_there_in_15));
        item.put(FIELD_ENUM, SendLocationMetadata.Message.BeThereIn15.toString());
        mLocationData.add(item);

        // Only FIELD_TEXT is bound to the row's text view; FIELD_ENUM is read only when a row is
        // clicked.
        mLocationAdapter = new SendLocationAdapter(getActivity(), mLocationData,
                R.layout.send_location_list_item, new String[] {
                    FIELD_TEXT
                }, new int[] {
                    android.R.id.text1
                });
        mLocationList.setAdapter(mLocationAdapter);

        mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    final int position, long id) {
                // Runs after the list rows have animated away. It does nothing if no location has
                // arrived yet, and then the dialog stays open with its rows hidden.
                Runnable endAction = new Runnable() {
                    @Override
                    public void run() {
                        if(mLocation != null) {
                            String text = mLocationData.get(position).get(FIELD_TEXT);

                            Intent createCardIntent = new Intent(getActivity(), CreateCardService.class);
                            createCardIntent.putExtra("ExtraMediaType", MediaType.SEND_LOCATION.toString());
                            createCardIntent.putExtra("ExtraContent", text);

                            SendLocationMetadata metadata = new SendLocationMetadata();
                            // The map image is square: both sides use the same dimension in
                            // pixels.
                            int size = getResources().getDimensionPixelSize(R.dimen.send_location_map_size);
                            metadata.setDimensions(size, size);

                            // Turns the stored enum name back into the enum constant, so
                            // FIELD_ENUM must hold exactly a Message constant's toString().
                            metadata.setMessageId(SendLocationMetadata.Message.valueOf(mLocationData.get(position)
                                    .get(FIELD_ENUM)));

                            createCardIntent.putExtra("ExtraAdditionalMetadata", metadata.asJsonString());
                            createCardIntent.putExtra("ExtraLatitude", mLocation.getLatitude());
                            createCardIntent.putExtra("ExtraLongitude", mLocation.getLongitude());

                            Log.d(TAG, "Creating send location card");

                            // Two services are started from one click: CreateCardService builds
                            // the card from the extras above, and UpdateLocationService gets the
                            // same coordinates with the fix time and the Play Services provider
                            // id.
                            getActivity().startService(createCardIntent);

                            Intent updateLocationIntent = new Intent(getActivity(),
                                    UpdateLocationService.class);
                            updateLocationIntent.setAction("com.lanrodex.circus.location.UpdateLocation");
                            updateLocationIntent.putExtra("latitude", mLocation.getLatitude());
                            updateLocationIntent.putExtra("longitude", mLocation.getLongitude());
                            updateLocationIntent.putExtra("Timestamp", mLocation.getTime());
                            updateLocationIntent.putExtra("ProviderId",
                                    com.lanrodex.circus.models.Location.CircusLocationProvider.PlayServices.getDbId());
                            getActivity().startService(updateLocationIntent);

                            if(getActivity() instanceof CabinActivity) {
                                ((CabinActivity) getActivity()).showNewCard();
                            }

                            EasyTracker.getTracker().sendEvent("send_location", "button_pressed", text, null);
                            dismiss();
                        }
                    }
                };

                animateUnselected(mLocationList, endAction);
            }
        });

        // Connecting is asynchronous: mLocation stays null until onConnected runs, and
        // getLastLocation there can itself return null if no fix is cached.
        mLocationClient = new LocationClient(getActivity(),
                new GooglePlayServicesClient.ConnectionCallbacks() {
                    @Override
                    public void onDisconnected() {
                        Log.d(TAG, "LocationClient disconnected");
                    }
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "LocationClient connected, requesting location updates");
                        mLocation = mLocationClient.getLastLocation();
                    }
                },
                new GooglePlayServicesClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(TAG, "LocationClient connection failed");
                    }
                });
        mLocationClient.connect();
    }


    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler survives pause and resume. Each resume posts one message that starts a check
        // for the map.
        if (mMapHandler == null) {
            mMapHandler = new MapHandler(this);
        }
        mMapHandler.sendEmptyMessage(500);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapHandler != null) {
            // Only messages with what 0 are removed, and those are the ones the handler posts to
            // itself while it waits for the map.
            mMapHandler.removeMessages(0);
        }
    }

    @Override
    public void onDestroyView() {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
        Runnable endAction;
        // Each case builds the Runnable to run once the grid cells finish animating. Send location
        // may instead show a message and return without animating.
        switch (position) {
             case POSITION_POST:
                 endAction = new Runnable() {
                     @Override
                     public void run() {
                         Intent intent = new Intent(getActivity(), CreateCardActivity.class);
                         startActivityForResult(intent, 626);
                         dismiss();
                         EasyTracker.getTracker().sendEvent("create_content", "button_pressed", "create_post", null);
                     }
                 };
                 break;
             case POSITION_REMINDER:
                 endAction = new Runnable() {
                     @Override
                     public void run() {
                         startActivityForResult(new Intent(getActivity(), CreateTaskActivity.class), 0);
                         dismiss();
                         EasyTracker.getTracker().sendEvent("create_content", "button_pressed", "create_task", null);
                     }
                 };
                 break;
             case POSITION_SEND_LOCATION:
                 // Send location needs a network connection first and then location services. A
                 // failed check shows a toast or an alert, and the grid stays as it is.
                 if (!NetworkUtils.hasNetworkConnection(getActivity())) {
                     Toast.makeText(getActivity(), getResources().getString(R.string.send_location_no_network), Toast.LENGTH_LONG).show();
                     return;
                 }
                 if (!LocationUtils.hasLocationServices(getActivity())) {
                     final Intent settingsIntent = LocationUtils.getLocationSettingsIntent(getActivity());
                     AlertDialog.Builder builder =
                         new AlertDialog.Builder(getActivity())
                             .setMessage(R.string.send_location_no_location_services)
                             .setPositiveButton(android.R.string.ok, null);
                     // The change-settings button is added only when a settings intent exists for
                     // this device; OK alone just closes the alert.
                     if (settingsIntent != null) {
                         builder.setNeutralButton(R.string.send_location_change_settings, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog,
                                     int which) {
                                 getActivity().startActivity(settingsIntent);
                             }
                         });
                     }
                     builder.show();
                     return;
                 }

                 endAction = new Runnable() {
                     @Override
                     public void run() {
                         // The view swap is skipped if the fragment has lost its activity, since
                         // getResources needs an attached fragment.
                         if (getActivity() != null) {
                             mActionText.setVisibility(View.VISIBLE);
                             mActionText.setText(getResources().
                                     getString(R.string.send_location));
                             mLocationList.setVisibility(View.VISIBLE);
                             mGridView.setVisibility(View.GONE);

                             mMapImage.setVisibility(View.VISIBLE);
                         }

                         // Reuses a map fragment the child manager already finds under R.id.map;
                         // otherwise it adds a new one into the map_image frame. MapHandler picks
                         // it up on its next poll.
                         FragmentManager fm = getChildFragmentManager();
                         mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
                         if (mMapFragment == null) {
                             mMapFragment = SupportMapFragment.newInstance();
                             fm.beginTransaction().replace(R.id.map_image, mMapFragment).commit();
                         }
                         EasyTracker.getTracker().sendEvent("create_content", "button_pressed", "send_location", null);
                     }
                 };
                 break;
             default:
                 endAction = new Runnable() {
                     @Override
                     public void run() {
                         dismiss();
                     }
                 };
                 break;
         }
         // The grid animates out in every case that reaches here, including positions with no
         // matching constant, where the action only dismisses.
         animateUnselected(mGridView, endAction);
    }


    /**
     * Supplies the three grid cells; getItem and getItemId just return the position, since each
     * cell is identified only by where it sits.
     */
    private class ContentAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ContentAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: a recycled view keeps its looked-up text and icon views in
            // its tag, so findViewById runs only when a view is first inflated.
            ViewHolder vh;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.create_content_item, parent, false);
                vh = new ViewHolder();
                vh.text = (TextView) convertView.findViewById(R.id.text);
                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String text = null;
            // getString needs an attached fragment, so a view built after detach is returned
            // without its text or icon.
            if (getActivity() != null) {
                switch (position) {
                    case POSITION_POST:
                        text = getString(R.string.new_post);
                        vh.text.setText(text);
                        vh.icon.setImageResource(R.drawable.create_new_post_drawable_selector);
                        vh.icon.setContentDescription(text);
                        break;
                    case POSITION_REMINDER:
                        text = getString(R.string.reminder);
                        vh.text.setText(text);
                        vh.icon.setImageResource(R.drawable.create_new_todo_drawable_selector);
                        vh.icon.setContentDescription(text);
                        break;
                    case POSITION_SEND_LOCATION:
                        text = getString(R.string.send_location);
                        vh.text.setText(text);
                        vh.icon.setImageResource(R.drawable.create_send_location_drawable_selector);
                        vh.icon.setContentDescription(text);
                        break;
                    default:
                        break;
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView text;
            ImageView icon;
        }
    }

    /**
     * Static, and it keeps only a weak reference, so pending messages do not hold the fragment in
     * memory. Once the fragment has been collected, messages are ignored and polling stops.
     */
    private static class MapHandler extends Handler {
        WeakReference<CreateContentDialogFragment> mRef;
        public MapHandler(CreateContentDialogFragment frag) {
            mRef = new WeakReference<CreateContentDialogFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            final CreateContentDialogFragment frag = mRef.get();
            if (frag != null) {
                // If the map fragment or its GoogleMap is not ready, the handler posts itself
                // again in 500 ms. It keeps polling until both exist, then sets up the map once
                // and stops.
                if (frag.mMapFragment != null && frag.mMapFragment.getMap() != null) {
                    frag.mMap = frag.mMapFragment.getMap();
                    if (frag.mMap != null) {
                        frag.mMap.setMyLocationEnabled(true);
                        UiSettings settings = frag.mMap.getUiSettings();
                        // The map is a fixed preview: gestures, compass and zoom controls are off,
                        // and only the my-location button stays on.
                        settings.setAllGesturesEnabled(false);
                        settings.setCompassEnabled(false);
                        settings.setMyLocationButtonEnabled(true);
                        settings.setZoomControlsEnabled(false);

                        CameraUpdate update;
                        // With a known location the camera centres on it at street-level zoom 15.
                        // Otherwise it falls back to fixed coordinates at zoom 3 until a location
                        // update arrives.
                        if (frag.mLocation != null) {
                            update = CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(frag.mLocation.getLatitude(), frag.mLocation.getLongitude()),
                                    15);
                            frag.mMap.moveCamera(update);
                        } else {
                            update = CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(38.6052613, -93.8278561),
                                    3);
                            frag.mMap.moveCamera(update);
                        }

                        // Each fix from the map replaces mLocation, moves the camera to it, and
                        // refreshes the list so SendLocationAdapter re-checks isEnabled and
                        // enables the rows.
                        frag.mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                            @Override
                            public void onMyLocationChange(Location location) {
                                frag.mLocation = location;

                                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(location.getLatitude(), location.getLongitude()),
                                        15);
                                frag.mMap.animateCamera(update);

                                frag.mLocationAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else{
                    sendEmptyMessageDelayed(0, 500);
                }
            }
        }
    }

    /**
     * Keeps the canned messages disabled until a location is known, so they can't be clicked and
     * their views show the disabled state.
     */
    private class SendLocationAdapter extends SimpleAdapter {

        public SendLocationAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public boolean isEnabled(int position) {
            // The same answer for every row: all messages turn on together when mLocation becomes
            // non-null.
            return mLocation != null;
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View constructedView = super.getView(position, convertView, parent);
            // ListView uses isEnabled only to decide whether a click is dispatched; the view
            // itself also has to be disabled for its state drawables to change.
            constructedView.setEnabled(isEnabled(position));
            return constructedView;
        }
    }

    /**
     * Used by the back key and by taps outside the map. It always animates the grid, even while
     * the location list is showing.
     */
    protected void animateDismiss() {
        animateUnselected(mGridView, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * Each property gets only an end value, so the animation runs from the view's current scale
     * and alpha to the given targets.
     */
    private Animator getAnimator(View child, float scaleX, float scaleY, float alpha,
            long duration) {
        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("scaleX", scaleX);
        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("scaleY", scaleY);
        PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("alpha", alpha);

        Animator anim = ObjectAnimator.ofPropertyValuesHolder(child, pvh1, pvh2, pvh3);
        anim.setDuration(duration);

        return anim;
    }

    /**
     * Animates each child from the last to the first, adding 60 ms of start delay per step, so
     * child 0 starts last and finishes last. With three children they start at 0, 60 and 120 ms,
     * and all are done at 120 ms plus DURATION. endAction runs from child 0's end listener, so the
     * view needs at least one child on screen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void animateUnselected(final AdapterView<?> adapterView, final Runnable endAction
            ) {
        // Before Honeycomb MR1 the action runs at once, without animating, hiding the action text
        // or checking for an attached activity.
        if (!canRunAnimation()) {
            endAction.run();
            return;
        }

        Animator[] after = new Animator[adapterView.getChildCount()];
        long delay = 0;
        int a = 0;
        for (int i = adapterView.getChildCount() - 1; i >= 0; i--) {
            View child = adapterView.getChildAt(i);
            Animator anim = getAnimator(child, 0.2f, 0.2f, 0.0f, DURATION);
            anim.setStartDelay(delay);
            if (i == 0) {
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hides the heading whatever the action is; the send-location action makes
                        // it visible again after this runs.
                        mActionText.setVisibility(View.INVISIBLE);
                        // The activity check stops actions that use getActivity or resources from
                        // running after the fragment has detached mid-animation.
                        if (endAction != null && getActivity() != null) {
                            endAction.run();
                        }

                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
            delay += 60;
            after[a++] = anim;
        }

        AnimatorSet set = new AnimatorSet();
        // Each animator carries its own start delay, so playing them together still gives the
        // staggered, last-to-first sequence.
        set.playTogether(after);
        set.start();
    }

    private boolean canRunAnimation() {
        return BuildUtils.isHoneycombMR1OrGreater();
    }
}
