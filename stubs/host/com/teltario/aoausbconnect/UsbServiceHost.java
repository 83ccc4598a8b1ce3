/*
 * Part of the host (Robolectric) that it leaves out: Android creates a service when an activity
 * binds to it, Robolectric does not. This creates the real UsbService with the binder intent that
 * MainActivity binds with, and hands its binder to Robolectric for that bind.
 */
package com.teltario.aoausbconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class UsbServiceHost {
	private UsbServiceHost() {
	}

	/** Creates UsbService as the system would for MainActivity's bind; its binder answers that bind. */
	public static ServiceController<UsbService> create(Application app) {
		Intent bind = new Intent(app, UsbService.class).setAction(UsbService.UsbServicerBinderAction);
		ServiceController<UsbService> service = Robolectric.buildService(UsbService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
				service.get().onBind(bind));
		return service;
	}
}
