/*
 * Checks the phone's main menu and the SMS path into the car-mode notification list.
 * menuEntriesOpenTheirScreens clicks each visible entry and checks the started intent's target
 * class and extras. The SMS test builds raw PDUs with pdu, broadcasts them as SMS_RECEIVED through
 * deliver, then reads NotificationMonitorService.carModeNotificationList and counts the "posted"
 * broadcasts. setUp clears that static list and MainActivity.mUsbService, which would otherwise
 * carry over between tests.
 */
package com.teltario.f2carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.teltario.aoausbconnect.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main menu's entries and their screens; SMS into the car-mode notification list. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MainActivity.mUsbService = null;
		NotificationMonitorService.carModeNotificationList.clear();
	}

	Intent click(Activity menu, int entry, Class<? extends Activity> screen) {
		menu.findViewById(entry).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		Activity menu = Robolectric.buildActivity(MobileModeActivity.class).setup().get();
		for (int entry : new int[] { R.id.apps, R.id.navigation, R.id.messages_test, R.id.about })
			assertEquals(View.VISIBLE, menu.findViewById(entry).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.messages).getVisibility());

		// 0 is the fallback, so a missing MirrorMode extra would fail here.
		assertEquals(33, click(menu, R.id.apps, MainActivity.class).getIntExtra("MirrorMode", 0));
		click(menu, R.id.navigation, MobileModeNavigationActivity.class);
		assertEquals("notification", click(menu, R.id.messages_test, CarModeActivity.class).getStringExtra("mode"));
		click(menu, R.id.about, AboutActivity.class);
	}

	/** A GSM SMS-DELIVER PDU from a national number, text in UCS-2. */
	static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0); // no service centre
		b.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes, for example 7 for "5551234".
		b.write(from.length());
		b.write(0x81);
		// Digits are packed two per byte with each pair swapped, and an F pads an odd count:
		// "5551234F" gives 0x55, 0x15, 0x32, 0xF4; the loop needs a full pair, so for an even
		// count the added F is dropped.
		String digits = from + "F";
		for (int i = 0; i + 1 < digits.length(); i += 2)
			b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		b.write(0); // protocol
		b.write(0x08); // UCS-2
		b.write(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00 }); // time stamp
		byte[] ud = text.getBytes("UTF-16BE");
		// The user-data length is the UCS-2 byte count, for example 10 for "Hello".
		b.write(ud.length);
		b.write(ud);
		return b.toByteArray();
	}

	void deliver(String from, String text) throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The PDUs go in an Object[] under "pdus" and the "format" extra is set; idling the looper
		// afterwards lets the receiver run before the list is read.
		sms.putExtra("pdus", new Object[] { pdu(from, text) });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsFromNewSenderIsAddedAndNextOneMerged() throws Exception {
		deliver("5551234", "Hello");
		List<CarModeNotification> list = NotificationMonitorService.carModeNotificationList;
		assertEquals(1, list.size());
		assertTrue(list.get(0) instanceof CarModeNotificationSms);
		assertEquals(SMSReceiver.SMS_DEFAULT_PACKAGE, list.get(0).packageName);
		assertEquals("5551234", list.get(0).sender);
		assertEquals("Hello", list.get(0).getText());

		deliver("5551234", "On my way");
		deliver("5559876", "Other");
		assertEquals(2, list.size());
		// Entries are looked up by sender because the test does not rely on list order.
		CarModeNotification first = list.get(0).sender.equals("5551234") ? list.get(0) : list.get(1);
		// A second message from the same sender is merged into its entry: the count becomes 2 and
		// getText returns the newest text.
		assertEquals(2, first.getTextCount());
		assertEquals("On my way", first.getText());

		// Every delivery sends a posted broadcast, merged ones included, so three deliveries give
		// 3.
		int posted = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("com.teltario.f2carmode.notification.posted".equals(sent.getAction()))
				posted++;
		assertEquals(3, posted);
	}
}
