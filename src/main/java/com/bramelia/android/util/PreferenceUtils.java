/*
 * Wraps one private SharedPreferences file behind static typed getters and setters. Every stored
 * name is built through name(), so per-user and global values share the file without clashing.
 * Writes go through apply, which queues them and returns before the disk write. Objects and lists
 * pass through one shared Gson instance as JSON strings and reuse the string path, so a missing
 * entry comes back null, as it does for a plain string. clearPreferences walks every stored name
 * and removes a user's entries by prefix.
 */
package com.bramelia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Reads and writes the app's settings in one SharedPreferences file. Getters take
 * (context, key, user) and setters (context, value, key, user). A null user stores the value
 * globally under key alone; otherwise it is stored under user + "/" + key, so that
 * clearPreferences can drop everything of one user, including the per-book namespaces whose
 * names begin with the user name. Objects and lists are kept as Gson JSON.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "BRAMELIA_PREFS";
    private static final String SEPARATOR = "/";
    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String name(String key, String user) {
        // Example: key "theme" with user "ann" becomes "ann/theme", while a null user leaves it as
        // "theme".
        return user == null ? key : user + SEPARATOR + key;
    }

    public static String getString(Context context, String key, String user) {
        return prefs(context).getString(name(key, user), null);
    }

    /**
     * A null value removes the entry.
     */
    public static void putString(Context context, String value, String key, String user) {
        if (value == null) {
            removePreference(context, key, user);
            return;
        }
        prefs(context).edit().putString(name(key, user), value).apply();
    }

    public static int getInt(Context context, String key, String user) {
        // Missing entries read as 0 here, as false and 0f in the boolean and float getters.
        // getBooleanDefaultTrue is the variant for settings that start enabled.
        return prefs(context).getInt(name(key, user), 0);
    }

    public static void putInt(Context context, int value, String key, String user) {
        prefs(context).edit().putInt(name(key, user), value).apply();
    }

    public static boolean getBoolean(Context context, String key, String user) {
        return prefs(context).getBoolean(name(key, user), false);
    }

    public static boolean getBooleanDefaultTrue(Context context, String key, String user) {
        return prefs(context).getBoolean(name(key, user), true);
    }

    public static void putBoolean(Context context, boolean value, String key, String user) {
        prefs(context).edit().putBoolean(name(key, user), value).apply();
    }

    public static float getFloat(Context context, String key, String user) {
        return prefs(context).getFloat(name(key, user), 0f);
    }

    public static void putFloat(Context context, float value, String key, String user) {
        prefs(context).edit().putFloat(name(key, user), value).apply();
    }

    /**
     * Returns null when key is null or nothing is stored under it.
     */
    public static <T> T getObject(Context context, Class<T> type, String key) {
        // Objects are always stored with a null user, here and in putObject, so they sit outside
        // every user's namespace.
        if (key == null) {
            return null;
        }
        String json = getString(context, key, null);
        if (json == null) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    public static void putObject(Context context, Object value, String key) {
        putString(context, GSON.toJson(value), key, null);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static <T> T getObjectList(Context context, TypeToken<T> type, String key, String user) {
        String json = getString(context, key, user);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the generic element type, which a plain Class would lose to erasure.
        // The result is cast to T unchecked.
        return GSON.fromJson(json, type.getType());
    }

    public static void putObjectList(Context context, List<?> list, String key, String user) {
        // An empty list is stored as "[]" and reads back as an empty list. A missing entry, by
        // contrast, reads back as null.
        putString(context, GSON.toJson(list), key, user);
    }

    public static void removePreference(Context context, String key, String user) {
        prefs(context).edit().remove(name(key, user)).apply();
    }

    /**
     * Removes every value stored for the user: its own namespace and every namespace that begins
     * with the user name (user + bookId). Global values are kept.
     */
    public static void clearPreferences(Context context, String user) {
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String stored : preferences.getAll().keySet()) {
            // A stored name without a separator gives -1 here, so it fails the length test below;
            // this is what keeps global values.
            int separator = stored.indexOf(SEPARATOR);
            // The separator must sit at or after the length of the user name, so both the user's
            // own "/" names and the longer per-book names match. Example: user "ann" removes
            // "ann/theme" (separator 3) and "ann42/pos" (separator 5) but keeps "theme". The user
            // must be non-null, since its length is read.
            if (separator >= user.length() && stored.startsWith(user)) {
                editor.remove(stored);
            }
        }
        // All removals go through one editor and one apply, so they take effect together.
        editor.apply();
    }
}
