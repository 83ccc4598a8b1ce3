package com.teltario.aoausbconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.f2carmode.CarModeActivity;
import com.teltario.f2carmode.MobileModeNavigationActivity;
import com.teltario.f2carmode.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * MainActivity bound to the real UsbService: each MirrorMode opens its screen (and is acked to the
 * service), the options menu switches pages, and the service's lines show on the test page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app;
	UsbService service;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		MainActivity.mUsbService = null;
		app = RuntimeEnvironment.getApplication();
		service = UsbServiceHost.create(app).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	/** The service asks for a mirror mode as it does for the car; the intent reaches onNewIntent. */
	void carAsks(int mirrorMode) {
		service.startAsusApp(mirrorMode, true);
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		idle();
	}

	Intent nextScreen(Class<? extends Activity> screen) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	int acks() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsbService"))
			if (item.msg.contains("send usb ack mirrormodeok"))
				n++;
		return n;
	}

	Object page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void eachMirrorModeOpensItsScreenAndIsAcked() {
		// 33, as the launcher's Apps entry sends it: the app tray in mobile mode.
		start(new Intent().putExtra("MirrorMode", 33));
		Intent tray = nextScreen(CarModeActivity.class);
		assertEquals("app_tray", tray.getStringExtra("mode"));
		assertTrue(tray.getBooleanExtra("isMobileMode", false));
		assertNotNull(MainActivity.mUsbService);
		assertTrue(page() instanceof MainFragment);

		carAsks(16);
		nextScreen(MobileModeNavigationActivity.class);
		// 32 apps and 34 apps launch: the car's tray
		for (int m : new int[] {32, 34}) {
			carAsks(m);
			tray = nextScreen(CarModeActivity.class);
			assertEquals("app_tray", tray.getStringExtra("mode"));
			assertFalse(tray.getBooleanExtra("isMobileMode", true));
		}
		// notifications, read all, read one
		for (int m : new int[] {64, 65, 66}) {
			carAsks(m);
			assertEquals("notification", nextScreen(CarModeActivity.class).getStringExtra("mode"));
		}
		assertEquals(6, acks());
	}

	@Test
	public void testPageMenuButtonOpensTheOptionsMenu() {
		start(new Intent());
		shadowOf(activity).clickMenuItem(MainActivity.MENU_TEST_PAGE);
		idle();
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
		int before = wm.getViews().size();
		activity.findViewById(R.id.btMenu).performClick();
		idle();
		List<View> windows = wm.getViews();
		assertEquals(before + 1, windows.size());
		// the panel's decor holds the menu's list
		ListView panel = (ListView) ((ViewGroup) windows.get(before)).getChildAt(0);
		ShadowListView items = shadowOf(panel);
		assertEquals(1, items.findIndexOfItemContainingText("Test page"));
		items.clickFirstItemContainingText("Main page");
		idle();
		assertTrue(page() instanceof MainFragment);
	}

	@Test
	public void optionsMenuSwitchesPagesAndTestPageShowsServiceLines() {
		start(new Intent());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
		idle();
		assertTrue(page() instanceof TestFragment);

		// A USB accessory attached: the service reports it, then tries to open it (none there: -3).
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ListView lines = (ListView) activity.findViewById(R.id.lvTestInfo);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("attached usb device", lines.getAdapter().getItem(0));
		assertEquals("usb device open = -3", ((TextView) activity.findViewById(R.id.device_info)).getText().toString());

		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		idle();
		assertTrue(page() instanceof MainFragment);

		// MirrorMode 2 (and any other value) brings the main page back and opens nothing.
		shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
		idle();
		carAsks(2);
		assertTrue(page() instanceof MainFragment);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, acks());
	}
}
