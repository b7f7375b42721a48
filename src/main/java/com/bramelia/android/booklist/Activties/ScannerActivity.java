/*
 * Scans QR codes and acts on one that carries a Base64 JSON payload after a "bramelia=" marker.
 * Such a code launches BeaconActivity with the payload's beacon_id and the user's Account JSON,
 * then this screen closes. Any code that fails to split, decode or parse shows an error dialog,
 * and its OK button restarts the camera for another scan. The camera runs only between onResume
 * and onPause, and each resume also sets the result handler again and sends an analytics screen
 * view.
 */
package com.bramelia.android.booklist.Activties;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.util.DialogUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    private Account user;

    /**
     * OK restarts the camera so the user can scan again after a failed code.
     */
    private void showScanError() {
        MaterialAlertDialogBuilder alert = DialogUtils.createDialogBuilder(this, getString(StringIds.scanner_fail_title), getString(StringIds.scanner_fail_msg));
        alert.setNeutralButton(getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scannerView.startCamera();
                }
            });
        alert.show();
    }
	private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(IdResources.scanner_toolbar);
        toolbar.setTitle(getString(StringIds.scanner_info_title));
		toolbar.setNavigationIcon(DrawableRes.ic_back);
		toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		toolbar.inflateMenu(MenuIds.scanner_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == IdResources.scanner_menu_info) {
						DialogUtils.showOkDialog(ScannerActivity.this, getString(StringIds.scanner_info_title), getString(StringIds.scanner_info_msg));
						return true;
					}
					return false;
				}
			});
	}

    @Override
    public void handleResult(Result result) {
        try {
            // split takes a regex: an optional slash, then "bramelia=". For example,
            // "a/bramelia=b" gives ["a", "b"]. Any other number of parts is rejected, including a
            // code with nothing after the marker, which leaves one part.
            String[] bramelia = result.getText().split("/?bramelia=");
            if (bramelia.length != 2) {
                showScanError();
                return;
            }
            // Input that is not valid Base64 throws IllegalArgumentException, which the catch
            // below turns into a scan error.
            byte[] data = Base64.decode(bramelia[1], Base64.DEFAULT);
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String dataString = new String(data);
            Intent i = new Intent(this, BeaconActivity.class);
            i.putExtra("https://api.e-sentral.com/index.php/devlogin/login", new Gson().toJson(user));
            // A payload that is not a JSON object, or that lacks a string beacon_id, throws
            // JSONException and ends in the error dialog.
            JSONObject json = new JSONObject(dataString);
            i.putExtra("SCANNER_TAG_UUID", json.getString("beacon_id").toLowerCase());
            startActivity(i);
            // Finishing takes the scanner off the back stack, so leaving BeaconActivity does not
            // return here.
            finish();
        } catch(Exception e) {
            // Catches every exception from decoding, parsing or starting the activity, so a bad
            // code never closes the scanner.
            e.printStackTrace();
            showScanError();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.scanner_activity);
        setupToolbar();
        // The Account is kept for the extra passed on in handleResult and for the username sent to
        // analytics.
        user = new Gson().fromJson(getIntent().getExtras().getString("https://api.e-sentral.com/index.php/devlogin/login"), Account.class);
        scannerView = (ZXingScannerView) findViewById(IdResources.scanner_scannerView);
        List<BarcodeFormat> format = new ArrayList<>();
        // Only QR codes are decoded; other barcode types never reach handleResult.
        format.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(format);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on each resume, before the camera starts.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        Tracker tracker = ((BaseApplication) getApplication()).getTracker();
        tracker.setScreenName("Bookstore Scanner");
        // Custom dimension 1 carries the username, 2 is sent as null and 3 carries the app name.
        tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, user.username).setCustomDimension(2, null).setCustomDimension(3, getString(StringIds.app_name)).build());        
    }
}
