/*
 * Keeps a persistent local copy of server objects (chats, messages, task lists, notable and last
 * locations) in content-provider tables, and edits flags on rows already stored there. Each
 * insertOrUpdate method builds a ConflictDeterminationStrategy selection and passes it, with the
 * incoming object's update time, to resolveConflicts. That method compares the time with the
 * cached row's updatedAt and isDirty columns and returns a ConflictStates value. The caller then
 * returns early for stale or identical data, or writes ContentValues: an insert for NEW_ITEM,
 * otherwise an update using the same selection. All of these methods except the chat one let a
 * locally sourced change by the current user skip that early return. The flag methods change one
 * row by id and report success only when exactly one row changed. removeAllCachedData empties
 * every table and the stored SyncState preferences. The two static flags decide whether the debug
 * and trace messages are logged.
 */
package com.brarano.cabin.models.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.NotableLocation;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v1.model.TaskList;
import com.brarano.api.v1.model.impl.LocationImpl;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.ServerChat;
import com.brarano.cabin.retrofit.ServerComment;
import com.brarano.cabin.tasks.TaskDueDateReceiver;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.PreferenceUtils;

/**
 * <p>Provides methods for accessing the local version of any data from the server. Note that this cache
 * is persistent and the data will not be erased when the user closes the app.</p>
 * 
 * @see com.brarano.cabin.models.Cache
 */
public class CacheImpl implements Cache {

    /**
     * Tag for every Log call in this class, including the Log.e, Log.w, Log.i and direct Log.d
     * calls that print no matter what the two flags below say.
     */
    private static final String TAG = CacheImpl.class.getSimpleName();
    
	/**
	 * <p>Enables or disables execution tracing logging.</p>
	 */
	protected static boolean ENABLE_TRACING = false;
	
	/**
	 * <p>Enables or disables logging in general. Note that trace logging is controlled separately
	 * and is independent of this flag.</p>
	 * 
	 * @see #ENABLE_TRACING
	 */
	protected static boolean ENABLE_LOGGING = false;
	
	
    /**
     * Result type of resolveConflicts, which returns NEW_ITEM, CACHE_IS_NEWER, IDENTICAL, UPDATE,
     * NEW_OBJECT_WINS or ERROR; CACHE_WINS is tested by the callers but is not produced by that
     * method.
     */
    public static enum ConflictStates {
        /**
         * <p>The object is not in the data set so is new to the cache.</p>
         */
        NEW_ITEM,

        /**
         * <p>The cached copy is at least as recent as the incoming object.</p>
         */
        CACHE_IS_NEWER,

        /**
         * <p>The cache has an identical copy of this item</p>
         */
        IDENTICAL,

        /**
         * <p>The cache will be updated with the new object</p>
         */
        UPDATE,
        
        /**
         * <p>The cached copy is marked as "dirty" but the incoming object is newer.</p>
         */
        NEW_OBJECT_WINS,
        
        /**
         * <p>The cached copy takes precedence over the incoming object.</p>
         */
        CACHE_WINS,
        
        /**
         * <p>This state is used when there has been an error determining the conflict state.</p>
         */
        ERROR
    }

    /**
     * <p>Supplies the selection used to find the cached copy of an object.</p>
     * 
     * @see CacheImpl.DefaultConflictDeterminationStrategy
     */
    public interface ConflictDeterminationStrategy {
        /**
         * WHERE clause with ? placeholders. It is used for the conflict query and again as the
         * where clause of the update on any non-new item, so it must select exactly the rows that
         * should be overwritten.
         */
        String getSelection();
        /**
         * Values bound in order to the placeholders of getSelection; the array length has to equal
         * the number of placeholders.
         */
        String[] getSelectionArgs();
    }


    /**
     * Matches rows on their server id column; the chat, message, card, comment and task list
     * writers all use it.
     */
    public static class DefaultConflictDeterminationStrategy implements ConflictDeterminationStrategy {
       /**
        * Server id bound to the single placeholder; it is stored as given and not checked here.
        */
       protected String mObjectId;

        public DefaultConflictDeterminationStrategy(String objectId) {
            mObjectId = objectId;
        }

        @Override
        public String getSelection() {
            return "id = ? ";
        }

        @Override
        public String[] getSelectionArgs() {
            // A new array is built on each call, so a caller that edits the returned array does
            // not change the stored id.
            return new String[] {
                mObjectId
            };
        }
    }
    
    /**
     * Keys a row by both users of a pair plus the interval start, so one pair can hold a separate
     * row for each interval; as an inner class it needs an enclosing CacheImpl instance.
     */
    @Deprecated
    protected class TimeTogetherConflictDeterminationStrategy implements ConflictDeterminationStrategy {
    	/**
    	 * firstUser and secondUser are bound in that order, so the same two users in swapped order
    	 * select a different row.
    	 */
    	protected UserPair mPair;
        /**
         * Bound as its decimal string, e.g. 1500 is passed as "1500", and compared with the
         * startTime column.
         */
        protected long mStartOfInterval;

        public TimeTogetherConflictDeterminationStrategy(UserPair pair, long startOfInterval) {
            mPair = pair;
            mStartOfInterval = startOfInterval;
        }

        @Override
        public String getSelection() {
            return "id = ? AND otherId = ? AND startTime = ? ";
        }

        @Override
        public String[] getSelectionArgs() {
            return new String[] { 
                mPair.firstUser,
				mPair.secondUser,
				String.valueOf(mStartOfInterval)
            };
        }
    }
    
    /**
     * Finds a user's location row by exact coordinate match. When insertOrUpdateLocation gets this
     * strategy, it leaves latitude and longitude out of the update values.
     */
    protected class LocationConflictDeterminationStrategy implements ConflictDeterminationStrategy {
    	
    	protected String mUserId;
    	protected Location mLocation;
    	
    	public LocationConflictDeterminationStrategy(String userId, Location location) {
    		mUserId = userId;
    		mLocation = location;
    	}

		@Override
		public String getSelection() {
			return "latitude = ? AND longitude = ? AND user = ? ";	
		}

		@Override
		public String[] getSelectionArgs() {
			// Coordinates are bound through String.valueOf(double), and insertOrUpdateLocation
			// stores them the same way. A match therefore needs identical text, e.g. 51.5 binds as
			// "51.5".
			return new String[] {
				String.valueOf(mLocation.getLatitude()),
				String.valueOf(mLocation.getLongitude()),
				mUserId
			};
		}
    }
    
    /**
     * Identifies a notable location by its label and owning user, so there is at most one intended
     * row per label per user. deleteNotableLocation selects on the same two columns plus
     * isDeleted.
     */
    protected class NotableLocationConflictDeterminationStrategy implements ConflictDeterminationStrategy {
    	
    	protected String mUserId;
    	protected String mLabel;
    	
    	public NotableLocationConflictDeterminationStrategy(String userId, String label) {
    		mUserId = userId;
    		mLabel = label;
    	}

		@Override
		public String getSelection() {
			return "label = ? AND user = ? ";	
		}

		@Override
		public String[] getSelectionArgs() {
			return new String[] {
				mLabel,
				mUserId
			};
		}
    }

    /**
     * <p>Compares the most recent cached copy selected by the strategy with an incoming object
     * last updated at {@code newDate}.</p>
     */
    protected ConflictStates resolveConflicts(Context context, Uri contentUri,
            ConflictDeterminationStrategy strategy, long newDate) {
        // Declared outside the try so the finally block can close it on every return path, early
        // ones included.
        Cursor cursor = null;

        try {
            // Only the two columns the decision needs are fetched. The sort order string also
            // carries LIMIT 1, so when the selection matches several rows, only the newest is
            // considered.
            cursor = context.getContentResolver().query(contentUri,
                    new String[] { "updatedAt", "isDirty" },
                    strategy.getSelection(),
                    strategy.getSelectionArgs(),
                    "updatedAt DESC LIMIT 1");

            // A null cursor or an empty result both mean the object has not been cached yet.
            if (cursor == null || !cursor.moveToFirst()) {
                return ConflictStates.NEW_ITEM;
            }

            // A stored updatedAt of 0, which is also the default given to the helper when the
            // value cannot be read, cannot be compared, so the caller is told to skip the write.
            long cachedDate = CursorUtils.safeGetLong(cursor, "updatedAt", 0L);
            if (cachedDate == 0L) {
                return ConflictStates.ERROR;
            }

            boolean cacheIsDirty;
            // Tables without an isDirty column are treated as clean rather than making the lookup
            // fail.
            if (cursor.getColumnIndex("isDirty") == -1) {
                cacheIsDirty = false;
            } else {
                cacheIsDirty = CursorUtils.safeGetIntBackedBoolean(cursor, "isDirty", false);
            }

            // Example: cached row at 1000 and clean, incoming at 1000, gives IDENTICAL. If the
            // same cached row were dirty, equal dates skip this and become CACHE_IS_NEWER on the
            // next check.
            if (!cacheIsDirty && newDate == cachedDate) {
                return ConflictStates.IDENTICAL;
            }
            // Covers an older incoming object, and equal dates against a dirty cached row;
            // example: cached 2000, incoming 1500 gives CACHE_IS_NEWER.
            if (newDate <= cachedDate) {
                return ConflictStates.CACHE_IS_NEWER;
            }

            // One day from now; a cached date beyond this is always overwritten
            long future = System.currentTimeMillis() + 86400000L;
            // From here on, newDate is strictly greater than cachedDate. A clean row is replaced,
            // and so is a dirty row whose date lies more than a day ahead of the device clock.
            // Example: a dirty row dated now plus two days, with an incoming copy dated now plus
            // three days, gives UPDATE.
            if (!cacheIsDirty || cachedDate > future) {
                return ConflictStates.UPDATE;
            }
            // Dirty cached row with a plausible date that is older than the incoming object. The
            // callers handle this state like UPDATE and overwrite the row.
            return ConflictStates.NEW_OBJECT_WINS;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * <p>Provides an implementation of {@link #insertOrUpdateChat} that offers a conflict resolution strategy.</p>
     * 
     * @see com.brarano.cabin.models.Cache#insertOrUpdateChat(android.content.Context,
     * com.brarano.cabin.retrofit.ServerChat, com.brarano.cabin.models.Cache.CacheUpdateOptions)
     */
    @Override
    public QueryResult insertOrUpdateChat(Context context, ServerChat newChat, CacheUpdateOptions options) {
        // Stays ERROR when the chat or the context is null, so those inputs return ERROR without
        // any query.
        QueryResult cacheOperationStatus = QueryResult.ERROR;

        if (newChat != null && context != null) {
            if (options == null) {
                // A null options argument falls back to the shared defaults, whose syncedAt and
                // setIsDirty then shape the written values.
                options = CacheUpdateOptions.DEFAULT;
            }
            
            // Start time used only for the trace log of how long conflict resolution took.
            long methodExecutionStart = System.currentTimeMillis();

            ConflictDeterminationStrategy strategy = new DefaultConflictDeterminationStrategy(newChat.id);
            
            // newChat.updatedAt has to be non-null here, because its millisecond value is compared
            // with the cached updatedAt.
            ConflictStates conflictResolutionState = resolveConflicts(context, CircusContentContract.Chats.CONTENT_URI,
            		strategy, newChat.updatedAt.getTime());
            
        	if (ConflictStates.ERROR == conflictResolutionState) {
        		Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
        		cacheOperationStatus = QueryResult.ERROR;
        	} else {
        		// A stale, losing or identical result leaves the cached chat as it is.
        		// NEW_ITEM, UPDATE and NEW_OBJECT_WINS keep their state.
        		if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
        				|| ConflictStates.CACHE_WINS == conflictResolutionState) {
        			return QueryResult.LOCAL_FRESHER;
        		}
        		if (ConflictStates.IDENTICAL == conflictResolutionState) {
        			return QueryResult.IN_SYNC;
        		}

        		long timeToExecute = System.currentTimeMillis() - methodExecutionStart;
                logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                        .append("ms to determine conflict state for chat:").append(conflictResolutionState).toString());
        		
        		long timeToBuildQuery = System.currentTimeMillis();
                
                // Columns written on both insert and update. id, groupId and viewedDate are added
                // only for a new row, so an update keeps the stored id, group and viewed date.
                ContentValues chatValues = new ContentValues();
                
                chatValues.put("text",
                		newChat.getLastPostedText());
                chatValues.put("Recipients",
                		newChat.getParticipantsString());
                // LastUpdatedBy is written only when known, so an update carrying a null poster
                // keeps the cached value.
                if (newChat.getLastPostedUserId() != null) {
                	chatValues.put("LastUpdatedBy",
                		newChat.getLastPostedUserId());
                }
                // -1 means no sync time was supplied; any other value, 0 included, is stored as
                // SyncedDate.
                if (options.syncedAt != -1L) {
                	chatValues.put("SyncedDate",
                		options.syncedAt);
                }
                chatValues.put("createdAt",
                		newChat.createdAt.getTime());
                chatValues.put("updatedAt",
                		newChat.updatedAt.getTime());
                // Stored as 1 or 0. resolveConflicts reads it back on the next write to decide
                // whether a newer copy may replace this row.
                chatValues.put("isDirty",
                		(options.setIsDirty) ? 1 : 0);
                
                // Only NEW_ITEM inserts; UPDATE and NEW_OBJECT_WINS both reach the update branch
                // below.
                if (ConflictStates.NEW_ITEM == conflictResolutionState) {
                	chatValues.put("id", 
                			newChat.id);
                	chatValues.put("groupId",
                			newChat.gid);
                	// Both branches come to the same result: the chat's viewed date when it is
                	// non-zero, and 0 otherwise.
                	if (newChat.getViewedDate() != 0L) {
                		chatValues.put("viewedDate",
                				newChat.getViewedDate());
                	} else {
                		chatValues.put("viewedDate", 0);
                	}
                	
                	
                	timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to build query parameters for chat.").toString());
                    
                    logD("Inserting new chat " + newChat.id);
                    
                    long timeToQuery = System.currentTimeMillis();

                    // The returned row Uri is not inspected; the status becomes INSERTED once
                    // insert returns.
                    context.getContentResolver().insert(CircusContentContract.Chats.CONTENT_URI, chatValues);
                    
                    timeToExecute = System.currentTimeMillis() - timeToQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to perform insertion of chat.").toString());
                    
                    cacheOperationStatus = QueryResult.INSERTED;
                } 
                else {
                    if (options.setIsDeleted) {
                    }

                    timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to build query parameters for chat.").toString());

                    logD("Updating chat " + newChat.id);
                    
                    long timeToQuery = System.currentTimeMillis();

                    // Updates every row matching the id selection, which is the same one
                    // resolveConflicts queried.
                    context.getContentResolver().update(CircusContentContract.Chats.CONTENT_URI,
                            chatValues, strategy.getSelection(),
                            strategy.getSelectionArgs());
                    
                    timeToExecute = System.currentTimeMillis() - timeToQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to perform update of chat.").toString());

                    // The count of changed rows is not read, so UPDATED is reported whenever the
                    // update call returns.
                    cacheOperationStatus = QueryResult.UPDATED;
                }
        	}
        }
        
        return cacheOperationStatus;
    }
    
    /**
     * <p>Provides an implementation of {@link #insertOrUpdateMessage} that offers a conflict resolution strategy.</p>
     * 
     * @see com.brarano.cabin.models.Cache#insertOrUpdateMessage(android.content.Context,
     * com.brarano.cabin.retrofit.ServerComment, com.brarano.cabin.models.Cache.CacheUpdateOptions)
     */
    //TODO reduce complexity of method by separating out logic for conflict resolution and updating cache!
    @Override
    public QueryResult insertOrUpdateMessage(Context context, ServerComment newMessage, CacheUpdateOptions options) {
        QueryResult cacheOperationStatus = QueryResult.ERROR;

        if (newMessage != null && context != null) {
            // Date.equals compares millisecond values. Debug builds throw unless createdAt and
            // updatedAt are equal, and release builds skip the check.
            if (BuildUtils.isDebugBuild()
                    && !newMessage.updatedAt.equals(newMessage.createdAt)) {
                throw new RuntimeException("WTF?! This should be impossible!");
            }

            if (options == null) {
                options = CacheUpdateOptions.DEFAULT;
            }

            // Looked up once and used only to recognise the current user's own locally sourced
            // messages.
            String currentUserId = CurrentUserHelper.getCurrentUserId(context);

            long methodExecutionStart = System.currentTimeMillis();

            ConflictDeterminationStrategy strategy =
            		new DefaultConflictDeterminationStrategy(newMessage.id);
            
            ConflictStates conflictResolutionState = resolveConflicts(context, CircusContentContract.Messages.CONTENT_URI,
                    strategy, newMessage.updatedAt.getTime());

            if (ConflictStates.ERROR == conflictResolutionState) {
                Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
                cacheOperationStatus = QueryResult.ERROR;
            } 
            else {
                // A locally sourced message by the current user skips the stale and identical
                // early returns, so it is written even when the cache is newer. Its state still
                // picks the branch: NEW_ITEM inserts, while IDENTICAL or CACHE_IS_NEWER lead to an
                // update.
                if (options.sourceIsLocal && !TextUtils.isEmpty(currentUserId) 
                        && newMessage.uid != null
                        && newMessage.uid.equals(currentUserId)) 
                {
                	Log.d(TAG, "Forcing insert/update of comment as it is a local change.");
                } 
                else if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
                        || ConflictStates.CACHE_WINS == conflictResolutionState) {
                    return QueryResult.LOCAL_FRESHER;
                } 
                else if (ConflictStates.IDENTICAL == conflictResolutionState) {
                    return QueryResult.IN_SYNC;
                } 

                // Trace timing covers the strategy build and the conflict query, measured from
                // methodExecutionStart.
                long timeToExecute = System.currentTimeMillis() - methodExecutionStart;
                logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                        .append("ms to determine conflict state for comment:").append(conflictResolutionState).toString());

                long timeToBuildQuery = System.currentTimeMillis();
                
                ContentValues commentValues = new ContentValues();

                // Columns for both insert and update. id and viewedDate are added only on insert,
                // so an update leaves the stored viewedDate alone.
                commentValues.put("chatId", newMessage.getChatId());
                commentValues.put("textContent", newMessage.title);
                // A missing media Uri is stored as an empty string and a missing media type as
                // MediaType.TEXT, so both columns get a value on every write.
                commentValues.put("mediaDescriptor", newMessage.mediaUri != null ? newMessage.mediaUri : "");
                commentValues.put("type", newMessage.mediaType != null ? newMessage.mediaType.toString() : MediaType.TEXT.toString());
                commentValues.put("author", newMessage.uid);
                commentValues.put("groupId", newMessage.getGroupId());
                
                // Coordinates are written only when the message has a location; without one, an
                // update keeps the cached coordinates.
                if (newMessage.location != null) {
                    commentValues.put("latitude", String.valueOf(newMessage.location.lat));
                    commentValues.put("longitude", String.valueOf(newMessage.location.lon));
                }
                //TODO need to pass through additional metadata to ensure it doesn't get overwritten
                if (newMessage.additionalMetadata != null) {
                	// Set only when present, so a null here does not clear metadata already
                	// cached.
                	commentValues.put("additionalMetadata", newMessage.additionalMetadata);
                }

                commentValues
                	.put("createdAt",
                		newMessage.createdAt.getTime());
                commentValues
                	.put("updatedAt",
                		newMessage.updatedAt.getTime());
                commentValues
                	.put("isDirty",
                		(options.setIsDirty) ? 1 : 0);
    
                // New messages are inserted with viewedDate 0.
                if (ConflictStates.NEW_ITEM == conflictResolutionState) {
                	commentValues
                		.put("id",
                			newMessage.id);
                    commentValues.put("viewedDate", 0);

                    timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to build query parameters for comment.").toString());

                    logD("Inserting new comment " + newMessage.id);
                    
                    long timeToQuery = System.currentTimeMillis();

                    // Unlike the chat insert, the returned Uri decides the status, and a null Uri
                    // gives ERROR.
                    Uri inserted = context.getContentResolver().insert(CircusContentContract.Messages.CONTENT_URI, commentValues);
                    
                    timeToExecute = System.currentTimeMillis() - timeToQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to perform insertion of comment.").toString());

                    cacheOperationStatus = (inserted != null) ? QueryResult.INSERTED : QueryResult.ERROR;
                }
                else {
                    timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to build query parameters for comment.").toString());
                    
                    logD("Updating comment " + newMessage.id);

                    long timeToQuery = System.currentTimeMillis();

                    // Overwrites the rows matched by id with the values above; the isDirty written
                    // comes from options, not from the old row.
                    context.getContentResolver().update(CircusContentContract.Messages.CONTENT_URI,
                            commentValues, strategy.getSelection(),
                            strategy.getSelectionArgs());
                    
                    timeToExecute = System.currentTimeMillis() - timeToQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to perform update of card.").toString());

                    cacheOperationStatus = QueryResult.UPDATED;
                }
            }
        }

        return cacheOperationStatus;
    }

    /**
     * <p>Provides an implementation of updating cards that provides a rudimentary conflict resolution
     * strategy that makes sure the cache always has the latest data.</p>
     * 
     * @see com.brarano.cabin.models.Cache#insertOrUpdateCard(android.content.Context, com.brarano.api.v1.model.Chat, com.brarano.cabin.models.Cache.CacheUpdateOptions)
     */
    @Override
    @Deprecated
    public QueryResult insertOrUpdateCard(Context context, Chat newCard, CacheUpdateOptions options) {
        
    		// Stays ERROR for null input, and also when the card has no author.
    		QueryResult cacheOperationStatus = QueryResult.ERROR;

        if (newCard != null && context != null) {
            if (options == null) {
                options = CacheUpdateOptions.DEFAULT;
            }
            
            // Used only to decide whether this card is the current user's own local change.
            String currentUserId = CurrentUserHelper.getCurrentUserId(context);

            long methodExecutionStart = System.currentTimeMillis();

            // Cards are stored in the Chats table and matched on the same id column that
            // insertOrUpdateChat uses.
            ConflictDeterminationStrategy strategy = new DefaultConflictDeterminationStrategy(newCard.getId());
            
            // getUpdatedDate is compared directly with the cached updatedAt and later stored
            // unchanged.
            ConflictStates conflictResolutionState = resolveConflicts(context, CircusContentContract.Chats.CONTENT_URI,
            		strategy, newCard.getUpdatedDate());
            
        	if (ConflictStates.ERROR == conflictResolutionState) {
        		Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
        		cacheOperationStatus = QueryResult.ERROR;
        	} 
        	else {
        		// The current user's own local card keeps its computed state and is inserted or
        		// updated. Other cards that are stale, losing or identical are not written.
        		if (options.sourceIsLocal && !TextUtils.isEmpty(currentUserId) 
                        && newCard.getAuthor() != null
                        && newCard.getAuthor().getId().equals(currentUserId)) 
                {
        			Log.d(TAG, "Forcing insert/update of card as it is a local change.");
                }
        		else if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
        				|| ConflictStates.CACHE_WINS == conflictResolutionState
        				|| ConflictStates.IDENTICAL == conflictResolutionState) {
        			// Only these three states enter the outer branch, and each returns here, so no
        			// stale or identical card reaches the write.
        			if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
        					|| ConflictStates.CACHE_WINS == conflictResolutionState) {
        				return QueryResult.LOCAL_FRESHER;
        			}
        			if (ConflictStates.IDENTICAL == conflictResolutionState) {
        				return QueryResult.IN_SYNC;
        			}
        		}

        		// Trace timing covers the strategy build and the conflict query.
        		long timeToExecute = System.currentTimeMillis() - methodExecutionStart;
                logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                        .append("ms to determine conflict state for card:").append(conflictResolutionState).toString());
        		
        		long timeToBuildQuery = System.currentTimeMillis();
                
                ContentValues cardValues = new ContentValues();

                // text is set before the author check, and those values are thrown away if the
                // author turns out to be null.
                cardValues.put("text",
                		newCard.getTextContent());
                
                newCard.getMediaDescriptor();
                
                // A card without an author is rejected with ERROR and nothing is written, whatever
                // its conflict state.
                if (newCard.getAuthor() == null) {
                	Log.e(TAG, "Attempting to insert card when the author is null: " + newCard);
                	cacheOperationStatus = QueryResult.ERROR;
                } else {
                
                	cardValues.put("Recipients",
                			newCard.getRecipientsAsJson());
                	// The last updater's id is written only when present, so an update with none
                	// keeps the cached LastUpdatedBy.
                	if (newCard.getLastUpdatedBy() != null) {
                		cardValues.put("LastUpdatedBy",
                			newCard.getLastUpdatedBy().getId());
                	}
                	// As in the chat method, -1 means no sync time was given and leaves SyncedDate
                	// untouched.
                	if (options.syncedAt != -1L) {
                		cardValues.put("SyncedDate",
                			options.syncedAt);
                	}
                	cardValues.put("createdAt",
                			newCard.getCreatedDate());
                	cardValues.put("updatedAt",
                			newCard.getUpdatedDate());
                	// Stored as 1 or 0 for resolveConflicts to read on later writes.
                	cardValues.put("isDirty",
                			(options.setIsDirty) ? 1 : 0);
                
                	// New cards also get their id and a viewed date, which is 0 when the card has
                	// none; updates leave the stored id alone.
                	if (ConflictStates.NEW_ITEM == conflictResolutionState) {
                	
                		cardValues.put("id", 
                				newCard.getId());
                		cardValues.put("createdAt", 
                				newCard.getCreatedDate());
                		if (newCard.getViewedDate() != 0L) {
                			cardValues.put("viewedDate",
                					newCard.getViewedDate());
                		} else {
                			cardValues.put("viewedDate", 0);
                		}
                	
                	
                		timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                		logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                				.append("ms to build query parameters for card.").toString());
                    
                		logD("Inserting new card " + newCard.getId());
                    
                		long timeToQuery = System.currentTimeMillis();

                		// The returned Uri is not inspected; the status becomes INSERTED once
                		// insert returns.
                		context.getContentResolver().insert(CircusContentContract.Chats.CONTENT_URI, cardValues);
                    
                		timeToExecute = System.currentTimeMillis() - timeToQuery;
                		logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                				.append("ms to perform insertion of card.").toString());
                    
                		cacheOperationStatus = QueryResult.INSERTED;
                    } 
                    else {

                    	// On update, viewedDate is replaced only when the card was last updated by
                    	// its own author and carries a non-zero viewed date. Example: author A,
                    	// last updated by A, viewed 500 stores 500; last updated by B keeps the
                    	// cached value.
                    	if (newCard.getLastUpdatedBy() != null
                    			&& newCard.getLastUpdatedBy().getId().equals(newCard.getAuthor()
                    		.getId())) {
                    		if (newCard.getViewedDate() != 0L) {
                    			cardValues.put("viewedDate",
                    				newCard.getViewedDate());
                    		}
                    	}
                        if (options.setIsDeleted) {
                        }

                        timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                        logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                                .append("ms to build query parameters for card.").toString());

                        logD("Updating card " + newCard.getId());
                        
                        long timeToQuery = System.currentTimeMillis();

                        // Selection and arguments are the same id match used for the conflict
                        // query.
                        context.getContentResolver().update(CircusContentContract.Chats.CONTENT_URI,
                                cardValues, strategy.getSelection(),
                                strategy.getSelectionArgs());
                        
                        timeToExecute = System.currentTimeMillis() - timeToQuery;
                        logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                                .append("ms to perform update of card.").toString());

                        // The count of changed rows is not read, so UPDATED follows every update
                        // call.
                        cacheOperationStatus = QueryResult.UPDATED;
                    }
                }
        	}
        }
        
        return cacheOperationStatus;
    }

    /**
     * <p>Provides an implementation of updating comments that provides a rudimentary conflict resolution
     * strategy that makes sure the cache always has the latest data.</p>
     * 
     * @see com.brarano.cabin.models.Cache#insertOrUpdateComment(android.content.Context, com.brarano.api.v1.model.ChatMessage, com.brarano.cabin.models.Cache.CacheUpdateOptions)
     */
    //TODO reduce complexity of method by separating out logic for conflict resolution and updating cache!
    @Override
    @Deprecated
    public QueryResult insertOrUpdateComment(Context context, ChatMessage newComment, CacheUpdateOptions options) {
        // Stays ERROR when the comment or context is null.
        QueryResult cacheOperationStatus = QueryResult.ERROR;

        if (newComment != null && context != null) {
            // Debug builds throw when the two dates differ, so only comments with equal created
            // and updated dates get through there; release builds skip the check.
            if (BuildUtils.isDebugBuild()
                    && newComment.getUpdatedDate() != newComment.getCreatedDate()) {
                throw new RuntimeException("WTF?! This should be impossible!");
            }

            if (options == null) {
                options = CacheUpdateOptions.DEFAULT;
            }

            // Used below to recognise a comment written by the current user from a local source.
            String currentUserId = CurrentUserHelper.getCurrentUserId(context);

            long methodExecutionStart = System.currentTimeMillis();

            ConflictDeterminationStrategy strategy =
            		new DefaultConflictDeterminationStrategy(newComment.getId());
            
            ConflictStates conflictResolutionState = resolveConflicts(context, CircusContentContract.Messages.CONTENT_URI,
                    strategy, newComment.getUpdatedDate());

            if (ConflictStates.ERROR == conflictResolutionState) {
                Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
                cacheOperationStatus = QueryResult.ERROR;
            } 
            else {
                // A locally sourced comment by the current user skips the early returns, so it is
                // written even when the cache is newer or identical; NEW_ITEM still inserts and
                // every other state updates.
                if (options.sourceIsLocal && !TextUtils.isEmpty(currentUserId) 
                        && newComment.getAuthor() != null
                        && newComment.getAuthor().getId().equals(currentUserId)) 
                {
                	Log.d(TAG, "Forcing insert/update of comment as it is a local change.");
                } 
                else if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
                        || ConflictStates.CACHE_WINS == conflictResolutionState) {
                    return QueryResult.LOCAL_FRESHER;
                } 
                else if (ConflictStates.IDENTICAL == conflictResolutionState) {
                    return QueryResult.IN_SYNC;
                } 

                long timeToExecute = System.currentTimeMillis() - methodExecutionStart;
                logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                        .append("ms to determine conflict state for comment:").append(conflictResolutionState).toString());

                long timeToBuildQuery = System.currentTimeMillis();
                
                ContentValues commentValues = new ContentValues();

                // Columns for both insert and update. getMediaType and getAuthor are dereferenced
                // without a check, so both must be non-null here.
                commentValues.put("chatId", newComment.getParentCardId());
                commentValues.put("textContent", newComment.getTextContent());
                
                Uri mediaDescriptor = newComment.getMediaDescriptor();
                commentValues.put("mediaDescriptor", mediaDescriptor != null ? mediaDescriptor.toString() : "");
                
                commentValues.put("type", newComment.getMediaType().toString());
                commentValues.put("author", newComment.getAuthor().getId());
                // Coordinates are always written, as strings, so an update replaces the cached
                // coordinates with whatever the comment returns.
                commentValues.put("latitude", String.valueOf(newComment.getLatitude()));
                commentValues.put("longitude", String.valueOf(newComment.getLongitude()));

                //TODO need to pass through additional metadata to ensure it doesn't get overwritten
                if (newComment.getMetadata() != null) {
                    commentValues.put("additionalMetadata",
                    	newComment.getMetadata().asJsonString());
                }

                commentValues
                	.put("createdAt",
                		newComment.getCreatedDate());
                commentValues
                	.put("updatedAt",
                		newComment.getUpdatedDate());
                commentValues
                	.put("isDirty",
                		(options.setIsDirty) ? 1 : 0);
    
                // id, createdAt again and viewedDate 0 are added only for a new comment.
                if (ConflictStates.NEW_ITEM == conflictResolutionState) {
                	commentValues
                		.put("id",
                			newComment.getId());
                	commentValues
                		.put("createdAt",
                			newComment.getCreatedDate());
                    commentValues.put("viewedDate", 0);

                    timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to build query parameters for comment.").toString());

                    logD("Inserting new comment " + newComment.getId());
                    
                    long timeToQuery = System.currentTimeMillis();

                    // The returned Uri is not inspected here, unlike insertOrUpdateMessage, so
                    // INSERTED follows any insert that returns.
                    context.getContentResolver().insert(CircusContentContract.Messages.CONTENT_URI, commentValues);
                    
                    timeToExecute = System.currentTimeMillis() - timeToQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to perform insertion of comment.").toString());
                    
                    cacheOperationStatus = QueryResult.INSERTED;
                }
                else {
                    timeToExecute = System.currentTimeMillis() - timeToBuildQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to build query parameters for comment.").toString());
                    
                    logD("Updating comment " + newComment.getId());

                    long timeToQuery = System.currentTimeMillis();

                    // Updates the rows matched by id; the cached viewedDate is kept because the
                    // update values never include it.
                    context.getContentResolver().update(CircusContentContract.Messages.CONTENT_URI,
                            commentValues, strategy.getSelection(),
                            strategy.getSelectionArgs());
                    
                    timeToExecute = System.currentTimeMillis() - timeToQuery;
                    logTrace(new StringBuilder().append("Took ").append(timeToExecute)
                            .append("ms to perform update of card.").toString());

                    cacheOperationStatus = QueryResult.UPDATED;
                }
            }
        }

        return cacheOperationStatus;
    }

    /**
     * Soft-deletes one chat or message row by id, marking it deleted and dirty with a fresh
     * updatedAt. resolveConflicts will then see a dirty local row dated now.
     */
    @Override
    public QueryResult deleteCardOrComment(Context context, Uri contentUri, String id) {
        QueryResult queryResult = QueryResult.ERROR;

        // A null context or Uri, or an empty id, returns ERROR without touching the provider.
        if (context != null && contentUri != null && !TextUtils.isEmpty(id)) {
            ContentValues cv = new ContentValues();
            cv.put("isDirty", 1);
            cv.put("updatedAt", System.currentTimeMillis());
            cv.put("isDeleted", 1);
            // Only the Chats and Messages tables also get viewedDate set to now; any other Uri is
            // updated without that column.
            if (contentUri.equals(CircusContentContract.Chats.CONTENT_URI)) {
            	cv.put("viewedDate", System.currentTimeMillis());
            } else if (contentUri.equals(CircusContentContract.Messages.CONTENT_URI)) {
            	cv.put("viewedDate", System.currentTimeMillis());
            }

            int rowsUpdated = context.getContentResolver().update(contentUri, cv,
                    "id = ?",
                    new String[] { id });

            // Exactly one changed row counts as UPDATED. Zero rows and several rows both report
            // NOT_FOUND, though in the second case all matching rows were still flagged.
            queryResult = (rowsUpdated == 1) ? QueryResult.UPDATED : QueryResult.NOT_FOUND;
        }

        return queryResult;
    }

    /**
     * Sets or cancels both reminders for one task assigned to the current user: a timed alarm at
     * the due date minus the reminder interval, and a 50 m proximity alert at the task's
     * coordinates. Nothing is done without a signed-in user or a matching row.
     */
    private void updateTaskAlarms(Context context, String taskId) {
        logV("updateTaskAlarms");

        if (context != null) {
            String currentUserId = CurrentUserHelper.getCurrentUserId(context);

            if (!TextUtils.isEmpty(currentUserId)) {
                Cursor cursor = null;

                try {
                    // Selects the task by server id and only when it is assigned to the current
                    // user, so other users' tasks get no alarms from here.
                    cursor = context.getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI,
                            new String[] {
							"_id",
                            "dueDate",
                            "reminderInterval",
                            "latitude",
                            "longitude",
                            "assignedTo",
                            "isDeleted",
                            "completedDate" },
                            "id = ? AND assignedTo = ?",
                            new String[] {
							taskId,
							currentUserId
                            },
                            null
                    );
                    
                    if (cursor != null && cursor.moveToFirst()) {
                    	
                    	final long now = System.currentTimeMillis();
                    	
                    	// More than one matching row throws; the finally block below still closes
                    	// the cursor.
                    	if (cursor.getCount() != 1) {
                    		throw new RuntimeException("Error updating task: more than one result for " + taskId);
                    	}
                        
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        LocationManager locationManager = 
                        		(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        
                        // _id is the provider's row id, used to build the per-task content Uri
                        // that identifies this task's PendingIntent.
                        long dbId = CursorUtils.safeGetLong(cursor, "_id", -1);
                        long deadline = CursorUtils.safeGetLong(cursor, "dueDate", 0);
                        long reminderInterval = CursorUtils.safeGetLong(cursor, "reminderInterval", 0);
                        // Alarm time is the due date minus the reminder interval; example: due
                        // 10,000,000 with interval 600,000 gives 9,400,000.
                        deadline = deadline - reminderInterval;
                        boolean isDeleted = CursorUtils.safeGetIntBackedBoolean(cursor, "isDeleted", false);
                        long completedDate = CursorUtils.safeGetLong(cursor, "completedDate", 0);
                        
                        // PendingIntents whose intents differ only in their data Uri are distinct,
                        // so each task gets its own alarm even though every task uses request code
                        // 0.
                        Uri taskUri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(dbId));
                        Intent intent = new Intent(context, TaskDueDateReceiver.class);
                        intent.setData(taskUri);
                        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this task
                        // before a new one is created.
                        PendingIntent pi = PendingIntent.getBroadcast(
                            context, 
                            0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                        
                        //Add any alarms for deadlines
                        if (deadline != 0L && deadline > now && completedDate == 0L && !isDeleted) {
                        	// Reached only for a non-zero future alarm time on a task that is
                        	// neither completed nor deleted. Every other case goes to cancel,
                        	// which also clears an alarm set earlier for a task that has since
                        	// been completed or deleted.
                        	Log.d(TAG, "Scheduling alarm for task " + taskUri + " with deadline=" + 
                        		deadline + " (" + (deadline - System.currentTimeMillis()) + "ms in the future)");
                        	// RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the
                        	// device when the alarm fires.
                        	alarmManager.set(
                                AlarmManager.RTC_WAKEUP,
                                deadline,
                                pi);
                        }
                        else {
                            Log.d(TAG, "Cancelling alarm for " + taskUri);
                            alarmManager.cancel(pi);
                        }
                        
                        // Coordinates are kept as text and parsed here; Double.parseDouble throws
                        // on null or non-numeric text, so these columns must hold numbers.
                        double latitude = Double.parseDouble(
    						CursorUtils.safeGetString(cursor, "latitude"));
                        double longitude = Double.parseDouble(
    						CursorUtils.safeGetString(cursor, "longitude"));
                        
                        taskUri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(dbId));
                        Intent proxIntent = new Intent(context, TaskDueDateReceiver.class);
                        proxIntent.setData(taskUri);
                        // The intent has the same data Uri and request code as the deadline alarm,
                        // so FLAG_UPDATE_CURRENT returns that same PendingIntent, and the
                        // proximity alert shares it.
                        pi = PendingIntent.getBroadcast(
                            context, 
                            0,
                            proxIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                        
                        //Add any alarms for location reminders
                        if (latitude != Task.NO_LOCATION && longitude != Task.NO_LOCATION 
                        		&& completedDate == 0L && !isDeleted) {
                        	try {
                        		// Radius is in metres and an expiration of -1 keeps the alert
                        		// until it is removed. Exceptions, such as a SecurityException
                        		// without location permission, are logged, not thrown.
                        		locationManager.addProximityAlert(
                        				latitude,
                        				longitude,
                        				50, //Radius within which to trigger alarm
                        				-1, //Don't expire
                        				pi);
                        	}
                        	catch (Exception e) {
                        		Log.e(TAG, "Exception adding proximity alert: ", e);
                        	}
                        }
                        else {
                        	try {
                        		// Removal also runs for tasks that never had an alert; any
                        		// exception is logged, and the deadline alarm already set above
                        		// stays in place.
                        		locationManager.removeProximityAlert(pi);
                        	}
                        	catch (Exception e) {
                        		Log.e(TAG, "Exception removing proximity alert: ", e);
                        	}
                        }
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }
    
    /**
     * <p>Provides an implementation of updating task lists that provides a rudimentary conflict resolution
     * strategy that makes sure the cache always has the latest data.</p>
     * 
     * @see com.brarano.cabin.models.Cache#insertOrUpdateTaskList(android.content.Context, com.brarano.api.v1.model.TaskList, com.brarano.cabin.models.Cache.CacheUpdateOptions)
     */
    @Override
    public QueryResult insertOrUpdateTaskList(Context context, TaskList newTaskList, CacheUpdateOptions options) {
        // Stays ERROR when the task list or context is null.
        QueryResult cacheOperationStatus = QueryResult.ERROR;
        
        if (newTaskList != null && context != null) {
            if (options == null) {
                options = CacheUpdateOptions.DEFAULT;
            }
            
            // Besides the local-change check, this value is compared with equals in the NEW_ITEM
            // branch, so inserting a new list needs a signed-in user.
            String currentUserId = CurrentUserHelper.getCurrentUserId(context);

            ConflictDeterminationStrategy strategy = new DefaultConflictDeterminationStrategy(newTaskList.getId());
            
            // Task lists are matched on their server id in the TaskLists table.
            ConflictStates conflictResolutionState = resolveConflicts(context, 
            		CircusContentContract.TaskLists.CONTENT_URI,
            		strategy, newTaskList.getUpdatedDate());
            
        	if (ConflictStates.ERROR == conflictResolutionState) {
        		Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
        		cacheOperationStatus = QueryResult.ERROR;
        	} 
        	else {
        		// A locally sourced list authored by the current user skips the early returns;
        		// NEW_ITEM still inserts and every other state updates.
        		if (options.sourceIsLocal && !TextUtils.isEmpty(currentUserId) 
                        && newTaskList.getAuthor() != null
                        && newTaskList.getAuthor().getId().equals(currentUserId)) 
                {
        			Log.d(TAG, "Forcing insert/update of task list as it is a local change.");
                }
                else if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
                        || ConflictStates.CACHE_WINS == conflictResolutionState) {
                    return QueryResult.LOCAL_FRESHER;
                } 
                else if (ConflictStates.IDENTICAL == conflictResolutionState) {
                    return QueryResult.IN_SYNC;
                } 
        		
                ContentValues taskListValues = new ContentValues();

                // Values for both insert and update; getColor and getAuthor must be non-null.
                // Every write resets sortOrder and isDeleted to 0, and additionalMetadata is set
                // to null when absent, so an update can clear stored metadata.
                taskListValues.put("name", newTaskList.getName());
                taskListValues.put("color", newTaskList.getColor().getColorId());
                taskListValues.put("author", newTaskList.getAuthor().getId());
                Uri mediaDescriptor = newTaskList.getMediaDescriptor();
                taskListValues.put("mediaDescriptor", mediaDescriptor != null ? 
            		mediaDescriptor.toString() : "");
                taskListValues.put("recipients", newTaskList.getRecipientsAsJson());
                taskListValues.put("sortOrder", 0);
                taskListValues.put("isDeleted", 0);
                if (newTaskList.getMetadata() != null) {
                    taskListValues.put("additionalMetadata", 
                    	newTaskList.getMetadata().asJsonString());
                } else {
                	taskListValues.put("additionalMetadata", 
                		(String)null);
                }
                taskListValues.put("isDirty", 
                	(options.setIsDirty) ? 1 : 0);
                taskListValues.put("createdAt", 
                	newTaskList.getCreatedDate());
                taskListValues.put("updatedAt", 
                	newTaskList.getUpdatedDate());
                
                // Only a new list gets its id and viewedDate; updates keep the stored viewed date.
                if (ConflictStates.NEW_ITEM == conflictResolutionState) {
                	taskListValues.put("id", newTaskList.getId());                
                    taskListValues.put("createdAt", newTaskList.getCreatedDate());
                    // A new list authored by the current user counts as viewed at its own update
                    // time; lists by others start at 0.
                    if (currentUserId.equals(newTaskList.getAuthor().getId())) {
                    	taskListValues.put("viewedDate", 
                    		newTaskList.getUpdatedDate());
                    }
                    else {
                        taskListValues.put("viewedDate", 0);
                    }

                    logD("Inserting new task list " + newTaskList.getId());
                    
                    // The returned Uri is not inspected, so INSERTED follows any insert that
                    // returns.
                    context.getContentResolver().insert(
                    	CircusContentContract.TaskLists.CONTENT_URI, taskListValues);
                    
                    cacheOperationStatus = QueryResult.INSERTED;
                } 
                else {
                    logD("Updating task list " + newTaskList.getId());
                    
                    // Overwrites the rows matched by id, including the reset sortOrder and
                    // isDeleted.
                    context.getContentResolver().update(CircusContentContract.TaskLists.CONTENT_URI,
                    	taskListValues, strategy.getSelection(),
                    	strategy.getSelectionArgs());

                    cacheOperationStatus = QueryResult.UPDATED;
                }
        	}
        }
        
        return cacheOperationStatus;
    }
	
	/**
	 * Applies a Delete or View operation to one task list row by server id and returns true only
	 * when exactly one row changed.
	 */
	@Override
	public boolean modifyTaskList(Context context, String taskListId, TaskListOperation operation) {

        boolean success = false;

        if (taskListId != null && context != null && operation != null) {
        	long currentTime = System.currentTimeMillis();
        	ContentValues taskListValues = new ContentValues();
        	// What happens here depends on the operation value.
        	if (operation == TaskListOperation.Delete) {
        		// Delete is a soft delete: the row is flagged deleted and dirty with updatedAt set
        		// to now, so resolveConflicts later sees a dirty row with a current date.
        		taskListValues.put("updatedAt", currentTime);
        		taskListValues.put("isDeleted", 1);
        		taskListValues.put("isDirty", 1);
        	} else if (operation == TaskListOperation.View) {
        		// View only stamps viewedDate and leaves isDirty and updatedAt unchanged; any
        		// other operation leaves the values empty.
        		taskListValues.put("viewedDate", currentTime);
        	}

        	// A missing id and duplicate ids both fail the single-row check below and return false
        	// after a warning.
        	int updateCount = context.getContentResolver().update(CircusContentContract.TaskLists.CONTENT_URI, taskListValues,
        		"id = ? ",
        		new String[] { taskListId }
        	);

        	if (updateCount != 1) {
        		Log.w(TAG, new StringBuilder()
        			.append("Could not perform operation as unique task list not found with id ")
        			.append(taskListId).toString());
        	}
        	else {
        		success = true;
        	}
        }
        return success;
	}

    /**
     * Sets or clears isDirty on the rows matched by the caller's where clause, and optionally
     * replaces updatedAt.
     */
    @Override
    public boolean updateDirtyFlag(Context context, Uri contentUri, String whereClause, String[] whereArguments,
            boolean setDirty, long date) {
        boolean success = false;

        if (context != null) {
            String logFormatString = "Could not change dirty flag to %s";

            // Initial capacity of 2 matches the most columns put here.
            ContentValues values = new ContentValues(2);
            
            // A negative date leaves updatedAt untouched, while 0 or more replaces it. Example:
            // date -1 with setDirty false only clears isDirty.
            if (date >= 0) {
                values.put("updatedAt", date);
            }
            values.put("isDirty", setDirty ? 1 : 0);

            // The caller's clause and arguments pass through unchanged; true needs exactly one
            // matched row.
            int updateCount = context.getContentResolver().update(
            	contentUri, values,
                whereClause,
                whereArguments
            );

            if (updateCount != 1) {
                Log.w(TAG, String.format(logFormatString, setDirty));
            }
            else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Records which user last changed a chat row and, when that is the current user, marks the row
     * viewed at the same time.
     */
    @Override
    public boolean setLastUpdatedBy(Context context, String contentId, String userId, long lastUpdatedDate) {
        boolean success = false;
        
        // An empty userId or a null context returns false without an update.
        if (context != null && !TextUtils.isEmpty(userId)) {
            String logFormatString = "Could not change last updated by to %s";
            
            ContentValues values = new ContentValues(3);

            // Only a positive date replaces updatedAt.
            if (lastUpdatedDate > 0) {
                values.put("updatedAt", lastUpdatedDate);
            }
            values.put("LastUpdatedBy", userId);
            
            String currentUserId = CurrentUserHelper.getCurrentUserId(context);
            
            // if the unread flag is being moved on by the current user, the viewed date should also be set
            if (currentUserId.equals(userId)) {
            	// viewedDate takes lastUpdatedDate as given, even 0 or a negative value that the
            	// updatedAt guard above would skip. currentUserId must be non-null for the equals
            	// call just before this.
            	values.put("viewedDate", lastUpdatedDate);
            }

            // Always targets the Chats table, matched by server id.
            int updateCount = context.getContentResolver().update(
            	CircusContentContract.Chats.CONTENT_URI, values, 
            		"id = ? ",
					new String[] { contentId });

            if (updateCount != 1) {
                Log.w(TAG, String.format(logFormatString, userId));
            }
            else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Stores a viewed date on one row of the given table, matched by server id.
     */
    @Override
    public boolean updateViewedDate(Context context, Uri contentUri, String contentId, long viewedDate) {
        boolean success = false;
        
        if (context != null) {
            String logFormatString = "Could not change unread flag to %s";
            
            ContentValues values = new ContentValues(1);
            // Any value is stored, 0 included; the update must match exactly one row to return
            // true.
            values.put("viewedDate", viewedDate);

            int updateCount = context.getContentResolver().update(
            	contentUri, values, 
            		"id = ? ",
					new String[] { contentId });

            if (updateCount != 1) {
                Log.w(TAG, String.format(logFormatString, viewedDate));
            }
            else {
                success = true;
            }
        }

        return success;
    }
    
    @Override
    public Cache.QueryResult insertOrUpdateNotableLocation(Context context, String userId,
            NotableLocation newLocation, CacheUpdateOptions options) {
    	//Ensure id of location equals id of notable location
    	Location location = newLocation.getAsLocation();
    	// Only LocationImpl exposes setId. Other Location types keep their own id, which
    	// insertOrUpdateLocation writes only when it is non-empty.
    	if (location instanceof LocationImpl) {
    		((LocationImpl)location).setId(newLocation.getId());
    	}
        // The server-side name is both the label written and the key of the strategy, so the row
        // is found by user and name.
        return insertOrUpdateLocation(
            context,
            userId,
            CircusContentContract.NotableLocation.CONTENT_URI,
            newLocation.getNameOnServer(),
            location,
            new NotableLocationConflictDeterminationStrategy(userId, newLocation.getNameOnServer()),
            options);
    }
    
    /**
     * Soft-deletes the current user's live notable location with this name and returns true only
     * if exactly one row changed.
     */
    @Override
    public boolean deleteNotableLocation(Context context, NotableLocation location) {
        // Starts true and is cleared on null input or when the update did not change exactly one
        // row.
        boolean success = true;
        if (context != null && location != null) {
        	String currentUserId = CurrentUserHelper.getCurrentUserId(context);
	        ContentValues values = new ContentValues();
	        // Coordinates are reset to Task.NO_LOCATION, and the row is marked deleted and dirty
	        // with updatedAt set to now.
	        values.put("user", currentUserId);
	        values.put("isDeleted", 1);
	        values.put("latitude", Task.NO_LOCATION);
	        values.put("longitude", Task.NO_LOCATION);
	        values.put("updatedAt", System.currentTimeMillis());
	        values.put("isDirty", 1);
	        // Only a live row (isDeleted 0) of the current user with this label matches, so a
	        // second delete of the same location returns false.
	        int count = context.getContentResolver().update(CircusContentContract.NotableLocation.CONTENT_URI, 
	        	values,
	        	"user = ? AND label = ? AND isDeleted = ?",
	        	new String[] { 
					currentUserId, 
					location.getNameOnServer(),
	        		String.valueOf(0)
	        	}
	        );
	        if (count != 1) {
	        	success = false;
	        }
        } else {
        	success = false;
        }
        return success;
    }

    
    /**
     * Shared writer for the location tables: contentUri picks the table, the strategy picks the
     * row, and locationDescription becomes the label column.
     */
    protected Cache.QueryResult insertOrUpdateLocation(Context context, String userId, Uri contentUri, 
    		String locationDescription, Location newLocation,
    		ConflictDeterminationStrategy conflictDeterminationStrategy,
    		CacheUpdateOptions options) 
    {
        QueryResult cacheOperationStatus = QueryResult.ERROR;

        // A null context or location, or an empty userId, returns ERROR without any query.
        if (context != null && newLocation != null && !TextUtils.isEmpty(userId)) {
            if (options == null) {
                options = CacheUpdateOptions.DEFAULT;
            }

            String currentUserId = CurrentUserHelper.getCurrentUserId(context);
            
            // getUpdateTime must be non-null; its milliseconds drive the comparison and are also
            // written as updatedAt.
            ConflictStates conflictResolutionState = resolveConflicts(context, 
                    contentUri,
            		conflictDeterminationStrategy,
            		newLocation.getUpdateTime().getTime());
            
            if (ConflictStates.ERROR == conflictResolutionState) {
                Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
                cacheOperationStatus = QueryResult.ERROR;
            }
            else {
                // current user is updating own location
                if (options.sourceIsLocal && !TextUtils.isEmpty(currentUserId)
                        && userId.equals(currentUserId)) {
                	Log.d(TAG, "Forcing insert/update of location as it is a local change.");
                }
                else if (ConflictStates.CACHE_IS_NEWER == conflictResolutionState
                        || ConflictStates.CACHE_WINS == conflictResolutionState) {
                    return QueryResult.LOCAL_FRESHER;
                }
                else if (ConflictStates.IDENTICAL == conflictResolutionState) {
                	return QueryResult.IN_SYNC;
                }

                ContentValues values = new ContentValues();

                // id is written only when present, so an update does not blank an existing id.
                if (!TextUtils.isEmpty(newLocation.getId())) {
                	values.put("id", newLocation.getId());
                }
                values.put("label", locationDescription);
                
                // With the coordinate-matching strategy, coordinates stay out of the update
                // values; new rows still get them in the insert branch below.
                if (!(conflictDeterminationStrategy instanceof LocationConflictDeterminationStrategy)) {
                	values.put("latitude", String.valueOf(newLocation.getLatitude()));
                    values.put("longitude", String.valueOf(newLocation.getLongitude()));
                }
                
                values.put("updatedAt", newLocation.getUpdateTime().getTime());
                
                values.put("isDirty", options.setIsDirty ? 1 : 0);
                // Every write clears isDeleted, so saving a location again brings back a row
                // deleteNotableLocation had marked deleted, if the strategy selects it.
                values.put("isDeleted", 0);
                
                // Only the last-location table stores provider type and device id, and getProvider
                // must be non-null for it.
                if (contentUri.equals(CircusContentContract.LastLocation.CONTENT_URI)) {
                    values.put("providerType", newLocation.getProvider().getDbId());
                    values.put("deviceId", newLocation.getDeviceId());
                }

                // New rows also get the owner, the coordinates and a createdAt equal to the update
                // time.
                if (ConflictStates.NEW_ITEM == conflictResolutionState) {
                    values.put("user", userId);
                    values.put("latitude", String.valueOf(newLocation.getLatitude()));
                    values.put("longitude", String.valueOf(newLocation.getLongitude()));
                    values.put("createdAt", newLocation.getUpdateTime().getTime());

                    logD("Inserting new labeled location");
                    
                    // The returned Uri is not inspected, so INSERTED follows any insert that
                    // returns.
                    context.getContentResolver().insert(contentUri, values);
                    cacheOperationStatus = QueryResult.INSERTED;
                } 
                else {
                    logD("Updating location");

                    // Updates every row the strategy selects, which is the same selection used for
                    // the conflict query.
                    context.getContentResolver().update(contentUri,
                        values,
                        conflictDeterminationStrategy.getSelection(),
                        conflictDeterminationStrategy.getSelectionArgs()
                    );
                    cacheOperationStatus = QueryResult.UPDATED;
                }
            }
        }
        return cacheOperationStatus;
    }
    
    /**
     * Empties each cached table by deleting with a null selection, one table at a time, then
     * clears the stored sync state.
     */
    @Override
    public void removeAllCachedData(Context context) {
        if (context == null) {
            Log.e(TAG, "Could not clean cache as context was null!");
        }
        else {
            // Format for the per-table log line; example: 3 user rows give "3 users deleted."
            final String logFormat = "%d %s deleted.";
            
            // Delete the data we've previously obtained.
            int rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Users.CONTENT_URI,
                null,
                null
            );
            // Only non-zero counts are logged, so empty tables produce no output.
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "users"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Chats.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                // Chats rows are logged as cards here, and Messages rows as comments below.
                Log.i(TAG, String.format(logFormat, rowsDeleted, "cards"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Messages.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "comments"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Tasks.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "todos"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.TaskLists.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "task lists"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.LastLocation.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "locations"));
            }

            rowsDeleted = context.getContentResolver().delete(
            	CircusContentContract.NotableLocation.CONTENT_URI,
                null, 
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "notable locations"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.FileUploads.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "file uploads"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Notifications.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "notifications"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.UserDeviceData.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "user data rows"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.WalkingData.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "walking data rows"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.DistanceData.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "distance data rows"));
            }

            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.TimeTogetherData.CONTENT_URI,
                null,
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "time together rows"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Groups.CONTENT_URI,
                null, 
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "groups rows"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.UserGroupData.CONTENT_URI,
                null, 
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "user-group data rows"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                CircusContentContract.Invites.CONTENT_URI,
                null, 
                null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, String.format(logFormat, rowsDeleted, "Invite data rows"));
            }
            
            rowsDeleted = context.getContentResolver().delete(
                    CircusContentContract.ActivityFeedData.CONTENT_URI,
                    null, 
                    null
            );
            if (rowsDeleted > 0) {
                Log.i(TAG, rowsDeleted + "Activity feed rows deleted.");
            }
            
            // Clear the stored sync state.
            SharedPreferences syncState = PreferenceUtils
                .getMultiProcessAwarePreferences(context, "SyncState");
            // commit writes synchronously, so the SyncState preferences are empty before this
            // method returns, after all the tables above have been cleared.
            syncState.edit().clear().commit();
        }
    }
	
	/**
	 * Debug-level message, printed only when ENABLE_LOGGING is set.
	 */
	protected void logD(String message) {
		if (ENABLE_LOGGING) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Verbose-level message under the same ENABLE_LOGGING gate.
	 */
	protected void logV(String message) {
		if (ENABLE_LOGGING) {
			Log.v(TAG, message);
		}
	}
	
	/**
	 * Timing messages, logged at debug level only when ENABLE_TRACING is set, whatever
	 * ENABLE_LOGGING says.
	 */
	protected void logTrace(String message) {
		if (ENABLE_TRACING) {
			Log.d(TAG, message);
		}
	}

}
