/*
 * Application class that lazily builds one shared Analytics around FirebaseAnalytics and, when the
 * base context is attached, installs multidex and asks Play services to update the security
 * provider in the background. The provider install results are only written to the debug log.
 */
package org.fenvotra.jewishtv.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;

public class App extends Application implements Analytics.Provider, ProviderInstaller.ProviderInstallListener {

    /**
     * Volatile so a fully built Analytics is visible to other threads in the lock-free first check
     * of getAnalytics.
     */
    protected volatile Analytics mAnalytics;

    @Override
    public Analytics getAnalytics() {
        // Double-checked locking: the field is read again under the lock, so threads racing here
        // create only one Analytics.
        Analytics analytics = mAnalytics;
        if (analytics == null) {
            synchronized(this) {
                analytics = mAnalytics;
                if (analytics == null) {
                    FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
                    mAnalytics = analytics = new Analytics(fa);
                }
            }
        }

        return analytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before classes from secondary dex files load, which is why it
        // runs here rather than in onCreate.
        MultiDex.install(this);
        // Install an updated security provider so TLS 1.2 is available
        Log.d("App", "About to install provider for TLS 1.2");
        // Runs asynchronously; startup does not wait, and the outcome arrives through the two
        // listener methods below.
        ProviderInstaller.installIfNeededAsync(base, this);
    }

    @Override
    public void onProviderInstalled() {
        Log.d("App", "Install provider for TLS 1.2 Success");
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent i) {
        Log.d("App", "Install provider for TLS 1.2 Failure");
    }
}
