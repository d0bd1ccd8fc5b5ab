/*
 * Task list model: a named, colored list with an author, a set of recipient user ids, an optional
 * media reference, metadata and viewed, created and updated times. It is created fresh from a name
 * and color, optionally with an id, or rebuilt from a database cursor row. Recipients are kept as
 * ids and resolved to users only when getRecipients is called. Both getRecipients and
 * getRecipientsAsJson include the author once the set is non-empty.
 */
package com.brarano.api.v1.model.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.api.v1.communication.ServerModelHelper;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.TaskList;
import com.brarano.utils.CursorUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class TaskListImpl implements TaskList {
    private static final String TAG = TaskListImpl.class.getSimpleName();

    protected String mId;

    protected String mName;

    protected TaskListColors mColor;

    protected CircusUser mAuthor;

    /**
     * Holds ids only; the set drops duplicates, so adding an id twice has no effect.
     */
    protected HashSet<String> mRecipients;

    protected Uri mMediaDescriptor;

    protected long mViewedDate;

    protected Date mCreatedDate;

    protected Date mUpdatedDate;

    protected LocationBasedContent.AdditionalMetadata mMetadata;

    /**
     * Created and updated dates start as the same Date object holding the current time; the id
     * stays null unless the three-argument constructor sets it.
     */
    public TaskListImpl(String name, TaskListColors color) {
        super();

        mName = name;
        mColor = color;

        mRecipients = new HashSet<String>();

        mCreatedDate = new Date(System.currentTimeMillis());
        mUpdatedDate = mCreatedDate;
    }

    public TaskListImpl(String id, String name, TaskListColors color) {
        this(name, color);
        mId = id;
    }

    public TaskListImpl(Context context, Cursor sqliteData) {
        super();

        mRecipients = new HashSet<String>();

        mId = CursorUtils.safeGetString(sqliteData, "id");
        mName = CursorUtils.safeGetString(sqliteData, "name");
        // A missing color column is read as 0 and mapped through TaskListColors.fromColorId.
        mColor = TaskListColors.fromColorId(CursorUtils.safeGetInt(sqliteData, "color", 0));

        String authorId = CursorUtils.safeGetString(sqliteData, "author");
        mAuthor = CircusService.INSTANCE.getUserFromId(context, authorId);

        String mediaDescriptor = CursorUtils.safeGetString(sqliteData, "mediaDescriptor");
        if (!TextUtils.isEmpty(mediaDescriptor)) {
            mMediaDescriptor = Uri.parse(mediaDescriptor);
        }

        String recipients = CursorUtils.safeGetString(sqliteData, "recipients");
        if (!TextUtils.isEmpty(recipients)) {
            // Only the ids of the parsed users are kept; the users are looked up again in
            // getRecipients.
            List<CircusUser> recipientObjects = ServerModelHelper.parseRecipients(context, null,
                    recipients);

            for (CircusUser user : recipientObjects) {
                mRecipients.add(user.getId());
            }
        }

        String metadata = CursorUtils.safeGetString(sqliteData, "additionalMetadata");
        if (!TextUtils.isEmpty(metadata)) {
            mMetadata = ModelFactory.INSTANCE.parseMetadata(metadata);
        }

        mViewedDate = CursorUtils.safeGetLong(sqliteData, "viewedDate", 0);

        // Missing timestamps become Date(0), the epoch, not the current time.
        mCreatedDate = new Date(CursorUtils.safeGetLong(sqliteData, "createdAt", 0));
        mUpdatedDate = new Date(CursorUtils.safeGetLong(sqliteData, "updatedAt", 0));
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public TaskListColors getColor() {
        return mColor;
    }

    @Override
    public Collection<CircusUser> getRecipients(Context context) {
        HashSet<CircusUser> returnValue = new HashSet<CircusUser>();

        // With no recipients the result is empty and does not contain the author. Otherwise the
        // author is added, then each id that resolves to a user, while ids with no user are
        // skipped.
        if (mRecipients != null && mRecipients.size() != 0) {
            returnValue.add(mAuthor);

            for (String userId : mRecipients) {
                CircusUser user = CircusService.INSTANCE.getUserFromId(context, userId);
                if (user != null) {
                    returnValue.add(user);
                }
            }
        }

        return returnValue;
    }

    @Override
    public void addRecipient(String userIdToAdd) {
        mRecipients.add(userIdToAdd);
    }

    @Override
    public String getRecipientsAsJson() {
        String json = null;

        // An empty set yields an empty string, not null and not an empty JSON array. mAuthor must
        // be non-null when there are recipients, since its id is read here.
        if (mRecipients != null && mRecipients.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            boolean addedAuthor = false;

            for (String userId : mRecipients) {
                if (mAuthor.getId().equals(userId)) {
                    addedAuthor = true;
                }

                // Order follows HashSet iteration. Example: recipients {"b"} with author "a" gives
                // ["b","a"], while recipients {"a","b"} with author "a" gives both ids with no
                // duplicate.
                jsonArray.put(userId);
            }

            // The author is always part of the recipients
            if (!addedAuthor) {
                jsonArray.put(mAuthor.getId());
            }

            json = jsonArray.toString();
        } else {
            json = new String();
        }

        return json;
    }

    @Override
    public long getCreatedDate() {
        // mCreatedDate must not be null here, so setCreatedAt must not be given null; the same
        // holds for setUpdatedAt and getUpdatedDate.
        return mCreatedDate.getTime();
    }

    @Override
    public long getUpdatedDate() {
        return mUpdatedDate.getTime();
    }

    @Override
    public void setUpdatedAt(Date updatedDate) {
        mUpdatedDate = updatedDate;
    }

    @Override
    public void setCreatedAt(Date createdDate) {
        mCreatedDate = createdDate;
    }

    @Override
    public Uri getMediaDescriptor() {
        return mMediaDescriptor;
    }

    @Override
    public void setMediaDescriptor(Uri mediaDescriptor) {
        mMediaDescriptor = mediaDescriptor;
    }

    @Override
    public long getViewedDate() {
        return mViewedDate;
    }

    @Override
    public void setViewedDate(long viewedDate) {
        mViewedDate = viewedDate;
    }

    @Override
    public CircusUser getAuthor() {
        return mAuthor;
    }

    @Override
    public void setMetadata(LocationBasedContent.AdditionalMetadata metadata) {
        mMetadata = metadata;
    }

    @Override
    public LocationBasedContent.AdditionalMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public void setAuthor(CircusUser author) {
        mAuthor = author;
    }

}
