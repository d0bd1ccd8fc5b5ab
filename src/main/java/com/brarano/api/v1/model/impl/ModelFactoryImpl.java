/*
 * Creates the v1 model objects (cards, tasks, comments, locations, notable locations, invitees) by
 * calling their implementation constructors. It also turns metadata JSON strings back into typed
 * AdditionalMetadata objects. For that it keeps a list of prototype metadata instances.
 * parseMetadata reads the first top-level key of the JSON and asks each prototype, in list order,
 * whether that key is its type. It then calls the matching class's public String constructor by
 * reflection with the whole original string. Extra types can be appended with
 * addAdditionalMeatadataType, and they take effect for later parses.
 */
package com.brarano.api.v1.model.impl;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.Invitee;
import com.brarano.api.model.MediaType;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.NotableLocation;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Builds and links up the objects
 */
public class ModelFactoryImpl implements ModelFactory {
    private static final String                                TAG = ModelFactoryImpl.class.getSimpleName();

    /**
     * AdditionalContent types
     */
    protected List<AbstractAdditionalMetadata> mAdditionalMediaTypes;

    /**
     * Basic constructor.
     */
    public ModelFactoryImpl() {
        // These instances serve only as type probes for parseMetadata. Their isMetadataType
        // decides a match and their runtime class is what gets constructed; parseMetadata never
        // reads their own field values.
        mAdditionalMediaTypes = new ArrayList<AbstractAdditionalMetadata>();

        // Register the types of supported AdditionalMediaTypes here
        mAdditionalMediaTypes.add(new TaskMetadata());
        mAdditionalMediaTypes.add(new TaskCompletedMetadata());
        mAdditionalMediaTypes.add(new SendLocationMetadata());
        mAdditionalMediaTypes.add(new PhotoMetadata());
        mAdditionalMediaTypes.add(new AudioCommentMetadata());
        mAdditionalMediaTypes.add(new ChatMessageMetadata());
        mAdditionalMediaTypes.add(new AvatarMetadata());
        mAdditionalMediaTypes.add(new LatestJoinedMemberMetadata());
        mAdditionalMediaTypes.add(new InvitedUserGroupDetails());
    }

    @Override
    public ModelFactory addAdditionalMeatadataType(AbstractAdditionalMetadata additionalMediaTypes) {
        // Appended after the built-in types. If two registered types accept the same key, the one
        // registered earlier wins in parseMetadata's loop.
        mAdditionalMediaTypes.add(additionalMediaTypes);
        return this;
    }
    
    @Override
    public Chat createCard(String id, CircusUser author, MediaType type) {
        return new ChatImpl(id, author, type);
    }

    @Override
    public Task createTask(String id, String parentCircusCardId, CircusUser author) {
        return new TaskImpl(id, parentCircusCardId, author);
    }

    @Override
    public ChatMessage createComment(String id, String parentCardId, CircusUser author, MediaType type) {
        return new ChatMessageImpl(id, parentCardId, author, type);
    }

    @Override
    public Location createLocation(double latitude, double longitude, Date updateTime) {
        // Defaults the provider to Unknown. LocationImpl on its own substitutes Unset only when a
        // null provider is passed.
        return createLocation(latitude, longitude, updateTime, Location.CircusLocationProvider.Unknown);
    }

    @Override
    public Location createLocation(double latitude, double longitude, Date updateTime, Location.CircusLocationProvider providerId) {
        return new LocationImpl(latitude, longitude, updateTime, providerId);
    }

    @Override
    public NotableLocation createNotableLocation(CircusUser locationOwner, String locationNameOnServer, Location location) {
        return new NotableLocationImpl(locationOwner, locationNameOnServer, location);
    }

    @Override
    public Invitee createInvitee(String email, String nicknameSuggestion) {
        // A null or empty nickname suggestion is passed on as null, so this method never hands
        // InviteeImpl an empty string.
        return new InviteeImpl(email, ((TextUtils.isEmpty(nicknameSuggestion)) ? null : nicknameSuggestion));
    }

    @Override
    public LocationBasedContent.AdditionalMetadata parseMetadata(String jsonAsString) {
        // First look at the first "key" of the JSON object to determine how to
        // parse the JSON metadata.
        if (!TextUtils.isEmpty(jsonAsString)) {
            String metadataType = null;
            try {
                JSONObject data = new JSONObject(jsonAsString);

                // Find the metadataType
                Iterator<String> keys = data.keys();
                // Only the first key the iterator yields is used. For a top-level object
                // {"PhotoComment": {...}}, metadataType becomes "PhotoComment". An object with no
                // keys leaves metadataType null, and that null is still passed to isMetadataType
                // below.
                if (keys.hasNext()) {
                    metadataType = keys.next();
                }
            } catch (JSONException e) {
                // Text that does not parse as a JSON object ends here with null, before any
                // prototype is consulted.
                Log.e(TAG, "Could not retrieve metadata type from JSON string: " + jsonAsString);
                return null;
            }

            // Based on the metadata type, find the corresponding metadata
            // class to use
            Class<? extends AbstractAdditionalMetadata> mediaClazz = null;
            boolean foundMetadataType = false;
            // Stops at the first prototype that accepts the key, so list order decides between
            // overlapping types.
            for (AbstractAdditionalMetadata testMediaType : mAdditionalMediaTypes) {
                if (testMediaType.isMetadataType(metadataType)) {
                    foundMetadataType = true;
                    mediaClazz = testMediaType.getClass();
                    break;
                }
            }

            // Create a new instance of the desired type and parse the remaining
            // JSON data..
            if (foundMetadataType) {
                Class<?>[] formalParameters = { String.class };
                Object[] actualParameters = { jsonAsString };
                try {
                    // getConstructor finds only public constructors, so each registered class
                    // needs a public constructor taking a single String. That constructor receives
                    // the full original string, wrapper key included.
                    Constructor<? extends AbstractAdditionalMetadata> jsonConstructor = mediaClazz
                            .getConstructor(formalParameters);

                    return jsonConstructor.newInstance(actualParameters);
                } catch (Exception e) {
                    // Any failure here is logged and turned into null rather than propagated. This
                    // covers a missing constructor and also an exception thrown while the
                    // constructor runs.
                    Log.e(TAG, "Could not construct the an object of type " + mediaClazz.getName());
                    return null;
                }
            } else {
                // okay, we don't have a metadata type to handle this. Log it
                // but return.
                Log.w(TAG, "Could not find metdata type to handle of type name " + metadataType);
            }
        }

        // Reached for null or empty input and for an unrecognised type key. Both cases yield null;
        // the unrecognised key is logged as a warning first.
        return null;
    }
}
