package com.ys.system;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.ys.lib_persistence.keyValue.core.KeyValueStorage;

/**
 * Readies what the app needs as its process starts: the settings store, and WorkManager on demand.
 */
public class YsApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        KeyValueStorage.init(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
