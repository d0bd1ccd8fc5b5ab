/*
 * Shows and edits the signed-in user's profile settings: first and last name, profile photo,
 * per-group location sharing, a popup-alert toggle, app version, password change and logout. A
 * UserStore callback fills the name, email and photo views on the first load, and a GroupStore
 * callback builds and refreshes one location-sharing row and one settings row for each group.
 * Typed names and photo results collect in mChangedValues, and save(), run on Enter and in
 * onPause, compares them with mOriginalValues. It then starts UpdateProfileService with only the
 * fields that differ. The photo path and filename are kept in the saved-instance bundle so a photo
 * result can still be used after the fragment is recreated.
 */
package com.brarano.cabin.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.accounts.LogoutTask;
import com.brarano.cabin.accounts.UpdateProfileService;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.photos.PhotoResultActivity;
import com.brarano.cabin.profile.ChangePasswordActivity;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CacheImageUtils;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ProfileSettingsFragment extends CabinFragment implements SettingsActivity.FragmentErrorStateListener {
    private static final String TAG = ProfileSettingsFragment.class.getSimpleName();

    protected CabinUser mCurrentUser;
    protected String mCurrentUserId;
    protected UserStore mUserStore;

    /**
     * Snapshot taken from the first user load and replaced with the sent values after each save;
     * save() compares against it, so later user updates do not reset what the user is editing.
     */
    protected ProfileSettingsDetails mOriginalValues;
    /**
     * Values being edited. It is null until the current user first loads, and save() treats that
     * case as nothing to send.
     */
    protected ProfileSettingsDetails mChangedValues;
    /**
     * Set by any name edit or photo result and cleared after save() starts the update service.
     */
    protected boolean mHasChange;

    protected ScrollView mScrollView;
    /**
     * Scroll offset recorded when a group row is tapped, so onResume can return the list to the
     * same spot.
     */
    protected int mScrollY;

    protected View mChangePassword;
    protected GroupStore mGroupStore;
    /**
     * Groups from the last GroupStore update, sorted by name.
     */
    protected List<CabinGroup> mGroupList;

    protected static final String BUNDLE_PROCESSED_PHOTO_LOCATION = "ProcessedPhotoLocation";
    protected static final String BUNDLE_PROCESSED_PHOTO_FILENAME = "ProcessedPhotoFilename";
    /**
     * Absolute path where PhotoResultActivity is asked to write the processed photo. It becomes
     * null after a removal result.
     */
    protected String mProcessedPhotoLocation;
    /**
     * Filename returned by the photo screen under "ExtraFilename". save() uses it to build the
     * cached image path and the photo id it sends.
     */
    protected String mPhotoFilename;
    /**
     * Whether a photo is actually shown. It decides if the photo screen is offered a remove
     * option.
     */
    protected boolean mHasProfilePhotoSet;
    protected ImageView mProfilePhoto;
    protected View mProfilePhotoLabel;
    protected View mEditProfilePhotoLabel;
    protected static final int REQUEST_SET_PROFILE_PHOTO = 5482;

    protected TextView mFirstName;
    protected TextView mLastName;
    protected TextView mEmail;

    protected ViewGroup mLocationSharingGroupsHolder;
    protected ViewGroup mGroupsHolder;
    /**
     * Rows keyed by group id, not by name, so a renamed group keeps its existing row and only its
     * title is updated.
     */
    protected Hashtable<String, LocationSharingToggleRow> mLocationRows;
    protected Hashtable<String, GroupViewHolder> mGroupRows;

    protected ViewGroup mAlertsHolder;
    protected SettingsToggleSwitch mPopupsToggle;

    protected TextView mVersionText;

    /**
     * The argument bundle is empty. Callers use this factory in place of the constructor.
     */
    public static ProfileSettingsFragment newInstance(){
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Row maps are made once per fragment instance, so they outlive view recreation.
        mLocationRows = new Hashtable<>();
        mGroupRows = new Hashtable<>();

        setHasOptionsMenu(true);

        mHasProfilePhotoSet = false;

        // Restores the pending photo path and filename early, so onActivityResult has them even if
        // it runs before the view is rebuilt.
        if(savedInstanceState != null){
            mProcessedPhotoLocation = savedInstanceState.getString(BUNDLE_PROCESSED_PHOTO_LOCATION);
            mPhotoFilename = savedInstanceState.getString(BUNDLE_PROCESSED_PHOTO_FILENAME);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Location rows belong to the old view hierarchy, so they are dropped and rebuilt for the
        // new one.
        mLocationRows.clear();

        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());

        mUserStore = new UserStore(getActivity(), getLoaderManager()).registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
            @Override
            public void onUsersUpdated(Hashtable<String, CabinUser> allUsers) {
                // The callback can fire on every user update. It treats a missing current user as
                // fatal and closes the activity.
                mCurrentUser = allUsers.get(mCurrentUserId);
                if(mCurrentUser == null){
                    Log.w(TAG, "Could not load current user.");
                    getActivity().finish();
                    return;
                }
                // Fields and listeners are set only on the first load. Later user updates change
                // mCurrentUser but leave the snapshot and the user's typing alone.
                if(mOriginalValues == null){
                    mOriginalValues = new ProfileSettingsDetails(mCurrentUser);
                    mChangedValues = new ProfileSettingsDetails(mCurrentUser);
                    mFirstName.setText(mOriginalValues.getFirstName());
                    mLastName.setText(mOriginalValues.getLastName());
                    mEmail.setText(mCurrentUser.getEmail());

                    updateProfilePhoto(mOriginalValues.getProfilePhotoLocation());

                    TextWatcher updateActionBarButton = new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any edit to either name marks the form as changed. Whether a save is
                            // really needed is still decided by comparing values in save().
                            mHasChange = true;
                        }
                    };
                    mFirstName.addTextChangedListener(updateActionBarButton);
                    mLastName.addTextChangedListener(updateActionBarButton);

                    View.OnKeyListener keyListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean handled = false;
                            // Enter saves only on key-up, and only when save() succeeds. With an
                            // empty first name the key is left unhandled and focus stays put.
                            if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && save()){
                                v.clearFocus();
                                handled = true;
                            }
                            return handled;
                        }
                    };
                    mFirstName.setOnKeyListener(keyListener);
                    mLastName.setOnKeyListener(keyListener);
                }
            }
        });

        mScrollView = (ScrollView) inflater.inflate(R.layout.fragment_settings_profile, null);

        final View locationSharingLabel = mScrollView.findViewById(R.id.settings_profile_location_sharing_title);
        final View groupsLabel = mScrollView.findViewById(R.id.settings_profile_groups_title);
        mGroupStore = new GroupStore(getActivity(), getLoaderManager()).registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter(){
            @Override
            public void onGroupMembersUpdated(Hashtable<String, CabinGroup> groups, Hashtable<String, CabinUser> users) {
                // Rebuilt from scratch on each update and sorted by GroupNameComparator, so rows
                // are appended in name order the first time they are created.
                mGroupList = new ArrayList<>();
                mGroupList.addAll(groups.values());
                // The section titles are only ever made visible here. An empty update does not
                // hide them again.
                if(!mGroupList.isEmpty()){
                    locationSharingLabel.setVisibility(View.VISIBLE);
                    groupsLabel.setVisibility(View.VISIBLE);
                }
                Collections.sort(mGroupList, new GroupsHelper.GroupNameComparator());

                Hashtable<String, LocationSharingToggleRow> existingRows = new Hashtable<>();
                for(final CabinGroup group : mGroupList){
                    final UserGroupData groupSettings = group.getUserDataFor(mCurrentUserId);
                    existingRows.remove(group.getName());

                    // Groups with no data for the current user get no rows at all.
                    if(groupSettings != null){
                        View.OnClickListener groupClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(getActivity() instanceof SettingsActivity) {
                                    // Records the scroll position before opening the group screen,
                                    // so onResume can scroll back to it.
                                    mScrollY = mScrollView.getScrollY();
                                    ((SettingsActivity) getActivity()).onSelectGroupSettings(group);
                                    FlurryAgent.logEvent("Settings_ViewGroup");
                                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "view_group_settings", null);
                                }
                            }
                        };

                        // New group: inflates a location-sharing toggle seeded from the stored
                        // sharing flag, plus a clickable group row, and indexes both by group id.
                        if(!mLocationRows.containsKey(group.getId())){
                            LocationSharingToggleRow locationRow = new LocationSharingToggleRow(getActivity(), mLocationSharingGroupsHolder, group, groupSettings != null && groupSettings.isSharingLocation());
                            mLocationRows.put(group.getId(), locationRow);
                            GroupViewHolder holder = new GroupViewHolder();
                            holder.container = inflater.inflate(R.layout.settings_profile_group_row, null);
                            holder.title = (TextView) holder.container.findViewById(R.id.title);
                            holder.title.setText(group.getName());

                            holder.container.setOnClickListener(groupClickListener);

                            mGroupsHolder.addView(holder.container);
                            mGroupRows.put(group.getId(), holder);
                        }
                        else{
                            LocationSharingToggleRow row = mLocationRows.get(group.getId());
                            GroupViewHolder groupRow = mGroupRows.get(group.getId());
                            // Existing group: the switch and titles are touched only when they
                            // differ from the new data, which avoids redundant toggle updates.
                            if(row.isChecked() != groupSettings.isSharingLocation()){
                                row.setSwitchCheckState(groupSettings.isSharingLocation());
                            }
                            if(!TextUtils.equals(groupRow.title.getText(), group.getName())){
                                row.setTitle(group.getName());
                                groupRow.title.setText(group.getName());
                            }

                            // The listener is attached again so a tap passes the latest group
                            // object, not the one captured when the row was made.
                            groupRow.container.setOnClickListener(groupClickListener);
                        }
                    }
                }
            }
        }).load(mUserStore);

        mProfilePhoto = (ImageView)mScrollView.findViewById(R.id.signup_profile_image);
        mProfilePhotoLabel = mScrollView.findViewById(R.id.signup_profile_image_subtext);
        mProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    // Each tap picks a new random .jpg name in the external cache dir. The photo
                    // screen writes there, and onActivityResult reads this same field.
                    mProcessedPhotoLocation = new File(getActivity().getExternalCacheDir(), UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
                    Intent photoIntent = new Intent(getActivity(), PhotoResultActivity.class);
                    photoIntent.putExtra("ExtraPhotoResultSource", PhotoResultActivity.PhotoResultSource.Settings.toString());
                    photoIntent.putExtra("ExtraTitle", R.string.signup_button_add_photo);
                    photoIntent.putExtra("ExtraProcessedPhotoLocation", mProcessedPhotoLocation);
                    // The remove option is offered only when a photo is actually shown.
                    if(!mHasProfilePhotoSet) {
                        FlurryAgent.logEvent("Settings_AddEditProfilePhoto");
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "add_edit_profile_photo", null);
                    }
                    else{
                        photoIntent.putExtra("ExtraShowRemove", true);
                        FlurryAgent.logEvent("Settings_EditProfilePhoto");
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "remove_profile_photo", null);
                    }
                    startActivityForResult(photoIntent, REQUEST_SET_PROFILE_PHOTO);
                }
            }
        });
        mEditProfilePhotoLabel = mScrollView.findViewById(R.id.settings_profile_image_label);

        mFirstName = (TextView) mScrollView.findViewById(R.id.settings_profile_given_name);
        mLastName = (TextView) mScrollView.findViewById(R.id.settings_profile_last_name);
        SpannableStringBuilder lastNameHint = new SpannableStringBuilder(getString(R.string.signup_profile_last_name_hint));
        // Length before appending. For example, if the hint has 9 characters, the grey span covers
        // index 9 to the end, so only the appended "optional" text and its leading space are
        // greyed.
        int length = lastNameHint.length();
        lastNameHint.append(" " + getString(R.string.signup_profile_optional));
        lastNameHint.setSpan(new ForegroundColorSpan(0xFFB1B1B1), length, lastNameHint.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mLastName.setHint(lastNameHint);
        mEmail = (TextView) mScrollView.findViewById(R.id.settings_profile_email);
        mChangePassword = mScrollView.findViewById(R.id.settings_profile_change_password);
        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null) {
                    startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                    FlurryAgent.logEvent("Settings_ChangePassword");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "change_password", null);
                }
            }
        });

        mLocationSharingGroupsHolder = (ViewGroup) mScrollView.findViewById(R.id.settings_location_sharing_holder);

        mGroupsHolder = (ViewGroup) mScrollView.findViewById(R.id.settings_groups_holder);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAlertsHolder = (ViewGroup) mScrollView.findViewById(R.id.settings_alerts_holder);
        // The popup preference defaults to true when never stored. commit() writes it to disk
        // before returning.
        mPopupsToggle = new SettingsToggleSwitch(getActivity(), mAlertsHolder, prefs.getBoolean("NotifyPopup", true)){
            @Override
            protected String getTitle() {
                // Returns an empty title when detached, because getString needs an attached
                // activity.
                return getActivity() != null ? getString(R.string.settings_profile_popups) : "";
            }

            @Override
            protected void onToggleSwitch(boolean checked) {
                prefs.edit().putBoolean("NotifyPopup", checked).commit();
                FlurryAgent.logEvent("Settings_NotifyPopup" + (checked ? "On" : "Off"));
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "NotifyPopup", checked ? 1L : 0L);
            }
        };


        mVersionText = (TextView) mScrollView.findViewById(R.id.version);

        mScrollView.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes an empty string when the user has not loaded yet, so LogoutTask never
                // gets a null email.
                new LogoutTask(getActivity(), mCurrentUser != null ? mCurrentUser.getEmail() : new String()).execute();
                FlurryAgent.logEvent("Logout");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "logout", null);
            }
        });

        if(savedInstanceState != null){
            mProcessedPhotoLocation = savedInstanceState.getString(BUNDLE_PROCESSED_PHOTO_LOCATION);
            mPhotoFilename = savedInstanceState.getString(BUNDLE_PROCESSED_PHOTO_FILENAME);
        }

        // When the view is recreated after the first load, the user callback skips its first-load
        // block, so the photo and email are reapplied here.
        if(mOriginalValues != null){
            updateProfilePhoto(mOriginalValues.getProfilePhotoLocation());
            mEmail.setText(mCurrentUser.getEmail());
        }

        return mScrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        try {
            // Shows the plain version name at once. VersionTask may later replace it with a
            // version-plus-build string. Any failure, such as a missing package, is logged and
            // leaves the text unchanged.
            PackageInfo myInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mVersionText.setText(getString(R.string.settings_version, myInfo.versionName));

            new VersionTask(getActivity(), myInfo.versionName){
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // A null or empty result, because the context was gone or there was no build
                    // number, keeps the plain version text.
                    if(!TextUtils.isEmpty(result)){
                        mVersionText.setText(result);
                    }
                }
            }.execute();
        }
        catch(Exception exception){
            Log.e(TAG, "Could not populate version info", exception);
        }
    }

    /**
     * Static with a weak reference, so a pending task does not keep the activity from being
     * collected.
     */
    private static class VersionTask extends AsyncTask<Void, Void, String> {
        protected WeakReference<Context> mContextReference;
        protected String mVersionName;

        public VersionTask(Context context, String name){
            mContextReference = new WeakReference<>(context);
            mVersionName = name;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns null unless the context is still alive and BuildUtils reports a non-empty
            // build number. Then it formats the version-with-revision string from the version name
            // and that build number.
            String result = null;
            Context context = mContextReference.get();
            if(context == null){
                Log.w(TAG, "Context could not be retrieved");
            }
            else {
                String buildName = BuildUtils.getBuildNumber(context);
                if (!TextUtils.isEmpty(buildName)) {
                    result = context.getResources().getString(R.string.settings_version_with_revision, mVersionName, buildName);
                }
            }

            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == REQUEST_SET_PROFILE_PHOTO){
            Log.d(TAG, "Received response for setting profile photo");
            // 500 is returned by the photo screen when the user removes the photo
            if(resultCode == 500){
                Log.d(TAG, "Received remove photo result");
                // Removal clears the path, so save() sees an empty location and sends the removal
                // marker.
                mProcessedPhotoLocation = null;
                mChangedValues.setProfilePhotoLocation(mProcessedPhotoLocation);
                updateProfilePhoto(mProcessedPhotoLocation);
                mHasChange = true;
            }
            else if(resultCode == Activity.RESULT_OK) {
                // On success the photo screen has already written to mProcessedPhotoLocation,
                // chosen before the launch. Other result codes, such as cancel, leave everything
                // unchanged.
                Log.d(TAG, "Setting photo to " + mProcessedPhotoLocation);
                mChangedValues.setProfilePhotoLocation(mProcessedPhotoLocation);
                updateProfilePhoto(mProcessedPhotoLocation);

                // The filename from the result is what save() sends as the photo id.
                mPhotoFilename = intent.getStringExtra("ExtraFilename");
                Log.d(TAG, "New photo filename : " + mPhotoFilename);
                mHasChange = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Keeps the pending photo path and filename across recreation. onCreate and onCreateView
        // read them back.
        outState.putString(BUNDLE_PROCESSED_PHOTO_LOCATION, mProcessedPhotoLocation);
        outState.putString(BUNDLE_PROCESSED_PHOTO_FILENAME, mPhotoFilename);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Posted to the view so the scroll runs after layout. Resetting to 0 makes the restore
        // happen once.
        if(mScrollY > 0){
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, mScrollY);
                    mScrollY = 0;
                }
            });
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Leaving the screen always tries to save. If the first name is empty, nothing is sent and
        // the error stays on the field.
        save();
    }

    /**
     * Returns false only when hasError() reports an empty first name. Otherwise it returns true,
     * whether or not anything needed sending. The keyboard is hidden only on the non-error path.
     */
    private boolean save(){
        boolean saved = false;

        if(!hasError()) {
            String firstName = mFirstName.getEditableText().toString();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);

            String lastName = mLastName.getEditableText() != null ? mLastName.getEditableText().toString() : null;
            // Null means the user never loaded, so there is nothing to compare and the call counts
            // as saved.
            if (mChangedValues == null) {
                saved = true;
            } else {
                mChangedValues.setFirstName(firstName).
                        setLastName(lastName);

                // Sends only when the edited values differ from the snapshot, and each extra is
                // added only for its own changed field. For example, if the original first name is
                // "Ann" and the typed one is "Anna" with nothing else changed, the intent carries
                // only nickName="Anna".
                if (!mChangedValues.equals(mOriginalValues)) {
                    Intent updateIntent = new Intent(getActivity(), UpdateProfileService.class);
                    if(!TextUtils.equals(mOriginalValues.getFirstName(), mChangedValues.getFirstName())) {
                        updateIntent.putExtra("nickName", mChangedValues.getFirstName());
                    }
                    if(!TextUtils.equals(mOriginalValues.getLastName(), mChangedValues.getLastName())) {
                        updateIntent.putExtra("lastName", mChangedValues.getLastName());
                    }
                    if(!TextUtils.equals(mOriginalValues.getProfilePhotoLocation(), mChangedValues.getProfilePhotoLocation())){
                        // An empty photo location means the photo was removed, so both photo
                        // extras carry the "@remove@" marker and no path.
                        if(TextUtils.isEmpty(mChangedValues.getProfilePhotoLocation())){
                            updateIntent.putExtra("ExtraPhotoId", "@remove@");
                            updateIntent.putExtra("profilePhoto", "@remove@");
                        }
                        else {
                            updateIntent.putExtra("profilePhoto", "file://" + CacheImageUtils.getImagePath(getActivity(), mPhotoFilename, Constants.PhotoType.PROFILE));
                            updateIntent.putExtra("ExtraPhotoId", mPhotoFilename);
                        }
                    }

                    getActivity().startService(updateIntent);
                    mHasChange = false;
                    // The sent values become the new baseline. A fresh object is then built from
                    // the current user but with the typed names and the sent photo location laid
                    // over it, so the next compare has no differences until the user edits again.
                    mOriginalValues = mChangedValues;
                    mChangedValues = new ProfileSettingsDetails(mCurrentUser);
                    mChangedValues.setFirstName(firstName).setLastName(lastName);
                    mChangedValues.setProfilePhotoLocation(mOriginalValues.getProfilePhotoLocation());
                }
                saved = true;
            }
        }

        return saved;
    }

    protected void updateProfilePhoto(String location){
        if(TextUtils.isEmpty(location)){
            mHasProfilePhotoSet = false;
            mProfilePhoto.setScaleType(ImageView.ScaleType.CENTER);
            mProfilePhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.create_profile_default_photo_icon));
            mProfilePhotoLabel.setVisibility(View.VISIBLE);
            mEditProfilePhotoLabel.setVisibility(View.INVISIBLE);
        }
        else{
            if(!location.toLowerCase(Locale.getDefault()).startsWith("http")) {
                File cachedFile = new File(location);
                mHasProfilePhotoSet = cachedFile.exists();
                if (mHasProfilePhotoSet) {
                    location = Uri.fromFile(cachedFile).toString();
                } else {
                    location = null;
                }
            }
            else{
                mHasProfilePhotoSet = true;
            }

            if(!TextUtils.isEmpty(location)) {
                final String finalLocation = location;
                ImageLoader.getInstance().displayImage(
                        finalLocation,
                        mProfilePhoto,
                        new ProfileImageLoadingListener(getActivity(), null){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                            }
                        }
                );

                // CENTER_CROP fills the frame for a real photo. The default icon uses CENTER so it
                // is not stretched.
                mProfilePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mProfilePhotoLabel.setVisibility(View.GONE);
                mEditProfilePhotoLabel.setVisibility(View.VISIBLE);
            }
            else{
                mHasProfilePhotoSet = false;
                mProfilePhoto.setScaleType(ImageView.ScaleType.CENTER);
                mProfilePhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.create_profile_default_photo_icon));
                mProfilePhotoLabel.setVisibility(View.VISIBLE);
                mEditProfilePhotoLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Clears any earlier error first, so a corrected name no longer shows one. Only an empty first
     * name counts as an error. The last name is optional.
     */
    @Override
    public boolean hasError(){
        boolean hasError = false;

	    mFirstName.setError(null);

        String firstName = mFirstName.getEditableText().toString();
        if(TextUtils.isEmpty(firstName)){
            hasError = true;
            mFirstName.setError(getString(R.string.settings_group_error_no_name));
        }
        return hasError;
    }

    /**
     * Holds the inflated row view and its title. The title is compared against group names to
     * detect renames.
     */
    protected static class GroupViewHolder{
        View container;
        TextView title;
    }
}
