/*
 * Both static methods check whether a status-bar notification comes from the Google Maps package
 * and return false either way, so callers always get false.
 */
package com.teltario.f2carmode;

import android.content.Context;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

public class MapParse {
	public static boolean parse(Context context, StatusBarNotification sb) throws RemoteException {
		if (!sb.getPackageName().equals("com.google.android.apps.maps"))
			return false;

		return false;
	}

	public static boolean parseRemove(Context context, StatusBarNotification sb) throws RemoteException {
		if (!sb.getPackageName().equals("com.google.android.apps.maps"))
			return false;

		return false;
	}

}
