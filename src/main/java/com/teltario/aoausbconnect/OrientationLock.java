/*
 * A started service that holds the display in landscape and keeps the screen awake. It adds an
 * empty overlay view whose window parameters ask for landscape orientation, and sets
 * keep-screen-on on that view. Both effects last while the view is attached, and onDestroy lifts
 * them by removing the view.
 */
package com.teltario.aoausbconnect;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class OrientationLock extends Service {

    WindowManager wm;
    LinearLayout orientationChanger;
    WindowManager.LayoutParams orientationLayout;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        orientationChanger = new LinearLayout(this);
        // A system overlay window with no flags. Adding this window type needs the overlay
        // permission, and addView throws without it.
        orientationLayout = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                , 0
                , PixelFormat.RGBA_8888);

        orientationLayout.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        orientationChanger.setKeepScreenOn(true);
        wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        wm.addView(orientationChanger,orientationLayout);
        orientationChanger.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the view ends both the landscape request and keep-screen-on.
        wm.removeView(orientationChanger);
        orientationChanger.setKeepScreenOn(false);
        orientationChanger.setVisibility(View.VISIBLE);
        stopSelf();
    }
}
