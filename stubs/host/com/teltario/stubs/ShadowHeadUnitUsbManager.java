/*
 * Part of the head-unit stand-in (HeadUnit), which replaces the car's head unit, a device this
 * machine lacks: a Robolectric shadow of UsbManager that lists the attached HeadUnit's accessory and
 * opens it as a link to the HeadUnit (Robolectric's own openAccessory gives a plain temp file, which
 * cannot carry the car's replies). Use with @Config(shadows = ShadowHeadUnitUsbManager.class).
 */
package com.teltario.stubs;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowHeadUnitUsbManager extends ShadowUsbManager {

	/** The head unit last attached. */
	static volatile HeadUnit headUnit;

	@Implementation
	protected UsbAccessory[] getAccessoryList() {
		HeadUnit h = headUnit;
		if (h != null && h.isAttachedNow())
			return new UsbAccessory[] {h.accessory};
		return super.getAccessoryList();
	}

	@Implementation
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		HeadUnit h = headUnit;
		if (h != null && h.accessory.equals(accessory))
			return h.open();
		return super.openAccessory(accessory);
	}
}
