/*
 * Persists session and settings values in one private SharedPreferences file. Strings and ints are
 * stored directly, while the current user and the default currency are stored as Gson JSON
 * strings. Every write uses apply, which updates memory at once and writes to disk asynchronously,
 * so a read right after a write sees the new value. Instances created from any context share the
 * same named file.
 */
package com.velbevex.mydrive.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbevex.mydrive.models.User;
import com.velbevex.mydrive.rest.model.Currency;
import com.google.gson.Gson;

public class LocalDBManager {
    private String KEY_USER = "user";
    private String KEY_LAST_LOGGED_IN_USERNAME = "lastLoggedInUsername";
    /**
     * The FCM registration id is stored under this key name; renaming the key loses ids already
     * saved.
     */
    private String KEY_GCM_REG_ID = "velbevexXtremeGcmRegId";
    private String KEY_MAP_TYPE = "mapType";
    private String KEY_DEFAULT_CURRENCY = "defaultCurrency";

    private SharedPreferences mSharedPreferences;
    private Gson mGson;

    public LocalDBManager(Context context) {
        mGson = new Gson();

        mSharedPreferences = context.getSharedPreferences("VelbevexMyDrivePreferences", Context.MODE_PRIVATE);
    }

    public String getFcmRegistrationId() {
        return mSharedPreferences.getString(KEY_GCM_REG_ID, null);
    }

    public void setFcmRegistrationId(String gcmRegId) {
        mSharedPreferences.edit().putString(KEY_GCM_REG_ID, gcmRegId).apply();
    }

    public int getMapType() {
        return mSharedPreferences.getInt(KEY_MAP_TYPE, 0);
    }

    public void setMapType(int mapType) {
        mSharedPreferences.edit().putInt(KEY_MAP_TYPE, mapType).apply();
    }

    public Currency getDefaultCurrency() {
        String strCurrency = mSharedPreferences.getString(KEY_DEFAULT_CURRENCY, null);
        // With nothing saved, returns a freshly constructed Currency rather than null, so callers
        // always get an object.
        if (strCurrency == null) {
            return new Currency();
        }
        return mGson.fromJson(strCurrency, Currency.class);
    }

    public void setDefaultCurrency(Currency currency) {
        mSharedPreferences.edit().putString(KEY_DEFAULT_CURRENCY, mGson.toJson(currency)).apply();
    }


    public void setCurrentUser(User model) {
        mSharedPreferences.edit().putString(KEY_USER, mGson.toJson(model)).apply();
    }

    public User getCurrentUser() {
        String u = mSharedPreferences.getString(KEY_USER, null);
        if (u != null) {
            return mGson.fromJson(u, User.class);
        }
        return null;
    }

    public void logout() {
        // Putting null under the key removes it, so getCurrentUser returns null afterwards; the
        // last logged-in username is kept.
        mSharedPreferences.edit().putString(KEY_USER, null).apply();
    }

    public void setLastLoggedInUsername(String id) {
        mSharedPreferences.edit().putString(KEY_LAST_LOGGED_IN_USERNAME, id).apply();
    }

    public String getLastLoggedInUsername() {
        return mSharedPreferences.getString(KEY_LAST_LOGGED_IN_USERNAME, null);
    }
}
