package com.teltario.aoausbconnect;

import static com.teltario.stubs.HeadUnit.ack;
import static com.teltario.stubs.HeadUnit.cmd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.teltario.f2carmode.MyApplication;
import com.teltario.stubs.HeadUnit;
import com.teltario.stubs.ShadowHeadUnitUsbManager;
import com.teltario.stubs.TouchServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Touch input through UsbService and MyMTSocketStream to the touch-server stand-in, and the test
 * page and overlays, with the head-unit stand-in at the car end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHeadUnitUsbManager.class)
public class TouchTest {
	final Application app = RuntimeEnvironment.getApplication();
	final HeadUnit car = new HeadUnit();
	/**
	 * Left null in tests that run without a touch server; unplug checks for that.
	 */
	TouchServer server;
	ServiceController<UsbService> service;
	MainActivity activity;

	@Before
	public void resetStatics() {
		MyApplication.mbInit = false;
		MyApplication.addedPackages.clear();
		MyApplication.defaultNavigationPackage = null;
		ShadowSettings.setAdbEnabled(true);
		ShadowSettings.setCanDrawOverlays(false);
	}

	@After
	public void unplug() throws Exception {
		// Every test calls linkUp, which assigns service, so it is set here.
		service.destroy();
		if (server != null)
			server.close();
	}

	void linkUp() {
		// the ack waits for MainActivity: creating the service runs the looper, which could connect before MainActivity binds
		car.setAutoAckUsbConnect(false);
		Intent attached = car.attach();
		service = UsbServiceHost.create(app);
		activity = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
		car.ackUsbConnect();
		// The remote-BT-MAC command is treated as the sign that the link finished its handshake.
		car.await(cmd(CommandConst.CMD_ASK_REMOTE_BT_MAC), 5000);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so clicks and posted work finish before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's answer to the MTouch-info command: result, slot count, rotation, touch rectangle, key flags. */
	List<Object> mtouchInfo() {
		// Clearing first makes the await below match the answer to this request, not the
		// MTouch-info ack sent when the link came up.
		car.clear();
		car.getMTouchInfo();
		return Arrays.asList(car.await(ack(CommandConst.ACK_MTOUCH_INFO), 5000).fields);
	}

	@Test
	public void screenInfoFromTheServerAnswersMTouchInfoAndTouchInputReachesTheServer() throws Exception {
		server = new TouchServer(TouchServer.SCREEN_JSON);
		linkUp();
		// The stream's first command to the server asks for touch-screen input events; 10 s allows
		// for the link to come up.
		assertArrayEquals(new int[] {CommandConst.CMD_GET_TOUCHSCREEN_INPUTEVENT}, server.await(CommandConst.ID_CMD, 10000).words);
		// An MTouch-info ack reaches the car unprompted once the server has answered; it is
		// consumed before the explicit request.
		car.await(ack(CommandConst.ACK_MTOUCH_INFO), 5000);
		// With SCREEN_JSON the answer is result 0, 10 slots, rotation 0, the rectangle 0,0 to
		// 1079,1919, and key flags 3.
		assertEquals(Arrays.asList(0, 10, 0, new Rect(0, 0, 1079, 1919), 3), mtouchInfo());

		car.touch(true, new MyTouchEvent(0, 100, 200, CommandConst.TS_ACTION_DOWN));
		car.key(1, 158);
		car.touchCommand(CommandConst.TCMD_RESET_ALL_TOUCH);
		// The touch event's id, x, y and action (0, 100, 200, DOWN) arrive as the last four words.
		// The three packets are awaited by their own ids.
		assertArrayEquals(new int[] {1, 1, 0, 100, 200, CommandConst.TS_ACTION_DOWN}, server.await(CommandConst.ID_TOUCH, 5000).words);
		assertArrayEquals(new int[] {1, 158}, server.await(CommandConst.ID_TKEY, 5000).words);
		assertArrayEquals(new int[] {CommandConst.TCMD_RESET_ALL_TOUCH}, server.await(CommandConst.ID_TOUCH_CMD, 5000).words);
	}

	@Test
	public void mtouchInfoIsTwoWithoutInputEventsOneWithTheServerDownThreeWithoutUsbDebugging() throws Exception {
		// A server whose ABS and KEY lists are empty makes the result field 2.
		server = new TouchServer("{\"version\":1.0,\"ABS\":[],\"KEY\":[]}");
		linkUp();
		server.await(CommandConst.ID_CMD, 10000);
		car.await(ack(CommandConst.ACK_MTOUCH_INFO), 5000);
		assertEquals(2, mtouchInfo().get(0));

		server.close();
		server = null;
		// Waits up to 5 s, settling the car in 10 ms steps, until the service notices the server
		// is gone. Otherwise the next request could still see a live socket.
		for (long end = System.currentTimeMillis() + 5000; service.get().bMTouchSocketConnect && System.currentTimeMillis() < end; car.settle(10)) ;
		assertEquals(1, mtouchInfo().get(0));
		ShadowSettings.setAdbEnabled(false);
		// With USB debugging off the result is 3, although the server is still down.
		assertEquals(3, mtouchInfo().get(0));
	}

	@Test
	public void testPageShowsOpenCloseAndTheServiceLinesAndStopsTheService() {
		linkUp();
		// Overlays are not allowed in this test, so the service adds no orientation overlay.
		assertNull(service.get().mOrientationChanger1);  // overlays not allowed
		shadowOf(activity).clickMenuItem(MainActivity.MENU_TEST_PAGE);
		idle();
		TestFragment page = activity.mTestFragment;
		page.mBtCloseDevice.performClick();
		idle();
		// The close and open buttons write their result to the device-info line and add one entry
		// each to the log list.
		assertEquals(" 4 devce close ", page.mTvDeviceInfo.getText().toString());
		page.mBtOpenDevice.performClick();
		idle();
		assertEquals(" 4 devce open = 0", page.mTvDeviceInfo.getText().toString());
		assertEquals(Arrays.asList("close usb 5", "open usb ok"), page.mTestInfoItem);
		assertEquals(2, page.mLvTestInfo.getAdapter().getCount());

		page.mBtStopService.performClick();
		idle();
		// The stop button makes the service stop itself and clears MainActivity's service
		// reference.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(MainActivity.mUsbService);
	}

	@Test
	public void overlaysOfTheServiceTheDebugWindowAndOrientationLock() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		linkUp();
		View landscape = service.get().mOrientationChanger1;
		// With overlays allowed, the service's orientation view is one of the windows added.
		assertTrue(views().contains(landscape));
		MainActivity.mUsbService.orientationScreen(false);
		idle();
		// orientationScreen only toggles the view's visibility, while toOrientation removes and
		// re-adds it. The field is read again afterwards because the re-added view may be a new
		// one.
		assertEquals(View.INVISIBLE, landscape.getVisibility());
		MainActivity.mUsbService.orientationScreen(true);
		idle();
		assertEquals(View.VISIBLE, landscape.getVisibility());
		MainActivity.mUsbService.toOrientation(false);
		assertFalse(views().contains(landscape));
		MainActivity.mUsbService.toOrientation(true);
		assertTrue(views().contains(service.get().mOrientationChanger1));

		int shown = views().size();
		MainActivity.mUsbService.floatDebug(true);
		// The floating debug window is one extra window, removed again by floatDebug(false).
		assertEquals(shown + 1, views().size());
		MainActivity.mUsbService.floatDebug(false);
		assertEquals(shown, views().size());
		// its sizes: dp by the display's density from any context, sp by the font scale once
		RuntimeEnvironment.setFontScale(2f);
		DisplayUtil units = new DisplayUtil(app);
		float density = app.getResources().getDisplayMetrics().density;
		assertEquals(Math.round(10 * density), units.dp2px(10));
		// With a font scale of 2, sp2px(10) is twice dp2px(10); at density 1 that is 20 against
		// 10.
		assertEquals(Math.round(20 * density), units.sp2px(10));

		// The OrientationLock service adds its view when created and removes it when destroyed.
		ServiceController<OrientationLock> lock = Robolectric.buildService(OrientationLock.class).create();
		assertTrue(views().contains(lock.get().orientationChanger));
		lock.destroy();
		assertFalse(views().contains(lock.get().orientationChanger));
	}

	List<View> views() {
		// Robolectric's window-manager shadow lists the views currently added through
		// WindowManager.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}
}
