package com.teltario.f2carmode;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * About > Version: shows the app's version name.
 */
public class AboutVersionActivity extends F2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_version);
        ((TextView) findViewById(R.id.version_name)).setText(BuildConfig.VERSION_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is sent on every resume of this screen.
        Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
        t.setScreenName("Mobile_About_Version");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
