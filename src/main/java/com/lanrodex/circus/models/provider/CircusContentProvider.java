/*
 * Runs the app's ProviGen content provider over the tables listed in CONTRACTS. ProviGen builds
 * the tables, and onCreateDatabase then adds single-column indexes. onUpgradeDatabase runs one of
 * two migrations, picked by comparing the stored version with the DatabaseVersions thresholds,
 * before handing over to the base class. A database older than APP_VERSION_6 is dropped and
 * rebuilt, and its sync-related preferences are cleared. One from below APP_VERSION_7 gets a new
 * column, and a service is started with the current location-tracking setting.
 */
package com.lanrodex.circus.models.provider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrodex.circus.Constants;
import com.lanrodex.circus.models.provider.CircusContentContract.Cards;
import com.lanrodex.circus.models.provider.CircusContentContract.Comments;
import com.lanrodex.circus.models.provider.CircusContentContract.DatabaseVersions;
import com.lanrodex.circus.models.provider.CircusContentContract.LastLocation;
import com.lanrodex.circus.models.provider.CircusContentContract.UserData;
import com.lanrodex.circus.models.provider.CircusContentContract.Users;
import com.lanrodex.circus.models.provider.CircusContentContract.WalkingData;
import com.lanrodex.circus.profile.UpdateUserService;
import com.lanrodex.circus.utils.PreferenceUtils;
import com.tjeannin.provigen.InvalidContractException;
import com.tjeannin.provigen.ProviGenProvider;

import java.util.ArrayList;
import java.util.List;

public class CircusContentProvider extends ProviGenProvider {

	private static final String TAG = CircusContentProvider.class.getSimpleName();

	/**
	 * Every table ProviGen creates and serves; a contract missing from this array gets no table
	 * and no URI handling.
	 */
	protected static final Class<?>[] CONTRACTS = new Class<?>[] {
			CircusContentContract.Users.class,
			CircusContentContract.Cards.class,
			CircusContentContract.Comments.class,
			CircusContentContract.Tasks.class,
			CircusContentContract.LastLocation.class,
			CircusContentContract.NotableLocation.class,
			CircusContentContract.FileUploads.class,
			CircusContentContract.Notifications.class,
			CircusContentContract.UserData.class,
			CircusContentContract.WalkingData.class};

	/**
	 * ProviGen checks the contracts here and throws InvalidContractException if one is malformed.
	 */
	public CircusContentProvider() throws InvalidContractException {
		super(CONTRACTS, CircusContentContract.DATABASE_NAME);
	}

	@Override
	public void onCreateDatabase(SQLiteDatabase db) {
		Log.d(TAG, "Creating database.");
		// The base class creates the tables first; the CREATE INDEX statements below fail on
		// tables that do not exist yet.
		super.onCreateDatabase(db);

		// Each entry names a table and one column to index.
		List<IndexInfo> index = new ArrayList<IndexInfo>();
		index.add(new IndexInfo(Users.TABLE_NAME, Users.ID));
		index.add(new IndexInfo(Users.TABLE_NAME, Users.IS_DIRTY));

		index.add(new IndexInfo(Cards.TABLE_NAME, Cards.ID));
		index.add(new IndexInfo(Cards.TABLE_NAME, Cards.TYPE));
		index.add(new IndexInfo(Cards.TABLE_NAME, Cards.UPDATED_AT));
		index.add(new IndexInfo(Cards.TABLE_NAME, Cards.SYNCED_AT));
		index.add(new IndexInfo(Cards.TABLE_NAME, Cards.IS_DIRTY));
		index.add(new IndexInfo(Cards.TABLE_NAME, Cards.IS_DELETED));

		index.add(new IndexInfo(Comments.TABLE_NAME, Comments.ID));
		index.add(new IndexInfo(Comments.TABLE_NAME, Comments.PARENT_CARD_ID));
		index.add(new IndexInfo(Comments.TABLE_NAME, Comments.IS_DIRTY));

		index.add(new IndexInfo(CircusContentContract.Tasks.TABLE_NAME, CircusContentContract.Tasks.ID));
		index.add(new IndexInfo(CircusContentContract.Tasks.TABLE_NAME, CircusContentContract.Tasks.PARENT_ID));
		index.add(new IndexInfo(CircusContentContract.Tasks.TABLE_NAME, CircusContentContract.Tasks.ASSIGNED_TO));
		index.add(new IndexInfo(CircusContentContract.Tasks.TABLE_NAME, CircusContentContract.Tasks.COMPLETED_BY));

		index.add(new IndexInfo(LastLocation.TABLE_NAME, CircusContentContract.Location.USER));

		index.add(new IndexInfo(CircusContentContract.NotableLocation.TABLE_NAME, CircusContentContract.Location.USER));
		index.add(new IndexInfo(CircusContentContract.NotableLocation.TABLE_NAME, CircusContentContract.Location.LABEL));

		index.add(new IndexInfo(CircusContentContract.FileUploads.TABLE_NAME, CircusContentContract.FileUploads.TEMP_FILE_NAME));

		index.add(new IndexInfo(CircusContentContract.Notifications.TABLE_NAME, CircusContentContract.Notifications.NOTIFICATION_ID));
		index.add(new IndexInfo(CircusContentContract.Notifications.TABLE_NAME, CircusContentContract.Notifications.CONTENT_ID));
		index.add(new IndexInfo(CircusContentContract.Notifications.TABLE_NAME, CircusContentContract.Notifications.IS_READ));

		for (IndexInfo i : index) {
			// For example, Cards.TYPE gives "CREATE INDEX idx_cards_type ON cards(type)". There is
			// no IF NOT EXISTS, so this only succeeds when no index of that name exists yet.
			String idxQuery = String.format("CREATE INDEX idx_%s_%s ON %s(%s)", i.table, i.column, i.table, i.column);
			Log.d(TAG, "Adding index: " + idxQuery);
			db.execSQL(idxQuery);
		}
	}

	@Override
	public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one branch runs. Below APP_VERSION_6 the database is fully reset; from
		// APP_VERSION_6 up to below APP_VERSION_7 only the column is added; later versions skip
		// both.
		if (oldVersion < CircusContentContract.DatabaseVersions.APP_VERSION_6) {
			Log.d(TAG, "Dropping all tables as current database version is " + oldVersion);
			// IF EXISTS lets the upgrade continue when any of these tables is missing.
			db.execSQL("DROP TABLE IF EXISTS " + Cards.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + Users.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + Comments.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CircusContentContract.Tasks.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + LastLocation.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CircusContentContract.NotableLocation.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CircusContentContract.FileUploads.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CircusContentContract.Notifications.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + UserData.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + WalkingData.TABLE_NAME);

			// Rebuilds the tables and indexes; SQLite drops a table's indexes with the table, so
			// the index names are free again.
			onCreateDatabase(db);

			// Removes the last-sync keys from the SyncState preferences, since the rows they
			// tracked were just dropped.
			Log.d(TAG, "Removing sync state preferences");
			final SharedPreferences.Editor sharedPreferencesEdit = PreferenceUtils.getMultiProcessAwarePreferences(getContext(), "SyncState").edit();
			sharedPreferencesEdit.remove("UsersLastSync");
			sharedPreferencesEdit.remove("CardsLastSync");
			sharedPreferencesEdit.remove("CommentsLastSync");
			sharedPreferencesEdit.remove("TasksLastSync");
			sharedPreferencesEdit.remove("LocationLastSync");
			sharedPreferencesEdit.remove("NotableLocationLastSync");
			// commit writes synchronously, so the keys are gone before the upgrade goes on.
			sharedPreferencesEdit.commit();

			PreferenceUtils.getMultiProcessAwarePreferences(getContext(), Constants.ID_PREF).edit().remove("StateCurrentId").commit();
		} else if (oldVersion < DatabaseVersions.APP_VERSION_7 ) {
			// Existing user rows get VALUE_TRUE (1) for the new column through its DEFAULT.
			db.execSQL("ALTER TABLE " + Users.TABLE_NAME + " ADD COLUMN " + Users.IS_SHARING_DATA + " INTEGER DEFAULT " + CircusContentContract.VALUE_TRUE + ";");
			final Intent updateDatabase = new Intent(getContext(), UpdateUserService.class);
			updateDatabase.setAction("com.lanrodex.circus.user.update_share_data");
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// Sends the current LocationTracking preference to UpdateUserService, reading true
			// when it was never set.
			boolean isShareData = defaultPrefs.getBoolean("LocationTracking", true);
			updateDatabase.putExtra("ExtraShareData" , isShareData);
			getContext().startService(updateDatabase);
		}

		// Called after either branch, so the base class's upgrade step sees the tables in their
		// new shape.
		super.onUpgradeDatabase(db, oldVersion, newVersion);
	}

	/**
	 * Holds one table and column pair for the CREATE INDEX loop in onCreateDatabase.
	 */
	static protected class IndexInfo {
		String table;
		String column;

		IndexInfo(String table, String column) {
			this.table = table;
			this.column = column;
		}
	}

}
