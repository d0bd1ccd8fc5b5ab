/*
 * Builds a screen of debug actions for the app: every action is an anonymous Item subclass with a
 * title, a colour category and a runAction body, all created in onCreate, sorted by creation order
 * and shown as coloured rows. A tap is matched back to its Item by title, and runAction either
 * starts another screen, opens a choice dialog or starts background work. Choice dialogs list the
 * constants of the nested enums ThingToDisplay, ClearState and SpoofNotification, map the tapped
 * position back to a constant, and post display, clearState or spoofNotification to mHandler.
 * mHandler runs on a private HandlerThread, so those calls run one at a time off the main thread.
 * Longer work such as full synchronisation or the walking-data request uses AsyncTask subclasses
 * or an asynchronous HTTP client instead.
 */
package com.brarano.cabin.debug;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.gcm.GCM;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.Constants;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.base.AsyncTaskWithDialog;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.base.CabinListActivity;
import com.brarano.cabin.gcm.UpdateGCMService;
import com.brarano.cabin.location.LocationOverviewActivity;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.impl.FamilyMovementMetadata;
import com.brarano.cabin.models.impl.FamilyTasksMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.ActivityFeedSynchronizer;
import com.brarano.cabin.sync.CabinChatMessageSynchronizer;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.ChatsSynchronizer;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.InvitesSynchronizer;
import com.brarano.cabin.sync.LocationSynchronizer;
import com.brarano.cabin.sync.NotableLocationSynchronizer;
import com.brarano.cabin.sync.QuantifiedDataSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.tasks.AlertActivity;
import com.brarano.cabin.tasks.CreateTaskActivity;
import com.brarano.cabin.tasks.PostTaskService;
import com.brarano.cabin.tasks.Show5CompletedRemindersActivity;
import com.brarano.cabin.upgrade.UpgradeAvailableCheckTask;
import com.brarano.cabin.upgrade.UpgradeCheck;
import com.brarano.cabin.upgrade.UpgradeCheckHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.cabin.utils.NotificationUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DeviceUtils;
import com.brarano.utils.FileUtils;
import com.brarano.utils.NetworkUtils;
import com.brarano.utils.PreferenceUtils;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The standard debugging activity that can be shown within the app to perform different
 * actions that allow for easier debugging or data manipulation.
 */
public class DebugActivity extends CabinListActivity implements AdapterView.OnItemClickListener {

    /**
     * Log tag for the error output of the walking-data request.
     */
    private static final String TAG = DebugActivity.class.getSimpleName();

    /**
     * Bound to the looper of the "DebugActivityThread" HandlerThread created in onCreate;
     * Runnables posted to it run one after another in posting order, off the main thread.
     */
    protected Handler mHandler;

    // Location recognition members
    private boolean mInProgress;
    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mActivityRecognitionPendingIntent;

    // Other variables
    private static int notificationNum = 0;
    /**
     * Read once in onCreate; spoofNotification uses its id to exclude the current user when
     * choosing who a fake notification comes from.
     */
    protected CircusUser mCurrentUser;

    /**
     * Sets up the action bar, the background handler and the current user, then builds, sorts and
     * binds the Item list; the list adapter and click listener both depend on mItems and
     * mItemNames being filled here first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar title carries the device id so it can be read off the screen while
        // debugging.
        useDarkSimpleActionBar("Device id: " + DeviceUtils.getDeviceId(this)).setBackAsLeftButton(this);

        // The thread must be started before getLooper is called, because getLooper only returns
        // once the thread has prepared its looper.
        HandlerThread handlerThread = new HandlerThread("DebugActivityThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);

        // Every Item created below takes the next value of the static Item.INDEX counter, so the
        // sort at the end of onCreate keeps them in the order they are created here.
        mItems = new ArrayList<Item>();
        mItems.add(new Item("Placeholder for Sam's server debug", Category.Other) {
                @Override
                public void runAction() {
                    // The refresh runs in doInBackground so the synchronizer's work stays off the
                    // main thread; there is no result or progress to report.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            QuantifiedDataSynchronizer qds = new QuantifiedDataSynchronizer(DebugActivity.this);
                            qds.synchronize(SynchronizeAction.REFRESH);
                            return null;
                        }
                    }.execute();
                }
            });
        mItems.add(new Item("Manage GeoFences", Category.Location) {
            @Override
            public void runAction() {
                startActivity(new Intent(DebugActivity.this, ManageGeoFencesActivity.class));
            }
        });
        mItems.add(new Item("Movement explorer", Category.Location) {
            @Override
            public void runAction() {
                startActivity(new Intent(DebugActivity.this, MovementExplorerActivity.class));
            }
        });
        mItems.add(new Item("Distance Data Explorer", Category.Location) {
            @Override
            public void runAction() {
                startActivity(new Intent(DebugActivity.this, DistanceDataExplorerActivity.class));
            }
        });
        mItems.add(new Item("Local Walking Data Explorer", Category.Location) {
            @Override
            public void runAction() {
                startActivity(new Intent(DebugActivity.this, WalkingDataActivity.class));
            }
        });

        mItems.add(new Item("Group Walking Data", Category.Location) {
            @Override
            public void runAction() {
                // The client is only given a cookie store that already holds cookies; with none,
                // the request is not sent and a toast explains why.
                final AsyncHttpClient client = new AsyncHttpClient();
                MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore(DebugActivity.this);
                if (cookieStore.getCookies() == null || cookieStore.getCookies().isEmpty()) {
                    // There are no cookies for this client object
                    Toast.makeText(DebugActivity.this, "No cookies when attempting call!", Toast.LENGTH_SHORT).show();
                } else {
                    client.setCookieStore(cookieStore);
                    final ProgressDialog dialog = ProgressDialog.show(DebugActivity.this, "Fetching last days summary...", null);
                    dialog.show();
                    // loopj's AsyncHttpResponseHandler delivers onSuccess and onFailure through
                    // the looper of the thread that created it, here the main thread, so the
                    // callbacks below can touch dialogs and toasts directly.
                    client.get(BaseCabinV2Routes.getWebUrl("https://dev.backend.example/api/v1/profile/currentWeekWalkingDuration/"), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            // The progress dialog is dismissed first in both callbacks, so it
                            // closes whether the request succeeds or fails.
                            dialog.dismiss();

                            // Parse out the content into a dialog box
                            JSONObject result;
                            String[] itemArray = null;
                            try {
                                result = new JSONObject(content);
                                // Expects a top-level "data" array whose elements each carry an
                                // "email" string and a "walkingDuration" number; a missing "email"
                                // raises JSONException and ends the loop.
                                JSONArray data = result.getJSONArray("data");
                                itemArray = new String[data.length()];
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject jsonItem = data.getJSONObject(i);
                                    String username = jsonItem.getString("email");
                                    // optInt yields 0 when "walkingDuration" is absent or not
                                    // numeric, so such an entry shows 0 minutes.
                                    int walkingDuration = jsonItem.optInt("walkingDuration");

                                    // walkingDuration is treated as milliseconds; integer division
                                    // by 60000 truncates to whole minutes, e.g. 150000 becomes 2
                                    // minutes.
                                    String item = new StringBuilder()
                                            .append(username)
                                            .append("\nDuration: ").append(walkingDuration / 60000).append(" minutes")
                                            .toString();
                                    itemArray[i] = item;
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException: ", e);
                            }

                            // The items get a null click listener, so tapping a row only closes
                            // the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                            builder.setTitle("Walking duration for last day:")
                                    .setItems(itemArray, null)
                                    .setPositiveButton("Done", null)
                                    .show();
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            // The server's response body is both logged and shown in a long toast,
                            // so the failure reason is visible on the device.
                            Log.e(TAG, content);
                            Toast.makeText(DebugActivity.this, content, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        mItems.add(new Item("All members on map", Category.Location) {
            @Override
            public void runAction() {
                startActivity(new Intent(DebugActivity.this, LocationOverviewActivity.class));
            }
        });
        mItems.add(new Item("Spoof notification", Category.Data) {
            @Override
            public void runAction() {
                List<String> itemList = new ArrayList<String>();
                for (SpoofNotification notification : SpoofNotification.values()) {
                    itemList.add(notification.toString());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setItems(itemList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list shows the constants in their order, so the tapped position is
                        // the constant's ordinal.
                        for (final SpoofNotification x : SpoofNotification.values()) {
                            if (x.ordinal() == which) {
                                // spoofNotification queries the content resolver, so it is posted
                                // to the background handler instead of running in the dialog
                                // callback on the main thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        spoofNotification(x);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        mItems.add(new Item("Spoof 30 notifications", Category.Data) {
            @Override
            public void runAction() {
                AlertDialog.Builder alert = new AlertDialog.Builder(DebugActivity.this);
                alert.setTitle("Are you sure you want to generate 30 notifications?");
                alert.setPositiveButton("I'm sure", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // All 30 calls run inside one Runnable on the handler thread; the
                                // loop stops at the first false result, for example when no other
                                // user exists, so the "no other user" toast is not repeated 30
                                // times.
                                int length = 30;
                                for (int i = 0; i < length; i++) {
                                    if (!spoofNotification(SpoofNotification.TextComment)) {
                                        break;
                                    }
                                }
                            }
                        });
                    }
                });
                alert.setNegativeButton("Cancel", null);
                alert.show();
            }
        });
        mItems.add(new Item("Spoof 10 tasks", Category.Data) {
            @Override
            public void runAction() {
                // Ten PostTaskService starts are queued with the "com.lanrodex.circus.task.add"
                // action, all assigned to the current user, each due one hour from now.
                Toast.makeText(DebugActivity.this, "Creating tasks", Toast.LENGTH_SHORT).show();
                int numTasks = 10;
                CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(DebugActivity.this);
                for (int i = 0; i < numTasks; i++) {
                    Intent intent = new Intent(DebugActivity.this, PostTaskService.class);
                    intent.setAction("com.lanrodex.circus.task.add");
                    new Random();

                    // Add a very long line of text for task #7
                    String padding = "";
                    // Only task index 7 gets the long run of letters, which gives one entry with a
                    // very long line of text among nine short ones.
                    if (i == 7) {
                        padding = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
                    }
                    intent.putExtra("ExtraContent", "Task #" + i + " " + padding);
                    intent.putExtra("ExtraAssignees", new String[]{currentUser.getId()});
                    // 60 * 60 * 1000 is 3,600,000 ms, one hour; it fits in an int and is then
                    // added to the long from currentTimeMillis.
                    intent.putExtra("ExtraDeadline", System.currentTimeMillis() + 60 * 60 * 1000);
                    startService(intent);
                }
                // The activity reports the task-created result code and closes right after queuing
                // the service starts; the services do their work on their own after that.
                setResult(CreateTaskActivity.RESULT_CODE_TASK_CREATED);
                finish();
            }
        });
        mItems.add(new Item("Refresh everything", Category.Data) {
            @Override
            public void runAction() {
                // The synchronizers run one after another on the task's background thread in the
                // order written: local uploads first (incomplete media, new chat messages), then
                // chats, tasks, users, groups, locations, notable locations, invites and the
                // activity feed.
                final AsyncTaskWithDialog<Void, String, Void> task =
                        new AsyncTaskWithDialog<Void, String, Void>(DebugActivity.this, "Refreshing everything...") {
                    @Override
                    protected Void doInBackground(Void... params) {
                        publishProgress("Uploading incomplete media...");
                        FileUploadService.processIncompleteUploads(DebugActivity.this);

                        publishProgress("Uploading any new chat messages...");
                        CabinChatMessageSynchronizer cmsync = new CabinChatMessageSynchronizer(DebugActivity.this);
                        cmsync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Synchronizing chats and downloading chat messages...");
                        ChatsSynchronizer chatsSync = new ChatsSynchronizer(DebugActivity.this);
                        chatsSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Synchronizing tasks...");
                        CabinRemindersSynchronizer cardCommentSync = new CabinRemindersSynchronizer(DebugActivity.this);
                        cardCommentSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Synchronizing users and retrieving other group members' info (incl locations)...");
                        CabinUserSynchronizer userSync = new CabinUserSynchronizer(DebugActivity.this);
                        userSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Uploading current user's location, possibly sending movement summary " +
                                "and truncating location data...");
                        GroupsSynchronizer groupSync = new GroupsSynchronizer(DebugActivity.this);
                        groupSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Refreshing groups...");
                        LocationSynchronizer locationSync = new LocationSynchronizer(DebugActivity.this);
                        locationSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Synchronizing notable locations...");
                        NotableLocationSynchronizer notableSync = new NotableLocationSynchronizer(DebugActivity.this);
                        notableSync.synchronize(SynchronizeAction.ALL_NEW);

                        InvitesSynchronizer groupInviteSync = new InvitesSynchronizer(DebugActivity.this);
                        groupInviteSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Downloading pending group invites...");
                        ActivityFeedSynchronizer activityFeedSync = new ActivityFeedSynchronizer(DebugActivity.this);
                        activityFeedSync.synchronize(SynchronizeAction.ALL_NEW);

                        publishProgress("Downloading activity feed...");

                        return null;
                    }

                    // Each publishProgress string replaces the dialog message, so the dialog shows
                    // the latest step label.
                    @Override
                    protected void onProgressUpdate(String... progress) {
                        super.onProgressUpdate(progress);
                        // The message is only set while the dialog exists and is showing, and only
                        // when at least one string was passed.
                        if (mDialog != null && mDialog.isShowing() && progress != null && progress.length > 0) {
                            mDialog.setMessage(progress[0]);
                        }
                    }
                };
                task.setFinishActivityOnComplete(true).execute();
            }
        });
        mItems.add(new Item("Set API Url", Category.Data) {
            @Override
            public void runAction() {
                // Dialog positions: 0 asks for a custom URL, 1 to 3 store fixed URLs, 4 removes
                // the stored URL.
                String[] choices = new String[] {
                        "Use custom URL",
                        "Use dev URL",
                        "Use staging URL",
                        "Use production URL",
                        "Clear preference (need restart)"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One editor serves both branches; in the custom case it is captured by
                        // the OK listener and only committed when OK is pressed with a non-empty
                        // value.
                        final SharedPreferences.Editor edit = PreferenceUtils
                                .getMultiProcessAwarePreferences(DebugActivity.this, Constants.DEBUG_PREFERENCE_FILE)
                                .edit();
                        if (which == 0) {
                            // they chose to set a custom URL - pop up a dialog and set it directly
                            AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                            builder.setTitle("Set custom API url");
                            final EditText editText = new EditText(DebugActivity.this);
                            SharedPreferences prefs = PreferenceUtils
                                    .getMultiProcessAwarePreferences(DebugActivity.this, Constants.DEBUG_PREFERENCE_FILE);
                            // The input is prefilled with the currently stored "DebugApiUrl", or
                            // the built-in default when none is stored.
                            String defaultUrl = prefs.getString("DebugApiUrl", "https://www.backend.example/api/");
                            editText.setText(defaultUrl);
                            editText.setSingleLine();
                            editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                            builder.setView(editText);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newUri = editText.getText().toString();
                                    // Empty input writes nothing, so the earlier URL stays in
                                    // effect.
                                    if (TextUtils.isEmpty(newUri)) {
                                        Toast.makeText(DebugActivity.this, "Invalid URL provided, nothing set.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        edit.putString("DebugApiUrl", newUri);
                                        // commit writes synchronously, so the stored value is
                                        // present before setDebugApiUrl runs and before the toast
                                        // reads it back.
                                        edit.commit();
                                        CabinFragmentActivity.setDebugApiUrl(DebugActivity.this);
                                        // The toast reads the preference back instead of echoing
                                        // the input, so it shows what was actually stored.
                                        Toast.makeText(DebugActivity.this, "API Url set to: " + PreferenceUtils
                                                        .getMultiProcessAwarePreferences(DebugActivity.this, Constants.DEBUG_PREFERENCE_FILE)
                                                        .getString("DebugApiUrl", null), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                        } else {
                            switch (which) {
                                case 1:
                                    edit.putString("DebugApiUrl", "https://dev.backend.example/api/");
                                    break;
                                case 2:
                                    edit.putString("DebugApiUrl", "https://staging.backend.example/api/");
                                    break;
                                case 3:
                                    edit.putString("DebugApiUrl", "https://www.backend.example/api/");
                                    break;
                                case 4:
                                    // After removal the read-back below uses its null default, so
                                    // the toast shows "API Url set to: null".
                                    edit.remove("DebugApiUrl");
                                    break;
                            }
                            // Reached for positions 1 to 4; the switch has no default, so any
                            // other position would commit an unchanged editor.
                            edit.commit();
                            CabinFragmentActivity.setDebugApiUrl(DebugActivity.this);
                            Toast.makeText(DebugActivity.this, "API Url set to: " + PreferenceUtils
                                            .getMultiProcessAwarePreferences(DebugActivity.this, Constants.DEBUG_PREFERENCE_FILE)
                                            .getString("DebugApiUrl", null), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        mItems.add(new Item("Clear Data or Preference", Category.Data) {
            @Override
            public void runAction() {
                List<String> itemList = new ArrayList<String>();
                for (ClearState clearState : ClearState.values()) {
                    itemList.add(clearState.getTitle());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setItems(itemList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Matching uses getId, not ordinal; the ClearState ids are declared 0 to 3
                        // in the same order as values(), so they equal the dialog positions.
                        for (final ClearState x : ClearState.values()) {
                            if (x.getId() == which) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // clearState runs on the handler thread, so preference
                                        // writes and cache clearing stay off the main thread.
                                        clearState(x);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        // Built once in onCreate and captured by the Item below; its positions 0 to 3 line up with
        // the switch cases in the dialog listener.
        final List<String> entries = new ArrayList<String>();
        entries.add("Force show soft upgrade dialog");
        entries.add("Force show force upgrade dialog");
        entries.add("Perform live check against server");
        entries.add("Remove all upgrade-related preferences");
        mItems.add(new Item("Spoof upgrade check", Category.Data) {
            @Override
            public void runAction() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setItems(entries.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Only stores the soft-upgrade preference; any dialog is shown by
                                // whatever code reads that preference later.
                                UpgradeCheckHelper.saveSoftUpgradePreference(DebugActivity.this, true, -2);
                                break;
                            case 1:
                                // Stores the force-upgrade preference, broadcasts
                                // "com.lanrodex.circus.upgradeRequired", logs out through
                                // CircusApplication when the application context is one, and
                                // closes this screen.
                                UpgradeCheckHelper.saveForceUpgradePreference(DebugActivity.this, true, -2);
                                sendBroadcast(new Intent("com.lanrodex.circus.upgradeRequired"));
                                if (getApplicationContext() instanceof CircusApplication) {
                                    ((CircusApplication)getApplicationContext()).onLogout(null);
                                }
                                finish();
                                break;
                            case 2:
                                // Anonymous subclass of the real check task; both hooks call super
                                // first so the base behaviour runs before the extra toasts.
                                UpgradeAvailableCheckTask task = new UpgradeAvailableCheckTask(DebugActivity.this) {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        Toast.makeText(DebugActivity.this, "Check started.", Toast.LENGTH_SHORT)
                                                .show();
                                    }

                                    @Override
                                    protected void onPostExecute(UpgradeCheck.UpgradeResult result) {
                                        super.onPostExecute(result);
                                        Toast.makeText(DebugActivity.this, "Check completed: " + result.toString(), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                };
                                task.execute();
                                break;
                            case 3:
                                SharedPreferences prefs = PreferenceUtils
                                        .getMultiProcessAwarePreferences(DebugActivity.this, "PersistentPreferences");
                                // clear() removes every key in the "PersistentPreferences" file,
                                // not only keys written by the upgrade helper, and commit writes
                                // it before the toast appears.
                                prefs.edit().clear().commit();
                                Toast.makeText(DebugActivity.this, "Upgrade preferences cleared.", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        mItems.add(new Item("Copy database", Category.Data) {
            @Override
            public void runAction() {
                // getDatabasePath resolves the app-private file named "CircusDatabase"; its
                // existence is checked first so a missing database gets its own message.
                File debugDb = getDatabasePath("CircusDatabase");
                if (!debugDb.exists()) {
                    Toast.makeText(DebugActivity.this, "Copy failed! Database does not exist: CircusDatabase", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The copy goes to the public Downloads directory as "Circus.sqlite3";
                // FileUtils.copyFile's boolean result decides which toast appears.
                String destPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getPath()
                        + File.separator + "Circus.sqlite3";
                File debugCopy = new File(destPath);
                if (FileUtils.copyFile(debugDb, debugCopy)) {
                    Toast.makeText(DebugActivity.this, "Database copied to " + destPath, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DebugActivity.this, "Copy failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mItems.add(new Item("Clear Cookies", Category.Data) {
            @Override
            public void runAction() {
                // Builds a cookie store bound to this context and clears it, with no confirmation
                // or toast.
                MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore(DebugActivity.this);
                cookieStore.clear();
            }
        });
        mItems.add(new Item("Show complete 5 reminders screen", Category.Display) {
            @Override
            public void runAction() {
                startActivity(new Intent(DebugActivity.this, Show5CompletedRemindersActivity.class));
            }
        });
        mItems.add(new Item("Display Info", Category.Display) {
            @Override
            public void runAction() {
                List<String> itemList = new ArrayList<String>();
                for (ThingToDisplay displayThing : ThingToDisplay.values()) {
                    itemList.add(displayThing.getTitle());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setItems(itemList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same lookup as for ClearState: ThingToDisplay ids are declared 0 to 3 in
                        // values() order, so each id equals its dialog position.
                        for (final ThingToDisplay x : ThingToDisplay.values()) {
                            if (x.getId() == which) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        display(x);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });


        mItems.add(new Item("Set Animation Multiplier", Category.Other) {
            @Override
            public void runAction() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setTitle("Set animation duration multipler");
                final EditText editText = new EditText(DebugActivity.this);
                // Prefills the current multiplier; TYPE_CLASS_NUMBER without the signed flag gives
                // a keypad for non-negative whole numbers.
                editText.setText(Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER + "");
                editText.setSingleLine();
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(editText);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old value is kept only so the confirmation toast can show the change
                        // from old to new.
                        int value = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;
                        int newValue = 0;
                        // Empty text or a value outside the int range throws
                        // NumberFormatException; the method then returns before the assignment, so
                        // the multiplier keeps its previous value.
                        try {
                            newValue = Integer.parseInt(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(DebugActivity.this, "Could not parse number: " + editText.getText().toString() + ", resetting value to 1", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Writes the static field directly; code that reads it afterwards in this
                        // process sees the new value, and nothing here stores it.
                        Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER = newValue;
                        Toast.makeText(DebugActivity.this, "Animation multiple set from " + value + " to " + newValue, Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        mItems.add(new Item("Expire session", Category.Other) {
            @Override
            public void runAction() {
                // Only sends the "com.brarano.cabin.SESSION_EXPIRED" broadcast; whatever happens
                // next is up to receivers registered for that action.
                sendBroadcast(new Intent("com.brarano.cabin.SESSION_EXPIRED"));
            }
        });

        // Orders the list by Item.index, which is creation order; a second onCreate in the same
        // process numbers its 20 items from 20 to 39, and the order is the same.
        Collections.sort(mItems, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                // Plain subtraction works because indices only grow from 0 one step per created
                // Item.
                return lhs.index - rhs.index;
            }
        });

        getListView().setOnItemClickListener(this);
        // Filled from the sorted mItems, so mItemNames.get(i) is always mItems.get(i).title;
        // onItemClick and the adapter both rely on that.
        mItemNames = new ArrayList<String>();
        for (Item item : mItems) {
            mItemNames.add(item.title);
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(DebugActivity.this, android.R.layout.simple_list_item_1, mItemNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new TextView is inflated for each row and given the item's category colour as
                // background; it reads mItems by position, relying on the same order as
                // mItemNames.
                TextView textView = (TextView) LayoutInflater.from(DebugActivity.this).inflate(android.R.layout.simple_list_item_1, null);
                textView.setText(mItems.get(position).title);
                textView.setBackgroundColor(mItems.get(position).category.getColor());
                return textView;
            }
        };
        getListView().setAdapter(arrayAdapter);

    }

    /**
     * Runs the action for one ThingToDisplay, called through mHandler; the two alert cases start
     * AlertActivity with different extras, while the other two build dialogs.
     */
    protected void display(ThingToDisplay display) {
        switch (display) {
            case Alert:
                Intent alert = new Intent(DebugActivity.this, AlertActivity.class);
                alert.putExtra("ExtraAlertText", "This is a sample alert. Text will go here.");
                startActivity(alert);
                break;
            case AskLocation:
                Intent askLocation = new Intent(DebugActivity.this, AlertActivity.class);
                // The AlertType enum value travels as a Serializable extra, which AlertActivity
                // reads under the "ExtraAlertType" key.
                askLocation.putExtra("ExtraAlertType", AlertActivity.AlertType.LocationQuery);
                startActivity(askLocation);
                break;
            case GCMInfo:
                AlertDialog.Builder gcmAlert = new AlertDialog.Builder(DebugActivity.this);
                // Shows the current GCM registration id; the Unregister and Register buttons hand
                // the work to UpdateGCMService and only confirm that the request was sent.
                gcmAlert.setMessage("GCM id: " + GCM.getRegistrationId(DebugActivity.this))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton("Unregister ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateGCMService.ensureDeviceUnregistered(DebugActivity.this);
                            Toast.makeText(DebugActivity.this, "Sent request to unregister device.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNeutralButton("Register", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateGCMService.ensureDeviceRegistered(DebugActivity.this);
                            Toast.makeText(DebugActivity.this, "Sent request to register device.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
                break;
            case LocationSettings:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DebugActivity.this);
                // Reports three booleans: GPS provider enabled, a network connection present, and
                // network location enabled; "Show settings" opens the intent from LocationUtils
                // when one exists.
                alertDialog.setPositiveButton(android.R.string.ok, null)
                    .setMessage("GPS enabled: " + LocationUtils.hasGpsLocationEnabled(DebugActivity.this)
                            + "\r\nNetwork connected: " + NetworkUtils.hasNetworkConnection(DebugActivity.this)
                            + "\r\nWifi/Cell Location enabled: " + LocationUtils.hasNetworkLocationEnabled(DebugActivity.this))
                    .setNeutralButton("Show settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent locationSettingsIntent = LocationUtils.getLocationSettingsIntent(DebugActivity.this);
                            // getLocationSettingsIntent can return null, so the toast covers
                            // devices with no matching settings screen.
                            if (locationSettingsIntent != null) {
                                startActivity(locationSettingsIntent);
                            } else {
                                Toast.makeText(DebugActivity.this, "There is no location settings activity on this device.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Resets one piece of stored state, chosen by the ClearState constant, and confirms with a
     * toast for every case except FirstRun.
     */
    protected void clearState(ClearState clearThing) {
        switch (clearThing) {
            case UILCache:
                // Universal Image Loader keeps a disc cache and a memory cache; both are cleared
                // so no cached image survives.
                ImageLoader.getInstance().clearDiscCache();
                ImageLoader.getInstance().clearMemoryCache();
                Toast.makeText(DebugActivity.this, "UIL cache has been cleared.", Toast.LENGTH_SHORT).show();
                break;
            case SyncState:
                // Removes the stored last-sync times for users, cards, comments, tasks, locations
                // and notable locations in one commit, so the next synchronisation of those has no
                // saved last-sync time to start from.
                SharedPreferences.Editor editor = PreferenceUtils.getMultiProcessAwarePreferences(this).edit();
                editor.remove("UsersLastSync");
                editor.remove("CardsLastSync");
                editor.remove("CommentsLastSync");
                editor.remove("TasksLastSync");
                editor.remove("LocationLastSync");
                editor.remove("NotableLocationLastSync");
                editor.commit();
                Toast.makeText(DebugActivity.this, "Last synchronization time removed.", Toast.LENGTH_SHORT).show();
                break;
            case CardListBounce:
                // Unlike SyncState, this key lives in the default shared preferences, not the
                // multi-process-aware file.
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .remove("HasSwipedCards")
                    .commit();
                Toast.makeText(DebugActivity.this, "Cleared bounce pref", Toast.LENGTH_SHORT).show();
                break;
            case FirstRun:
                // Sets the first-run flag to true instead of removing it; apply writes
                // asynchronously and no toast is shown.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit()
                    .putBoolean("ShouldRunFirstRunExperience", true)
                    .apply();
                break;
        }
    }

    /**
     * Builds movement metadata for a random subset of known users over the last seven days, with
     * random minimum and maximum values per person.
     */
    protected FamilyMovementMetadata generateRandomFamilyMovementMetadata() {
        List<CircusUser> users = new ArrayList<CircusUser>();
        users.addAll(((CircusApplication)getApplicationContext()).getAllUsers(true).values());
        // With more than 5 users the count is 5 plus nextInt(size - 5), e.g. 8 users give 5 to 7;
        // with 5 or fewer it is 5, and the loop bound users.size() > i stops at the real user
        // count.
        int numMembers = users.size() > 5 ? new Random().nextInt(users.size() - 5) + 5 : 5;
        // 60 * 60 * 24 * 7 is 604800 seconds computed as int; multiplying by the long literal
        // 1000l gives 604,800,000 ms as a long.
        long movementWindow = 60 * 60 * 24 * 7 * 1000l;
        FamilyMovementMetadata metadata = new FamilyMovementMetadata();
        metadata.setLength(movementWindow);
        metadata.setStartTime(System.currentTimeMillis() - movementWindow);
        // Shuffling before taking the first numMembers entries gives a random choice of users.
        Collections.shuffle(users);
        for (int i = 0; i < numMembers && users.size() > i; i++) {
            // min is in [0, 100000) and max adds [0, 1000000) to it, so max is always at least
            // min.
            double min = new Random().nextInt(100000);
            double max = new Random().nextInt(1000000) + min;
            FamilyMovementMetadata.PersonMovementData personMovementData =
                new FamilyMovementMetadata.PersonMovementData(users.get(i).getId(), min, max);
            metadata.addPersonData(personMovementData);
        }
        return metadata;
    }

    /**
     * Creates one entry per known user, keyed by user id, each with a random count from 0 to 999;
     * an empty user map gives empty metadata.
     */
    protected FamilyTasksMetadata generateRandomFamilyTasksMetadata() {
        Map<String, CircusUser> users = ((CircusApplication)getApplication()).getAllUsers(true);
        String[] userIds = users.keySet().toArray(new String[users.size()]);
        FamilyTasksMetadata tasksMetadata = new FamilyTasksMetadata();
        Random random = new Random();
        for (int i = 0; i < userIds.length; i++) {
            FamilyTasksMetadata.PersonTasksData personTasksData =
                    new FamilyTasksMetadata.PersonTasksData(userIds[i], random.nextInt(1000));
            tasksMetadata.addData(personTasksData);
        }

        return tasksMetadata;
    }

    /**
     * Fakes one notification of the given kind as if from another user and returns false when no
     * such user can be used, which lets the batch loop stop early.
     */
    protected boolean spoofNotification(SpoofNotification notification) {
        boolean ret = true;
        // Selects users whose id differs from the current user's; only the first row is used, so
        // every spoofed notification names the same other user.
        Cursor users = getContentResolver().query(CircusContentContract.Users.CONTENT_URI, new String[]{"id"}, "id != ?",
                new String[] {mCurrentUser.getId()}, null);
        if (users != null && users.moveToFirst()) {
            String userId = CursorUtils.safeGetString(users, "id");
            CircusUser user = CircusService.INSTANCE.getUserFromId(DebugActivity.this, userId);
            // A user id found in the provider that CircusService cannot resolve counts as failure,
            // and notificationNum is not advanced.
            if (user == null) {
                ret = false;
            } else {
                // The counter makes each spoofed text unique, e.g. the third successful call
                // yields "Comment text 2".
                String commentText = "Comment text " + notificationNum;
                // All chats are queried with no filter; the comment cases use only the first row's
                // "id" as the target chat.
                Cursor cards = getContentResolver().query(CircusContentContract.Chats.CONTENT_URI, null, null, null, null);
                switch (notification) {
                    case Promotional:
                        NotificationUtils.generateNotificationForPromotion(DebugActivity.this, "Test promotional message", "The rest of the message is here", "https://s3.amazonaws.com/assets.backend.example/stickers/pablo2_sticker.png");
                        break;
                    case Reminder_assigned:
                        // The three reminder cases build the same DebugCabinReminder and differ
                        // only in the operation passed: null for assigned, Complete or Delete
                        // otherwise.
                        NotificationUtils.generateNotificationForReminder(DebugActivity.this, new DebugModels.DebugCabinReminder("Task number " + notificationNum, user.getId()), null);
                        break;
                    case Reminder_complete:
                        NotificationUtils.generateNotificationForReminder(DebugActivity.this, new DebugModels.DebugCabinReminder("Task number " + notificationNum, user.getId()), Cache.TaskOperation.Complete);
                        break;
                    case Reminder_deleted:
                        NotificationUtils.generateNotificationForReminder(DebugActivity.this, new DebugModels.DebugCabinReminder("Task number " + notificationNum, user.getId()), Cache.TaskOperation.Delete);
                        break;
                    case FrozenAccount:
                        NotificationUtils.generateNotificationForFreezeUser(DebugActivity.this);
                        break;
                    case NewAlert:
                        Intent newIntent = new Intent();
                        newIntent.putExtra("ExtraAlertText", "Alert text " + notificationNum);
                        // NewAlert passes the counter as a numeric string for the third argument,
                        // while OldAlert below passes the fixed string "abc", so the two cases
                        // feed generateNotificationForAlert different kinds of value.
                        NotificationUtils.generateNotificationForAlert(DebugActivity.this, newIntent, Integer.toString(notificationNum));
                        break;
                    case OldAlert:
                        Intent oldIntent = new Intent();
                        oldIntent.putExtra("ExtraAlertText", "Alert text " + notificationNum);
                        NotificationUtils.generateNotificationForAlert(DebugActivity.this, oldIntent, "abc");
                        break;
                    case TextComment:
                        if (cards != null && cards.moveToFirst()) {
                            String id = CursorUtils.safeGetString(cards, "id");
                            // Builds a text comment on the first chat with a timestamp string as
                            // id and the chosen user as author.
                            ChatMessage commentTextPosted = ModelFactory.INSTANCE.createComment(
                                            Long.toString(System.currentTimeMillis()),
                                            id, user,
                                            MediaType.TEXT);
                            commentTextPosted.setTextContent(commentText);
                            Toast.makeText(DebugActivity.this, "The code needs to be updated here.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DebugActivity.this, "No cards in database!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case PhotoComment:
                        if (cards != null && cards.moveToFirst()) {
                            String id = CursorUtils.safeGetString(cards, "id");
                            ChatMessage commentPhotoPosted = ModelFactory.INSTANCE.createComment(
                                            Long.toString(System.currentTimeMillis()),
                                            id, user,
                                            MediaType.PHOTO);
                            commentPhotoPosted.setMediaDescriptor(user.getProfilePhotoUri());
                            Toast.makeText(DebugActivity.this, "The code needs to be updated here.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DebugActivity.this, "No cards in database!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case AudioComment:
                        if (cards != null && cards.moveToFirst()) {
                            String id = CursorUtils.safeGetString(cards, "id");
                            ChatMessage commentAudioPosted = ModelFactory.INSTANCE.createComment(
                                            Long.toString(System.currentTimeMillis()),
                                            id, user,
                                            MediaType.VOICE);
                            Toast.makeText(DebugActivity.this, "The code needs to be updated here.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DebugActivity.this, "No cards in database!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Advanced once per call whenever a user was resolved, so the next call gets new
                // text and ids.
                notificationNum++;
            }
        } else {
            // Reached when the cursor is null or no user other than the current one exists.
            Toast.makeText(DebugActivity.this, "Group must contain more than one user to spoof notifications", Toast.LENGTH_SHORT).show();
            ret = false;
        }
        return ret;
    }

    /**
     * Every debug action, in display order after the sort in onCreate.
     */
    protected List<Item> mItems;

    /**
     * Row titles in the same order as mItems; used by the adapter and by onItemClick to find the
     * tapped Item.
     */
    protected List<String> mItemNames;

    /**
     * One debug action: the title is shown in the list and also used as the lookup key in
     * onItemClick, so titles should be distinct; runAction is called on the main thread from the
     * click handler.
     */
    abstract static class Item {
        /**
         * Shared by every Item ever created in the process and never reset, so each Item gets a
         * different index.
         */
        private static int INDEX = 0;
        String title;
        /**
         * Field initialisers run before the constructor body, so index takes INDEX's value before
         * the increment: the first Item gets 0 and leaves INDEX at 1.
         */
        int index = INDEX;
        Category category;

        /**
         * Delegates to the two-argument constructor, so INDEX is still incremented exactly once.
         */
        public Item(String title) {
            this(title, Category.Other);
        }

        public Item(String title, Category category) {
            this.title = title;
            this.category = category;
            INDEX++;
        }

        public abstract void runAction();
    }

    /**
     * Row colour groups; each value is an ARGB int with full alpha, passed straight to
     * setBackgroundColor.
     */
    enum Category {
        Location(0xFF00FF00),
        Data(0xFF888888),
        Display(0xFFFF0000),
        Other(0xFFFFFFFF);

        protected int mColor;

        Category(int color) {
            mColor = color;
        }

        public int getColor() {
            return mColor;
        }
    }

    /**
     * Entries of the "Display Info" dialog; ids equal declaration positions, which the dialog
     * relies on to map a tap back to a constant.
     */
    enum ThingToDisplay {
        Alert("Alert", 0),
        AskLocation("Ask Location", 1),
        GCMInfo("GCM Info", 2),
        LocationSettings("Location Settings", 3);

        protected String mTitle;
        protected int mId;

        ThingToDisplay(String title, int id) {
            mTitle = title;
            mId = id;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Entries of the "Clear Data or Preference" dialog; ids 0 to 3 match the order of values(),
     * which fixes the dialog positions.
     */
    enum ClearState {
        CardListBounce("CardList Bounce Preference", 0),
        SyncState("Synchronizer State", 1),
        UILCache("ImageLoader Cache", 2),
        FirstRun("First Run Experience", 3);

        protected String mTitle;
        protected int mId;

        ClearState(String title, int id) {
            mTitle = title;
            mId = id;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Kinds of fake notification; the dialog maps taps by ordinal, so these ids (starting at 2) do
     * not match list positions and play no part in the lookup.
     */
    enum SpoofNotification {
        Promotional(2),
        Reminder_assigned(5),
        Reminder_complete(6),
        Reminder_deleted(7),
        FrozenAccount(8),
        OldAlert(9),
        NewAlert(10),
        TextComment(11),
        PhotoComment(12),
        AudioComment(13),
        HeartComment(14);

        protected int id;

        SpoofNotification(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Resolves the tapped row by title and runs the first Item with an equal title; with duplicate
     * titles only the earliest runs, and a title with no match falls through to the toast.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = mItemNames.get(position);
        for (Item item : mItems) {
            if (item.title.equals(name)) {
                item.runAction();
                return;
            }
        }
        Toast.makeText(this, "No action was defined for position " + position, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the home button is handled: it closes the screen; any other menu item returns false so
     * the event is not consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

}
