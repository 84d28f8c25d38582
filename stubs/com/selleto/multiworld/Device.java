package com.selleto.multiworld;

import android.app.Application;

import com.norveria.voice.Microphone;
import com.selleto.social.DeviceKeyStore;

/**
 * Stand-in for the device around the app under Robolectric (robolectric.properties names it as
 * the application): installs the key store and the microphone before the app starts.
 */
public class Device extends Application {
    @Override
    public void onCreate() {
        DeviceKeyStore.install();
        Microphone.install();
        super.onCreate();
    }
}
