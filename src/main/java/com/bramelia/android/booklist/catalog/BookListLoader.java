/*
 * Beacon-zone variant of BookListController. The constructor points the cache file and request URL
 * at the zone, and buildQueryUrl adds the beacon's uuid to every query the base builds.
 */
package com.bramelia.android.booklist.catalog;

import android.content.Context;
import android.net.Uri;

import com.bramelia.android.account.Account;
import com.bramelia.android.util.AppUtils;

import java.io.File;

/**
 * The books of one beacon zone, asked for with the beacon's uuid and cached per user and beacon.
 */
public class BookListLoader extends BookListController {

    private String beaconUuid;

    public BookListLoader(Context context, Account account, String beaconUuid, BookListCallback callback) {
        super(context, account, callback);
        this.beaconUuid = beaconUuid;
        // Folder md5(username) under the external app dir; the file name hashes username, uuid and
        // suffix together, so each beacon zone keeps its own cache file.
        cacheFile = new File(AppUtils.getExternalAppDir(context), AppUtils.md5(account.username) + File.separator
                + AppUtils.md5(account.username + "_" + beaconUuid + "_beacon.JSON"));
        synopsisUrl = "https://api.booksapp.example/index.php/api/get_beacon_books";
    }

    @Override
    protected String buildQueryUrl() {
        // The & is added unconditionally, joining onto whatever query the base class builds;
        // Uri.Builder percent-encodes the uuid.
        return super.buildQueryUrl() + "&"
                + new Uri.Builder().appendQueryParameter("beacon_uuid", beaconUuid).build().getEncodedQuery();
    }
}
