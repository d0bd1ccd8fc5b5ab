/*
 * Runs settings-screen actions that each show a dialog and record the user's choice in Flurry and
 * Google Analytics. shareCabin prepares an email share intent and launches it only after the user
 * confirms. viewTos shows the bundled terms of service in a WebView inside a dialog.
 */
package com.brarano.cabin.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.cabin.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class SettingsUtils {

    /**
     * The subject includes the current user's nickname, fetched before the dialog appears. The
     * share_cabin event is sent as soon as the dialog is shown, before either button is pressed;
     * the OK and cancel events come later from the click handlers.
     */
    public static final void shareCabin(final Context context, final Tracker tracker, final String category, final String flurry) {
        final Map<String, String> shareCabinParameters = new HashMap<String, String>();
        // The message/rfc822 type targets apps that accept email messages.
        final Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.setType("message/rfc822");
        sendEmail.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.slider_share_subject, CircusService.INSTANCE.getCurrentUser(context).getNickname()));
        sendEmail.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.slider_share_content));

        new AlertDialog.Builder(context).setMessage(R.string.slider_share_app_desc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            context.startActivity(sendEmail);
                        } catch (ActivityNotFoundException e) {
                            return;
                        }
                        // Both handlers share this parameter map, and each click adds its own key
                        // before logging.
                        shareCabinParameters.put("ContinueShare", "true");
                        FlurryAgent.logEvent(flurry, shareCabinParameters);
                        AnalyticsHelper.sendEvent(tracker, category, "button_pressed", "share_cabin_ok", null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        shareCabinParameters.put("CancelShare", "true");
                        FlurryAgent.logEvent(flurry, shareCabinParameters);
                        AnalyticsHelper.sendEvent(tracker, category, "button_pressed", "share_cabin_cancel", null);
                    }
                }).show();

        AnalyticsHelper.sendEvent(tracker, category, "button_pressed", "share_cabin", null);
    }

    /**
     * Does nothing for a null context. The terms page is read from the app's assets folder, so it
     * needs no network connection.
     */
    public static void viewTos(final Context context, final Tracker tracker, final String category, final String flurry) {
        if (context != null) {
            // Create a WebView from the asset.
            final WebView webView = new WebView(context);
            webView.loadUrl("file:///android_asset/tos.html");

            // Create the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.about_app_tos);
            builder.setView(webView);
            builder.setPositiveButton(android.R.string.ok, null);

            // Show the dialog and log it
            builder.show();
            FlurryAgent.logEvent(flurry);

            // Log in GA
            AnalyticsHelper.sendEvent(tracker, category, "button_pressed", "view_tos", null);
        }
    }

}
