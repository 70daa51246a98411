/*
 * Keeps a launch counter and the time of first launch in its own SharedPreferences file, and shows
 * a rating dialog once both the launch threshold and the day threshold are met. app_launched is
 * the entry point for each launch. The dialog's buttons either stop all further prompts or restart
 * both counters, and rateThisApp opens the store listing and can also be called on its own.
 */
package com.ralsavel.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once it has been used long enough, asks the user to rate it.
 */
public class AppRater {

    private static final String PREF_NAME = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Once the user has rated or declined, nothing more is counted or shown.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The counter starts from 0 and is incremented before the check, so the seventh call is
        // the first that can prompt.
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launchCount);

        // A value of 0 means no first launch has been recorded; the current time is stored on the
        // first counted call and kept after that.
        long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(DATE_FIRST_LAUNCH, firstLaunch);
        }
        // Committed before the dialog, so dismissing the dialog with Back leaves the counters as
        // they are, and it shows again on the next launch.
        editor.commit();

        // Both conditions must hold: for example, 7 launches on the first day give no prompt,
        // which waits until 3 days (259,200,000 ms) after the first launch; the 24L keeps the
        // product in long arithmetic.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, editor);
        }
    }

    /**
     * The buttons reuse the editor from app_launched, and each button commits its own change.
     */
    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setTitle("Rate RalsaVel")
                .setMessage("If you enjoy RalsaVel, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate RalsaVel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean(DONT_SHOW_AGAIN, true).commit();
                        rateThisApp(context);
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets both the count and the start time, so the prompt needs another 7
                        // launches and another 3 days.
                        editor.putLong(LAUNCH_COUNT, 0).putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app
     * is there.
     */
    public static void rateThisApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets this start from a Context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app handles the market: scheme, and the same Intent
        // is then pointed at the web listing instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        context.startActivity(intent);
    }
}
