/*
 * Compares RemoteConfig's latest version with the installed versionCode to choose between the
 * update screen and the map.
 */
package com.alvitor;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. When the remote config announces a newer version than this one it shows
 * NewVersionFragment; otherwise it opens the map.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Integer latestVersion = RemoteConfig.getLatestVersion();
        // A null latest version means no announcement, so the map opens. For example, latest 12
        // over installed 11 shows the fragment, while 11 or lower opens the map.
        if (latestVersion != null && latestVersion > getVersionCode()) {
            // On recreation the fragment manager restores the fragment, so it is only added on the
            // first creation.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new NewVersionFragment())
                        .commit();
            }
        } else {
            showMapActivity();
        }
    }

    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version counts as 0, so any positive latest
            // version shows the update screen.
            return 0;
        }
    }

    public void showMapActivity() {
        startActivity(MapsActivity.getInstance(this));
        // finish takes the splash off the back stack, so back from the map does not return here.
        finish();
    }
}
