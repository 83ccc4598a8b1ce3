/*
 * Part of the head-unit stand-in (com.teltario.stubs.HeadUnit), which replaces the car's head
 * unit, a device this machine lacks. This is ConnectStream read from the car's side: ConnectStream
 * keeps its parse callbacks package-private, so the stand-in's parser lives in ConnectStream's
 * package. Every decoded packet goes to packet() with its id, its type word and the values the
 * parser handed over, in the parser's order.
 */
package com.teltario.aoausbconnect;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

/**
 * Turns each parse callback into a single packet(id, code, fields...) call, so a subclass sees
 * every decoded packet through one method; callbacks whose packet has no type word pass 0 as code.
 * Image and H.264 buffers are cut to the slice the parser reported through copy, which keeps a
 * null buffer as null. A lone array argument such as the OBD error codes is cast to Object, so it
 * arrives as one field and is not spread out as the varargs array itself.
 */
public abstract class HeadUnitStream extends ConnectStream {

	/** Decodes packets (no raw touch or key delivery) of up to maxPayload bytes. */
	public HeadUnitStream(int maxPayload) {
		super(maxPayload, 0);
	}

	/**
	 * One decoded packet: id is a CommandConst.ID_* value, code the packet's type word (0 for
	 * packets without one: images, GPS, HUD, touch, key).
	 */
	protected abstract void packet(int id, int code, Object... fields);

	/** The set-mirror-mode command (ConnectStream builds it package-private). */
	public byte[] getSendCmdSetMirrorModeBytes(int mode) {
		return getSendCmdSetMirrorModeByte(mode);
	}

	static byte[] copy(byte[] b, int off, int len) {
		return b == null ? null : Arrays.copyOfRange(b, off, off + len);
	}

	void getBmpData(int width, int height, byte[] buffer, int offset, int len) {
		packet(CommandConst.ID_BMP, 0, width, height, copy(buffer, offset, len));
	}
	void getJpegData(int width, int height, byte[] buffer, int offset, int len) {
		packet(CommandConst.ID_JPEG, 0, width, height, copy(buffer, offset, len));
	}
	void getH264Data(byte[] buffer, int len) {
		packet(CommandConst.ID_H264, 0, (Object) copy(buffer, 0, len));
	}
	void getInfo(int code) {
		packet(CommandConst.ID_INFORMATION, code);
	}
	void getPhoneUnReadNotification(int count) {
		packet(CommandConst.ID_INFORMATION, CommandConst.INFO_PHONE_UNREAD_NOTIFICATION_UPDATE, count);
	}
	void getInfoGoogleMapNotification(String json_str) {
		packet(CommandConst.ID_INFORMATION, CommandConst.INFO_GOOGLEMAP_NOTIFICATION, json_str);
	}
	void getCommand(int cmd) {
		packet(CommandConst.ID_CMD, cmd);
	}
	void getCommandDeviceDoBeep(int beep_sum, int during_time) {
		packet(CommandConst.ID_CMD, CommandConst.CMD_DEVICE_DO_BEEP, beep_sum, during_time);
	}
	void getCommandSendGpsByPhone(boolean enable) {
		packet(CommandConst.ID_CMD, CommandConst.CMD_SEND_GPS_BY_PHONE, enable);
	}
	void getCommandSendImage(int cmd) {
		packet(CommandConst.ID_CMD, cmd);
	}
	void getCommandStartApp(String package_name) {
		packet(CommandConst.ID_CMD, CommandConst.CMD_START_APP, package_name);
	}
	void getCommandBTConnect(String mac_address) {
		packet(CommandConst.ID_CMD, CommandConst.CMD_BT_CONNECT, mac_address);
	}
	void getCommandSetMirrorMode(int mode) {
		packet(CommandConst.ID_CMD, CommandConst.CMD_SET_MIRROR_MODE, mode);
	}
	void getAck(int ack, byte[] data, int data_len) {
		packet(CommandConst.ID_ACK, ack, (Object) data);
	}
	void getAckAppBmp(String package_name, byte[] bmp_data) {
		packet(CommandConst.ID_ACK, CommandConst.ACK_GET_APP_BMP, package_name, bmp_data);
	}
	void getAckAppTray(String app_tray) {
		packet(CommandConst.ID_ACK, CommandConst.ACK_GET_APP_TRAY, app_tray);
	}
	void getAckAskRemoteBtMac(String mac) {
		packet(CommandConst.ID_ACK, CommandConst.ACK_ASK_REMOTE_BT_MAC, mac);
	}
	void getAckMTouchInfo(int width, int height, int sub_sum, Rect rect, int max_mun) {
		packet(CommandConst.ID_ACK, 66, width, height, sub_sum, rect, max_mun);
	}
	void getAckMirrorModeOk() {
		packet(CommandConst.ID_ACK, CommandConst.ACK_MIRROR_MODE_OK);
	}
	void getAckMirrorOk(int width, int height, int left, int top, int right) {
		packet(CommandConst.ID_ACK, CommandConst.ACK_MIRROR_OK, width, height, left, top, right);
	}
	void getGoogleGAScreenName(String screen_name) {
		packet(CommandConst.ID_GOOGLE_GA, CommandConst.GA_SCREEN_NAME, screen_name);
	}
	void getGoogleGAEvent(String category, String action) {
		packet(CommandConst.ID_GOOGLE_GA, CommandConst.GA_EVENT, category, action);
	}
	void getCustomizeData(int type) {
		packet(CommandConst.ID_CUSTOMIZE, type);
	}
	void getCustomizeDataString(int type, String data) {
		packet(CommandConst.ID_CUSTOMIZE, type, data);
	}
	void getCustomizeDataIntArray(int type, int[] array) {
		packet(CommandConst.ID_CUSTOMIZE, type, (Object) array);
	}
	void getCustomizeDataDoubleArray(int type, double[] array) {
		packet(CommandConst.ID_CUSTOMIZE, type, (Object) array);
	}
	void getOBDAllData(float speed, float engineRPM, float coolantTemp, float absolutetThrottle) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_ALL, speed, engineRPM, coolantTemp, absolutetThrottle);
	}
	void getOBDSpeed(float data) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_SPEED, data);
	}
	void getOBDEngineRPM(float data) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_ENGINERPM, data);
	}
	void getOBDCoolantTemp(float data) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_COOLANT_TEMP, data);
	}
	void getOBDAbsoluteThrottle(float data) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_ABSOULTE_THROTTLE, data);
	}
	void getOBDAbsolutePressure(int data) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_ABSOULTE_PRESSURE, data);
	}
	void getOBDBatteryVoltage(float data) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_BATTERY_VOLTAGE, data);
	}
	void getOBDErrorCodes(String[] errors) {
		packet(CommandConst.ID_OBD, CommandConst.OBD_EVENT_ERROR_CODES, (Object) errors);
	}
	void getSetLanguage(String lang) {
		packet(CommandConst.ID_SETTING, CommandConst.SET_LANGUAGE, lang);
	}
	void getSetTime(int year, int month, int day, int hour, int min, int sec) {
		packet(CommandConst.ID_SETTING, CommandConst.SET_TIME, year, month, day, hour, min, sec);
	}
	void getSetDVR_GPS(String dvr_set, String gps_set) {
		packet(CommandConst.ID_SETTING, CommandConst.SET_DVR_GPS, dvr_set, gps_set);
	}
	void getSetTimeZone(String time_zone_id) {
		packet(CommandConst.ID_SETTING, CommandConst.SET_TIME_ZONE, time_zone_id);
	}
	void getSmartWatchFatitue(int heart_rate, int state) {
		packet(CommandConst.ID_SMART_WATCH, CommandConst.SRW_EVENT_FATIGUE, heart_rate, state);
	}
	void getTKey(int action, int keycode) {
		packet(CommandConst.ID_TKEY, 0, action, keycode);
	}
	void getTKeyRawData(byte[] data, int data_len) {
		packet(CommandConst.ID_TKEY, 0, (Object) data);
	}
	void getTouchCmd(int touch_cmd) {
		packet(CommandConst.ID_TOUCH_CMD, touch_cmd);
	}
	void getMTouch(boolean is_multitouch, List<MyTouchEvent> list) {
		packet(CommandConst.ID_TOUCH, 0, is_multitouch, list);
	}
	void getMTouchRawData(byte[] data, int data_len) {
		packet(CommandConst.ID_TOUCH, 0, (Object) data);
	}
	void getTestGps(boolean hasLatLong, boolean hasAlt, double lat, double lng) {
		packet(CommandConst.ID_TEST, CommandConst.TEST_GPS, hasLatLong, hasAlt, lat, lng);
	}
	void getTestMTouch(boolean enable) {
		packet(CommandConst.ID_TEST, CommandConst.TEST_MTOUCH, enable);
	}
	void getTestShowFps(boolean enable) {
		packet(CommandConst.ID_TEST, CommandConst.TEST_SHOW_FPS, enable);
	}
	void getHudNaviData(int speed, int tilt, int cst_distance, int cst_distance_floaat10x, int cst_distance_unit) {
		packet(CommandConst.ID_HUD_NAVI, 0, speed, tilt, cst_distance, cst_distance_floaat10x, cst_distance_unit);
	}
	void getHudNaviData2(int icon_src, int icon_dst, String distance) {
		packet(CommandConst.ID_HUD_NAVI2, 0, icon_src, icon_dst, distance);
	}
	void getGPSData(double lat, double lng, double alt) {
		packet(CommandConst.ID_GPS, 0, lat, lng, alt);
	}
	void getGPSData2(double lat, double lng, double alt, float speed, float bearing, float accuracy) {
		packet(CommandConst.ID_GPS_DATA2, 0, lat, lng, alt, speed, bearing, accuracy);
	}
}
