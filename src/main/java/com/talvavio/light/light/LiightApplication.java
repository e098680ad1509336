/*
 * Loads the saved local-host network settings at app start, before any activity builds a request.
 */
package com.talvavio.light.light;

import android.app.Application;

import com.talvavio.light.light.backend.MyServerClass;

public class LiightApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MyServerClass.loadNetworkConfig(this);
    }
}
