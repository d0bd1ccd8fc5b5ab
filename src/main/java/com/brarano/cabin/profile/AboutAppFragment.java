/*
 * Builds the app's about screen, whose buttons show the terms of service, privacy policy and
 * licenses, start a feedback email or start a troubleshooting report. The troubleshooting path
 * runs in order: sendTroubleshootingData asks for consent, generateAndSendTroubleshootingData
 * builds the email and a time cutoff on the UI thread, and an AsyncTask summarizes location data
 * and zips it with the app database into a cache file. The task's completion step attaches that
 * file through a FileProvider and starts an email app. onActivityResult then deletes the file.
 * Most user actions are logged both to FlurryAgent and to the tracker inherited from
 * CabinFragment.
 */
package com.brarano.cabin.profile;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.location.LocationSummarizer;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.SettingsUtils;
import com.brarano.utils.ByteUtils;
import com.brarano.utils.FileUtils;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Display details about the app.
 */
public class AboutAppFragment extends CabinFragment implements Constants.Prefs {
    /**
     * Log tag for every Log call in this class, including those made from the background task.
     */
    private static final String TAG = AboutAppFragment.class.getSimpleName();

    /**
     * Takes no arguments and sets no argument bundle, so the fragment needs no state passed in to
     * be created.
     */
    public static AboutAppFragment newInstance() {
        return new AboutAppFragment();
    }

    /**
     * Recipient put in EXTRA_EMAIL by the feedback dialog's send button.
     */
    public static final String FEEDBACK_EMAIL = "feedback@support.example";

    /**
     * Passed unchanged to startActivity by rate(), so it must be assigned before that method runs.
     */
    protected Intent mRateIntent;

    protected SharedPreferences mPrefs;
    protected SharedPreferences.Editor mPrefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is not asked to build a menu, and onCreateOptionsMenu, where
        // the action bar title is set, would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is not attached to the container here and is
        // returned for the fragment to place.
        View v = inflater.inflate(R.layout.fragment_about_app, null);

        // Each of these click handlers forwards to a public method that takes a View and ignores
        // it.
        v.findViewById(R.id.about_app_view_tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTos(v);
            }
        });

        v.findViewById(R.id.about_app_view_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPrivacyPolicy(v);
            }
        });

        v.findViewById(R.id.about_app_view_licenses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewLicenses(v);
            }
        });

        v.findViewById(R.id.sendTroubleshootingInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTroubleshootingData(v);
            }
        });

        v.findViewById(R.id.sendFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh map for each click; whichever dialog button is pressed adds its one key
                // before the event is logged with it.
                final Map<String, String> feedbackParameters = new HashMap<String, String>();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.settings_feedback_description);
                builder.setPositiveButton(R.string.settings_feedback_send_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The message/rfc822 type narrows the apps offered to those that
                                // can send email.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("message/rfc822");
                                intent.putExtra(Intent.EXTRA_EMAIL,
                                        new String[] { FEEDBACK_EMAIL });
                                intent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.settings_feedback_subject));
                                // If no app can handle the intent, this returns before any
                                // logging, so the continue event is recorded only when an email
                                // app was actually launched.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    return;
                                }

                                feedbackParameters.put("ContinueFeedback", "true");
                                FlurryAgent.logEvent("Nav_SendFeedback", feedbackParameters);
                                AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings",
                                        "button_pressed",
                                        "cabin_feedback_ok", null);
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                feedbackParameters.put("CancelFeedback", "true");
                                FlurryAgent.logEvent("Nav_SendFeedback", feedbackParameters);
                                AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings",
                                        "button_pressed",
                                        "cabin_feedback_cancel", null);
                            }
                        });
                // show() returns at once, so the two log calls below record that the dialog was
                // opened, before the user picks a button.
                builder.show();

                FlurryAgent.logEvent("Nav_SendFeedback");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed",
                                          "send_feedback", null);
            }
        });
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The result is used without a null check, so the hosting activity must provide a platform
        // action bar.
        ActionBar mActionBar = getActivity().getActionBar();
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.title_about);
        mActionBar.setDisplayShowCustomEnabled(false);
    }

    /**
     * Delegates entirely to SettingsUtils, passing the analytics tracker with the category and
     * label to log.
     */
    public void viewTos(View unused) {
        SettingsUtils.viewTos(getActivity(), mAnalyticsTracker, "settings", "AboutApp_TOS");
    }

    /**
     * The null check makes a click that arrives after the fragment has detached do nothing;
     * otherwise a bundled HTML asset is shown in a WebView inside a dialog.
     */
    public void viewPrivacyPolicy(View unused) {
        if (getActivity() != null) {
            WebView webView = new WebView(getActivity());
            webView.loadUrl("file:///android_asset/privacy_policy.html");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.about_app_privacy_policy);
            builder.setView(webView);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

            FlurryAgent.logEvent("AboutApp_Privacy");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed",
                                      "view_privacy_policy",
                                      null);
        }
    }

    /**
     * Same flow as viewPrivacyPolicy, with the licenses asset and its own title and analytics
     * label.
     */
    public void viewLicenses(View unused) {
        if (getActivity() != null) {
            WebView webView = new WebView(getActivity());
            webView.loadUrl("file:///android_asset/licenses.html");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.about_app_licenses);
            builder.setView(webView);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

            FlurryAgent.logEvent("AboutApp_Licenses");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "view_licenses",
                                      null);
        }
    }

    /**
     * Launches whatever mRateIntent holds, then logs the rate event to both analytics services.
     */
    public void rate(View unused) {
        startActivity(mRateIntent);

        FlurryAgent.logEvent("AboutApp_Rate");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "rate_cabin",
                                  null);
    }

    /**
     * Only the positive button goes on to build and send data; cancelling just logs the refusal
     * with its own key in the per-dialog map.
     */
    public void sendTroubleshootingData(View unused) {
        if (getActivity() != null) {
            final Map<String, String> parameters = new HashMap<String, String>();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.about_app_send_troubleshooting_details)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parameters.put("Cancel", "true");
                        FlurryAgent.logEvent("AboutApp_SendTroubleshooting", parameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed",
                                                  "decline_send_troubleshooting", null);
                    }
                })
                .setPositiveButton(R.string.about_app_send_troubleshooting_details_agree,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parameters.put("Confirm", "true");
                        FlurryAgent.logEvent("AboutApp_SendTroubleshooting", parameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed",
                                                  "send_troubleshooting", null);
                        // Runs on the UI thread after consent, so the activity checks and dialogs
                        // in the called method run on the correct thread.
                        generateAndSendTroubleshootingData();
                    }
                });
            builder.show();

            // Logged when the dialog is opened, whichever button is pressed later.
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed",
                                      "ask_send_troubleshooting", null);
        }
    }

    /**
     * Does its UI-bound work first (user lookup, email intent, cutoff time), then moves file work
     * to an AsyncTask that captures those values as final locals.
     */
    protected void generateAndSendTroubleshootingData() {
        if (getActivity() != null) {
            // The returned user is dereferenced directly, so a current user is required before
            // this runs.
            final CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(getActivity());

            // Create the email
            String emailText = "User ID: " + currentUser.getId() + "\r\n";
            // Lines end with CRLF so the plain-text body breaks cleanly in mail clients.
            emailText += "User email: " + currentUser.getEmail() + "\r\n";

            final Intent sendEmail = new Intent(Intent.ACTION_SEND);
            sendEmail.setType("message/rfc822");
            sendEmail.putExtra(Intent.EXTRA_EMAIL,
                               new String[] { "troubleshooting@support.example" });
            // The subject string resource is formatted with the user's email as its argument.
            sendEmail.putExtra(Intent.EXTRA_SUBJECT,
                               getString(R.string.troubleshooting_details_subject,
                                   currentUser.getEmail()));
            sendEmail.putExtra(Intent.EXTRA_TEXT, emailText);

            // Only include location data newer than the configured time to live
            String ttlInDaysStr = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("LocationDataTtl", "30");
            int ttlInDays = Integer.parseInt("30");
            try {
                ttlInDays = Integer.parseInt(ttlInDaysStr);
            } catch (NumberFormatException nfe) {
                Log.w(TAG, "Could not parse preference value, so using default.  Preference: "
                    + ttlInDaysStr);
            }
            // For 30 days the offset is 30 × 86,400,000 = 2,592,000,000 ms, held in a long, so the
            // cutoff is fixed at the moment the user confirmed.
            final long minimumTime = System.currentTimeMillis()
                - TimeUnit.MILLISECONDS.convert(ttlInDays, TimeUnit.DAYS);
            // The application context is captured because the task can outlive the fragment's
            // activity, as after a rotation, and this context stays valid.
            final Context appContext = getActivity().getApplicationContext();
            new AsyncTask<Void, Void, File>() {
                // Shown in onPreExecute and dismissed in onPostExecute, both of which run on the
                // UI thread.
                protected ProgressDialog mDialog;

                @Override
                protected File doInBackground(Void... params) {
                    // Create a summary of all the data, using a special
                    // troubleshooting output.
                    LocationSummarizer debugSummarizer
                        = new LocationSummarizer(appContext);
                    // Runs on the worker thread, using the interval constant and the cutoff
                    // computed before the task started.
                    debugSummarizer.calculateSummaries(Constants.MOVEMENT_SUMMARY_INTERVAL, minimumTime);

                    // Get the output file in the app's private cache directory.
                    File outputFile = null;
                    // If the storage state is anything but mounted, outputFile stays null and
                    // onPostExecute sends no email at all.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        outputFile = new File(appContext.getCacheDir(), Constants.TROUBLESHOOTING_DIRECTORY
                            + File.separator + Constants.TROUBLESHOOTING_FILENAME);
                        // Called before the FileOutputStream is opened, which would throw if the
                        // troubleshooting subdirectory did not exist.
                        FileUtils.ensureParentFoldersCreated(outputFile, true);
                        Log.d(TAG, "Specified troubleshooting output will be created in "
                            + outputFile.getAbsolutePath());

                        // Write the data to the zip file
                        ZipOutputStream zipOut = null;
                        try {
                            // Opening the stream truncates any earlier report at the same path, so
                            // only the latest data is sent.
                            zipOut = new ZipOutputStream(new BufferedOutputStream(
                                new FileOutputStream(outputFile)));

                            // Write the location summary
                            ZipEntry locationSummaryZipEntry = new ZipEntry(
                                currentUser.getId() + "-" + System.currentTimeMillis()
                                + ".json");
                            zipOut.putNextEntry(locationSummaryZipEntry);
                            Log.d(TAG, "Adding zip entry " + locationSummaryZipEntry.getName());
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            zipOut.write(debugSummarizer.asJson(false, true)
                                    .toString().getBytes());
                            zipOut.closeEntry();

                            // Write the database
                            ZipEntry databaseZipEntry
                                = new ZipEntry("CircusDatabase.db");
                            // The entry is opened before the database is read, so a read failure
                            // leaves an empty or partial entry while the zip itself carries on.
                            zipOut.putNextEntry(databaseZipEntry);
                            FileInputStream databaseStreamIn = null;
                            try {
                                databaseStreamIn = new FileInputStream(
                                        appContext.getDatabasePath("CircusDatabase"));
                                // Copies the database file's bytes into the open zip entry; a
                                // missing file raises FileNotFoundException, an IOException that
                                // the catch below logs.
                                ByteUtils.convertStream(new BufferedInputStream(
                                    databaseStreamIn), zipOut, false);
                            } catch (IOException ioe) {
                                Log.d(TAG, "Could not write database to zip", ioe);
                            } finally {
                                // An IOException from this close escapes to the outer catch and
                                // ends the zip there.
                                if (databaseStreamIn != null) {
                                    databaseStreamIn.close();
                                }
                            }
                            zipOut.closeEntry();

                            // Clean up
                            zipOut.flush();
                        } catch (IOException ioe) {
                            Log.e(TAG, "Could not create zip", ioe);
                        } finally {
                            // close() also finishes the zip's central directory; an error while
                            // closing is ignored.
                            try {
                                if (zipOut != null) {
                                    zipOut.close();
                                }
                            } catch (IOException ioe) {
                            }
                        }
                    } else {
                        Log.w(TAG, "Could not create troubleshooting data as there is no external " +
                            "storage");
                    }

                    return outputFile;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread right after execute(), which is called only once
                    // getActivity() has been checked non-null.
                    mDialog = ProgressDialog.show(getActivity(), null,
                            getString(R.string.troubleshooting_details_progress));
                }

                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);

                    // Remove the progress dialog
                    if ((mDialog != null) && (mDialog.isShowing())) {
                        try {
                            mDialog.dismiss();
                        } catch (IllegalArgumentException iae) {
                            // Its window went with an activity destroyed (e.g. rotated) meanwhile.
                            Log.w(TAG, "Could not dismiss progress dialog.", iae);
                        }
                    }

                    // Actually send the email
                    if (result != null) {
                        // Shared through the app's file provider, readable by the e-mail app alone.
                        sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(appContext, "com.brarano.cabin.files", result));
                        try {
                            // Starting for a result routes the email app's return to
                            // onActivityResult, which removes the file; on the detached path no
                            // result comes back, so the file stays in the cache.
                            if (isAdded()) {
                                // Request code 0 is not checked when the result arrives.
                                startActivityForResult(sendEmail, 0);
                            } else {
                                // Detached (e.g. rotated) while the data was made.
                                appContext.startActivity(sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        } catch (ActivityNotFoundException e) {
                            return;
                        }

                        Log.d(TAG, "Sending send email intent with file: "
                            + ":" + result.getAbsolutePath());
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code and result code, and rebuilds the same path as doInBackground,
        // so the two must be kept in step.
        super.onActivityResult(requestCode, resultCode, data);
        // The e-mail app is done with the troubleshooting data, so it is not kept.
        new File(getActivity().getCacheDir(), Constants.TROUBLESHOOTING_DIRECTORY + File.separator
            + Constants.TROUBLESHOOTING_FILENAME).delete();
    }
}
