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

import e.d.a.f.s.b;

/**
 * Builds the app's common dialogs with the AlertDialogCustom style.
 */
public class DialogUtils {

    public static ProgressDialog createProgressDialog(Context context, String aTitle) {
        // The theme wrapper applies the custom style to the progress dialog.
        ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(context, AppStyles.AlertDialogCustom));
        dialog.setMessage(aTitle);
        dialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch dismisses it. The caller must dismiss it.
        dialog.setCancelable(false);

        return dialog;
    }

    public static void showOkDialog(final Context context, String title, String message) {
        b builder = createDialogBuilder(context, title, message);
        builder.c(context.getString(StringIds.common_ok), null);
        builder.c();
    }

    /**
     * context must be an Activity for OK to finish it. Otherwise the exception is printed and only
     * the dialog closes.
     */
    public static void showOkDialogAndFinish(final Context context, String title, String message) {
        b builder = createDialogBuilder(context, title, message);
        builder.a(false);
        builder.c(context.getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ((Activity)context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.c();
    }

    public static b createDialogBuilder(final Context context, String title, String message) {
        b builder = new b(context, AppStyles.AlertDialogCustom);
        builder.b(title);
        builder.a_5(message);
        builder.a(false);

        return builder;
    }

    /**
     * The returned builder has not been shown yet. The caller decides when.
     */
    public static AlertDialog.Builder createOkDialogBuilder(final Context context, String title, String message) {

        b builder = createDialogBuilder(context, title, message);
        builder.c(context.getString(StringIds.common_ok), null);
        return builder;
    }

    /**
     * The settings button opens this app's details screen in system settings, addressed as
     * package:<own package name>.
     */
    public static void showSettingsDialog(final Context context, String title, String message) {

        b alertDialogBuilder = createDialogBuilder(context, title, message);
        alertDialogBuilder.a(context.getString(StringIds.common_cancel), null);
        alertDialogBuilder.c(context.getString(StringIds.common_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
        alertDialogBuilder.c();
    }


}
