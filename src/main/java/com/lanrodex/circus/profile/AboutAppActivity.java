/*
 * Shows the app's legal documents from bundled assets in dialogs, offers a rate link only when
 * some app can open the market URI, and builds troubleshooting data to send by e-mail. When the
 * user confirms in sendTroubleshootingData, generateAndSendTroubleshootingData works out a time
 * cutoff from a preference. An AsyncTask then summarizes location data and zips that summary with
 * the app database in the cache directory. Afterwards it launches an e-mail intent with the zip
 * attached, and onActivityResult deletes the zip. Each button handler also sends an analytics
 * event under the "settings" category.
 */
package com.lanrodex.circus.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.base.CabinSherlockFragmentActivity;
import com.lanrodex.circus.location.LocationSummarizer;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.utils.ByteUtils;
import com.lanrodex.circus.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AboutAppActivity extends CabinSherlockFragmentActivity implements Constants.Prefs {

    private static final String TAG = AboutAppActivity.class.getSimpleName();
    /**
     * Directory where troubleshooting data is stored
     */
    protected static final String TROUBLESHOOTING_DIRECTORY = "CabinTroubleshooting";
    /**
     * Filename for troubleshooting data
     */
    protected static final String TROUBLESHOOTING_FILENAME = "troubleshootingData.zip";

    public static final String TOS_PATH = "file:///android_asset/tos.html";
    public static final String PRIVACY_POLICY_PATH = "file:///android_asset/privacy_policy.html";
    public static final String LICENSE_PATH = "file:///android_asset/licenses.html";
    
    protected SharedPreferences mPrefs;
    protected SharedPreferences.Editor mPrefsEditor;

    /**
     * Built once in onCreate and reused by rate(); the rate button is hidden when nothing resolves
     * it, so rate() is only reachable when some activity can handle it.
     */
    protected Intent mRateIntent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        
        setTitle(R.string.settings_about_app);
        useCustomActionBar();
        
        mRateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        // NO_HISTORY keeps the market activity out of the back stack once the user leaves it, and
        // CLEAR_WHEN_TASK_RESET removes it if the task is reset.
        mRateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Flag 0 means any matching activity counts; an empty list hides the rate button.
        List<ResolveInfo> marketHandlers = getPackageManager().queryIntentActivities(mRateIntent, 0);
        if (marketHandlers == null || marketHandlers.isEmpty()) {
            findViewById(R.id.rateApp).setVisibility(View.GONE);
        }
    }
    
    public void viewTos(View view) {
        // A fresh WebView is made per tap; the OK button's null listener only dismisses the
        // dialog.
        WebView webView = new WebView(this);
        webView.loadUrl(TOS_PATH);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_app_tos);
        builder.setView(webView);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
        EasyTracker.getTracker().sendEvent("settings", 
                "button_pressed", "view_tos", null);
    }
    
    public void viewPrivacyPolicy(View view) {
        WebView webView = new WebView(this);
        webView.loadUrl(PRIVACY_POLICY_PATH);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_app_privacy_policy);
        builder.setView(webView);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
        EasyTracker.getTracker().sendEvent("settings", 
                "button_pressed", "view_privacy_policy", null);
    }
    
    public void viewLicenses(View view) {
        WebView webView = new WebView(this);
        webView.loadUrl(LICENSE_PATH);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_app_licenses);
        builder.setView(webView);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
        EasyTracker.getTracker().sendEvent("settings", 
                "button_pressed", "view_licenses", null);
    }
    
    public void rate(View view) {
        startActivity(mRateIntent);
        EasyTracker.getTracker().sendEvent("settings", 
                "button_pressed", "rate_cabin", null);
    }
    
    /**
     * Only the positive button starts generation; the "ask" event is logged as soon as the dialog
     * is shown, whichever button is pressed later.
     */
    public void sendTroubleshootingData(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(R.string.about_app_send_troubleshooting_details)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EasyTracker.getTracker().sendEvent("settings", 
                        "button_pressed", 
                        "decline_send_troubleshooting", null);

            }
        })
        .setPositiveButton(R.string.about_app_send_troubleshooting_details_agree, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EasyTracker.getTracker().sendEvent("settings", 
                        "button_pressed", 
                        "send_troubleshooting", null);
                generateAndSendTroubleshootingData();

            }
        });
        builder.show();
        EasyTracker.getTracker().sendEvent("settings", 
                "button_pressed", "ask_send_troubleshooting", null);

    }

    /**
     * Call the {@link LocationSummarizer} with the location data within the TTL, zip it together
     * with the database and send it by e-mail to the support team.
     */
    protected void generateAndSendTroubleshootingData() {
        // Read on the UI thread and kept final so the background task can name the zip entry with
        // the user's id.
        final CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(this);
        
        // The body uses CRLF line endings, one line for the id and one for the e-mail.
        String emailText = "User ID: " + currentUser.getId() + "\r\n";
        emailText += "User email: " + currentUser.getEmail() + "\r\n";
        
        final Intent sendEmail = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        sendEmail.setType("message/rfc822");
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app-team.example"});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, 
                getString(R.string.troubleshooting_details_subject, currentUser.getEmail()));
        sendEmail.putExtra(Intent.EXTRA_TEXT, emailText);
        
        // Determine TTL from preference, or use the default if we can't get that to work.
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds the number of days as a string; when it is missing the default "30"
        // is used.
        final String ttlInDaysStr = defaultPrefs.getString("LocationDataTtl", "30");
        int ttlInDays = Integer.parseInt("30");
        try {
            // A value such as "7" gives 7 days; an unparseable value leaves the 30-day default in
            // place.
            ttlInDays = Integer.parseInt(ttlInDaysStr);
        } catch (NumberFormatException ex) {
            Log.w(TAG, "Could not parse preference value, so using default.  Preference: " + ttlInDaysStr);
        }
        
        // Cutoff in epoch milliseconds: with 30 days this is now minus 2,592,000,000 ms, and only
        // location data newer than that is summarized.
        final long minimumTime = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(ttlInDays, TimeUnit.DAYS); 
        (new AsyncTask<Void, Void, File>() {
            // Set in onPreExecute on the UI thread and dismissed in onPostExecute.
            protected ProgressDialog mDialog;
            
            @Override
            protected File doInBackground(Void... params) {
                // The summarizing and the file I/O run on the background thread to keep the UI
                // thread free.
                LocationSummarizer debugSummarizer = new LocationSummarizer(AboutAppActivity.this);
                debugSummarizer.calculateSummaries(86400, minimumTime);
                File outZip = null;
                // Work only proceeds when the external storage state is "mounted"; otherwise null
                // is returned and no e-mail is sent.
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    // This path must match the one deleted in onActivityResult.
                    outZip = new File(getCacheDir(), TROUBLESHOOTING_DIRECTORY + 
                            File.separator + TROUBLESHOOTING_FILENAME);
                    // Creates the troubleshooting directory if needed before the stream opens the
                    // file.
                    FileUtils.ensureParentFoldersCreated(outZip, true);
                    Log.d(TAG, "Specified troubleshooting output will be created in " + outZip.getAbsolutePath());
                    ZipOutputStream out = null;
                    try {
                        out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outZip)));
                        // The entry name has the form <userId>-<currentMillis>.json, so repeated
                        // sends produce distinct names.
                        ZipEntry summaryEntry = new ZipEntry(currentUser.getId() + "-" 
                                + System.currentTimeMillis() + ".json");
                        out.putNextEntry(summaryEntry);
                        Log.d(TAG, "Adding zip entry " + summaryEntry.getName());
                        // The JSON text is written in the platform's default charset.
                        out.write(debugSummarizer.asJson(false, true).toString().getBytes());
                        out.closeEntry();
                        
                        ZipEntry databaseEntry = new ZipEntry("CircusDatabase.db");
                        out.putNextEntry(databaseEntry);
                        FileInputStream input = null;
                        try  {
                            // getDatabasePath resolves the name inside the app's databases
                            // directory.
                            input = new FileInputStream(getDatabasePath("CircusDatabase"));
                            ByteUtils.convertStream(new BufferedInputStream(input), out, false);
                        } catch (IOException ex) {
                            Log.d(TAG, "Could not write database to zip", ex);
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                        }
                        
                        // The entry is closed even when the copy failed, so the archive stays well
                        // formed.
                        out.closeEntry();
                        out.flush();
                    } catch (IOException ex) {
                        Log.e(TAG, "Could not create zip", ex);
                    } finally {
                        if (out != null) {
                            try {
                                // Closing writes the zip's central directory; errors while closing
                                // are swallowed.
                                out.close();
                            } catch (IOException ignored) {}
                        }
                    }
                } else {
                    Log.w(TAG, "Could not create troubleshooting data as there is no external storage");
                }
                
                return outZip;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                
                // Runs on the UI thread before doInBackground, so the progress dialog is visible
                // for the whole background run.
                mDialog = ProgressDialog.show(AboutAppActivity.this, null, 
                        getString(R.string.troubleshooting_details_progress));
            }

            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                
                // The isShowing check avoids dismissing a dialog that is already gone.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                
                // A null result means storage was not mounted, so the dialog just closes and
                // nothing is sent.
                if (result != null) {
                    // Shared through the app's file provider, readable by the e-mail app alone.
                    sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(AboutAppActivity.this, "com.brarano.cabin.files", result));
                    // Started for a result so that onActivityResult runs when the e-mail activity
                    // returns.
                    startActivityForResult(sendEmail, 0);
                    Log.d(TAG, "Sending send email intent with file: :" + result.getAbsolutePath());
                }
            }
            
        }).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The e-mail app is done with the troubleshooting data, so it is not kept.
        new File(getCacheDir(), TROUBLESHOOTING_DIRECTORY + File.separator + TROUBLESHOOTING_FILENAME).delete();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item in the action bar behaves like the back button; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // up button was pressed
                onBackPressed();
               return true;
           default:
               return super.onOptionsItemSelected(item);
        }
   }
}
