package com.teltario.aoausbconnect;

import static com.teltario.stubs.HeadUnit.ack;
import static com.teltario.stubs.HeadUnit.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.teltario.f2carmode.MyApplication;
import com.teltario.f2carmode.R;
import com.teltario.stubs.HeadUnit;
import com.teltario.stubs.ShadowHeadUnitUsbManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The car link through UsbService, USBConnect and MainActivity, with the head-unit stand-in at the car end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHeadUnitUsbManager.class, GpsMockManagerTest.TestProviders.class})
public class UsbLinkTest {
	final Application app = RuntimeEnvironment.getApplication();
	HeadUnit car = new HeadUnit();
	ServiceController<UsbService> sc;
	UsbService service;
	ActivityController<MainActivity> main;

	@Before
	public void resetStatics() {
		MyApplication.mbInit = false;
		MyApplication.addedPackages.clear();
		MyApplication.defaultNavigationPackage = null;
	}

	/** Service first (its binder serves MainActivity's bind), then MainActivity from the attach intent, on its test page. */
	void start() {
		Intent attached = car.attach();
		sc = UsbServiceHost.create(app);
		service = sc.get();
		main = Robolectric.buildActivity(MainActivity.class, attached).setup();
		shadowOf(main.get()).clickMenuItem(MainActivity.MENU_TEST_PAGE);
		// Runs the menu click's work so mTestFragment exists before any test reads it.
		idle(0);
	}

	void linkUp() {
		start();
		// The remote-BT-MAC command marks the handshake as done. Started activities are then
		// drained, so later checks see only activities started afterwards.
		car.await(cmd(CommandConst.CMD_ASK_REMOTE_BT_MAC), 5000);
		while (shadowOf(app).getNextStartedActivity() != null) ;
	}

	static void idle(long ms) {
		// Advances the looper clock by ms and runs tasks that fall due, so delayed retries run
		// without real time passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void until(BooleanSupplier done) {
		// Gives up after 5 s of real time, advancing the looper 100 ms per check.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(100);
		}
	}

	String deviceInfo() {
		return main.get().mTestFragment.mTvDeviceInfo.getText().toString();
	}

	List<Integer> commands() {
		// The codes of the command packets the car has received since it was last cleared, in
		// arrival order.
		List<Integer> l = new ArrayList<Integer>();
		for (HeadUnit.Packet p : car.packets(HeadUnit.of(CommandConst.ID_CMD)))
			l.add(p.code);
		return l;
	}

	/** The receivers registered now, and the packages of the services started or stopped so far. */
	String joins(boolean started) {
		String s = "";
		// Receivers are listed as registered now. Started or stopped service intents are taken off
		// Robolectric's queues, so a later call sees only newer ones.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			s += w.broadcastReceiver.getClass().getSimpleName() + " ";
		for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
			s += i.getPackage() + " ";
		return s;
	}

	/** A launchable app, as a tray slot or navigation app holds it. */
	ResolveInfo launchable(String pkg, String label) throws Exception {
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Registering the activity with a MAIN and LAUNCHER filter lets it resolve and start. The
		// returned ResolveInfo carries the package, class and label the tray and navigation code
		// read.
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(c, f);
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = pkg;
		r.activityInfo.name = c.getClassName();
		r.nonLocalizedLabel = label;
		return r;
	}

	@Test
	public void opensOnlyItsModelAndSendsUsbConnectAtMostSixTimesUntilTheAck() {
		// A head unit of another model: opening gives 0, and the car receives no packets.
		car = new HeadUnit("other model");
		start();
		app.sendBroadcast(car.attach());
		idle(0);
		idle(200);
		assertEquals("usb device open = 0", deviceInfo());
		assertTrue(car.packets().isEmpty());

		car = new HeadUnit();
		car.setAutoAckUsbConnect(false);
		app.sendBroadcast(car.attach());
		idle(0);
		idle(200);
		assertEquals("usb device open = 1", deviceInfo());
		// Without the ack the usb-connect command is awaited for the n-th time, then the looper
		// moves on 2 s. After 4 s more the list still holds just six of them, so the retries stop
		// there.
		for (int n = 1; n <= 6; n++) {
			car.await(cmd(CommandConst.CMD_STATE_USB_CONNECT), n, 5000);
			idle(2000);
		}
		idle(4000);
		car.settle(50);
		assertEquals(Arrays.asList(1537, 1537, 1537, 1537, 1537, 1537), commands());

		// Once acked, two further commands follow, and the page shows the connected state.
		car.ackUsbConnect();
		car.await(cmd(CommandConst.CMD_ASK_REMOTE_BT_MAC), 5000);
		assertEquals(Arrays.asList(1537, 1537, 1537, 1537, 1537, 1537, 257, 515), commands());
		assertEquals("usb device connect", deviceInfo());
	}

	@Test
	public void detachOrReadErrorClosesTheLinkAndStopsServiceAndApp() {
		for (int way = 0; way < 3; way++) {
			car = new HeadUnit();
			linkUp();
			idle(4000);
			car.settle(50);
			assertEquals(Arrays.asList(1537, 257, 515), commands());
			if (way == 0)
				car.detach();
			else if (way == 1)
				car.breakLink();
			else
				car.endLink();
			until(() -> shadowOf(service).isStoppedBySelf());
			assertEquals("usb device close = 1", deviceInfo());
			assertTrue(main.get().isFinishing());
			// the OBD and smart-watch parts the service runs, until the system destroys it
			String obdWatch = "OBDBroadcastReceiver OBDServiceUIBroadcastReceiver SmartWatchInfoReceiver SmartWatchServiceUIBroadcastReceiver ";
			String services = "tw.com.baoruh.telcom com.teltario.smartwatchcontroller ";
			String up = joins(true);
			assertTrue(up, up.contains(obdWatch) && up.contains(services));
			sc.destroy();
			String down = joins(false);
			// After the system destroys the service, the OBD and smart-watch receivers are gone,
			// and the same two packages show among the stopped services.
			assertTrue(down, !down.contains("OBD") && !down.contains("SmartWatch") && down.contains(services));
		}
	}

	@Test
	public void closeThenOpenOnTheTestPageLinksAgain() {
		linkUp();
		View page = main.get().mTestFragment.getView();
		page.findViewById(R.id.btCloseDevice).performClick();
		idle(0);
		// Clearing between close and open leaves only the reopen's commands, which must match a
		// first link-up.
		car.clear();
		page.findViewById(R.id.btOpenDevice).performClick();
		car.await(cmd(CommandConst.CMD_ASK_REMOTE_BT_MAC), 5000);
		assertEquals(Arrays.asList(1537, 257, 515), commands());
		assertEquals("usb device connect", deviceInfo());
	}

	/** The set-mirror-mode command: the mirror info goes out first; returns the activity the service started. */
	Intent mode(int m) {
		// Clearing first makes the awaits and the empty-ack checks refer to this request alone.
		car.clear();
		car.setMirrorMode(m);
		car.await(ack(CommandConst.ACK_MIRROR_OK), 5000);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void setMirrorModeWhileMirroringOpensItsPageThatAcksOtherwiseJustAcks() throws Exception {
		linkUp();
		for (int m : new int[] {16, 32, 48}) {
			// Not mirroring: no activity starts and the mode ack follows at once.
			assertNull(mode(m));
			car.await(ack(CommandConst.ACK_MIRROR_MODE_OK), 5000);
		}
		// image type 0 asks for no capture: only the mirroring state is set
		MainActivity.mUsbService.startMirror(0, 160, 320, 480, 320, 480, 0, null);
		assertTrue(MainActivity.isInMirrorMode());
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// While mirroring these modes start MainActivity with the mode and NeedAckMirrorMode set.
		// The ack is held until the activity receives that intent through newIntent.
		for (int m : new int[] {16, 32, 34, 64, 65, 66}) {
			Intent page = mode(m);
			assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(m, page.getIntExtra("MirrorMode", 0));
			assertTrue(page.getBooleanExtra("NeedAckMirrorMode", false));
			car.settle(50);
			assertTrue(car.packets(ack(CommandConst.ACK_MIRROR_MODE_OK)).isEmpty());
			main.newIntent(page);
			car.await(ack(CommandConst.ACK_MIRROR_MODE_OK), 5000);
			while (shadowOf(app).getNextStartedActivity() != null) ;
		}
		// Mode 35 starts nothing and is acked, and the service's mode is left at 32. Mode 48
		// starts a home intent and is acked without the activity's help, while mode 7 only gets
		// the ack.
		assertNull(mode(35));
		car.await(ack(CommandConst.ACK_MIRROR_MODE_OK), 5000);
		assertEquals(32, service.mMirrorMode);
		assertTrue(mode(48).hasCategory(Intent.CATEGORY_HOME));
		car.await(ack(CommandConst.ACK_MIRROR_MODE_OK), 5000);
		assertNull(mode(7));
		car.await(ack(CommandConst.ACK_MIRROR_MODE_OK), 5000);

		// With a default navigation app, mode 16 launches that package. Its ack is held until 300
		// ms of looper time have passed.
		MyApplication.defaultNavigationPackage = launchable("com.example.navi", "Navi");
		assertEquals("com.example.navi", mode(16).getComponent().getPackageName());
		car.settle(50);
		assertTrue(car.packets(ack(CommandConst.ACK_MIRROR_MODE_OK)).isEmpty());
		idle(300);
		car.await(ack(CommandConst.ACK_MIRROR_MODE_OK), 5000);
	}

	@Test
	public void appTrayAnswersWithItsFilledSlotsAndStartsOnlyItsApps() throws Exception {
		linkUp();
		// Filling slots 3 and 9 yields num 2 and the apps in slot order, both when the tray is
		// pushed and when the car asks for it.
		MyApplication.addedPackages.set(3, launchable("com.example.music", "Music"));
		MyApplication.addedPackages.set(9, launchable("com.example.news", "News"));
		car.clear();
		MainActivity.updateAddedAppTray();
		String news = "{\"name\":\"News\",\"package\":\"com.example.news\"}";
		String both = "{\"num\":2,\"app\":[{\"name\":\"Music\",\"package\":\"com.example.music\"}," + news + "]}";
		assertEquals(both, car.await(ack(CommandConst.ACK_GET_APP_TRAY), 5000).get(0));
		car.clear();
		car.getAppTray();
		assertEquals(both, car.await(ack(CommandConst.ACK_GET_APP_TRAY), 5000).get(0));

		// Emptying slot 3 leaves num 1 with the news app only.
		MyApplication.addedPackages.set(3, null);
		car.clear();
		MainActivity.updateAddedAppTray();
		assertEquals("{\"num\":1,\"app\":[" + news + "]}", car.await(ack(CommandConst.ACK_GET_APP_TRAY), 5000).get(0));

		car.startApp("com.example.news");
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("com.example.news", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		// an installed app no longer in the tray: nothing starts (the tray answer after it shows it was handled)
		car.clear();
		car.startApp("com.example.music");
		car.getAppTray();
		car.await(ack(CommandConst.ACK_GET_APP_TRAY), 5000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void carGpsBecomesMockLocationsAndPhoneGpsGoesToTheCar() throws Exception {
		linkUp();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		car.gps(25.5, 121.25, 30.0);
		// A car GPS fix appears on the test page and as the GPS provider's last location. The
		// network provider gets nothing until wifiGpsSend is turned on.
		until(() -> main.get().mTestFragment.mTvGpsInfo.getText().toString().equals("gps:25.5,121.25,30.0"));
		Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		assertEquals(Arrays.asList(25.5, 121.25, 30.0), Arrays.asList(l.getLatitude(), l.getLongitude(), l.getAltitude()));
		assertNull(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

		MainActivity.mUsbService.wifiGpsSend(true);
		car.gps2(24.0, 120.5, 10.0, 12.5f, 90f, 3f);
		until(() -> lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
		// With wifiGpsSend on, a GPS2 fix reaches both providers, including speed, bearing and
		// accuracy.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			l = lm.getLastKnownLocation(provider);
			assertEquals(Arrays.asList(24.0, 120.5, 10.0, 12.5f, 90f, 3f), Arrays.<Object>asList(l.getLatitude(),
					l.getLongitude(), l.getAltitude(), l.getSpeed(), l.getBearing(), l.getAccuracy()));
		}

		MainActivity.mUsbService.sendGpsByPhone(true);
		// Turning phone GPS on sends the car a command carrying true. A simulated phone location
		// then reaches the car as a GPS2 packet with all six fields.
		assertEquals(Boolean.TRUE, car.await(cmd(CommandConst.CMD_SEND_GPS_BY_PHONE), 5000).get(0));
		Location own = new Location(LocationManager.GPS_PROVIDER);
		own.setLatitude(23.0);
		own.setLongitude(119.0);
		own.setAltitude(5.0);
		own.setSpeed(8f);
		own.setBearing(45f);
		own.setAccuracy(2f);
		shadowOf(lm).simulateLocation(own);
		assertEquals(Arrays.<Object>asList(23.0, 119.0, 5.0, 8f, 45f, 2f),
				Arrays.asList(car.await(HeadUnit.of(CommandConst.ID_GPS_DATA2), 5000).fields));
	}
}
