/*
 * Tests USBConnect's packet format in both directions. Bytes from each send-builder are fed to
 * parse_packet, one packet alone and then all in one read, and must reach the matching
 * IUSBAoaCallback. Packets split at any byte, or preceded by junk, must still arrive whole. The
 * send methods are tested against a real accessory stream: a shadow UsbManager hands USBConnect
 * the descriptor of a loopback socket, and the test reads the car end. The Car subclass of
 * ConnectStream decodes what the phone wrote. Callbacks land as strings on one shared queue, read
 * with drain when parsing is synchronous and with next when a reader thread delivers them.
 */
package com.teltario.aoausbconnect;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.channels.SocketChannel;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * USBConnect as UsbService uses it: car packets through parse_packet to IUSBAoaCallback, and the
 * send methods writing to the accessory stream that openUsbDevice opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBConnectTest.CarLinkShadow.class)
public class USBConnectTest {

	/** openAccessory hands out the phone end of a local socket; the test holds the car end. */
	@Implements(UsbManager.class)
	public static class CarLinkShadow extends ShadowUsbManager {
		/**
		 * Static because Robolectric makes the shadow instance; the test sets it before
		 * openUsbDevice. Every openAccessory call returns it whatever accessory is passed, so the
		 * model check seen later is USBConnect's own.
		 */
		static ParcelFileDescriptor link;

		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			return link;
		}
	}

	/**
	 * Shared by every Rec, so packets parsed on the test thread and packets from USBConnect's
	 * reader thread both land here.
	 */
	final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

	static String s(Object... a) {
		// deepToString prints nested arrays by content, so expected and recorded strings built
		// through this helper compare by value.
		return Arrays.deepToString(a);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	USBConnect usb() {
		// A fresh USBConnect per call, so no partial packet or buffer state carries from one check
		// to the next.
		USBConnect u = new USBConnect(RuntimeEnvironment.getApplication());
		u.setUSBCallback(new Rec());
		return u;
	}

	List<String> drain() {
		// Takes whatever is queued without waiting, so an assertion on it also fails on extra
		// callbacks.
		List<String> l = new ArrayList<String>();
		got.drainTo(l);
		return l;
	}

	String next() throws InterruptedException {
		String v = got.poll(5, TimeUnit.SECONDS);
		assertNotNull("callback expected", v);
		return v;
	}

	@Test
	public void eachCarPacketReachesItsCallbackAloneAndAllInOneRead() {
		USBConnect b = usb();
		MyTouchEvent t = new MyTouchEvent();
		t.mId = 1; t.mX = 300; t.mY = 200; t.mAction = CommandConst.TS_ACTION_DOWN;
		// One touch event makes a 32-byte packet. The callback is expected to get the 24 bytes
		// after the 8-byte header, with length 24.
		byte[] touch = b.getSendCmdTouchByte(true, Collections.singletonList(t));
		// The key packet carries 8 bytes after its 8-byte header, so the raw-data callback gets
		// bytes 8 to 16 and length 8.
		byte[] key = b.getSendCmdTKeyByte(0, 4);
		// Pairs each builder's bytes with the one callback string they should produce, or null
		// where nothing should come. The builder instance b only makes bytes; parsing happens on
		// fresh instances.
		Object[][] rows = {
				{b.getSendStartMirrorByte(), s("CmdStartMirror")},
				{b.getSendStopMirrorByte(), s("CmdStopMirror")},
				{b.getSendCmdSetMirrorModeByte(CommandConst.MIRROR_MODE_NAV_NOTIFICATION), s("CmdSetMirrorMode", 0x11)},
				{b.getSendCmdStartAsusAppByte(), s("CmdStartAsusApp")},
				{b.getSendCmdGetAppTrayByte(), s("CmdGetAppTray")},
				{b.getSendCmdStartAppByte("com.example.nav"), s("CmdStartApp", "com.example.nav")},
				{b.getSendCmdPhoneReadNotificationByte(), s("CmdPhoneReadNotification")},
				{b.getSendCmdPhoneReadAllNotificationsByte(), s("CmdPhoneReadAllNotifications")},
				{b.getSendCmdGetMTouchInfoByte(), s("CmdGetMTouchInfo")},
				{b.getSendCmdPhoneCheckKeyboardByte(), s("CmdCheckKeyboard")},
				{b.getSendCmdSendStartImageByte(), s("CmdStartSendImage")},
				{b.getSendCmdSendStopImageByte(), s("CmdStopSendImage")},
				{b.getSendConnectBtByte("00:11:22:33:44:55"), s("CmdBTConnect", "00:11:22:33:44:55")},
				{b.getSendCmdPhoneBackMainPageByte(), s("CmdPhoneBackMainPage")},
				{b.getSendCmdAskUsbConnectByte(), s("OpenOk")},
				{b.getSendAckUsbConnectByte(), s("ConnectOk")},
				{b.getSendAckAskRemoteBTMacByte("AA:BB:CC:DD:EE:FF"), s("GetAckAskRemoteBtMac", "AA:BB:CC:DD:EE:FF")},
				{touch, s("GetMTouchRawData", Arrays.copyOfRange(touch, 8, touch.length), 24)},
				{key, s("GetTKeyRawData", Arrays.copyOfRange(key, 8, 16), 8)},
				{b.getSendTouchCommandByte(CommandConst.TCMD_RESET_ALL_TOUCH), s("GetTouchCmdData", 1)},
				{b.getSendGPSDataByte(25.5, 121.25, 30.0), s("GetGPSData", 25.5, 121.25, 30.0)},
				{b.getSendGPSData2Byte(25.5, 121.25, 30.0, 12.5f, 90f, 3f), s("GetGPSData2", 25.5, 121.25, 30.0, 12.5f, 90f, 3f)},
				{b.getSendGoogleGAScreenNameByte("Main"), s("GetGoogleGAScreenName", "Main")},
				{b.getSendGoogleGAEventByte("nav", "start"), s("GetGoogleGAEvent", "nav", "start")},
				// acks other than 81 and information packets are dropped
				{b.getSendAcKMirrorModeOkByte(), null},
				{b.getSendInfoAppUpdateByte(), null}};
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		List<String> allWant = new ArrayList<String>();
		for (Object[] r : rows) {
			byte[] p = (byte[]) r[0];
			// Each row is parsed alone first, then appended to one buffer. The final single parse
			// of that buffer must give the same callbacks in the same order.
			usb().parse_packet(p, p.length);
			List<String> want = r[1] == null ? Collections.<String>emptyList() : Collections.singletonList((String) r[1]);
			assertEquals(want, drain());
			all.write(p, 0, p.length);
			allWant.addAll(want);
		}
		usb().parse_packet(all.toByteArray(), all.size());
		assertEquals(allWant, drain());
	}

	@Test
	public void packetsSplitAcrossReadsOrSharingOneArriveWhole() {
		USBConnect b = usb();
		byte[] a = b.getSendCmdStartAppByte("com.example.nav");
		// A start-app packet followed by a GPS2 packet, so a split can fall inside either one.
		byte[] ag = cat(a, b.getSendGPSData2Byte(25.5, 121.25, 30.0, 12.5f, 90f, 3f));
		List<String> want = Arrays.asList(s("CmdStartApp", "com.example.nav"),
				s("GetGPSData2", 25.5, 121.25, 30.0, 12.5f, 90f, 3f));
		for (int k = 1; k < ag.length; k++) {
			USBConnect u = usb();
			// The start-app callback is due after the first read only when the first k bytes hold
			// all of it. For example, k equal to a.length gives 1 and delivers it at once, while k
			// equal to a.length - 1 gives 0, and both callbacks come after the second read. The
			// GPS2 packet never completes in the first read because k stays below ag.length.
			int first = k >= a.length ? 1 : 0;
			u.parse_packet(Arrays.copyOfRange(ag, 0, k), k);
			assertEquals("split at " + k, want.subList(0, first), drain());
			u.parse_packet(Arrays.copyOfRange(ag, k, ag.length), ag.length - k);
			assertEquals("split at " + k, want.subList(first, 2), drain());
		}
	}

	@Test
	public void junkBeforeAHeaderIsSkippedToTheNextMarker() {
		for (int junk = 1; junk <= 12; junk++) {
			USBConnect u = usb();
			byte[] bad = new byte[junk];
			// Filler bytes placed before a valid packet. The test expects the parser to skip from
			// 1 to 12 of them and find the header behind.
			Arrays.fill(bad, (byte) 0x55);
			byte[] first = cat(bad, u.getSendAckUsbConnectByte());
			byte[] second = u.getSendCmdSetMirrorModeByte(CommandConst.MIRROR_MODE_APPS);
			u.parse_packet(first, first.length);
			// The next packet comes in a separate read and must still parse, so skipping the junk
			// leaves no stray bytes buffered.
			u.parse_packet(second, second.length);
			assertEquals("junk " + junk, Arrays.asList(s("ConnectOk"), s("CmdSetMirrorMode", 0x20)), drain());
		}
	}

	@Test
	public void bufferReadToItsEndStartsAgainAtTheNextWrite() {
		// A 16-byte buffer is filled with 8 bytes and read to the end. A later 3-byte write must
		// then show 3 remaining, and transferring those 3 must leave length 0.
		MyMemoryBuffer m = new MyMemoryBuffer(16);
		m.write(new byte[8], 8);
		m.setReadIndex(8);
		m.transferRemain();
		m.write(new byte[] {1, 2, 3}, 3);
		assertEquals(3, m.remain());
		m.transfer(3);
		assertEquals(0, m.getLength());
	}

	interface Send {
		/**
		 * One send call, returning whether USBConnect reported success.
		 */
		boolean send(USBConnect u);
	}

	/**
	 * sends and wants are parallel lists: index i holds a send and the single string the car
	 * should decode from it.
	 */
	final List<Send> sends = new ArrayList<Send>();
	final List<String> wants = new ArrayList<String>();

	void row(Send f, Object... want) {
		sends.add(f);
		// The expected string uses Car's short names and field order, not Rec's.
		wants.add(s(want));
	}

	@Test
	public void sendsWriteWhatTheCarParsesBackAndNeedAnOpenStream() throws Exception {
		final byte[] img = {1, 2, 3};
		final Rect r = new Rect(10, 20, 30, 40);
		final String[] codes = {"P0101", "P0300"};
		row(u -> u.sendAcKMirror(0x10, 1280, 720, 1, 2), "AckMirrorOk", 0x10, 1280, 720, 1, 2);
		row(u -> u.sendAckMirrorModeOk(), "AckMirrorModeOk");
		row(u -> u.sendCmdUsbConnect(), "Command", CommandConst.CMD_STATE_USB_CONNECT);
		row(u -> u.sendCmdStartGPS(), "Command", CommandConst.CMD_START_GPS);
		row(u -> u.sendCmdStopGPS(), "Command", CommandConst.CMD_STOP_GPS);
		row(u -> u.sendCmdDeviceBackMainPage(), "Command", CommandConst.CMD_DEVICE_BACK_MAINPAGE);
		row(u -> u.sendCmdCheckADB(), "Command", CommandConst.CMD_CHECK_ADB);
		row(u -> u.sendAskConnectBt(), "Command", CommandConst.CMD_ASK_BT_CONNECT);
		row(u -> u.sendAskRemoteBtMac(), "Command", CommandConst.CMD_ASK_REMOTE_BT_MAC);
		row(u -> u.sendCmdDeviceDoBeep(2, 300), "Beep", 2, 300);
		row(u -> u.SendCmdSendGpsByPhone(true), "GpsByPhone", true);
		row(u -> u.SendCmdSendGpsByPhone(false), "GpsByPhone", false);
		row(u -> u.sendConnectBt("00:11:22:33:44:55"), "BTConnect", "00:11:22:33:44:55");
		row(u -> u.sendHudNaviData(1, 2, 3, 4, 500), "Hud", 1, 2, 3, 4, 500);
		row(u -> u.sendHudNaviData2(7, 8, "1.2 km"), "Hud2", 7, 8, "1.2 km");
		row(u -> u.sendBMP(img, 640, 480), "Bmp", 640, 480, img);
		row(u -> u.sendJpeg(img, 800, 600), "Jpeg", 800, 600, img);
		row(u -> u.sendH264(img, 0), "H264", img);
		row(u -> u.sendAckAppTrayData("[\"a.b\"]"), "AppTray", "[\"a.b\"]");
		row(u -> u.sendAckAppTrayBMP("a.b", img), "AppBmp", "a.b", img);
		row(u -> u.sendInfoAppUpdate(), "Info", CommandConst.INFO_APP_UPDATE);
		row(u -> u.sendInfoGoogleMapNotification("{\"t\":\"left\"}"), "MapNote", "{\"t\":\"left\"}");
		row(u -> u.sendInfoPhoneUnReadNotification(5), "Unread", 5);
		row(u -> u.sendAckMTouchInfo(1, 2, 10, r, 0), "MTouchInfo", 1, 2, 10, r, 0);
		row(u -> u.sendTestGps(true, false, 25.5, 121.25), "TestGps", true, false, 25.5, 121.25);
		row(u -> u.sendTestMTouch(true), "TestMTouch", true);
		row(u -> u.sendTestShowFps(false), "TestFps", false);
		row(u -> u.sendGPSData(25.5, 121.25, 30.0), "Gps", 25.5, 121.25, 30.0);
		row(u -> u.sendGPSData2(25.5, 121.25, 30.0, 12.5f, 90f, 3f), "Gps2", 25.5, 121.25, 30.0, 12.5f, 90f, 3f);
		row(u -> u.sendOBDAllData(60f, 2500f, 90f, 14.5f), "ObdAll", 60f, 2500f, 90f, 14.5f);
		row(u -> u.sendOBDSpeed(60f), "ObdSpeed", 60f);
		row(u -> u.sendOBDEngineRPM(2500f), "ObdRpm", 2500f);
		row(u -> u.sendOBDCoolantTemp(90f), "ObdCoolant", 90f);
		row(u -> u.sendOBDAbsoluteThrottle(30f), "ObdThrottle", 30f);
		row(u -> u.sendOBDAbsolutePressure(101), "ObdPressure", 101);
		row(u -> u.sendOBDErrorCodes(codes), "ObdErrors", codes);
		row(u -> u.sendOBDBatteryVoltage(14.5f), "ObdVoltage", 14.5f);
		row(u -> u.sendSettingSetLanguage("zh_TW"), "Lang", "zh_TW");
		row(u -> u.sendSettingSetTime(2024, 5, 6, 7, 8, 9), "Time", 2024, 5, 6, 7, 8, 9);
		row(u -> u.sendSettingSetDVRGPS("192.168.1.1", "8080"), "DvrGps", "192.168.1.1", "8080");
		row(u -> u.sendSettingSetTimeZone("Asia/Taipei"), "TimeZone", "Asia/Taipei");
		row(u -> u.sendSmartWatchFatigue(72, 1), "Watch", 72, 1);

		USBConnect usb = usb();
		// Before openUsbDevice no stream is open, so every send must return false.
		for (Send f : sends) assertFalse(f.send(usb));

		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The phone end is a SocketChannel so its private fd field can be read by reflection. That
		// descriptor is wrapped in the ParcelFileDescriptor the shadow returns, so USBConnect
		// reads and writes this socket.
		SocketChannel phone = SocketChannel.open(server.getLocalSocketAddress());
		Socket car = server.accept();
		try {
			car.setSoTimeout(5000);
			Field fd = phone.getClass().getDeclaredField("fd");
			fd.setAccessible(true);
			CarLinkShadow.link = new ParcelFileDescriptor((FileDescriptor) fd.get(phone));
			ShadowUsbManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
			manager.setAttachedUsbAccessory(new UsbAccessory("maker", "other", "d", "1", "u", "1"));
			// An accessory whose model does not match gives 0 and opens nothing; the matching
			// model gives 1 and is followed by the OpenOk callback.
			assertEquals(0, usb.openUsbDevice());
			manager.setAttachedUsbAccessory(new UsbAccessory("maker", "F2Mirror carmax", "d", "1", "u", "1"));
			assertEquals(1, usb.openUsbDevice());
			assertEquals(s("OpenOk"), next());

			// frames wait for the car's start-image command; the reader thread delivers both packets
			assertFalse(usb.sendBMP(img, 1, 1));
			OutputStream toPhone = car.getOutputStream();
			// Both commands go in one write; the reader thread must split them and call back in
			// order.
			toPhone.write(cat(usb.getSendCmdSendStartImageByte(), usb.getSendStartMirrorByte()));
			assertEquals(s("CmdStartSendImage"), next());
			assertEquals(s("CmdStartMirror"), next());

			Car head = new Car();
			InputStream fromPhone = car.getInputStream();
			byte[] buf = new byte[4096];
			for (int i = 0; i < sends.size(); i++) {
				assertTrue(wants.get(i), sends.get(i).send(usb));
				// Reads until Car has decoded something, since one packet may span several reads.
				// The exact-list check below fails if a send produced more than one packet.
				while (head.got.isEmpty()) {
					int n = fromPhone.read(buf);
					assertTrue(n > 0);
					head.parse_packet(buf, n);
				}
				assertEquals(Collections.singletonList(wants.get(i)), head.got);
				head.got.clear();
			}

			toPhone.write(usb.getSendCmdSendStopImageByte());
			assertEquals(s("CmdStopSendImage"), next());
			// After the stop-image command, frames are refused again.
			assertFalse(usb.sendBMP(img, 1, 1));

			usb.closeUsbDevice();
			// Closing the device makes the stream unwritable, and every send fails again.
			assertFalse(usb.canBeWrite());
			for (Send f : sends) assertFalse(f.send(usb));
		} finally {
			// Closes the device on the failure path too; on success it runs a second time after
			// the explicit close.
			usb.closeUsbDevice();
			car.close();
			server.close();
		}
	}

	/** UsbService's side: records each callback with its fields. */
	class Rec implements USBConnect.IUSBAoaCallback {
		public void UsbOpenOk() { got.add(s("OpenOk")); }
		public void UsbConnectOk() { got.add(s("ConnectOk")); }
		public void UsbIOError(int where) { got.add(s("IOError", where)); }
		public void UsbCmdStartMirror() { got.add(s("CmdStartMirror")); }
		public void UsbCmdStopMirror() { got.add(s("CmdStopMirror")); }
		public void UsbCmdSetMirrorMode(int mode) { got.add(s("CmdSetMirrorMode", mode)); }
		public void UsbCmdStartAsusApp() { got.add(s("CmdStartAsusApp")); }
		public void UsbCmdGetAppTray() { got.add(s("CmdGetAppTray")); }
		public void UsbCmdGetAppBmp(String pkName) { got.add(s("CmdGetAppBmp", pkName)); }
		public void UsbCmdStartApp(String pkName) { got.add(s("CmdStartApp", pkName)); }
		public void UsbCmdPhoneReadNotification() { got.add(s("CmdPhoneReadNotification")); }
		public void UsbCmdPhoneReadAllNotifications() { got.add(s("CmdPhoneReadAllNotifications")); }
		public void UsbCmdGetMTouchInfo() { got.add(s("CmdGetMTouchInfo")); }
		public void UsbCmdCheckKeyboard() { got.add(s("CmdCheckKeyboard")); }
		public void UsbCmdStartSendImage() { got.add(s("CmdStartSendImage")); }
		public void UsbCmdStopSendImage() { got.add(s("CmdStopSendImage")); }
		public void UsbCmdBTConnect(String mac) { got.add(s("CmdBTConnect", mac)); }
		public void UsbCmdPhoneBackMainPage() { got.add(s("CmdPhoneBackMainPage")); }
		public void UsbGetMTouchRawData(byte[] data, int len) { got.add(s("GetMTouchRawData", data, len)); }
		public void UsbGetTKeyRawData(byte[] data, int len) { got.add(s("GetTKeyRawData", data, len)); }
		public void UsbGetTouchCmdData(int key) { got.add(s("GetTouchCmdData", key)); }
		public void UsbGetGPSNmeaData(String nmea) { got.add(s("GetGPSNmeaData", nmea)); }
		public void UsbGetGPSData(double la, double lo, double al) { got.add(s("GetGPSData", la, lo, al)); }
		public void UsbGetGPSData2(double la, double lo, double al, float sp, float be, float ac) {
			got.add(s("GetGPSData2", la, lo, al, sp, be, ac));
		}
		public void UsbGetGoogleGAScreenName(String name) { got.add(s("GetGoogleGAScreenName", name)); }
		public void UsbGetGoogleGAEvent(String c, String a) { got.add(s("GetGoogleGAEvent", c, a)); }
		public void UsbGetAckAskRemoteBtMac(String mac) { got.add(s("GetAckAskRemoteBtMac", mac)); }
	}

	/** The head unit's side: what each packet from the phone decodes to. */
	static class Car extends ConnectStream {
		final List<String> got = new ArrayList<String>();
		Car() { super(4096); }
		void r(Object... a) { got.add(s(a)); }
		void getBmpData(int w, int h, byte[] b, int o, int n) { r("Bmp", w, h, Arrays.copyOfRange(b, o, o + n)); }
		void getJpegData(int w, int h, byte[] b, int o, int n) { r("Jpeg", w, h, Arrays.copyOfRange(b, o, o + n)); }
		void getH264Data(byte[] b, int n) { r("H264", Arrays.copyOf(b, n)); }
		void getInfo(int c) { r("Info", c); }
		void getPhoneUnReadNotification(int c) { r("Unread", c); }
		void getInfoGoogleMapNotification(String j) { r("MapNote", j); }
		void getCommand(int c) { r("Command", c); }
		void getCommandDeviceDoBeep(int n, int t) { r("Beep", n, t); }
		void getCommandSendGpsByPhone(boolean e) { r("GpsByPhone", e); }
		void getCommandSendImage(int c) { r("SendImage", c); }
		void getCommandStartApp(String p) { r("StartApp", p); }
		void getCommandBTConnect(String m) { r("BTConnect", m); }
		void getCommandSetMirrorMode(int m) { r("MirrorMode", m); }
		void getAck(int a, byte[] d, int n) { r("Ack", a, d, n); }
		void getAckAppBmp(String p, byte[] b) { r("AppBmp", p, b); }
		void getAckAppTray(String t) { r("AppTray", t); }
		void getAckAskRemoteBtMac(String m) { r("RemoteMac", m); }
		void getAckMTouchInfo(int w, int h, int n, Rect r, int m) { r("MTouchInfo", w, h, n, r, m); }
		void getAckMirrorModeOk() { r("AckMirrorModeOk"); }
		void getAckMirrorOk(int w, int h, int l, int t, int r) { r("AckMirrorOk", w, h, l, t, r); }
		void getGoogleGAScreenName(String n) { r("GAScreen", n); }
		void getGoogleGAEvent(String c, String a) { r("GAEvent", c, a); }
		void getCustomizeData(int t) { r("Custom", t); }
		void getCustomizeDataString(int t, String d) { r("Custom", t, d); }
		void getCustomizeDataIntArray(int t, int[] a) { r("Custom", t, a); }
		void getCustomizeDataDoubleArray(int t, double[] a) { r("Custom", t, a); }
		void getOBDAllData(float s, float r, float c, float v) { r("ObdAll", s, r, c, v); }
		void getOBDSpeed(float d) { r("ObdSpeed", d); }
		void getOBDEngineRPM(float d) { r("ObdRpm", d); }
		void getOBDCoolantTemp(float d) { r("ObdCoolant", d); }
		void getOBDAbsoluteThrottle(float d) { r("ObdThrottle", d); }
		void getOBDAbsolutePressure(int d) { r("ObdPressure", d); }
		void getOBDBatteryVoltage(float d) { r("ObdVoltage", d); }
		void getOBDErrorCodes(String[] e) { r("ObdErrors", e); }
		void getSetLanguage(String l) { r("Lang", l); }
		void getSetTime(int y, int mo, int d, int h, int mi, int s) { r("Time", y, mo, d, h, mi, s); }
		void getSetDVR_GPS(String d, String g) { r("DvrGps", d, g); }
		void getSetTimeZone(String z) { r("TimeZone", z); }
		void getSmartWatchFatitue(int h, int s) { r("Watch", h, s); }
		void getTKey(int a, int k) { r("TKey", a, k); }
		void getTKeyRawData(byte[] d, int n) { r("TKeyRaw", d, n); }
		void getTouchCmd(int c) { r("TouchCmd", c); }
		/**
		 * Records only the event count, not the events.
		 */
		void getMTouch(boolean m, List<MyTouchEvent> l) { r("MTouch", m, l.size()); }
		void getMTouchRawData(byte[] d, int n) { r("MTouchRaw", d, n); }
		void getTestGps(boolean a, boolean b, double la, double lo) { r("TestGps", a, b, la, lo); }
		void getTestMTouch(boolean e) { r("TestMTouch", e); }
		void getTestShowFps(boolean e) { r("TestFps", e); }
		void getHudNaviData(int a, int b, int c, int d, int e) { r("Hud", a, b, c, d, e); }
		void getHudNaviData2(int a, int b, String d) { r("Hud2", a, b, d); }
		void getGPSData(double la, double lo, double al) { r("Gps", la, lo, al); }
		void getGPSData2(double la, double lo, double al, float s, float b, float a) { r("Gps2", la, lo, al, s, b, a); }
	}
}
