/*
 * Pages through a book's PDF chapter files, one fragment per file. Each chapter is decrypted with
 * the given key and the account's school before its path is handed to a PdfEncryptedFragment. A
 * SparseArray mirrors which fragment sits at each position. It is written in getItem and
 * instantiateItem, cleared in destroyItem, and read by getFragment.
 */
package com.bramelia.android.reader.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bramelia.android.account.Account;
import com.bramelia.android.crypto.ChapterCipher;
import com.bramelia.android.reader.dialogs.PdfEncryptedFragment;

import java.io.File;
import java.util.ArrayList;

public class PdfPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<File> files;
    SparseArray<Fragment> fragments = new SparseArray<>();
    Context context;
    String fileKey;
    Account account;
    /**
     * Holds the last resolved chapter path and is overwritten by every getItem call.
     */
    String path;

    public PdfPagerAdapter(FragmentManager fm, ArrayList<File> files, Context context, String fileKey, Account account) {
        super(fm);
        this.files = files;
        this.context = context;
        this.fileKey = fileKey;
        this.account = account;
    }

    @Override
    public Fragment getItem(int position) {

        Log.d("PdfFragmentAdapter.java", "getItem function activated");

        File chapter = files.get(position);
            try {
                // If decryption throws, the raw chapter file is used instead, so the fragment
                // still gets a path.
                path = ChapterCipher.decryptPdf(context, chapter, fileKey, account.school).getAbsolutePath();
            } catch (Exception e) {
                path = chapter.getAbsolutePath();
                e.printStackTrace();
            }


        Fragment chapterFragment = PdfEncryptedFragment.newInstance(path);
        fragments.put(position, chapterFragment);

        return chapterFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment returned by the superclass is recorded, so getFragment follows what the
        // pager actually holds, not only what getItem created.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, createdFragment);
        return createdFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry before the superclass destroys the fragment means getFragment returns
        // null for a page that is gone.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    public void updatePage(int position) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One page per chapter file.
        return files.size();
    }
}
