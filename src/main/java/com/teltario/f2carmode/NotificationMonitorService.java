/*
 * Listens for posted notifications and keeps a shared, newest-first list of car-mode notifications
 * built from them. A post is dropped if the car-max flag is set, if it repeats the previous post
 * within a second, or if its app is not an enabled, non-SMS entry in the application's messaging
 * list. A kept post is merged into the first existing entry that accepts it, or parsed into a new
 * entry. New entries are added through add, which re-sorts and tells the USB activity to update.
 * Each kept post also sends a "notification posted" broadcast.
 */
package com.teltario.f2carmode;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationMonitorService extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    public static String previousKey = "";
    public static long previousTime = 0;
    public static List<CarModeNotification> carModeNotificationList = new ArrayList<>();
    /**
     * Treats a post as a repeat when package, title and text match the previous post and its
     * notification time is under 1000 ms away, for example a second identical post 500 ms later.
     * The previous key and time are updated on every call, repeats included, and the state is
     * static, so it is shared across all packages.
     */
    private boolean isNotificationFake(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        String key = packageName + title + text;
        long now = sbn.getNotification().when;
        boolean sameAsPrev = key.equals(previousKey);
        boolean withinOneSecond = Math.abs(now - previousTime) < 1000;
        previousKey = key;
        previousTime = now;
        return sameAsPrev && withinOneSecond;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (MyApplication.isForCarMax)
            return;
        // Runs before the white-list check, so the repeat state is updated for every post, not
        // only forwarded ones.
        if (isNotificationFake(sbn))
            return;

        Log.e(TAG, "onNotificationPosted: " + sbn);

        if (!isInWhiteList(sbn.getPackageName()))
            return;

        boolean notMerged = true;
        for (CarModeNotification carModeNotification : carModeNotificationList) {
            if (carModeNotification.tryMerge(sbn)) {
                notMerged = false;

                Log.e("isInWhiteList", "tryMerge(carModeNotification);");
                break;
            }
        }

        if (notMerged) {
            CarModeNotification carModeNotification = CarModeNotification.parseStatusBarNotification(sbn);
            if (carModeNotification != null) {
                add(carModeNotification);
            } else {
                Log.e("isInWhiteList", "null");
            }
        }

        // Sent for every white-listed post that reaches here, even when parsing returned null and
        // nothing was added.
        sendBroadcast(new Intent("com.teltario.f2carmode.notification.posted"));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Builds the app list first if needed; the SMS entry is excluded even when enabled.
     */
    private boolean isInWhiteList(String packageName) {
        MyApplication app = (MyApplication)getApplication();
        app.verifyAppList();
        for( MyApplication.MsgApp msg : app.msgAppList) {
            if (msg.enable) {
                for (String appPackage : msg.packageNames) {
                    if (appPackage.equals(packageName) && !msg.key.equals("msg_msm")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Static so other code can add entries; each add re-sorts the whole list and then pushes the
     * change, logging a remote failure.
     */
    public static void add(CarModeNotification carModeNotification) {
        Log.e("dad", "addAndSort: " + carModeNotification.getText());
        carModeNotificationList.add(carModeNotification);
        sort();

        try {
            com.teltario.aoausbconnect.MainActivity.updateNotification();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders by latest message time, newest first; equal times keep their relative order because
     * Collections.sort is stable.
     */
    public static void sort() {
        Collections.sort(carModeNotificationList, new Comparator<CarModeNotification>() {
            @Override
            public int compare(CarModeNotification o1, CarModeNotification o2) {
                if (o1.getLatestMessageTimeLong() > o2.getLatestMessageTimeLong()) {
                    return -1;
                } else if (o1.getLatestMessageTimeLong() == o2.getLatestMessageTimeLong()) {
                    return 0;
                }
                return 1;
            }
        });
    }
}
