package com.bramelia.android.account;

import android.content.Context;

import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

/**
 * Class responsible for managing user accounts.
 *
 */
public class Account {

    // Fields ////////////

    public String school = null;
    public String username = null;
    public String token = null;
    public String displayName = null;
    @SerializedName("schoolName")
    public String loginKey = null;
    @SerializedName("city")
    public String fullName = null;
    @SerializedName("state")
    public String facebookId = null;

    // Construction ////////////

    // contactNo and email are accepted but not stored
    public Account( String username,
                    String token,
                    String displayName,
                    String contactNo,
                    String email,
                    String encryptKey,
                    String loginKey,
                    String fullName,
                    String facebookId,
                    ArrayList<AccountLibrary> libraries) {
        // Only these seven values are kept. The libraries list is also ignored, so a stored account
        // never carries it.
        this.username = username;
        this.token = token;
        this.displayName = displayName;
        this.school = encryptKey;
        this.loginKey = loginKey;
        this.fullName = fullName;
        this.facebookId = facebookId;
    }

    // Static accessors ////////////

    ///////////////////
    // Account list  //
    ///////////////////

    // Static methods for managing account list

    /**
     * Return a list of accounts.
     *
     * @param context The calling context.
     *
     * @return A list of accounts that this application knows about from
     * previous sign-ins.
     */
    public static ArrayList<Account> getAccounts(Context context) {
        
        ArrayList<Account> result;
        
        result = PreferenceUtils.getObjectList(
            context, new TypeToken<ArrayList<Account>>() {}, "LOGIN_TAG_ACCOUNTS", null);
        
        // A missing list gives an empty, mutable list, so callers never receive null and can add
        // to the result.
        if(result == null)
            result = new ArrayList<>();

        return result;
    }

    // Static methods for managing sign in

    /**
     * @param context The calling context.
     * @return The username/email of the account that is currently signed in,
     * or null if there was no sign in.
     */
    public static String getSignedIn(Context context) {
        return PreferenceUtils.getString(
            context, "LOGIN_TAG_SIGNEDIN", null);
    }

    /**
     * @param context The calling context.
     * @param username Username/email of the account to set as signed in.
     */
    public static void setSignedIn(Context context, String username) {
        PreferenceUtils.putString(context,
            username, "LOGIN_TAG_SIGNEDIN", null);
    }

    /**
     * @param context The calling context.
     */
    public static void clearSignedIn(Context context) {
        PreferenceUtils.removePreference(
            context, "LOGIN_TAG_SIGNEDIN", null);
    }

    //////////////////////
    // Instance methods //
    //////////////////////

    /**
     * @param context The calling context.
     */
    public void save(Context context) {
        // The whole object is stored with its own username as the key, and then the shared list is
        // updated. getAccount reads it back by that same key.
        PreferenceUtils.putObject(context,
            this, username);
        upsertAccount(context);
    }

    /**
     * @param context The calling context.
     * @param account The account to retrieve.
     *
     * @return The stored account for account if it exists, null
     * otherwise.
     */
    public static Account getAccount(Context context, String account) {
        // Looks up the object that save stored under this username. The result is null when
        // nothing is stored there.
        Account result =
            PreferenceUtils.getObject(context, Account.class, account);
        if(result != null) {
            return result;
        }
        return null;
    }

    /**
     * @param context The calling context.
     * @param account The account to delete.
     */
    public static void deleteAccount(Context context, Account account) {

        // Delete the account directory

        String directory = AppUtils.getExternalAppDir(context).getPath()
            + File.separator + AppUtils.md5(account.username);

        // The directory is named by the MD5 of the username, not by the username itself.
        AppUtils.deleteRecursively(new File(directory));

        // After the files are deleted, the entry is dropped from the list, and then every
        // preference kept for this username is cleared.
        removeAccountByName(context, account.username);
        PreferenceUtils.clearPreferences(context, account.username);
    }

    ////////////////////
    // Helper methods //
    ////////////////////

    private void upsertAccount(Context context) {
        
        // Matching ignores case. A matching entry only gets the new token, and its other fields
        // keep their stored values. This instance is added only when no entry matches.
        ArrayList<Account> accounts = getAccounts(context);
        
        boolean exists = false;
        
        for (Account a : accounts) {
            if (a.username.equalsIgnoreCase(username)) {
                a.setToken(token);
                exists = true;
                break;
            }
        }
        
        if (!exists) {
            accounts.add(this);
        }
        
        // The whole list is rewritten on every call.
        PreferenceUtils.putObjectList(
            context, accounts, "LOGIN_TAG_ACCOUNTS", null);
    }

    /**
     * Username matching ignores case, as in upsertAccount.
     */
    public static void removeAccountByName(Context context, String username) {
        
        ArrayList<Account> accounts = getAccounts(context);
        
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).username.equalsIgnoreCase(username)) {
                accounts.remove(i);
            }
        }
        
        // Also removes the object that save stored under the username key, then writes back the
        // shortened list.
        PreferenceUtils.removePreference(context, username, null);
        PreferenceUtils.putObjectList(
            context, accounts, "LOGIN_TAG_ACCOUNTS", null);
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Returns displayName, which may be null.
        return displayName;
    }

}
