/*
 * Application entry point that initializes the Places SDK with the string-resource API key when
 * the process starts.
 */
package com.velbevex.mydrive;

import androidx.multidex.MultiDexApplication;

import com.google.android.libraries.places.api.Places;

public class MyDriveApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Places.initialize(getApplicationContext(), getString(R.string.googleCloudApiKey));
    }

}
