/*
 * A settings screen that shows the signed-in user's nickname, email, profile photo and app
 * version, and lets the user edit the nickname, replace or remove the photo, flip notification and
 * location switches, connect a third-party account, send feedback and log out. Switch states live
 * in the default SharedPreferences, and profile changes go out as extras on intents to
 * UpdateUserService. The photo flow runs in order: updatePhoto(View) picks two files in the
 * external cache dir and opens CreatePhotoDialogFragment. onActivityResult then starts a
 * resize-and-upload task that reports the resized bitmap to updatePhoto(Bitmap) and, on success,
 * starts the service and shows the processed file. The two file paths survive recreation through
 * onSaveInstanceState and onCreateView, and onActivityCreated needs the views from onCreateView
 * before it fills them for the current user.
 */
package com.lanrodex.circus.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.login.LoginActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.photos.CreatePhotoDialogFragment;
import com.lanrodex.circus.photos.ResizeAndUploadPhoto;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.CacheImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Serves as its own listener for resized photos (updatePhoto(Bitmap)), photo removal
 * (onRemovePhoto) and account connection results (onConnectSuccess/onConnectFail).
 */
public class SettingsFragment extends SherlockFragment implements Constants.Prefs, ResizeAndUploadPhoto.OnPhotoProgressListener, CreatePhotoDialogFragment.OnRemovePhotoListener, ConnectAccountFragment.OnConnectCompleteListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Recipient placed in the EXTRA_EMAIL array of the feedback send intent.
     */
    public static final String FEEDBACK_EMAIL = "feedback@app.example";
    
    /**
     * Bundle keys for the absolute paths of the camera output file and the processed photo file;
     * written in onSaveInstanceState and read back in onCreateView.
     */
    protected static final String BUNDLE_OUTPUT_FILE_NAME = "outputFile";
    protected static final String BUNDLE_PROCESSED_PHOTO_FILE = "ProcessedPhotoFile";
    protected static final int REQUEST_CODE_CHANGE_PASSWORD = 1000;
    
    protected TextView mName;
    protected EditText mNameEdit;
    protected Button mNameAction;
    protected TextView mEmail;
    protected ImageView mProfileImage;
    protected CircusUser mCurrentUser;
    /**
     * True while a generated default image is shown instead of a real photo; it picks the photo
     * dialog's title, and its negation is passed to that dialog.
     */
    protected boolean mNoProfileImage = false;
    
    /**
     * Target the camera writes to; updatePhoto(Bitmap) deletes it once a resized bitmap arrives,
     * and onRemovePhoto drops the reference.
     */
    protected File mNewProfilePhotoOutputFile;
    /**
     * Where the resize task writes its output; while non-null, onActivityCreated shows this local
     * file in place of the server photo URI.
     */
    protected File mProcessedPhotoOutputFile = null;
    TextView mVersionText;
    
    /**
     * One editor shared by every SwitchClickListener and by onConnectSuccess; each write is
     * committed straight away.
     */
    protected SharedPreferences mPrefs;
    protected SharedPreferences.Editor mPrefsEditor;
    
    protected ConnectAccountSwitchListener mFoursquareAccount;
    
    /**
     * Takes no arguments, so the fragment needs no argument Bundle.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment frag = new SettingsFragment();        
        return frag;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mName = (TextView) view.findViewById(R.id.name);
        mNameEdit = (EditText) view.findViewById(R.id.name_edit);
        mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Saves on the custom name_save action, on IME_NULL (Enter from a hardware
                // keyboard) or on Done; any other action returns false so the default editor
                // handling still runs.
                if (actionId == R.id.name_save || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    onNicknameAction(v);
                    handled = true;
                }
                return handled;
            }
        });
        
        // The same button both enters edit mode and saves, depending on which of mName and
        // mNameEdit is visible.
        mNameAction = (Button) view.findViewById(R.id.nickname_action);
        mNameAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNicknameAction(v);
            }
        });
        
        mEmail = (TextView) view.findViewById(R.id.email);
        mProfileImage = (ImageView) view.findViewById(R.id.profilePhoto);
        
        //setup listeners
        view.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(v);
            }
        });
        
        view.findViewById(R.id.about_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutApp(v);
            }
        });
        
        view.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
            }
        });
        
        view.findViewById(R.id.profilePhotoEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePhoto(v);
            }
        });
        
        view.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout(v);
            }
        });
        
        // Only the paths come back, and the files may be gone by then; the code that uses them
        // checks exists() first.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_OUTPUT_FILE_NAME)) {
                mNewProfilePhotoOutputFile = new File(savedInstanceState.getString(BUNDLE_OUTPUT_FILE_NAME));
            }
            if (savedInstanceState.containsKey(BUNDLE_PROCESSED_PHOTO_FILE)) {
                mProcessedPhotoOutputFile = new File(savedInstanceState.getString(BUNDLE_PROCESSED_PHOTO_FILE));
            }
        }
        
        mVersionText = (TextView) view.findViewById(R.id.version);
        
        // Must be set before any SwitchClickListener below is built, because each constructor
        // reads its stored value from mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
        mPrefsEditor = mPrefs.edit();
        
        // Base class behaviour (store and commit the pref, log analytics) runs first via super;
        // then turning the switch off deletes this user's stored last-location rows, and either
        // way UpdateUserService is told the new share setting.
        new SwitchClickListener((Switch) view.findViewById(R.id.locationToggle), "LocationTracking", true) {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                super.onCheckedChanged(buttonView, isChecked);
                Log.i(TAG, "Setting track location value to " + isChecked);

                if (!isChecked) {
                    // mCurrentUser is assigned in onActivityCreated, which comes before any user
                    // toggle can reach this listener.
                    int rowsDeleted = getActivity().getContentResolver().delete(CircusContentContract.LastLocation.CONTENT_URI,
                            "user = ? ", new String[]{ mCurrentUser.getId() });
                    Log.d(TAG, "Deleted location data, rows: " + rowsDeleted);
                }
                
                Intent updateDatabase = new Intent(getActivity(), com.lanrodex.circus.profile.UpdateUserService.class);
                updateDatabase.setAction("com.lanrodex.circus.user.update_share_data");
                updateDatabase.putExtra("ExtraShareData", isChecked);
                getActivity().startService(updateDatabase);
            }
        };

        // The instances need not be kept in fields, since each switch holds its listener; every
        // one defaults to true when its key has never been written.
        new SwitchClickListener((Switch) view.findViewById(R.id.newCards), "AlertNewCard", true);
        new SwitchClickListener((Switch) view.findViewById(R.id.newComments), "AlertNewComments", true);
        new SwitchClickListener((Switch) view.findViewById(R.id.completedReminders), "AlertReminders", true);
        new SwitchClickListener((Switch) view.findViewById(R.id.task_assigned), "AlertTaskAssigned", true);
        new SwitchClickListener((Switch) view.findViewById(R.id.notifyPopups), "NotifyPopup", true);
        

        // account management:
        mFoursquareAccount = new ConnectAccountSwitchListener(((SherlockFragmentActivity) getActivity()), (Switch) view.findViewById(R.id.account_foursquare), Constants.ThirdPartyAccounts.Type.Foursquare);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The user lookup runs here rather than in onCreateView; the views it fills already exist
        // at this point.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());

        // With no current user, clears any session state, brings up the login screen with
        // CLEAR_TOP and REORDER_TO_FRONT, and finishes the host so settings are not left on the
        // back stack.
        if (mCurrentUser == null) {
            //The user isn't logged in, start over
            CircusService.INSTANCE.logout(getActivity());
            startActivity(new Intent(getActivity(), LoginActivity.class)
            .setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            
            getActivity().finish();
        } else {
            mName.setText(mCurrentUser.getNickname());
            mNameEdit.setText(mCurrentUser.getNickname());
            
            mEmail.setText(mCurrentUser.getEmail());
            // Photo source priority: the locally processed file kept across recreation, then the
            // server URI, and otherwise a default image generated from the email, which also sets
            // mNoProfileImage.
            if (mProcessedPhotoOutputFile != null) {
                ImageLoader.getInstance().displayImage("file://" + mProcessedPhotoOutputFile.getAbsolutePath(), mProfileImage);
            }
            else if (mCurrentUser.getProfilePhotoUri() != null) {
                ImageLoader.getInstance().displayImage(mCurrentUser.getProfilePhotoUri().toString(), mProfileImage);
            } else {
                
                mProfileImage.setImageBitmap(ProfileImageHelper.getInstance().getDefaultUncutImageFor(getActivity(), mCurrentUser.getEmail()));
                mNoProfileImage = true;
            }
            
            try {
                // versionName is shown at once; VersionTask may later replace it with a
                // version-plus-build string. Any failure here is logged and leaves the layout's
                // default text.
                PackageInfo myInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                mVersionText.setText(getString(R.string.settings_version, myInfo.versionName));
                new VersionTask().execute();
            } catch (Exception e) {
                Log.e(TAG, "Could not populate version info", e);
            }
        }
    }

    public void changePassword(View view) {
        Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
    }
    
    /**
     * The analytics event is sent when the dialog opens, not when the email is actually sent.
     */
    public void feedback(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.settings_feedback_description);
        builder.setPositiveButton(R.string.settings_feedback_send_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendEmail = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                sendEmail.setType("message/rfc822");
                sendEmail.putExtra(Intent.EXTRA_EMAIL  , new String[]{FEEDBACK_EMAIL});
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
                startActivity(sendEmail);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
        EasyTracker.getTracker().sendEvent("settings", "button_pressed", "send_feedback", null);
    }
    
    public void aboutApp(View view) {
        startActivity(new Intent(getActivity(), AboutAppActivity.class));
        EasyTracker.getTracker().sendEvent("settings", "button_pressed", "about_app", null);
    }

    public void logout(View view) {
        // The activity is captured before the task starts because the fragment may be detached by
        // the time onPostExecute runs.
        final Activity activity = getActivity();
        // Indeterminate and non-cancelable, so the user cannot leave the screen while logout runs
        // in the background.
        final Dialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.settings_logout_status, mCurrentUser.getEmail()), true);
        progress.setCancelable(false);
    
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // CircusService logout runs off the main thread.
                CircusService.INSTANCE.logout(activity);
                return null;
            }
          
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // dismiss throws IllegalArgumentException if the dialog's window is already gone,
                // for example after the activity was recreated; that case is logged and ignored.
                try {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (IllegalArgumentException iae) {
                    Log.w(TAG, "Squashing view not attached to window manager", iae);
                }
                // Falls back to the captured activity when the fragment is no longer attached; the
                // current screen is finished before the login screen is started.
                Activity current = getActivity();
                if (current == null) {
                    current = activity;
                }
                current.finish();
                current.startActivity(new Intent(current, LoginActivity.class));
            }
        }.execute();
        EasyTracker.getTracker().sendEvent("account_management", "button_pressed", "logout", null);
    }
    public void updatePhoto(View view) {
        // A fresh UUID name on every tap keeps each processed photo distinct from earlier ones in
        // the cache dir.
        mProcessedPhotoOutputFile = new File(getActivity().getExternalCacheDir(), UUID.randomUUID().toString() + ".jpg");

        EasyTracker.getTracker().sendEvent("settings", "button_pressed", "update_profile_photo", null);
        
        //Use the externalCacheDir to store the photo temporarily
        String filename = FileUploadService.generateRandomFilename() + ".jpg";
        // Raw capture target, handed to the dialog as a file Uri; the gallery branch of
        // onActivityResult never uses it.
        mNewProfilePhotoOutputFile = new File(getActivity().getExternalCacheDir(), filename);
        
        // The title reads "add" when no real photo is set and "update" otherwise.
        CreatePhotoDialogFragment frag = CreatePhotoDialogFragment.newInstance(Uri.fromFile(mNewProfilePhotoOutputFile), mNoProfileImage ? R.string.title_add_profile_photo : R.string.title_update_profile_photo, -1, !mNoProfileImage, true);
        // The weak-reference listener is passed so the dialog does not hold a strong reference to
        // this fragment.
        frag.setRemovePhotoListener(mOnRemovePhotoListener);
        frag.show(getChildFragmentManager(), "dialog");
    
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Built up front, but it is only started when the upload succeeds, with extras filled in
        // by whichever branch matched.
        final Intent updateProfilePhotoIntent = new Intent(getActivity(), UpdateUserService.class);

        // Retrieve the image if selected from Gallery or the directly imaged.
        if (CreatePhotoDialogFragment.isRequestPickImage(requestCode)) {
            if ((data != null) && (data.getData() != null)) {
                String filename = FileUploadService.generateRandomFilename() + ".jpg";
                updateProfilePhotoIntent.putExtra("profilePhoto", "file://" + CacheImageUtils.getImagePath(getActivity(), filename, Constants.PhotoType.PROFILE));
                updateProfilePhotoIntent.putExtra("ExtraPhotoId", filename);
                
                new ResizeAndUploadPhoto.ResizeAndUploadExistingPhoto(getActivity(), filename, Constants.PhotoType.PROFILE, data) {
                    @Override
                    protected void onPostExecute(ResizeAndUploadPhoto.Status result) {
                        // Besides a Success result, the fragment must still be attached; if not,
                        // the service is not started and the image is not refreshed, though the
                        // base onPostExecute still runs.
                        if ((result != null) && (result.getResult() == ResizeAndUploadPhoto.Status.PhotoUploadResult.Success) &&
                                SettingsFragment.this.getActivity() != null) {
                            SettingsFragment.this.getActivity().startService(updateProfilePhotoIntent);
                            ImageLoader.getInstance().displayImage("file://" + SettingsFragment.this.mProcessedPhotoOutputFile.getAbsolutePath(), SettingsFragment.this.mProfileImage);
                        }
                        super.onPostExecute(result);
                    }
                }.setProcessedPhotoLocation(mProcessedPhotoOutputFile)
                 .setPhotoProgressListener(new ResizeAndUploadPhoto.OnPhotoProgressListener() {
                     // Forwards the resized bitmap to updatePhoto(Bitmap), which shows it and
                     // deletes any camera temp file.
                     @Override public void updatePhoto(Bitmap newPhoto) {
                        SettingsFragment.this.updatePhoto(newPhoto);
                     }
                 }).execute();
                
            } else {
                Log.w(TAG, "No photo returned on selection.");
            }

        } else if (CreatePhotoDialogFragment.isRequestTakePhoto(requestCode)) {
            // Evoked on taking a photo
            if ((mNewProfilePhotoOutputFile != null) && mNewProfilePhotoOutputFile.exists()) {
                // Camera branch: the temp file's own name serves as the photo id and the cached
                // file name, so the service gets the same id the upload used.
                updateProfilePhotoIntent.putExtra("profilePhoto", "file://" + CacheImageUtils.getImagePath(getActivity(), mNewProfilePhotoOutputFile.getName(), Constants.PhotoType.PROFILE));
                updateProfilePhotoIntent.putExtra("ExtraPhotoId", mNewProfilePhotoOutputFile.getName());
                
                new ResizeAndUploadPhoto.ResizeAndUploadNewPhoto(getActivity(), mNewProfilePhotoOutputFile.getName(), Constants.PhotoType.PROFILE, mNewProfilePhotoOutputFile) {
                    @Override
                    protected void onPostExecute(ResizeAndUploadPhoto.Status result) {
                        // Same success and attachment checks as the gallery branch.
                        if (result != null && result.getResult() == ResizeAndUploadPhoto.Status.PhotoUploadResult.Success &&
                                SettingsFragment.this.getActivity() != null) {
                            SettingsFragment.this.getActivity().startService(updateProfilePhotoIntent);
                            ImageLoader.getInstance().displayImage("file://" + SettingsFragment.this.mProcessedPhotoOutputFile.getAbsolutePath(), SettingsFragment.this.mProfileImage);
                        }
                        super.onPostExecute(result);
                    }
                }.setProcessedPhotoLocation(mProcessedPhotoOutputFile)
                 .setPhotoProgressListener(new ResizeAndUploadPhoto.OnPhotoProgressListener() {
                    // Shows the resized bitmap as soon as the task reports it, before the upload
                    // result is known.
                    @Override public void updatePhoto(Bitmap newPhoto) {
                        SettingsFragment.this.updatePhoto(newPhoto);
                    }
                 }).execute();
            } else {
                Log.w(TAG, "Expected output file could not be found/read.");
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        //Save the temp profile photo
        if (mNewProfilePhotoOutputFile != null) {
            outState.putString(BUNDLE_OUTPUT_FILE_NAME, mNewProfilePhotoOutputFile.getAbsolutePath());
        }
        
        //Save the processed output file
        if (mProcessedPhotoOutputFile != null) {
            outState.putString(BUNDLE_PROCESSED_PHOTO_FILE, mProcessedPhotoOutputFile.getAbsolutePath());
        }
    }
    
    @Override
    public void updatePhoto(Bitmap newPhoto) {
        // Clears mNoProfileImage on every call, so callers that show a default image must set it
        // back afterwards.
        mProfileImage.setImageBitmap(newPhoto);
        mNoProfileImage = false;
        if (mNewProfilePhotoOutputFile != null && mNewProfilePhotoOutputFile.exists()) {
            // A failed delete leaves the temp file in the cache dir without logging.
            if (mNewProfilePhotoOutputFile.delete()) {
                Log.d(TAG, "Removed temporary photo that the user took:" + mNewProfilePhotoOutputFile.getAbsolutePath());
            }
        }
    }
    
    /**
     * Static and holding only a WeakReference, so a dialog that keeps this listener does not keep
     * the fragment alive; once the fragment is collected, a removal request is ignored.
     */
    public static class SettingsOnRemoveProfilePhotoListener implements CreatePhotoDialogFragment.OnRemovePhotoListener {
        protected WeakReference<SettingsFragment> mSettingsFragmentReference;

        public SettingsOnRemoveProfilePhotoListener(SettingsFragment fragment) {
            // The reference is fixed at construction and never replaced.
            mSettingsFragmentReference = new WeakReference<SettingsFragment>(fragment);
        }
        
        @Override
        public void onRemovePhoto() {
            SettingsFragment fragment = mSettingsFragmentReference.get();
            if (fragment != null) {
                fragment.onRemovePhoto();
            }
        }
    };
    
    /**
     * Created in the field initializer, so it points at this instance from construction onwards.
     */
    protected CreatePhotoDialogFragment.OnRemovePhotoListener mOnRemovePhotoListener = new SettingsOnRemoveProfilePhotoListener(this);
    
    @Override
    public void onRemovePhoto() {
        // updatePhoto(Bitmap) resets mNoProfileImage and deletes the camera temp file, so the flag
        // must be set true again after it.
        updatePhoto(ProfileImageHelper.getInstance().getDefaultUncutImageFor(getActivity(), mCurrentUser.getEmail()));
        mNoProfileImage = true;
        
        //Clear the reference to the temporary photo file
        mNewProfilePhotoOutputFile = null;
        
        Intent startIntent = new Intent(getActivity(), UpdateUserService.class);
        // The "@remove@" value for profilePhoto asks the service to remove the photo, and
        // ExtraPushChange marks the change to be pushed.
        startIntent.putExtra("profilePhoto", "@remove@");
        startIntent.putExtra("ExtraPushChange", true);
        getActivity().startService(startIntent);
    }

    public void onNicknameAction(View view) {
        // Visibility of mName is the mode flag: visible means show the editor, otherwise save what
        // is typed.
        if (mName.getVisibility() == View.VISIBLE) {
            mNameEdit.setVisibility(View.VISIBLE);
            mName.setVisibility(View.GONE);
            mNameAction.setText(R.string.save);
            mNameEdit.requestFocus();
            // Puts the cursor after the existing text so the user can keep typing.
            mNameEdit.setSelection(mNameEdit.getText().length());
            InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(mNameEdit, InputMethodManager.SHOW_IMPLICIT);
            EasyTracker.getTracker().sendEvent("settings", "button_pressed", "edit_nickname", null);
        } else {
            String newName = mNameEdit.getText().toString();
            // An empty field shows an error and stays in edit mode; nothing is sent.
            if (TextUtils.isEmpty(newName)) {
                mNameEdit.setError(getString(R.string.error_name_required));
            } else {
                mNameEdit.setError(null);
                
                newName = newName.trim();
                // The trimmed name is compared with the stored nickname, so an unchanged name
                // sends nothing to the server.
                if (!newName.equals(mCurrentUser.getNickname())) {
                    //The value changed, update the server
                    Intent updateUserIntent = new Intent(getActivity(), UpdateUserService.class);
                    updateUserIntent.putExtra("nickName", newName);
                    updateUserIntent.putExtra("ExtraPushChange", true);
                    getActivity().startService(updateUserIntent);
                    // The label is updated right away and does not wait for the service.
                    mName.setText(newName);
                }
                
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mNameEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                mNameEdit.setVisibility(View.GONE);
                mName.setVisibility(View.VISIBLE);
                mNameAction.setText(R.string.edit);
                EasyTracker.getTracker().sendEvent("settings", "button_pressed", "save_nickname", null);
            }            
        }
    }
    
    /**
     * Inner class so it can use getActivity and mVersionText; the build number is looked up off
     * the main thread.
     */
    private class VersionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return BuildUtils.getBuildNumber(getActivity());
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or null build number leaves the plain version text from onActivityCreated
            // in place.
            if (!TextUtils.isEmpty(result)) {
                try {
                    PackageInfo myInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String version = getResources().getString(R.string.settings_version_with_revision, myInfo.versionName, result);
                    Log.i(TAG, "Setting app version to: " + version);
                    mVersionText.setText(version);
                } catch (Exception e) {
                    Log.i(TAG, "Could not set Git rev number");
                }
            }
        }
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConnectSuccess(Constants.ThirdPartyAccounts.Type type) {
        switch (type) {
        case Foursquare:
                mFoursquareAccount.setSwitchChecked(true);
                // The connected state is stored under its own key so it persists beyond this
                // screen.
                mPrefsEditor.putBoolean("AccountFoursquare", true);
                mPrefsEditor.commit();
                EasyTracker.getTracker().sendEvent("settings", "button_pressed", "connect_foursquare", 1L);
                break;
        }
    }

    @Override
    public void onConnectFail(Constants.ThirdPartyAccounts.Type type) {
        switch (type) {
        case Foursquare:
            // A failure only unchecks the switch and writes no preference; it logs the same
            // analytics event and value as a success.
            mFoursquareAccount.setSwitchChecked(false);
            EasyTracker.getTracker().sendEvent("settings", "button_pressed", "connect_foursquare", 1L);
            break;
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        //Potentially, the activity is being re-created and we lost the photo added
        if ((mNewProfilePhotoOutputFile != null) && (mNewProfilePhotoOutputFile.exists())) {
            //Update the photo with the fragment
            Bitmap newPhoto = BitmapFactory.decodeFile(mNewProfilePhotoOutputFile.getAbsolutePath());
            Log.d(TAG, "New profile photo loaded from temporary file.");
            updatePhoto(newPhoto);
        }
    }
    
    /**
     * Inner, not static, because it reads mPrefs and writes through the fragment's shared
     * mPrefsEditor.
     */
    public class SwitchClickListener implements CompoundButton.OnCheckedChangeListener {
        protected Switch mSwitch;
        protected String mPrefKey;
        
        public SwitchClickListener(Switch button, String preference, boolean defaultValue) {
            mSwitch = button;
            mPrefKey = preference;
            // The stored value is applied before the listener is attached, so setting the initial
            // state writes no preference and sends no analytics event.
            mSwitch.setChecked(mPrefs.getBoolean(preference, defaultValue));
            mSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // commit() writes synchronously on the main thread, so the value is on disk before
            // other code reads it.
            mPrefsEditor.putBoolean(mPrefKey, isChecked);
            mPrefsEditor.commit();
            // The event value is 1 for on and 0 for off, labelled with the preference key.
            EasyTracker.getTracker().sendEvent("settings", "button_pressed", mPrefKey, isChecked ? 1L : 0L);
        }
    };
}
