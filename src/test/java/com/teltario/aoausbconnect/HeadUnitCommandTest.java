/*
 * Tests how head-unit commands are handled through UsbService and MainActivity: the Bluetooth
 * handshake, notification screens, returning to the main page, the keyboard check and analytics
 * hits. Two shadows record side effects Robolectric does not keep: A2DP connects and disconnects,
 * and input-method pickers shown. linkUp resets those records, attaches the head unit, starts the
 * activity and waits for the remote-MAC request. until and started poll with car.settle(10)
 * against a 5 s deadline, so commands the service handles asynchronously have time to take effect.
 */
package com.teltario.aoausbconnect;

import static com.teltario.aoausbconnect.CommandConst.CMD_ASK_REMOTE_BT_MAC;
import static com.teltario.aoausbconnect.CommandConst.CMD_BT_CONNECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.Tracker;
import com.teltario.f2carmode.CarModeActivity;
import com.teltario.f2carmode.MyApplication;
import com.teltario.f2carmode.NotificationFragment;
import com.teltario.f2carmode.R;
import com.teltario.stubs.HeadUnit;
import com.teltario.stubs.ShadowHeadUnitUsbManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Head-unit commands through UsbService and MainActivity: Bluetooth (remote-MAC ack, BT connect),
 * notifications, back to main page, check keyboard, Google Analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHeadUnitUsbManager.class, HeadUnitCommandTest.A2dpShadow.class, HeadUnitCommandTest.PickerShadow.class})
public class HeadUnitCommandTest {

	/** Keeps the A2DP (dis)connects UsbService calls by reflection. */
	@Implements(BluetoothA2dp.class)
	public static class A2dpShadow extends ShadowBluetoothA2dp {
		/**
		 * Static because Robolectric creates the shadow instances; linkUp clears it so each test
		 * sees only its own calls.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected boolean connect(BluetoothDevice device) {
			calls.add("connect " + device.getAddress());
			// Reports success, so the caller goes on as if the link changed.
			return true;
		}

		@Implementation
		protected boolean disconnect(BluetoothDevice device) {
			calls.add("disconnect " + device.getAddress());
			return true;
		}
	}

	/** Counts input-method pickers shown (Robolectric's shadow keeps no record). */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static count of pickers shown, reset to zero in linkUp.
		 */
		static int shown;

		@Implementation
		protected void showInputMethodPicker() {
			shown++;
		}
	}

	// The phone's own address, the head unit's device, and an unrelated device that should be
	// dropped or left alone.
	static final String PHONE = "AA:BB:CC:DD:EE:01", CAR = "11:22:33:44:55:66", OTHER = "77:88:99:AA:BB:CC";
	final Application app = RuntimeEnvironment.getApplication();
	final HeadUnit car = new HeadUnit();
	BluetoothAdapter adapter;
	MainActivity activity;

	@Before
	public void linkUp() {
		A2dpShadow.calls.clear();
		PickerShadow.shown = 0;
		// Taken before the link comes up so tests can set profile proxies on the same adapter the
		// service uses.
		adapter = BluetoothAdapter.getDefaultAdapter();
		Intent attached = car.attach();
		UsbServiceHost.create(app);
		activity = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
		car.await(HeadUnit.cmd(CMD_ASK_REMOTE_BT_MAC), 5000);
	}

	void until(BooleanSupplier done) {
		// Uses wall-clock time; each round lets the head unit and the loopers run for 10 ms before
		// checking again.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			car.settle(10);
		}
	}

	/** The next activity started of this class (others are passed over). */
	Intent started(Class<?> cls) {
		// A null intent means nothing has started yet, so it waits; intents for other classes are
		// consumed and skipped.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i == null) {
				assertTrue("no " + cls.getSimpleName() + " started", System.currentTimeMillis() < end);
				car.settle(10);
			} else if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
	}

	@Test
	public void remoteMacAckSendsPhoneMac() {
		// The phone's own address is read from this secure setting and sent back as the command
		// field.
		Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", PHONE);
		BluetoothDevice carDevice = adapter.getRemoteDevice(CAR), other = adapter.getRemoteDevice(OTHER);
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		// Both devices start connected on headset and A2DP, so the test can see which one is
		// dropped.
		for (BluetoothDevice d : new BluetoothDevice[] {carDevice, other}) {
			shadowOf(headset).addConnectedDevice(d);
			shadowOf(a2dp).addDevice(d, BluetoothProfile.STATE_CONNECTED);
		}
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		// This flag leaves Bluetooth to the head unit; only then is the phone's MAC sent.
		MyApplication.mbConnectBTByHu = true;
		car.ackRemoteBtMac(CAR);
		// The connect command's first field is the phone's own address.
		assertEquals(PHONE, car.await(HeadUnit.cmd(CMD_BT_CONNECT), 5000).get(0));
		// the phone keeps only the head unit's link
		assertEquals(Arrays.asList(carDevice), headset.getConnectedDevices());
		// Only the unrelated device is disconnected on A2DP; the head unit's link stays.
		assertEquals(Arrays.asList("disconnect " + OTHER), A2dpShadow.calls);

		// Bluetooth not left to the head unit: no MAC sent, nothing dropped
		MyApplication.mbConnectBTByHu = false;
		shadowOf(headset).addConnectedDevice(other);
		car.ackRemoteBtMac(CAR);
		car.settle(500);
		// Still just the one packet sent in the first half.
		assertEquals(1, car.packets(HeadUnit.cmd(CMD_BT_CONNECT)).size());
		// Both headset devices remain and no new A2DP call was made.
		assertEquals(2, headset.getConnectedDevices().size());
		assertEquals(1, A2dpShadow.calls.size());
	}

	@Test
	public void btConnectBondsOrConnects() {
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
		final BluetoothDevice carDevice = adapter.getRemoteDevice(CAR), other = adapter.getRemoteDevice(OTHER);
		// Makes createBond succeed, so until can wait for the bonded state.
		shadowOf(carDevice).setCreatedBond(true);
		car.btConnect(CAR);
		until(() -> carDevice.getBondState() == BluetoothDevice.BOND_BONDED);
		// Nothing is connected while the device is only being bonded.
		assertTrue(A2dpShadow.calls.isEmpty());
		// pairing confirmed for the named device only
		for (BluetoothDevice d : new BluetoothDevice[] {other, carDevice})
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
		// No confirmation is set for the other device, and TRUE is set for the named one.
		assertNull(shadowOf(other).getPairingConfirmation());
		assertEquals(Boolean.TRUE, shadowOf(carDevice).getPairingConfirmation());
		// once bonded it is connected, once
		for (int i = 0; i < 2; i++)
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, carDevice)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
					.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
		// Two identical BONDING to BONDED broadcasts must lead to a single connect.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("connect " + CAR), A2dpShadow.calls);

		// a bonded device is connected at once
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		// An already bonded device skips pairing; until waits for the second recorded call.
		car.btConnect(OTHER);
		until(() -> A2dpShadow.calls.size() == 2);
		assertEquals("connect " + OTHER, A2dpShadow.calls.get(1));
	}

	@Test
	public void notificationCommandsOpenNotificationScreen() {
		// Read-all opens CarModeActivity in notification mode; started skips any other activities.
		car.readAllNotifications();
		assertEquals("notification", started(CarModeActivity.class).getStringExtra("mode"));
		car.readNotification();
		Intent readNew = started(CarModeActivity.class);
		assertEquals("notification", readNew.getStringExtra("mode"));
		// Building the started screen shows which fragment notification mode puts in mode_content.
		CarModeActivity screen = Robolectric.buildActivity(CarModeActivity.class, readNew).setup().get();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.mode_content) instanceof NotificationFragment);
	}

	@Test
	public void phoneBackMainPageShowsMainPage() throws Exception {
		// Switching to the test page first makes the return to the main page observable.
		shadowOf(activity).clickMenuItem(MainActivity.MENU_TEST_PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.mTestFragment, activity.getSupportFragmentManager().findFragmentById(R.id.container));
		car.phoneBackMainPage();
		// The command restarts MainActivity with MirrorMode 2, which puts the main fragment back.
		assertEquals(2, started(MainActivity.class).getIntExtra("MirrorMode", -1));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.mMainFragment, activity.getSupportFragmentManager().findFragmentById(R.id.container));
		// the head unit's main page counts as closed by the phone for 1 s
		assertTrue(MainActivity.mUsbService.isDeviceMainPageSelfClose());
		// After 1000 ms of main-looper time the self-close flag has cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(MainActivity.mUsbService.isDeviceMainPageSelfClose());
	}

	@Test
	public void checkKeyboardShowsPickerWithHardwareKeyboard() {
		car.checkKeyboard();
		car.settle(500);
		// Without a hardware keyboard the command shows no picker within 500 ms.
		assertEquals(0, PickerShadow.shown);
		Resources res = app.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		// HARDKEYBOARDHIDDEN_NO means a hardware keyboard is present, which makes the same command
		// show the picker.
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		res.updateConfiguration(config, res.getDisplayMetrics());
		car.checkKeyboard();
		until(() -> PickerShadow.shown == 1);
	}

	@Test
	public void gaPacketsReachTracker() {
		Tracker tracker = ((MyApplication) app).getDefaultTracker();
		// Counts hits already recorded so only the two sent here are checked.
		int before = tracker.getHits().size();
		car.gaScreenName("CarHome");
		car.gaEvent("Navi", "Start");
		until(() -> tracker.getHits().size() == before + 2);
		// TreeMap sorts the keys so the strings compare stably; the event hit also carries the
		// screen name set by the earlier packet.
		assertEquals("{&cd=CarHome, &t=screenview}", new TreeMap<String, String>(tracker.getHits().get(before)).toString());
		assertEquals("{&cd=CarHome, &ea=Start, &ec=Navi, &t=event}", new TreeMap<String, String>(tracker.getHits().get(before + 1)).toString());
	}
}
