/*
 * Robolectric tests that drive the app's car-data entry points (binder methods, navigation, OBD
 * and watch broadcasts) and check which packet the simulated head unit receives. linkUp attaches
 * the head unit, creates the service host, starts MainActivity with the attach intent, and waits
 * for the remote Bluetooth MAC request before taking the binder from MainActivity's static field.
 * expect clears the recorded packets, runs one step, then waits up to 5 s for a packet with the
 * given id and code and compares its fields. The handshake test instead listens for the command
 * broadcasts the OBD UI receiver sends back.
 */
package com.teltario.aoausbconnect;

import static com.teltario.aoausbconnect.CommandConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.teltario.stubs.HeadUnit;
import com.teltario.stubs.ShadowHeadUnitUsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * HUD and car data: binder calls and navigation, OBD and smart-watch broadcasts reach the head unit
 * as packets (as ConnectStream's parser decodes them there); the OBD service handshake.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHeadUnitUsbManager.class)
public class CarDataTest {
	/**
	 * Shared application context; every broadcast and receiver in these tests goes through it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final HeadUnit car = new HeadUnit();
	/**
	 * Set in linkUp from MainActivity.mUsbService once the link is up, so tests call the service
	 * through it.
	 */
	IUsbServiceBinder binder;

	/**
	 * Unlike Runnable, this lets the lambdas passed to expect throw checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	@Before
	public void linkUp() {
		// The attach intent is made before the service and activity exist, because MainActivity is
		// started with it.
		Intent attached = car.attach();
		UsbServiceHost.create(app);
		Robolectric.buildActivity(MainActivity.class, attached).setup();
		// The remote-MAC request marks the connection as established, so every test starts from a
		// linked state.
		car.await(HeadUnit.cmd(CMD_ASK_REMOTE_BT_MAC), 5000);
		binder = MainActivity.mUsbService;
	}

	/** Runs step; the head unit then gets a packet id/code carrying these fields. */
	void expect(Step step, int id, int code, Object... fields) throws Exception {
		// Without clearing, await could match an older packet with the same id and code, as in the
		// turn loop where every step expects ID_HUD_NAVI code 0.
		car.clear();
		step.run();
		// deepToString compares String[] fields by content, and an empty field list gives "[]" on
		// both sides.
		assertEquals(Arrays.deepToString(fields), Arrays.deepToString(car.await(HeadUnit.of(id, code), 5000).fields));
	}

	@Test
	public void binderCallsBecomePackets() throws Exception {
		expect(() -> binder.sendHudNaviData(0x303031, 250, 60, 50, 0x31), ID_HUD_NAVI, 0, 0x303031, 250, 60, 50, 0x31);
		expect(() -> binder.sendHudNaviData2(7, 1200, "Main St/Exit 3"), ID_HUD_NAVI2, 0, 7, 1200, "Main St/Exit 3");
		expect(() -> binder.sendOBDSpeed(88.5f), ID_OBD, OBD_EVENT_SPEED, 88.5f);
		expect(() -> binder.sendOBDEngineRPM(2400f), ID_OBD, OBD_EVENT_ENGINERPM, 2400f);
		expect(() -> binder.sendOBDCoolantTemp(91.25f), ID_OBD, OBD_EVENT_COOLANT_TEMP, 91.25f);
		expect(() -> binder.sendOBDAbsoluteThrottle(17.5f), ID_OBD, OBD_EVENT_ABSOULTE_THROTTLE, 17.5f);
		expect(() -> binder.sendOBDAbsolutePressure(101), ID_OBD, OBD_EVENT_ABSOULTE_PRESSURE, 101);
		expect(() -> binder.sendOBDBatteryVoltage(12.5f), ID_OBD, OBD_EVENT_BATTERY_VOLTAGE, 12.5f);
		// The cast keeps the array as a single field instead of letting varargs spread its two
		// strings.
		expect(() -> binder.sendOBDErrorCodes(new String[] {"P0301", "P0420"}), ID_OBD, OBD_EVENT_ERROR_CODES,
				(Object) new String[] {"P0301", "P0420"});
		expect(() -> binder.setDeviceTime(2024, 5, 17, 13, 45, 30), ID_SETTING, SET_TIME, 2024, 5, 17, 13, 45, 30);
		expect(() -> binder.setDeviceTimeZone("Asia/Taipei"), ID_SETTING, SET_TIME_ZONE, "Asia/Taipei");
		expect(() -> binder.setDeviceLanguage("zh_TW"), ID_SETTING, SET_LANGUAGE, "zh_TW");
		expect(() -> binder.doBeep(BeepType.TYPE_NOTIFY, BeepType.TYPE_NOTIFY_SUB_PlugIn), ID_CMD, CMD_DEVICE_DO_BEEP, 2, 0x10);
		// No fields are listed, so the packet must carry none.
		expect(() -> binder.backDeviceMainPage(), ID_CMD, CMD_DEVICE_BACK_MAINPAGE);
		// The flag is still set right after backDeviceMainPage; HeadUnitCommandTest shows it
		// clears after 1 s.
		assertTrue(binder.isDeviceMainPageSelfClose());
	}

	/**
	 * Sends the navigation broadcast the app's receiver listens for, with turn type, turn distance
	 * and speed as int extras.
	 */
	void osmand(int turnType, int turnDis, int speed) {
		app.sendBroadcast(new Intent("net.osmand.plus.naviinfo").putExtra("turnType", turnType)
				.putExtra("turnDis", turnDis).putExtra("speed", speed));
	}

	@Test
	public void naviBroadcastsBecomeHudPackets() throws Exception {
		// OsmAnd turn type -> HudNaviConst direction (2 left, 3 up-left, 4 U-left, 5 right, 6 up-right,
		// 7 U-right, others straight); no speed limit, camera indicator off (0x30)
		int[][] turns = {{2, 0x303031}, {3, 0x303033}, {4, 0x303035}, {5, 0x303032}, {6, 0x303034}, {7, 0x303036},
				{1, 0x303037}, {10, 0x303037}};
		// Each turn type is sent with distance 300 and speed 45, so only the direction field
		// changes between steps.
		for (int[] t : turns)
			expect(() -> osmand(t[0], 300, 45), ID_HUD_NAVI, 0, t[1], 300, 45, 0, 0x30);
		// type 0 clears direction and distance; speed 0 clears the speed (all 0x232323)
		expect(() -> osmand(0, 300, 0), ID_HUD_NAVI, 0, 0x232323, 0x232323, 0x232323, 0, 0x30);
		// The receiver's own static sender builds the intent, so its action and extra keys need
		// not be repeated here.
		expect(() -> GoogleMapNaviInfoReceiver.sendGoogleMapNaviInfo(app, 12, 800, "Exit 3"), ID_HUD_NAVI2, 0, 12, 800, "Exit 3");
		// the action with no extras reads as 0, 0 and no road
		expect(() -> app.sendBroadcast(new Intent(GoogleMapNaviInfoReceiver.SendGoogleMapNaviInfoDataAction)), ID_HUD_NAVI2, 0, 0, 0, null);
	}

	@Test
	public void obdAndWatchBroadcastsBecomePackets() throws Exception {
		expect(() -> OBDBroadcastReceiver.sendOBDAllData(app, 72.5f, 2100f, 88f, 13.75f), ID_OBD, OBD_EVENT_ALL,
				72.5f, 2100f, 88f, 13.75f);
		expect(() -> OBDBroadcastReceiver.sendOBDErrorCodes(app, new String[] {"P0171", "C1234"}), ID_OBD,
				OBD_EVENT_ERROR_CODES, (Object) new String[] {"P0171", "C1234"});
		expect(() -> SmartWatchInfoReceiver.sendFatigueInfo(app, 3, 10), ID_SMART_WATCH, SRW_EVENT_FATIGUE, 3, 10);
	}

	@Test
	public void obdServiceHandshake() {
		// Collects only the command numbers, in the order they are broadcast.
		final List<Integer> cmds = new ArrayList<Integer>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Only command-type data is kept; a missing type reads as 0 and is skipped.
				if (intent.getIntExtra(OBDServiceUIBroadcastReceiver.DATA_TYPE, 0) == OBDServiceUIBroadcastReceiver.DATA_TYPE_CMD)
					cmds.add(intent.getIntExtra(OBDServiceUIBroadcastReceiver.CMD_TYPE, 0));
			}
		}, new IntentFilter(OBDServiceUIBroadcastReceiver.OBDDataToServerAction));
		// service started -> start BT connect (17); connected -> start getting data (33); others: nothing
		for (int state : new int[] {1, 2, 3})
			OBDServiceUIBroadcastReceiver.sendUISate(app, state);
		// Broadcasts are delivered on the main looper, so it has to run before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The order matters: 17 must come from state 1 and 33 from state 2, and state 3 adds
		// nothing.
		assertEquals(Arrays.asList(17, 33), cmds);
	}
}
