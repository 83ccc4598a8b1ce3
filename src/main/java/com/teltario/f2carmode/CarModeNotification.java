/*
 * Groups messages from one sender in one package and compares groups by package and sender, so new
 * arrivals can be merged into an existing group. Each message keeps its text and the time it was
 * received here. Read messages are dropped lazily: every getter prunes the list first, so counts,
 * title, text and times describe unread messages only, and an empty group reports empty strings.
 */
package com.teltario.f2carmode;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CarModeNotification {
    public String packageName;
    public String sender;
    /**
     * Kept in arrival order, so the last entry is the latest message the getters report.
     */
    protected List<MessageBody> messageBodyList = new ArrayList<>();

    public CarModeNotification(String packageName, String sender) {
        this.packageName = packageName;
        this.sender = sender;
    }

    /**
     * A notification without a title returns null because the title serves as the sender;
     * otherwise the group starts with one message.
     */
    @Nullable
    public static CarModeNotification parseStatusBarNotification(StatusBarNotification notification) {
        CharSequence title = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        if (title != null) {
            CarModeNotification carModeNotification = new CarModeNotification(notification.getPackageName(), title.toString());
            carModeNotification.addNotification(notification.getNotification());
            return carModeNotification;
        }
        return null;
    }

    public void addNotification(Notification notification) {
        Bundle extras = notification.extras;
        CharSequence message = extras.getCharSequence(Notification.EXTRA_TEXT);
        // Missing text becomes an empty message, and the time is the moment of parsing, not the
        // notification's own post time.
        MessageBody messageBody = new MessageBody(message == null ? "" : message.toString(), System.currentTimeMillis());
        messageBodyList.add(messageBody);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CarModeNotification) {
            CarModeNotification carModeNotification = (CarModeNotification) other;
            return carModeNotification.packageName.equals(packageName) && carModeNotification.sender.equals(sender);
        }

        return false;
    }

    /**
     * Parses the notification into a temporary group; if package and sender match, its single
     * message is moved here and the shared list is re-sorted. Returns false for untitled
     * notifications or other senders.
     */
    public boolean tryMerge(StatusBarNotification notification) {
        CarModeNotification carModeNotification = parseStatusBarNotification(notification);
        if (carModeNotification != null && carModeNotification.equals(this)) {
            messageBodyList.add(carModeNotification.messageBodyList.get(0));
            NotificationMonitorService.sort();
            return true;
        }
        return false;
    }

    public void scanMessageBodyList() {
        for (Iterator<MessageBody> it = messageBodyList.iterator(); it.hasNext(); ) {
            MessageBody messageBody = it.next();
            if (messageBody.isRead) {
                it.remove();
            }
        }
    }

    public int getTextCount() {
        scanMessageBodyList();
        return messageBodyList.size();
    }

    protected String getTitle(Context context) {
        scanMessageBodyList();
        if (messageBodyList.size() == 0) return "";
        return sender;
    }

    public String getText() {
        scanMessageBodyList();
        if (messageBodyList.size() == 0) return "";

        return messageBodyList.get(messageBodyList.size() - 1).text;
    }

    public String getLatestMessageDate() {
        scanMessageBodyList();
        if (messageBodyList.size() == 0) return "";
        long time = messageBodyList.get(messageBodyList.size() - 1).time;
        DateFormat df = new SimpleDateFormat("MM-dd EE");
        return df.format(new Date(time));
    }

    public String getLatestMessageTime() {
        scanMessageBodyList();
        if (messageBodyList.size() == 0) return "";
        long time = messageBodyList.get(messageBodyList.size() - 1).time;
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        return df.format(new Date(time));
    }

    public long getLatestMessageTimeLong() {
        scanMessageBodyList();
        // An empty group returns Long.MAX_VALUE instead of a real time.
        if (messageBodyList.size() == 0) return Long.MAX_VALUE;
        return messageBodyList.get(messageBodyList.size() - 1).time;
    }
}
