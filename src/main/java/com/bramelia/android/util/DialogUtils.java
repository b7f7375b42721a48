/*
 * Static helpers that build and show dialogs in the app's custom dialog style. createDialogBuilder
 * is the shared base: it applies the style, title and message and makes the dialog non-cancelable.
 * The other helpers add buttons and either show the dialog or return the builder for the caller to
 * show. On OK one helper finishes the hosting activity; another offers to open this app's system
 * details screen.
 */
package com.bramelia.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.bramelia.android.AppStyles;
import com.bramelia.android.StringIds;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogUtils {

    public static ProgressDialog createProgressDialog(Context context, String message) {
        // The theme wrapper applies the custom style. With both cancel flags off, neither back nor
        // an outside tap closes the dialog.
        ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(context, AppStyles.AlertDialogCustom));
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    public static void showOkDialog(final Context context, String title, String message) {
        MaterialAlertDialogBuilder builder = createDialogBuilder(context, title, message);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(context.getString(StringIds.common_ok), null);
        builder.show();
    }

    public static void showOkDialogAndFinish(final Context context, String title, String message) {
        MaterialAlertDialogBuilder builder = createDialogBuilder(context, title, message);
        // Back and outside taps can't dismiss it, so the activity finishes only through OK.
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Casts the context to Activity; for any other context the exception is caught and
                // printed, and the dialog just closes.
                try {
                    ((Activity)context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    public static MaterialAlertDialogBuilder createDialogBuilder(final Context context, String title, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, AppStyles.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        return builder;
    }

    /**
     * MaterialAlertDialogBuilder extends the AppCompat builder, so it is returned through that
     * type for the caller to extend and show.
     */
    public static AlertDialog.Builder createOkDialogBuilder(final Context context, String title, String message) {

        MaterialAlertDialogBuilder builder = createDialogBuilder(context, title, message);
        builder.setPositiveButton(context.getString(StringIds.common_ok), null);
        return builder;
    }

    public static void showSettingsDialog(final Context context, String title, String message) {

        MaterialAlertDialogBuilder alertDialogBuilder = createDialogBuilder(context, title, message);
        alertDialogBuilder.setNegativeButton(context.getString(StringIds.common_cancel), null);
        alertDialogBuilder.setPositiveButton(context.getString(StringIds.common_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the platform app-details screen for this package, where the user can
                // change permissions and other app settings.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
        alertDialogBuilder.show();
    }


}
