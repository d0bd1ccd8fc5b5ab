/*
 * Shows a full-screen, transparent dialog with a three-cell grid: new chat, reminder and send
 * location. Tapping a cell shrinks and fades the grid's children in a staggered sequence, and the
 * chosen action runs when the last one finishes. Send location swaps the grid for a list of three
 * canned messages above a small map. Those list items stay disabled until a Location exists, which
 * comes from the LocationClient's last known fix or from the map's my-location callback. Picking a
 * message starts PostCommentService and UpdateLocationService with that fix, logs analytics,
 * dismisses the dialog and may open the group's everyone chat. MapHandler polls every 500 ms until
 * the child SupportMapFragment yields a GoogleMap, then configures it.
 */
package com.brarano.cabin;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Location.CircusLocationProvider;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.chat.ChatActivity;
import com.brarano.cabin.chat.ChatModelUtils;
import com.brarano.cabin.chat.OpenNewChatActivityTask;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.location.UpdateLocationService;
import com.brarano.cabin.tasks.CreateTaskActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.DeviceUtils;
import com.brarano.utils.NetworkUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateContentDialogFragment extends CabinDialogFragment implements OnItemClickListener {
    public static final String TAG = CreateContentDialogFragment.class.getSimpleName();
    public static final String EXTRA_SET_REMINDERS_ASSIGNEE_TO_SELF = "ExtraSetRemindersAssigneeToSelf";
	public static final String EXTRA_LOAD_SEND_LOCATION = "ExtraLoadSendLocation";
	public static final String EXTRA_OPEN_CHAT_AFTER_SEND_LOCATION = "ExtraOpenChatAfterSendLocation";
	public static final String EXTRA_CHAT_ID = "ExtraChatId";
    
	/**
	 * Length in milliseconds of each child's shrink-and-fade animation in animateUnselected,
	 * scaled by the debug multiplier from Constants.
	 */
	private static final long DURATION = ( Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 200 );
    
    /**
     * These positions must match both the onItemClick switch and the ContentAdapter.getView
     * switch, and ContentAdapter.getCount returns 3.
     */
    public static final int POSITION_CHAT = 0;
    public static final int POSITION_REMINDER = 1;
    public static final int POSITION_SEND_LOCATION = 2;    
    
    private GridView mGridView;
    private ContentAdapter mAdapter;
    private TextView mActionText;
    
	private View mMapContainer;
	private ListView mLocationList;
	private ProgressBar mMapProgress;
	private FrameLayout mMapImage;
	private SimpleAdapter mLocationAdapter;
	/**
	 * Holds one map per canned message, keyed by FIELD_TEXT (the shown string) and FIELD_ENUM (the
	 * SendLocationMetadata.Message constant as a string). A list position indexes straight into
	 * this list, so entries must stay in the order they are added in onActivityCreated.
	 */
	List<HashMap<String,String>> mLocationData;
	
	protected OnDialogCloseListener mOnDialogCloseListener;
	
	String mGroupId;
	private String mChatId;
	protected static final String FIELD_TEXT = "text";
	protected static final String FIELD_ENUM = "enum";
	
	GoogleMap mMap;
	private SupportMapFragment mMapFragment;
	MapHandler mMapHandler;
	/**
	 * Holds the current fix, or null when none is known. onConnected sets it from getLastLocation,
	 * and the map's my-location listener replaces it. While it is null, every send-location item
	 * is disabled and the send path does nothing.
	 */
	Location mLocation;
	LocationClient mLocationClient;
	
	protected static final int SEND_LOCATION_TIMEOUT = 1000 * 15; // 15 seconds
	
	protected long mLocationRequestTime;
	
	/**
	 * Packs all settings into arguments, which survive fragment recreation. The group id goes
	 * under the literal key "ArgumentGroupId", which onActivityCreated reads back.
	 * onlyShowSendLocation makes the dialog open directly on the send-location list.
	 */
	public static CreateContentDialogFragment newInstance(String groupId,
														  String chatId, 
														  boolean setReminderAssigneeToSelf,
														  boolean onlyShowSendLocation,
														  boolean openChatAfterSendLocation) {
		CreateContentDialogFragment frag = new CreateContentDialogFragment();
		Bundle args = new Bundle();
		args.putString("ArgumentGroupId", groupId);
		args.putBoolean(EXTRA_LOAD_SEND_LOCATION, onlyShowSendLocation);
		args.putBoolean(EXTRA_OPEN_CHAT_AFTER_SEND_LOCATION, openChatAfterSendLocation);
		args.putBoolean(EXTRA_SET_REMINDERS_ASSIGNEE_TO_SELF, setReminderAssigneeToSelf);
		args.putString(EXTRA_CHAT_ID, chatId);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // The close callback is wired only when the host activity implements the interface;
	    // otherwise it stays null and onDetach does nothing.
	    if (activity instanceof OnDialogCloseListener) {
	        mOnDialogCloseListener = (OnDialogCloseListener) activity; 
	    }
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    
	    // Fires on every detach, including the one caused by the dismiss in onPause, so the host
	    // hears about every way the dialog closes.
	    if (mOnDialogCloseListener != null) {
	        mOnDialogCloseListener.onDialogClose();
	    }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_create_content_dialog, container, false );
        
        mActionText = (TextView) view.findViewById(R.id.action);
        mMapContainer = view.findViewById(R.id.send_location_map_container);
        mMapContainer.setOnClickListener( new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Outside taps dismiss the dialog only while both the map and the progress bar are
                // hidden, that is, while the grid is showing. Once showSendLocationList makes the
                // map visible, tapping the container no longer closes the dialog.
                if(mMapImage.getVisibility() != View.VISIBLE && mMapProgress.getVisibility() != View.VISIBLE) {
                    animateDismiss();
                }
            }
        });
        
        mMapProgress = (ProgressBar) view.findViewById(R.id.send_location_progress);
        mMapImage = (FrameLayout) view.findViewById(R.id.map_image);
        
        mGridView = (GridView) view.findViewById( R.id.grid );
        mGridView.setOnItemClickListener( this );
        mGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Layout animations are applied only on Ice Cream Sandwich or later; older devices show
        // the grid without its entry animation.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )  {
        	mGridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(inflater.getContext(), R.anim.create_content_grid_animation));
        }
        
        mLocationList = (ListView) view.findViewById(R.id.location_list);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )  {
        	mLocationList.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(inflater.getContext(), R.anim.send_location_layout_animation));
        }
        
        // requestFeature has to come before the dialog's content view is set, and DialogFragment
        // sets that only after onCreateView returns, so the call must stay here.
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        getDialog().getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A fully transparent background means only the inflated layout draws, with no default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				// Back plays the exit animation and consumes the key by returning true, so the
				// dialog is not cancelled at once without animation. Other keys return false and
				// get default handling.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					animateDismiss();
					result = true;
				} 
				return result;
			}
		});
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Arguments are null when the fragment was built without newInstance; the group and chat
    	// ids are then null and passed on as such.
    	mGroupId = getArguments() != null ? getArguments().getString("ArgumentGroupId") : null;
    	mChatId = getArguments() != null ? getArguments().getString(EXTRA_CHAT_ID) : null;
    	mAdapter = new ContentAdapter(getActivity());
    	mGridView.setAdapter(mAdapter);

    	mLocationData = new ArrayList<>();
    	HashMap<String, String> item = new HashMap<>();
    	item.put(FIELD_TEXT, getResources().getString(R.string.im_here_now));
    	item.put(FIELD_ENUM, SendLocationMetadata.Message.HereRightNow.toString());
    	mLocationData.add(item);
    	
    	item = new HashMap<>();
    	item.put(FIELD_TEXT, getResources().getString(R.string.running_late));
    	item.put(FIELD_ENUM, SendLocationMetadata.Message.RunningLate.toString());
    	mLocationData.add(item);
    	
    	item = new HashMap<>();
    	item.put(FIELD_TEXT, getResources().getString(R.string.be_there_in_15));	 
    	item.put(FIELD_ENUM, SendLocationMetadata.Message.BeThereIn15.toString());
    	mLocationData.add(item);
    	
    	// Binds only FIELD_TEXT to text1. SendLocationAdapter ties each row's enabled state to
    	// whether mLocation is set.
    	mLocationAdapter = new SendLocationAdapter(getActivity(), 
    											   mLocationData, 
    											   R.layout.send_location_list_item, 
    			                                   new String[] { FIELD_TEXT }, 
    			                                   new int[] { android.R.id.text1 });
    	mLocationList.setAdapter(mLocationAdapter);
    	
    	// Onclick handler for the location list.
    	mLocationList.setOnItemClickListener(new OnItemClickListener() {
    		
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Runs after the list's exit animation and uses the captured position to look up
				// both the shown text and the message constant.
				final Runnable endAction = new Runnable() {
					
					@Override
					public void run() {
						// With no fix, or with the fragment detached, nothing is sent and the
						// dialog is not dismissed.
						if(mLocation != null && getActivity() != null) {
							// Creating the start service intent for creating our comment
							String message = mLocationData.get(position).get(FIELD_TEXT);
	                        Intent intent = new Intent( getActivity(), PostCommentService.class );
	                        intent.putExtra( "ExtraParentID", mChatId );
	                        intent.putExtra( "ExtraGroupID", mGroupId );
	                        intent.putExtra( "ExtraMediaType", MediaType.SEND_LOCATION.toString() );
	                        intent.putExtra( "ExtraContent", message);
	                        
	                        // Creating the generic metadata (custom schema)
	                        SendLocationMetadata metadata = new SendLocationMetadata();
	                        // The same pixel size is used for width and height, so the metadata
	                        // describes a square map image.
	                        int dimension = getResources().getDimensionPixelSize(R.dimen.send_location_map_size);
	                        metadata.setDimensions(dimension, dimension);
	                        // Turns the FIELD_ENUM string stored in onActivityCreated back into
	                        // its Message constant, so the two sides must stay consistent.
	                        metadata.setMessageId(SendLocationMetadata.Message.valueOf(mLocationData.get(position).get(FIELD_ENUM)));
	                        metadata.setLocationData(mLocation.getAccuracy(), mLocation.getAltitude(), mLocation.getBearing(), mLocation.getSpeed());
							metadata.setDeviceId(DeviceUtils.getDeviceId(getActivity()));
	                        intent.putExtra("ExtraAdditionalMetadata", metadata.asJsonString());
	                        
	                        intent.putExtra("ExtraLatitude", mLocation.getLatitude());
	                        intent.putExtra("ExtraLongitude", mLocation.getLongitude());
	                        Log.d(TAG, "Creating send location comment");
							getActivity().startService(intent);
							
							// Report the current location to the UpdateLocationService
							intent = new Intent(getActivity(), UpdateLocationService.class);
							intent.setAction("com.brarano.cabin.location.UpdateLocation");
							intent.putExtra("latitude", mLocation.getLatitude());
							intent.putExtra("longitude", mLocation.getLongitude());
							intent.putExtra("accuracy", (double) mLocation.getAccuracy());
							intent.putExtra("altitude", mLocation.getAltitude());
							intent.putExtra("bearing", (double) mLocation.getBearing());
							intent.putExtra("speed", (double) mLocation.getSpeed());
							intent.putExtra("Timestamp", mLocation.getTime());
							intent.putExtra("ProviderId", CircusLocationProvider.PlayServices.getDbId());
							getActivity().startService(intent);
							
	                        Map<String, String> params = new HashMap<String, String>();
	                        params.put("Message", message);
	                        FlurryAgent.logEvent("Nav_SendLocationMessage", params);
	                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "send_location", "button_pressed", message, null);
	                        dismiss();
	                        
	                        // Opens a chat only when requested, and only if the group has an
	                        // everyone chat; otherwise nothing more is started.
	                        if(getArguments() != null && getArguments().getBoolean(EXTRA_OPEN_CHAT_AFTER_SEND_LOCATION)) {
	                            ChatModelUtils.ChatDetails chat;
	                            if( (chat = ChatModelUtils.getEveryoneChat( getActivity(), mGroupId )) != null ) {
	                                Intent chatIntent = new Intent( getActivity(), ChatActivity.class );
	                                chatIntent.putExtra( "ExtraGroupId", mGroupId );
	                                chatIntent.putExtra( "ExtraCardDbId", chat.getDbId() );
	                                chatIntent.putExtra( "ExtraCardId", chat.getId() );
	                                getActivity().startActivity( chatIntent );
	                            }
	                        }
						}
					}
				};
				// The list's children animate out first; the comment and location services start
				// only from endAction when the animation ends.
				animateUnselected( mLocationList, endAction );
			}
    	});
    	
    	/*
    	 * Connect to the LocationClient.
    	 */
    	ConnectionCallbacks callbacks = new ConnectionCallbacks() {
			
			@Override
			public void onDisconnected() {
				Log.d(TAG, "LocationClient disconnected");
			}
			
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.d(TAG, "LocationClient connected, requesting location updates");
				mLocation = mLocationClient.getLastLocation();
			}
		};
    	
    	OnConnectionFailedListener listener = new OnConnectionFailedListener() {
			
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.d(TAG, "LocationClient connection failed");
			}
		};
		
    	// The client connects here and disconnects in onDestroyView, so its lifetime follows the
    	// fragment's view.
    	mLocationClient = new LocationClient(getActivity(), callbacks, listener);
    	mLocationClient.connect();
		
		Bundle args = getArguments();
    	// Opening straight into send location skips the network and location-service checks that
    	// onItemClick runs before showing the list.
    	if(args != null && args.getBoolean(EXTRA_LOAD_SEND_LOCATION, false)) {
    		showSendLocationList();
    	}
    }
    
    @Override
    public void onDestroyView() {
    	if(mLocationClient != null) {
    		mLocationClient.disconnect();
    	}
    	super.onDestroyView();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The handler is created once and reused across resumes. It holds only a weak reference,
    	// so queued messages do not keep the fragment alive.
    	if(mMapHandler == null) {
    		mMapHandler = new MapHandler(this);
    	}
    	// handleMessage ignores the message code, so this message simply starts the first map
    	// check. Re-polls from MapHandler use code 0.
    	mMapHandler.sendEmptyMessage(500);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Removes queued re-polls, which use code 0, and then dismisses, so the dialog never
    	// survives the fragment pausing.
    	if(mMapHandler != null) {
    		mMapHandler.removeMessages(0);
    	}
    	this.dismiss();
    }  
    
    /**
     * Each case builds the action to run after the grid's exit animation. The send-location checks
     * return early with no animation, which leaves the grid on screen.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, final View view, int position, long id ) {
        Runnable endAction = null;
        switch( position ) {
            case POSITION_CHAT:
                endAction = new Runnable() {
                    @Override
                    public void run() {
                        // Runs asynchronously; the dialog is dismissed only in onPostExecute,
                        // after the task's result is handled.
                        new OpenNewChatActivityTask( getActivity(), mGroupId, false ) {
                            @Override
                            protected void onPostExecute(OpenNewChatActivityResult result) {
                                super.onPostExecute( result );
                                dismiss();
                            }
                        }.execute();
                        FlurryAgent.logEvent("Nav_CreateChat");
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "create_content", "button_pressed", "create_chat", null);
                    }
                };
                break;
            case POSITION_REMINDER:
                endAction = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent( getActivity(), CreateTaskActivity.class );
                        intent.putExtra( "ExtraShowRemindersAfterCompletion", true );
                        intent.putExtra( "ExtraGroupId", mGroupId );
                        intent.putExtra( "ExtraAllowSetGroup", false );
                        // When the flag is set, the current user is preselected as the only
                        // reminder assignee.
                        if( getArguments() != null && getArguments().getBoolean( EXTRA_SET_REMINDERS_ASSIGNEE_TO_SELF, false ) ) {
                            ArrayList<String> arrayList = new ArrayList<String>();
                            arrayList.add(CurrentUserHelper.getCurrentUserId( getActivity() ));
                            intent.putExtra( "PreselectedAssignees", arrayList );
                        }
                        startActivity( intent );
                        dismiss();
                        FlurryAgent.logEvent("Nav_CreateReminder");
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "create_content", "button_pressed", "create_task", null);
                    }
                };
                break;
            case POSITION_SEND_LOCATION:
            	// With no network, a toast is shown and the grid stays open.
            	if(!NetworkUtils.hasNetworkConnection(getActivity())) {
            		// Notify the user we need to have a network connection.
            		Toast.makeText(getActivity(), getResources().getString(R.string.send_location_no_network), Toast.LENGTH_LONG).show();
            		return;
            	}
            	
            	// Check if we have any location provider (ie, GPS, WiFi, Network)
            	if(!LocationUtils.hasLocationServices(getActivity())) {
            		// Let the user know they need to enable some location provider
            		// in the location settings. If this is available, let them show
            		// the settings applet.
            		final Intent intent = LocationUtils.getLocationSettingsIntent(getActivity());
            		Builder b = new AlertDialog.Builder(getActivity())
            									.setMessage(R.string.send_location_no_location_services)
            									.setPositiveButton(android.R.string.ok, null);
            		// The change-settings button is added only when LocationUtils returns a
            		// settings intent; otherwise the alert offers just OK.
            		if(intent != null) {
            			b.setNeutralButton(R.string.send_location_change_settings, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().startActivity(intent);
							}
						});
            		}
            		b.show();
            		return;
            	}
            	
            	endAction = new Runnable() {
                    @Override
                    public void run() {
                    	// Show the send location list
                        showSendLocationList();
                        FlurryAgent.logEvent("Nav_SendLocation");
    					AnalyticsHelper.sendEvent(mAnalyticsTracker, "create_content", "button_pressed", "send_location", null);
                    }
                };
                break;
            // Not reached from the grid, because ContentAdapter reports exactly 3 items (positions
            // 0 to 2).
            default:
                endAction = new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                };
                break;
        }
        animateUnselected( mGridView, endAction );
    }
    
    /**
     * Replaces the grid with the message list and the map area and titles the action text. The
     * view changes are skipped when the fragment is detached.
     */
    private void showSendLocationList() {
    	if(getActivity() != null) {
    		mActionText.setVisibility(View.VISIBLE);
    		mActionText.setText(getResources().getString(R.string.send_location));
    		mLocationList.setVisibility(View.VISIBLE);
    		mGridView.setVisibility(View.GONE);
    		mMapImage.setVisibility(View.VISIBLE);
    	}
    	
    	// Reuses an existing child map fragment if one is found; otherwise it adds a new
    	// SupportMapFragment into the map_image container. MapHandler keeps polling until this
    	// fragment's map is ready.
    	FragmentManager fm = this.getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mMapFragment == null) {
        	mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_image, mMapFragment).commit();
        }
    }
    
    /**
     * Always animates the grid's children before dismissing. dismiss commits a fragment
     * transaction, which throws IllegalStateException after the host has saved its state, so the
     * failure is logged instead of crashing.
     */
    protected void animateDismiss() {
        animateUnselected(mGridView, new Runnable() {
            @Override
            public void run() {
                try {
                    dismiss();
                } catch (IllegalStateException ise) {
                    Log.w(TAG, "Could not dismiss fragment.", ise);
                }
            }
        });
    }
    
    /**
     * Builds one animator that moves scaleX, scaleY and alpha from their current values to the
     * given targets over the given duration.
     */
    private Animator getAnimator(View child, 
    							 float scaleX, 
    							 float scaleY, 
    							 float alpha, 
    							 long duration) {    	
    	PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", scaleX);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", scaleY);
        PropertyValuesHolder p3 = PropertyValuesHolder.ofFloat("alpha", alpha);

        Animator anim = ObjectAnimator.ofPropertyValuesHolder(child, p1, p2, p3);
        anim.setDuration(duration);    	
    	return anim;
    }
    
    /**
     * Animates children from the last one to the first, starting each 60 ms after the one before,
     * and runs endAction when child 0 finishes. With three children, child 2 starts at 0 ms, child
     * 1 at 60 ms and child 0 at 120 ms, so endAction runs at 120 + DURATION. Without animation
     * support, or with no children, endAction runs at once.
     */
    @TargetApi( 12 )
    @SuppressLint( "NewApi" )
    private void animateUnselected(AdapterView<?> adapterView, final Runnable endAction) {
        if( !canRunAnimation() ) {
            endAction.run();
        } else {
            Animator child = null;
            // j counts down over the children while i fills this array from index 0.
            Animator[] after =  new Animator[ adapterView.getChildCount() ];
            long currentDelay = 0;                
            for (int j=adapterView.getChildCount() - 1, i = 0; j >= 0; j--) {
            	View v = adapterView.getChildAt( j );
            	child = getAnimator(v, .2f, .2f, 0, DURATION);
            	child.setStartDelay(currentDelay);
            	// Child 0 has the longest delay and every child has the same duration, so it
            	// finishes last and is the right place for the listener.
            	if (j ==  0) {
            		child.addListener(new AnimatorListener() {
            			
            			@Override
            			public void onAnimationStart(Animator animation) {
						}
            			
            			@Override
            			public void onAnimationRepeat(Animator animation) {
            			}
            			
            			@Override
            			public void onAnimationEnd(Animator animation) {
            				mActionText.setVisibility(View.INVISIBLE);
            				// endAction is skipped if the fragment has detached during the
            				// animation, because the actions call getActivity.
            				if( endAction != null && getActivity() != null) {
            					endAction.run();
            				}
            			}
            			
            			@Override
            			public void onAnimationCancel(Animator animation) {
            			}
            		});
            	}
            	
            	currentDelay += 60;
            	if( i < after.length ) {
            		after[i++] =  child;
            	}
            }
            
            if( after.length > 0 ) { 
            	AnimatorSet set = new AnimatorSet();
            	// All animators start together; the stagger comes only from the start delays set
            	// in the loop.
            	set.playTogether( after );
            	set.start();
            } else {
            	endAction.run();
            }
        }
    }
    
    /**
     * The animated path is used only when BuildUtils reports Honeycomb MR1 or later, matching the
     * TargetApi(12) on animateUnselected.
     */
    private boolean canRunAnimation() {
    	return BuildUtils.isHoneycombMR1OrGreater();
    }
    
    /**
     * Caches a cell's text and icon views in the convertView tag, so recycled cells skip
     * findViewById.
     */
    private static class ViewHolder {
    	TextView text;
    	ImageView icon;
    }
    
	/**
	 * Behaves like SimpleAdapter, except each row's enabled state follows mLocation; calling
	 * notifyDataSetChanged re-evaluates it.
	 */
	private class SendLocationAdapter extends SimpleAdapter {

		public SendLocationAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Items stay disabled until we have a location object.
			return mLocation != null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// Setting the row view's enabled flag as well lets its drawable state show that the
			// row is disabled.
			v.setEnabled(isEnabled(position));
			return v;
		}
	}
    
    /**
     * A fixed three-cell grid in which both the item and its id are the position.
     */
    private class ContentAdapter extends BaseAdapter {
    	LayoutInflater mInflater;
    	
    	public ContentAdapter( Context context ) {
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
		    ViewHolder viewHolder;
            if( convertView == null ) {
                convertView = mInflater.inflate(R.layout.create_content_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.text = (TextView)convertView.findViewById( R.id.text );
                viewHolder.icon = (ImageView) convertView.findViewById( R.id.icon );
                convertView.setTag( viewHolder );
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // getString needs an attached fragment; a detached fragment returns the recycled or
            // fresh cell without binding it.
            if( getActivity() != null ) {
                switch( position ) {
                    case POSITION_CHAT:
                        String text = getString( R.string.new_chat );
                        viewHolder.text.setText( text );
                        viewHolder.icon.setImageResource( R.drawable.create_new_chat_drawable_selector );
                        viewHolder.icon.setContentDescription( text );
                        break;
                    case POSITION_REMINDER:
                        text = getString( R.string.reminder );
                        viewHolder.text.setText( text );
                        viewHolder.icon.setImageResource( R.drawable.create_new_todo_drawable_selector );
                        viewHolder.icon.setContentDescription( text );
                        break;
                    case POSITION_SEND_LOCATION:
                        text = getString( R.string.send_location );
                        viewHolder.text.setText( text );
                        viewHolder.icon.setImageResource( R.drawable.create_send_location_drawable_selector );
                        viewHolder.icon.setContentDescription( text );
                        break;
                }
            }
            
			return convertView;
		}		
    }
    
    /**
     * Sets up the map once it is loaded, polling until the map is available.
     */
    private static class MapHandler extends Handler {
    	/**
    	 * A weak reference, so queued messages do not hold the fragment in memory once it is gone.
    	 */
    	WeakReference<CreateContentDialogFragment> mRef;
    	
    	public MapHandler(CreateContentDialogFragment frag) {
    		mRef = new WeakReference<CreateContentDialogFragment>(frag);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		// If the fragment has been collected, the message is dropped and polling stops.
    		final CreateContentDialogFragment frag = mRef.get();
    		
    		if(frag != null) {
    			// mMapFragment stays null until showSendLocationList runs, and getMap returns null
    			// until the map is ready. In either case the handler checks again after 500 ms, so
    			// polling goes on while the grid is showing.
    			if(frag.mMapFragment != null && frag.mMapFragment.getMap() != null) {
    				frag.mMap = frag.mMapFragment.getMap();
        			if(frag.mMap != null) {
        				// Turning on the my-location layer is what triggers the change listener
        				// below, which supplies fixes to the dialog.
        				frag.mMap.setMyLocationEnabled(true);
        				UiSettings setttings = frag.mMap.getUiSettings();
        				// The map is display-only: gestures, compass, the my-location button and
        				// zoom controls are all off.
        				setttings.setAllGesturesEnabled(false);
        				setttings.setCompassEnabled(false);
        				setttings.setMyLocationButtonEnabled(false);
        				setttings.setZoomControlsEnabled(false);
        				
						// Centres at zoom 15 on the known fix; with no fix yet, it uses the
						// default latitude, longitude and zoom from LocationUtils.
						if(frag.mLocation != null) {
        					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(frag.mLocation.getLatitude(),
        							frag.mLocation.getLongitude()), 15);
        					frag.mMap.moveCamera(update);
        				} else {
        					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(LocationUtils.DEFAULT_US_LAT, LocationUtils.DEFAULT_US_LONG), LocationUtils.DEFAULT_US_ZOOM);
        					frag.mMap.moveCamera(update);
        				}
					    // Each new fix replaces mLocation, animates the camera to it at zoom 15
					    // and refreshes the list adapter, so the send-location items become
					    // enabled.
					    frag.mMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
							
							@Override
							public void onMyLocationChange(Location location) {
								frag.mLocation = location;
								CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
			        							location.getLongitude()), 15);
								frag.mMap.animateCamera(update);
								frag.mLocationAdapter.notifyDataSetChanged();
							}
						});
					}
    			} else {
    				// Check again later if map is loaded.
    				this.sendEmptyMessageDelayed(0, 500);
    			}
    		}
    	}
    }
    
    /**
     * Implemented by the host activity to learn when the dialog closes; onDetach calls it.
     */
    public interface OnDialogCloseListener {
        void onDialogClose();
    }
}
