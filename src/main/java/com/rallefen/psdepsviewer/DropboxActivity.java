/*
 * Base activity that, on every resume, finds a Dropbox access token, first in default preferences
 * and otherwise from a finished Auth flow. A token taken from Auth is saved to preferences, and
 * then the shared DropboxClientFactory client is initialized before the subclass's loadData runs.
 * It also saves the user id whenever Auth reports one that differs from the stored one.
 */
package com.rallefen.psdepsviewer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accessToken = prefs.getString("access-token", null);
        // With no saved token and no finished Auth flow, neither the client nor loadData is
        // touched on this resume.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }
        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    protected boolean hasToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    protected abstract void loadData();
}
