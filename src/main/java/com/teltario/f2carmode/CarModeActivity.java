/*
 * Hosts one fragment chosen by the intent's mode extra: a missing extra or app_tray shows the app
 * tray, and any other value shows notifications. For the tray, the static isMobileMode flag is set
 * from the intent first, defaulting to true.
 */
package com.teltario.f2carmode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

public class CarModeActivity extends F2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_mode);
        FragmentManager fm = getSupportFragmentManager();
        String mode = getIntent().getStringExtra("mode");
        if (mode == null) mode = "app_tray";
        if (mode.equals("app_tray")) {
            AppTrayFragment.isMobileMode = getIntent().getBooleanExtra("isMobileMode", true);
            fm.beginTransaction().replace(R.id.mode_content, AppTrayFragment.newInstance()).commit();
        } else {
            fm.beginTransaction().replace(R.id.mode_content, NotificationFragment.newInstance()).commit();
        }
    }

    // The app tray takes the back key first: it closes the add panel or leaves edit mode.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only an AppTrayFragment in the content container is asked; the notification fragment
        // always falls through to the default handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mode_content);
        if (fragment instanceof AppTrayFragment && ((AppTrayFragment) fragment).onKeyUp(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }
}
