/*
 * Builds one chat card from intent extras on the IntentService worker thread, stores it in the
 * local cache as a local insertion, and then asks for a push sync. The author is the signed-in
 * user unless an author-id extra names another user; with no author, the handler stops before
 * anything is stored. Content, media, metadata, recipients, location and timestamps are then set
 * on the card. The cache write's result decides whether a sync is requested.
 */
package com.brarano.cabin.chat;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v1.model.impl.ChatImpl;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.R;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusMyLocationProvider;
import com.brarano.cabin.sync.CircusSyncAdapter;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Date;

@Deprecated
public class CreateChatService extends IntentService {

    /**
     * Also used as the worker thread's name, passed to the IntentService constructor.
     */
    public static final String TAG = CreateChatService.class.getSimpleName();

    public static final String EXTRA_ID = "ExtraId";

    public static final String EXTRA_AUTHOR_ID = "ExtraAuthorId";

    public static final String EXTRA_CONTENT = "ExtraContent";

    public static final String EXTRA_RECIPIENTS = "ExtraRecipients";

    public static final String EXTRA_MEDIA_URL = "ExtraMediaUrl";

    public static final String EXTRA_MEDIA_FILE_NAME = "ExtraMediaFileName";

    public static final String EXTRA_ADDITONAL_METADATA = "ExtraAdditionalMetadata";

    public static final String EXTRA_MEDIA_TYPE = "ExtraMediaType";

    public static final String EXTRA_LATITUDE = "ExtraLatitude";

    public static final String EXTRA_LONGITUDE = "ExtraLongitude";

    /**
     * Only the presence of this key is checked and its value is never read, so any value skips all
     * location handling.
     */
    public static final String EXTRA_DO_NOT_UPDATE_LOCATION = "ExtraIgnoreCurrentLocation";

    /**
     * Epoch milliseconds; when present it replaces both the updated-at date and the viewed date
     * set earlier.
     */
    public static final String EXTRA_LOCAL_TIMESTAMP = "ExtraLocalCardTimestamp";

    public CreateChatService() {
        super(TAG);
    }

    /**
     * Runs once for each queued intent on the service's single worker thread, so blocking cache
     * and provider calls are made here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String cardId = intent.getStringExtra(EXTRA_ID);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String mediaUrl = intent.getStringExtra(EXTRA_MEDIA_URL);
        String mediaFileName = intent.getStringExtra(EXTRA_MEDIA_FILE_NAME);
        ArrayList<String> recipients = intent.getStringArrayListExtra(EXTRA_RECIPIENTS);
        String additionalMetadata = intent.getStringExtra(EXTRA_ADDITONAL_METADATA);
        // MediaType.TEXT is passed as the fallback value for the media type extra.
        MediaType mediaType = MediaType.fromValue(intent.getStringExtra(
                EXTRA_MEDIA_TYPE), MediaType.TEXT);

        // A null or empty id gets a client-generated temporary id.
        if (TextUtils.isEmpty(cardId)) {
            cardId = ManageChatService.generateInitialClientTemporaryChatId();
        }

        CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(this);
        CircusUser author = currentUser;
        // The author id only replaces the current user when the extra exists; a lookup that
        // returns null ends the handler below.
        if (intent.hasExtra(EXTRA_AUTHOR_ID)) {
            author = CircusService.INSTANCE
                    .getUserFromId(this, intent.getStringExtra(EXTRA_AUTHOR_ID));
        }
        if (author == null) {
            Log.w(TAG, "Could not post card as there is no author.");
            return;
        }

        Chat cardToInsert = new ChatImpl(cardId, author, mediaType);
        if (cardToInsert instanceof ChatImpl) {
            ((ChatImpl) cardToInsert).setLastUpdatedBy(currentUser);
        }
        // Null content stays null; otherwise surrounding whitespace is removed before storing.
        if (content != null) {
            content = content.trim();
        }
        cardToInsert.setTextContent(content);
        cardToInsert.setViewedDate(System.currentTimeMillis());

        if (!TextUtils.isEmpty(mediaUrl)) {
            Uri mediaUri = Uri.parse(mediaUrl);
            Uri reformattedUri = FileUploadService.getUpdatedUri(this, mediaUri, mediaFileName);
            // When the helper gives back a different URI, the upload-table entry keyed by that new
            // URI string is removed, and the card keeps the new URI.
            if (!reformattedUri.equals(mediaUri)) {
                FileUploadService.deleteEntryFromTable(this, reformattedUri.toString());
            }
            cardToInsert.setMediaDescriptor(reformattedUri);
        }

        if (!TextUtils.isEmpty(additionalMetadata)) {
            cardToInsert.setMetadata(ModelFactory.INSTANCE.parseMetadata(additionalMetadata));
        }

        // A null or empty list adds no recipients.
        if (recipients != null && recipients.size() > 0) {
            for (String id : recipients) {
                cardToInsert.addRecipient(id);
            }
        }

        // Explicit coordinates take priority only when both latitude and longitude extras exist;
        // with only latitude given, the author's stored location is used instead. Either source is
        // applied only if isValidLatLong accepts it.
        if (!intent.hasExtra(EXTRA_DO_NOT_UPDATE_LOCATION)) {
            if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
                double latitude =
                        intent.getDoubleExtra(EXTRA_LATITUDE, Task.NO_LOCATION);
                double longitude =
                        intent.getDoubleExtra(EXTRA_LONGITUDE, Task.NO_LOCATION);
                if (LocationUtils.isValidLatLong(latitude, longitude)) {
                    cardToInsert.setLatitude(latitude);
                    cardToInsert.setLongitude(longitude);
                }
            } else {
                ContentResolver resolver = getContentResolver();
                Cursor myLocation = null;
                try {
                    // The author's id goes in as the only selection argument with a null selection
                    // string, so the provider picks the row for that user.
                    myLocation = resolver.query(
                            CircusMyLocationProvider.Contract.CONTENT_URI,
                            null, null, new String[]{author.getId()}, null);
                    if (myLocation != null && myLocation.moveToFirst()) {
                        double latitude = Double.valueOf(CursorUtils.safeGetString(myLocation, "latitude"));
                        double longitude = Double.valueOf(CursorUtils.safeGetString(myLocation, "longitude"));
                        if (LocationUtils.isValidLatLong(latitude, longitude)) {
                            cardToInsert.setLatitude(latitude);
                            cardToInsert.setLongitude(longitude);

                            // A label is attached only when the stored coordinates were valid; an
                            // empty label leaves no location info.
                            String locationName = CursorUtils.safeGetString(myLocation, "label");
                            if (!TextUtils.isEmpty(locationName)) {
                                // The cast picks the String overload of the LocationInfo
                                // constructor.
                                LocationInfo info = new LocationInfo((String) null);
                                info.setLabel(locationName);
                                cardToInsert.setLocationInfo(info);
                            }
                        }
                    }
                } finally {
                    // Runs on every exit from the query block, including an exception while
                    // parsing the columns.
                    CursorUtils.safeClose(myLocation);
                }
            }
        }

        if (intent.hasExtra(EXTRA_LOCAL_TIMESTAMP)) {
            cardToInsert.setUpdatedAt(
                    new Date(intent.getLongExtra(EXTRA_LOCAL_TIMESTAMP, System.currentTimeMillis())));
            cardToInsert.setViewedDate(intent.getLongExtra(EXTRA_LOCAL_TIMESTAMP, System.currentTimeMillis()));
        }

        // LOCAL_INSERTION marks the write as coming from this device; the returned result gates
        // the sync below.
        Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateCard(this, cardToInsert, Cache.CacheUpdateOptions.LOCAL_INSERTION);

        // Sync is requested only when the cache actually changed and a user is signed in (the
        // sync account comes from the signed-in user); any other result posts nothing.
        if (currentUser != null
                && (result == Cache.QueryResult.UPDATED || result == Cache.QueryResult.INSERTED)) {
            Bundle bundle = new Bundle();
            // Disable sync backoff and ignore sync settings
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // PUSH_DIRTY tells the sync adapter to push locally changed rows.
            bundle.putString(CircusSyncAdapter.EXTRA_SYNC_ACTION,
                    SynchronizeAction.PUSH_DIRTY.toString());
            // The sync account is named by the current user's email and typed with the app's
            // account type resource.
            Account account = new Account(
                    currentUser.getEmail(),
                    getApplicationContext().getString(R.string.account_type));
            // The authority is the no-op content provider string, so the sync is started only to
            // run the push action in the bundle.
            ContentResolver.requestSync(account,
                    getApplicationContext().getString(R.string.no_op_content_provider), bundle);
        }
    }
}
