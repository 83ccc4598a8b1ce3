package com.teltario.f2carmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Puts each received SMS into the car-mode notification list: a message from a sender already
 * listed joins that entry, any other becomes a new entry. The posted broadcast is sent once per
 * delivery.
 */
public class SMSReceiver extends BroadcastReceiver {
    /** The platform's messaging app, the package every SMS entry carries. */
    public static final String SMS_DEFAULT_PACKAGE = "com.android.mms";

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        for (SmsMessage smsMessage : smsMessages) {
            boolean merged = false;
            for (CarModeNotification carModeNotification : NotificationMonitorService.carModeNotificationList) {
                if (carModeNotification instanceof CarModeNotificationSms
                        && ((CarModeNotificationSms) carModeNotification).tryMerge(smsMessage)) {
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                NotificationMonitorService.add(CarModeNotificationSms.parseSmsMessage(smsMessage));
            }
        }
        context.sendBroadcast(new Intent("com.teltario.f2carmode.notification.posted"));
    }
}
