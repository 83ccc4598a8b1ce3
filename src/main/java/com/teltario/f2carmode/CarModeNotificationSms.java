/*
 * Builds message groups from incoming SMS, using the shared SMS package name and the sender's
 * display address, so inherited equality still compares package and sender only.
 */
package com.teltario.f2carmode;

import android.telephony.SmsMessage;

public class CarModeNotificationSms extends CarModeNotification{
    public CarModeNotificationSms(String packageName, String sender) {
        super(packageName, sender);
    }
    public static CarModeNotificationSms parseSmsMessage(SmsMessage smsMessage){
        CarModeNotificationSms carModeNotificationSms = new CarModeNotificationSms(SMSReceiver.SMS_DEFAULT_PACKAGE, smsMessage.getDisplayOriginatingAddress());
        MessageBody messageBody = new MessageBody(smsMessage.getDisplayMessageBody(), System.currentTimeMillis());
        carModeNotificationSms.messageBodyList.add(messageBody);
        return carModeNotificationSms;
    }

    /**
     * Unlike the parent's parse, this never returns null, so every SMS from the same address is
     * merged and the list is re-sorted.
     */
    public boolean tryMerge(SmsMessage smsMessage){
        CarModeNotificationSms carModeNotificationSms = parseSmsMessage(smsMessage);
        if(carModeNotificationSms.equals(this)){
            messageBodyList.add(carModeNotificationSms.messageBodyList.get(0));
            NotificationMonitorService.sort();
            return true;
        }
        return false;
    }
}
