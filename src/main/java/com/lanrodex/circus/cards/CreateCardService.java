/*
 * Builds a card from the intent's extras, stores it in the local Cache as a local insertion and,
 * unless it is a local-only card, asks the sync framework for a manual sync that pushes dirty
 * rows. The id, media type and author are resolved first, then a LocalOnlyCard or CardImpl is
 * filled with text, media, metadata, recipients, an optional location and, for local cards, an
 * optional timestamp. The sync request depends on the Cache result, so it runs only after the
 * insert has returned UPDATED or INSERTED.
 */
package com.lanrodex.circus.cards;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.Card;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.CardImpl;
import com.lanrodex.circus.models.impl.LocalOnlyCard;
import com.lanrodex.circus.models.provider.CircusMyLocationProvider;
import com.lanrodex.circus.sync.CircusSyncAdapter;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * This service is used to create a card in the database, and, if it is not a local-only card,
 * to request a sync that pushes it.
 */
public class CreateCardService extends IntentService {
  public static final String TAG = CreateCardService.class.getSimpleName();

  /**
   * Optional: when this extra is absent or empty, a "temp"-prefixed random id is generated
   * instead.
   */
  public static final String EXTRA_ID = "ExtraId";
  public static final String EXTRA_CONTENT = "ExtraContent";
  public static final String EXTRA_MEDIA_URL = "ExtraMediaUrl";
  public static final String EXTRA_MEDIA_TYPE = "ExtraMediaType";
  public static final String EXTRA_MEDIA_FILE_NAME = "ExtraMediaFileName";
  public static final String EXTRA_RECIPIENTS = "ExtraRecipients";
  public static final String EXTRA_ADDITONAL_METADATA = "ExtraAdditionalMetadata";
  public static final String EXTRA_AUTHOR_ID = "ExtraAuthorId";
  public static final String EXTRA_LATITUDE = "ExtraLatitude";
  public static final String EXTRA_LONGITUDE = "ExtraLongitude";
  public static final String EXTRA_DO_NOT_UPDATE_LOCATION = "ExtraIgnoreCurrentLocation";

  /**
   * Selects LocalOnlyCard; such a card gets no location, may take EXTRA_LOCAL_TIMESTAMP and never
   * triggers a sync request.
   */
  public static final String EXTRA_IS_LOCAL = "ExtraLocalCard";
  public static final String EXTRA_LOCAL_TIMESTAMP = "ExtraLocalCardTimestamp";

  public static final String TEMP_ID_PREFIX = "temp";

  public CreateCardService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String id = intent.getStringExtra(EXTRA_ID);
    String content = intent.getStringExtra(EXTRA_CONTENT);
    String url = intent.getStringExtra(EXTRA_MEDIA_URL);
    String mediaTypeString = intent.getStringExtra(EXTRA_MEDIA_TYPE);
    String mediaFileName = intent.getStringExtra(EXTRA_MEDIA_FILE_NAME);

    ArrayList<String> recipients = intent.getStringArrayListExtra(EXTRA_RECIPIENTS);
    String additionalMetadata = intent.getStringExtra(EXTRA_ADDITONAL_METADATA);

    MediaType type;
    if (mediaTypeString != null) {
      // valueOf throws IllegalArgumentException unless the string is exactly a MediaType constant
      // name, such as "TEXT".
      type = MediaType.valueOf(mediaTypeString);
    } else {
      type = MediaType.TEXT;
    }

    boolean isLocalOnlyCard = intent.getBooleanExtra(EXTRA_IS_LOCAL, false);

    if (TextUtils.isEmpty(id)) {
      // For example "temp" followed by a 36-character UUID string, 40 characters in all.
      id = TEMP_ID_PREFIX + UUID.randomUUID().toString();
    }

    CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(this);
    CircusUser author = currentUser;
    // The mere presence of the extra replaces the current user; if the lookup finds nobody, author
    // becomes null and the method returns below.
    if (intent.hasExtra(EXTRA_AUTHOR_ID)) {
      String authorId = intent.getStringExtra(EXTRA_AUTHOR_ID);
      author = CircusService.INSTANCE.getUserFromId(this, authorId);
    }

    if (author == null) {
      Log.w(TAG, "Could not post card as there is no author.");
      return;
    }

    Card cardToInsert;
    if (isLocalOnlyCard) {
      cardToInsert = new LocalOnlyCard(id, author, type);
    } else {
      cardToInsert = new CardImpl(id, author, type);
    }

    // Only CardImpl records who last updated it, and that is the current user, not the author
    // resolved above, so it may be null when no one is signed in.
    if (cardToInsert instanceof CardImpl) {
      ((CardImpl)cardToInsert).setLastUpdatedBy(currentUser);
    }

    // A null content stays null; otherwise surrounding whitespace is dropped before storing.
    if(content != null) {
      content = content.trim();
    }

    cardToInsert.setTextContent(content);
    // Viewed at creation time; for local cards, the timestamp block below may overwrite this.
    cardToInsert.setViewedDate(System.currentTimeMillis());

    if (!TextUtils.isEmpty(url)) {
      // check for uri's in the file uploads table.
      Uri mediaUri = Uri.parse(url);
      // When the uploads table yields a different URI, its table entry keyed by that URI is
      // removed and the card keeps the updated URI.
      Uri updated = FileUploadService.getUpdatedUri(this, mediaUri, mediaFileName);
      if (!updated.equals(mediaUri)) {
        FileUploadService.deleteEntryFromTable(this, updated.toString());
      }
      cardToInsert.setMediaDescriptor(updated);
    }

    if (!TextUtils.isEmpty(additionalMetadata)) {
      cardToInsert.setMetadata(ModelFactory.INSTANCE.parseMetadata(additionalMetadata));
    }

    if (recipients != null && recipients.size() > 0) {
      for (String recipient : recipients) {
        cardToInsert.addRecipient(recipient);
      }
    }

    // Local cards should not contain geotags.
    if (!isLocalOnlyCard && !intent.hasExtra(EXTRA_DO_NOT_UPDATE_LOCATION)) {
      // Prefer the submitted latitude/longitude.
      if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
        // The defaults cannot apply because both extras were checked; a pair rejected by
        // isValidLatLong leaves the card without coordinates and does not fall back to the
        // provider.
        double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, Double.MAX_VALUE);
        double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.MAX_VALUE);
        if (LocationUtils.isValidLatLong(latitude, longitude)) {
          cardToInsert.setLatitude(latitude);
          cardToInsert.setLongitude(longitude);
        }
      } else {
        // Otherwise use the author's current location from the location provider, if valid.
        Cursor c = null;
        try {
          Uri displayLoc = CircusMyLocationProvider.Contract.CONTENT_URI;
          // The location queried is the author's, passed as the only selection argument, which may
          // differ from the current user's.
          c = getContentResolver().query(displayLoc, null, null, new String[]{author.getId()}, null);
          if (c != null && c.moveToFirst()) {
            // Double.valueOf throws on a null or non-numeric string, so the row must hold numeric
            // text.
            double latitude = Double.valueOf(
                CursorUtils.safeGetString(c, "latitude"));
            double longitude = Double.valueOf(
                CursorUtils.safeGetString(c, "longitude"));
            if (LocationUtils.isValidLatLong(latitude, longitude)) {
              cardToInsert.setLatitude(latitude);
              cardToInsert.setLongitude(longitude);
              // The label is kept only together with valid coordinates; an empty label adds no
              // LocationInfo.
              String label = CursorUtils.
                  safeGetString(c, "label");
              if (!TextUtils.isEmpty(label)) {
                // The cast picks the String constructor overload for a null argument.
                LocationInfo info = new LocationInfo((String) null);
                info.setLabel(label);
                cardToInsert.setLocationInfo(info);
              }
            }
          }
        } finally {
          // Runs even if parsing throws, so the cursor is always released.
          CursorUtils.safeClose(c);
        }
      }
    }

    // Override the updatedAt and viewed dates with the supplied timestamp if this is a local card.
    if (isLocalOnlyCard && intent.hasExtra(EXTRA_LOCAL_TIMESTAMP)) {
      // The defaults are never used here because hasExtra was checked; both dates get the same
      // supplied instant.
      cardToInsert.setUpdatedAt(new Date(intent.getLongExtra(EXTRA_LOCAL_TIMESTAMP,
          System.currentTimeMillis())));
      cardToInsert.setViewedDate(intent.getLongExtra(EXTRA_LOCAL_TIMESTAMP,
          System.currentTimeMillis()));
    }

    Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateCard(this, cardToInsert,
        Cache.CacheUpdateOptions.LOCAL_INSERTION);
    // Any result other than UPDATED or INSERTED, and every local-only card, skips the sync
    // request.
    if (!isLocalOnlyCard &&
        (result == Cache.QueryResult.UPDATED || result == Cache.QueryResult.INSERTED)) {
        // Request a sync that pushes the dirty card.
        Bundle extras = new Bundle();
        // Marks the request as manual (user-initiated) for the sync framework.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The sync adapter reads this action name to push only dirty records.
        extras.putString(CircusSyncAdapter.EXTRA_SYNC_ACTION, SynchronizeAction.PUSH_DIRTY.toString());
        // The sync account comes from currentUser, even when an explicit author was found, so
        // a sync is only requested when a user is signed in.
        if (currentUser != null) {
          // The account is identified by the current user's email and a fixed account type.
          ContentResolver.requestSync(new Account(currentUser.getEmail(),
              "com.brarano.cabin.account"), "com.brarano.cabin.sync.content", extras);
        }
    }
  }
}
