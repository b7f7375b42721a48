/*
 * BookListController variant that only swaps the request URL and the cache file; loading and
 * callbacks stay in the base class.
 */
package com.bramelia.android.booklist.catalog;

import android.content.Context;

import com.bramelia.android.account.Account;
import com.bramelia.android.util.AppUtils;

import java.io.File;

/**
 * The store's editors books for the home screen, with a cache of its own beside the library's.
 */
public class EditorsController extends BookListController {

    public EditorsController(Context context, Account account, BookListCallback callback) {
        super(context, account, callback);
        // Folder md5(username); the file name hashes username plus _editors.JSON, so each user's
        // editors cache stays separate from the others.
        cacheFile = new File(AppUtils.getExternalAppDir(context), AppUtils.md5(account.username) + File.separator
                + AppUtils.md5(account.username + "_editors.JSON"));
        synopsisUrl = "https://api.booksapp.example/index.php/api/get_editors";
    }
}
