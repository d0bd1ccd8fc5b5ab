/*
 * Uploads a local file named in an intent to a public-read S3 object on the IntentService worker
 * thread, then swaps the file's local path for the object URL in a message row, the current user's
 * profile photo or one of their avatars, and pushes dirty rows to the server. Each upload is
 * tracked as a row in the file-uploads table: new uploads insert it with uploadComplete 0, and
 * after a successful put the same row gets the remote URL and uploadComplete 1.
 * processIncompleteUploads restarts rows still at 0 with their saved folder, key and row uri, and
 * retries the content rewrite for rows at 1. Once a content row is rewritten, deleteEntryFromTable
 * removes the matching finished upload row. getUpdatedUri lets callers replace a temporary file
 * name with the remote URL once that row is finished.
 */
package com.brarano.cabin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.brarano.api.v1.model.Avatar;
import com.brarano.api.v1.model.MyAvatarsMetadata;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinChatMessageSynchronizer;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.BlockingUserHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CryptoUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.NetworkUtils;

import java.io.File;
import java.util.UUID;

/**
 * Service for uploading files to S3. Based upon the receipt of an intent with a path for a file, this service will
 * upload the file to AWS/S3, and synchronize any entity it is attached to, if applicable.
 */

public class FileUploadService extends IntentService implements ProgressListener {

    public static final String TAG = FileUploadService.class.getSimpleName();

    private String mS3BucketName;

    public static final String EXTRA_FILE_PATH = "ExtraFilePath";
    public static final String EXTRA_CONTENT_TYPE = "ExtraContentType";
    public static final String EXTRA_METADATA = "ExtraMetadata";
    /**
     * Object name for a new upload; it is appended to the generated folder to form the S3 key.
     */
    public static final String EXTRA_NAME = "ExtraName";
    /**
     * Only read for resumed uploads, that is when EXTRA_DB_URI is present; new uploads compute
     * their own folder.
     */
    public static final String EXTRA_FOLDER = "ExtraFolder";
    public static final String EXTRA_GALLERY_DATA = "ExtraGalleryData";
    /**
     * Sent by broadcastState with EXTRA_S3KEY, EXTRA_PERCENT and EXTRA_STATUS as extras.
     */
    public static final String ACTION_UPLOAD_STATE_CHANGED = "com.lanrodex.circus.ACTION_UPLOAD_STATE_CHANGED";
    public static final String ACTION_CANCEL_UPLOAD = "com.lanrodex.circus.ACTION_CANCEL_UPLOAD";

    public static final String EXTRA_PERCENT = "percent";

    public static final String EXTRA_STATUS = "msg";
    public static final String EXTRA_S3KEY = "s3key";

    protected static final String EXTRA_S3_OBJECT_KEY = "ExtraS3ObjectKey";

    /**
     * Presence of this extra marks a resumed upload: processIncompleteUploads sets it to the
     * upload row's uri so that row is updated rather than a new one inserted.
     */
    protected static final String EXTRA_DB_URI = "ExtraDbUri";

    /**
     * Chooses which table updateContentTable rewrites; it is stored by enum name in the
     * contentType column and read back with valueOf.
     */
    public enum ContentType {
        Comment, Profile, Avatar
    }

    protected ContentType mContentType;

    private NotificationManager nm;

    /**
     * Kept as a double because it is the divisor of the percentage in progressChanged.
     */
    private double mFileSize;
    protected int mUploadProgress = 0;
    protected double mTotalUploaded = 0;

    private String mLocalFilePath;

    protected String mMetadata;

    protected String mFolder;
    private String mS3ObjectKey;
    /**
     * Null until putObject succeeds, so the row inserted at the start stores a null
     * remoteFilePath.
     */
    private String mRemoteFilePath;
    private Uri mDbUri;

    protected static final String FILENAME_QUERY = "tempFileName = $s";

    protected static final String LOCAL_CONTENT_QUERY = "mediaDescriptor = ? ";
    protected static final String PROFILE_PHOTO_QUERY = "profilePhoto = ? ";
    /**
     * Restricts deletes to finished rows, so a pending upload that shares the URL is never
     * removed.
     */
    protected static final String CAN_DELETE_QUERY = "uploadComplete = 1 AND remoteFilePath = ?";
    protected static final String AVATARS_QUERY = "id = ? ";

    private BroadcastReceiver uploadCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    };

    /**
     * The worker thread is named TAG, and intents are handled one at a time, which the shared
     * m-fields rely on.
     */
    public FileUploadService() {
        super(TAG);
    }

    /** The S3 store: Amazon's, or the same path on the server of the DebugApiUrl setting. */
    protected static String getS3Endpoint() {
        return BaseCabinV2Routes.getWebUrl("https://s3.amazonaws.com/");
    }

    /**
     * Must match the key used in onHandleIntent; for example folder "ab/" and key "x.jpg" give
     * endpoint + bucket + "/ab/x.jpg", the path-style form the client is set to use.
     */
    protected String getS3UrlForKey(String folder, String key) {
        return getS3Endpoint() + getString(R.string.aws_s3_bucket) + "/" + folder + key;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mS3BucketName = getString(R.string.aws_s3_bucket);

        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_CANCEL_UPLOAD);
        // Paired with unregisterReceiver in onDestroy; registering without the later unregister
        // would leak the receiver.
        registerReceiver(uploadCancelReceiver, f);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent");

        // A fresh client is built for every intent, pointed at the same endpoint that
        // getS3UrlForKey uses, so the stored URL names the object just written.
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(getString(R.string.aws_s3_access_key),
                getString(R.string.aws_s3_secret)));
        s3Client.setEndpoint(getS3Endpoint());
        s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));

        mLocalFilePath = intent.getStringExtra(EXTRA_FILE_PATH);
        String contentTypeString = intent.getStringExtra(EXTRA_CONTENT_TYPE);
        // Falls back to Comment first because valueOf throws on a null or unknown name.
        mContentType = ContentType.Comment;
        try {
            mContentType = ContentType.valueOf(contentTypeString);
        } catch (Exception e) {
            Log.w(TAG, "Could not convert enum: " + contentTypeString);
        }

        Log.v(TAG, "filePath = " + mLocalFilePath + " for type=" + mContentType);
        if (TextUtils.isEmpty(mLocalFilePath)) {
            Log.e(TAG, "No file to upload! " + mLocalFilePath);
        } else {

            mMetadata = intent.getStringExtra(EXTRA_METADATA);

            if (intent.hasExtra(EXTRA_DB_URI)) {
                mDbUri = Uri.parse(intent.getStringExtra(EXTRA_DB_URI));
                mFolder = intent.getStringExtra(EXTRA_FOLDER);
                mS3ObjectKey = intent.getStringExtra(EXTRA_S3_OBJECT_KEY);
            } else {
                // The folder is the SHA-256 hash of the saved StateGroupId plus the current
                // millisecond time, followed by a separator, so repeated uploads of one name land
                // in different folders.
                String uniqueKey = PreferenceManager.getDefaultSharedPreferences(this).getString("StateGroupId", "")
                        + System.currentTimeMillis();
                mFolder = CryptoUtils.computeHash(uniqueKey.getBytes(), CryptoUtils.HashAlgorithm.SHA256)
                        + File.separator;
                mS3ObjectKey = intent.getStringExtra(EXTRA_NAME);
                // Clearing mDbUri makes setUploadComplete insert a new row, whose uri it returns
                // for the later completion update.
                mDbUri = null;
                mDbUri = setUploadComplete(false);
            }

            File fileToUpload = new File(mLocalFilePath);
            // File.length gives 0 for a missing file, which the size check below rejects.
            mFileSize = fileToUpload.length();
            // test if network is available
            if (!NetworkUtils.hasNetworkConnection(this)) {
                Log.d(TAG, "Not performing file upload as there is no network connection.");
            } else if (mFileSize <= 0) {
                Log.e(TAG, "Error, invalid file length: " + mFileSize);
            } else {
                Log.v(TAG, "Uploading: " + mLocalFilePath + " (" + mFileSize + ")...");
                Notification n = buildNotification("Uploading...", mUploadProgress);
                if (n != null) {
                    nm.notify(Constants.Notifications.FILE_UPLOAD, n);
                }
                broadcastState(mS3ObjectKey, mUploadProgress, "Progress update");

                PutObjectRequest por = new PutObjectRequest(mS3BucketName, mFolder + mS3ObjectKey, fileToUpload);
                // Public-read lets the stored URL be fetched without credentials.
                por.withCannedAcl(CannedAccessControlList.PublicRead);
                por.setProgressListener(this);
                try {
                    // Blocks the worker thread until done; progress events arrive meanwhile
                    // through progressChanged.
                    s3Client.putObject(por);
                } catch (Exception e) {
                    Log.e(TAG, "Exception saving to S3: ", e);
                    showFailureNotification(e.getLocalizedMessage());
                    // Returning here keeps the row incomplete and the local file in place for a
                    // later retry.
                    return;
                }
                Log.v(TAG, "Done uploading");
                mRemoteFilePath = getS3UrlForKey(mFolder, mS3ObjectKey);
                // Must run before updateContentTable, because deleteEntryFromTable only matches
                // rows that have uploadComplete 1 and this remote path.
                setUploadComplete(true);

                fileToUpload.delete();
                updateContentTable(this, mContentType, getLocalFilePathInDatabase(), mRemoteFilePath, mMetadata);

                Log.v(TAG, "Done");
            }
        }
    }

    /**
     * Returns true only when exactly one target row was updated; isDirty is set so the PUSH_DIRTY
     * sync sends the new URL to the server. With zero or several matches nothing is synced and the
     * upload row stays for processIncompleteUploads to retry.
     */
    protected static boolean updateContentTable(Context context, ContentType contentType, String localFilePath,
            String remoteUri, String metadata) {
        ContentValues v = new ContentValues();
        v.put("isDirty", 1);
        boolean success = false;

        if (contentType == ContentType.Comment) {
            v.put("mediaDescriptor", remoteUri);
            // update database
            int result = context.getContentResolver().update(CircusContentContract.Messages.CONTENT_URI, v,
                    LOCAL_CONTENT_QUERY, new String[] { localFilePath });
            if (result == 1) {
                Log.d(TAG, "Updated comment, changed, synchronizing...");
                CabinChatMessageSynchronizer s = new CabinChatMessageSynchronizer(context);
                s.synchronize(SynchronizeAction.PUSH_DIRTY);
                deleteEntryFromTable(context, remoteUri);
                success = true;
            } else if (result > 1) {
                // The matching rows are already rewritten here, but no sync runs and the upload
                // row is kept.
                Log.w(TAG, "Error updating comment URL.  Changed " + result + " entries.");
            } else {
                Log.i(TAG, "Error updating comment URL.  No entries found.  It could be that the comment has not been "
                        + "written to database yet.");
            }
        } else if (contentType == ContentType.Profile) {
            v.put("profilePhoto", remoteUri);
            // update database
            int result = context.getContentResolver().update(CircusContentContract.Users.CONTENT_URI, v,
                    PROFILE_PHOTO_QUERY, new String[] { localFilePath });
            if (result == 1) {
                Log.d(TAG, "Updated profile, synchronizing...");
                // The cached current user is refreshed only when the application object is a
                // CircusApplication.
                if (context.getApplicationContext() instanceof CircusApplication) {
                    CircusApplication app = (CircusApplication) context.getApplicationContext();
                    app.refreshCachedCurrentUser();
                }
                CabinUserSynchronizer s = new CabinUserSynchronizer(context);
                s.synchronize(SynchronizeAction.PUSH_DIRTY);
                deleteEntryFromTable(context, remoteUri);
                success = true;
            } else if (result > 1) {
                Log.w(TAG, "Error updating profile photo URL.  Changed " + result + " entries.");
            } else {
                Log.i(TAG, "Error updating profile photo URL.  No entries found.  It could be that "
                        + "the photo has not been written to database yet.");
            }
        } else if (contentType == ContentType.Avatar) {
            // Avatars live as a JSON column on the current user's row, so the user is loaded and
            // each avatar type is checked for a local avatar whose path equals localFilePath.
            String userId = CurrentUserHelper.getCurrentUserId(context);
            CabinUser u = BlockingUserHelper.getUser(context, userId);
            if (u == null) {
                Log.w(TAG, "No current user was found to check for avatar updates.");
                return false;
            }
            MyAvatarsMetadata ma = u.getAvatars();
            if (ma == null)
                return false;
            boolean foundAndUpdatedAnAvatar = false;
            for (Avatar.AvatarType avatarType : Avatar.AvatarType.values()) {
                Avatar a = ma.getAvatar(avatarType);
                if (a != null && a.isLocalMedia() && localFilePath.equals(a.getLocalPath())) {
                    a.setMedia(Uri.parse(remoteUri));
                    a.setLocalFilename(null);
                    a.setLocalPath(null);
                    deleteEntryFromTable(context, remoteUri);
                    Log.i(TAG, "Updated an avatar URL");
                    foundAndUpdatedAnAvatar = true;
                }
            }
            if (foundAndUpdatedAnAvatar) {
                // The whole avatars object is written back as JSON, not only the changed entries.
                v.put("avatars", ma.asJsonString());

                // update database
                int result = context.getContentResolver().update(CircusContentContract.Users.CONTENT_URI, v,
                        AVATARS_QUERY, new String[] { u.getId() });
                if (result == 1) {
                    Log.d(TAG, "Updated avatars in profile, synchronizing...");
                    if (context.getApplicationContext() instanceof CircusApplication) {
                        CircusApplication app = (CircusApplication) context.getApplicationContext();
                        app.refreshCachedCurrentUser();
                        // Notify listeners that the updated avatar images are now available
                        Log.d(TAG, "Sending stickers updated local broadcast from file upload service.");
                        // This local broadcast is sent only inside the CircusApplication check,
                        // together with the cache refresh.
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("com.lanrodex.circus.StickersUpdated"));

                    }
                    CabinUserSynchronizer s = new CabinUserSynchronizer(context);
                    s.synchronize(SynchronizeAction.PUSH_DIRTY);
                    success = true;
                } else if (result > 1) {
                    Log.w(TAG, "Error updating avatars.  Changed " + result + " entries.");
                } else {
                    Log.i(TAG, "Error updating avatars.  No entries found.  It could be that "
                            + "the photo has not been written to database yet.");
                }
            }
        }
        return success;
    }

    protected String getLocalFilePathInDatabase() {
        return "file://" + mLocalFilePath;
    }

    /**
     * Writes every tracking field of the current upload; it inserts and returns the new row uri
     * when mDbUri is null, otherwise updates mDbUri and returns null.
     */
    private Uri setUploadComplete(boolean isComplete) {
        Uri result = null;
        int isCompleteValue = (isComplete) ? 1 : 0;
        ContentValues cv = new ContentValues();
        cv.put("tempFileFolder", mFolder);
        cv.put("tempFileName", mS3ObjectKey);
        cv.put("tempFilePath", mLocalFilePath);
        cv.put("uploadComplete", isCompleteValue);
        cv.put("remoteFilePath", mRemoteFilePath);
        cv.put("contentType", mContentType.toString());
        // Empty metadata is left out of the values instead of being written.
        if (!TextUtils.isEmpty(mMetadata)) {
            cv.put("metadata", mMetadata);
        }
        if (mDbUri == null) {
            result = getContentResolver().insert(CircusContentContract.FileUploads.CONTENT_URI, cv);
        } else {
            getContentResolver().update(mDbUri, cv, null, null);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        nm.cancel(Constants.Notifications.FILE_UPLOAD);
        unregisterReceiver(uploadCancelReceiver);
        super.onDestroy();
    }

    /**
     * Uses a global sendBroadcast, so any registered receiver in the system can pick up the key
     * and percentage.
     */
    private void broadcastState(String s3key, int progress, String statusMessage) {
        Intent broadcastIntent = new Intent(FileUploadService.ACTION_UPLOAD_STATE_CHANGED);
        Bundle b = new Bundle();
        b.putString(FileUploadService.EXTRA_S3KEY, s3key);
        b.putInt(FileUploadService.EXTRA_PERCENT, progress);
        b.putString(FileUploadService.EXTRA_STATUS, statusMessage);
        broadcastIntent.putExtras(b);
        sendBroadcast(broadcastIntent);
    }

    private Notification buildNotification(String msg, int progress) {
        return null;
    }

    /**
     * Shares the FILE_UPLOAD id, so it replaces any progress notification with the same id.
     */
    private void showFailureNotification(String msg) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setWhen(System.currentTimeMillis());
        b.setTicker(msg);
        b.setContentTitle(getString(R.string.upload_error_notification_title));
        b.setContentText(msg);
        b.setSmallIcon(R.drawable.ic_launcher);
        nm.notify(Constants.Notifications.FILE_UPLOAD, b.build());
    }

    @Override
    public void progressChanged(ProgressEvent event) {

        switch (event.getEventCode()) {

        case ProgressEvent.STARTED_EVENT_CODE:
            Log.v(TAG, "Upload started");
            break;
        case ProgressEvent.COMPLETED_EVENT_CODE:
            Log.v(TAG, "Upload completed");
            break;
        // A failed transfer shows a notification here, and the exception caught around putObject
        // shows one too.
        case ProgressEvent.FAILED_EVENT_CODE:
            showFailureNotification(getString(R.string.upload_failed));
            break;
        case ProgressEvent.CANCELED_EVENT_CODE:
            break;
        default:
            mTotalUploaded += event.getBytesTransfered();
            // For example 500 bytes of a 2000-byte file give 500*100/2000 = 25; the double math
            // avoids int overflow and the cast truncates.
            int progress = (int) (mTotalUploaded * 100 / mFileSize);
            // Only increases are reported, which limits broadcasts to one for each new whole
            // percent.
            if (progress > mUploadProgress) {
                mUploadProgress = progress;
                Log.v(TAG, "progress = " + progress);
                Notification n = buildNotification("Uploading...", mUploadProgress);
                if (n != null) {
                    nm.notify(Constants.Notifications.FILE_UPLOAD, n);
                }
                broadcastState(mS3ObjectKey, mUploadProgress, "Progress update");
            }
            break;
        }
    }

    public static String generateRandomFilename() {
        // Returns a random 36-character UUID string.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the remote URL recorded for tempFileName once its upload row is finished and has a
     * non-empty remoteFilePath; otherwise, or with a null context or empty name, oldUri comes back
     * unchanged. Only the first matching row is examined.
     */
    public static Uri getUpdatedUri(Context context, Uri oldUri, String tempFileName) {
        Uri result = oldUri;
        if (context != null && !TextUtils.isEmpty(tempFileName)) {
            String newFilePath = null;

            // Query for the uploading content
            Cursor c = null;
            try {
                c = context.getContentResolver().query(CircusContentContract.FileUploads.CONTENT_URI, null,
                        FILENAME_QUERY, new String[] { tempFileName }, null);

                if (c != null && c.moveToFirst()
                        && c.getInt(c.getColumnIndexOrThrow("uploadComplete")) == 1) {
                    newFilePath = CursorUtils.safeGetString(c, "remoteFilePath");
                }
                if (!TextUtils.isEmpty(newFilePath)) {
                    result = Uri.parse(newFilePath);
                }
            } finally {
                // Closes the cursor even if the query or a column lookup throws.
                CursorUtils.safeClose(c);
            }
        }
        return result;
    }

    protected static final String[] INCOMPLETE_UPLOAD_ARGS = new String[] { String.valueOf(0) };
    protected static final String UPLOAD_COMPLETE_QUERY = "uploadComplete = ? ";
    protected static final String[] COMPLETE_UPLOAD_ARGS = new String[] { String.valueOf(1) };

    /**
     * Deletes finished upload rows whose remoteFilePath matches and returns true only when exactly
     * one row went; a null context or empty path returns false without querying.
     */
    public static boolean deleteEntryFromTable(Context context, String remoteFilePath) {
        boolean success = false;
        if (context != null && !TextUtils.isEmpty(remoteFilePath)) {
            int result = context.getContentResolver().delete(CircusContentContract.FileUploads.CONTENT_URI,
                    CAN_DELETE_QUERY, new String[] { remoteFilePath });
            if (result == 0) {
                Log.w(TAG, "Could not delete entry with remote path " + remoteFilePath);
            } else if (result > 1) {
                Log.w(TAG, result + " rows deleted with remote path " + remoteFilePath);
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * Does nothing offline. The first pass restarts each unfinished upload in the service, and the
     * second retries the content-table rewrite for finished uploads whose rows still exist.
     */
    public static void processIncompleteUploads(Context context) {
        if (NetworkUtils.hasNetworkConnection(context)) {
            // Query the uploads that have not completed yet and restart them
            Cursor c = null;
            try {
                c = context.getContentResolver().query(CircusContentContract.FileUploads.CONTENT_URI, null,
                        UPLOAD_COMPLETE_QUERY, INCOMPLETE_UPLOAD_ARGS, null);

                if (c != null && c.moveToFirst()) {
                    do {

                        Intent intent = new Intent(context, FileUploadService.class);
                        // For example _id 42 gives the table uri plus "/42", which onHandleIntent
                        // parses back and updates in place.
                        intent.putExtra(EXTRA_DB_URI,
                                CircusContentContract.FileUploads.CONTENT_URI + "/"
                                        + CursorUtils.safeGetLong(c, "_id", 0L));
                        String name = CursorUtils.safeGetString(c, "tempFileName");
                        intent.putExtra(EXTRA_S3_OBJECT_KEY, name);
                        intent.putExtra(EXTRA_FOLDER,
                                CursorUtils.safeGetString(c, "tempFileFolder"));
                        intent.putExtra(EXTRA_FILE_PATH,
                                CursorUtils.safeGetString(c, "tempFilePath"));
                        intent.putExtra(EXTRA_CONTENT_TYPE,
                                CursorUtils.safeGetString(c, "contentType"));
                        intent.putExtra(EXTRA_METADATA,
                                CursorUtils.safeGetString(c, "metadata"));

                        // Rows without an object name are skipped, since no S3 key could be built
                        // for them.
                        if (!TextUtils.isEmpty(name)) {
                            context.startService(intent);
                        }

                    } while (c.moveToNext());
                }
            } finally {
                CursorUtils.safeClose(c);
            }

            // Update the tables for those already uploaded, and delete the
            // entry
            try {
                c = context.getContentResolver().query(CircusContentContract.FileUploads.CONTENT_URI, null,
                        UPLOAD_COMPLETE_QUERY, COMPLETE_UPLOAD_ARGS, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        ContentType contentType;

                        try {
                            contentType = ContentType.valueOf(CursorUtils.safeGetString(c,
                                    "contentType"));
                        } catch (Exception e) {
                            Log.w(TAG,
                                    "Could not retrieve content type of file upload with id "
                                            + CursorUtils.safeGetLong(c, "_id", 0L) + " and content type "
                                            + CursorUtils.safeGetString(c, "contentType"));
                            // In a do-while loop, continue jumps to the moveToNext test, so the
                            // next row is still processed.
                            continue;
                        }

                        // Update local tables if necessary
                        boolean success = FileUploadService.updateContentTable(context, contentType,
                                "file://" + CursorUtils.safeGetString(c, "tempFilePath"),
                                CursorUtils.safeGetString(c, "remoteFilePath"),
                                CursorUtils.safeGetString(c, "metadata"));
                        // A failed rewrite leaves the upload row in place, so the next call tries
                        // it again.
                        if (!success) {
                            Log.d(TAG,
                                    "Could not update content table for file upload id "
                                            + CursorUtils.safeGetLong(c, "_id", 0L));
                        }
                    } while (c.moveToNext());
                }
            } finally {
                CursorUtils.safeClose(c);
            }
        }
    }
}
