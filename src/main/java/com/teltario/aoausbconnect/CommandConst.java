/*
 * Holds the integer codes of a packet protocol (packet IDs, command and ACK codes, modes, image
 * formats, settings and events) plus static helpers that convert int, long, float and double
 * values to big-endian byte arrays and back. Small codes repeat across groups: 0x01 is a command,
 * an ACK, a test, a mirror mode and an OBD event. A bare int therefore means nothing until the
 * group it was read as is known. Each packet ID, once written by intToByteArray, begins with the
 * two HEADER_MARKER bytes.
 */
package com.teltario.aoausbconnect;

/**
 * Define Command / ACK
 */
public class CommandConst {
	// for CMD
	public static final int CMD_START_MIRROR = 0x01;
	public static final int CMD_STOP_MIRROR = 0x02;
	
	public static final int CMD_START_SEND_IMAGE = 0x03;
	public static final int CMD_STOP_SEND_IMAGE = 0x04;
	
	public static final int CMD_SET_MIRROR_MODE = 0x05;
	
	public static final int CMD_GET_TOUCHSCREEN_INPUTEVENT = 0x501;  
	public static final int CMD_GET_MTOUCH_INFO = 0x502;
	public static final int CMD_CHECK_ADB = 0x503;
	
	/**
	 * Command groups share a high hex digit: GPS 0x1xx, Bluetooth 0x2xx, 0x3xx, app tray 0x4xx,
	 * touch and ADB 0x5xx, USB state 0x6xx, notifications and keyboard 0x7xx, page and beep
	 * actions 0x8xx. The mirror and image commands stay below 0x10.
	 */
	public static final int CMD_START_GPS = 0x101;
	public static final int CMD_STOP_GPS  = 0x102;
	
	public static final int CMD_BT_CONNECT = 0x201;
	public static final int CMD_ASK_BT_CONNECT = 0x202;
	public static final int CMD_ASK_REMOTE_BT_MAC = 0x203;
	
	public static final int CMD_GET_APP_TRAY =  0x401;
	public static final int CMD_GET_APP_TRAY_BMP = 0x402;
	public static final int CMD_START_APP = 0x403;
	
	public static final int CMD_START_ASUS_APP = 0x301;
	public static final int CMD_DEVICE_BACK_MAINPAGE = 0x801;
	public static final int CMD_PHONE_BACK_MAINPAGE = 0x802;
	public static final int CMD_DEVICE_DO_BEEP = 0x803;
	public static final int CMD_PHONE_READ_NOTIFICATION = 0x701;
	public static final int CMD_PHONE_READ_ALL_NOTIFICATIONS = 0x702;
	
	public static final int CMD_PHONE_CHECK_KEYBOARD = 0x703;
	
	public static final int CMD_STATE_USB_CONNECT = 0x601;
	public static final int CMD_ASK_USB_CONNECT = 0x602;
	
	/**
	 * Listed apart but numbered in the 0x1xx GPS range after 0x101 and 0x102; 0x103 and 0x104 are
	 * not defined here.
	 */
	public static final int CMD_SEND_GPS_BY_PHONE = 0x105;
	
	//for ACK
	public static final int ACK_MIRROR_OK = 0x01;
	/**
	 * ACK codes reuse command numbers: this 0x05 equals CMD_SET_MIRROR_MODE and ACK_MIRROR_OK
	 * equals CMD_START_MIRROR, so the two sets cannot share one switch.
	 */
	public static final int ACK_MIRROR_MODE_OK = 0x05;
	public static final int ACK_GET_APP_TRAY = 0x10;
	public static final int ACK_GET_APP_BMP = 0x20;
	public static final int ACK_TOUCHSCREEN_INPUTEVENT = 0x41; 
	public static final int ACK_MTOUCH_INFO = 0x42;
	
	public static final int ACK_STATE_USB_CONNECT = 0x51;
	
	public static final int ACK_ASK_REMOTE_BT_MAC = 0x61;
	
	// for test
	public static final int TEST_GPS = 0x01;
	public static final int TEST_MTOUCH = 0x02;
	public static final int TEST_SHOW_FPS = 0x03;
	
	// mirror mode command
	public static final int MIRROR_MODE_NONE = 0x00;
	public static final int MIRROR_MODE_NONE_TEST = 0x01;
	
	// main page
	public static final int MIRROR_MODE_MAIN = 0x02;
	
	//mirror mode
	public static final int MIRROR_MODE_APPS = 0x20;
	/**
	 * Sub-modes keep the high nibble of their base: NAV 0x10 with 0x11, APPS 0x20 with 0x21 to
	 * 0x23, NOTIFICATION 0x40 with 0x41 and 0x42.
	 */
	public static final int MIRROR_MODE_NAV  = 0x10;
	public static final int MIRROR_MODE_NAV_NOTIFICATION = 0x11;
	public static final int MIRROR_MODE_DESKTOP = 0x30;
	public static final int MIRROR_MODE_NOTIFICATION = 0x40;
	public static final int MIRROR_MODE_NOTIFICATION_READALL = 0x41;//read all notifications
	public static final int MIRROR_MODE_NOTIFICATION_READ = 0x42;//read a notification
	
	//mirror	apps_launch
	public static final int MIRROR_MODE_APPS_LAUNCH = 0x22;
	public static final int MIRROR_MODE_APPS_MOBILEMODE = 0x21;
	public static final int MIRROR_MODE_APPS_BTPHONECALL = 0x23; 
 
	//mirror image format
	public static final int MIRROR_IMAGE_NONE = 0;
	/**
	 * The format numbers match the low digit of the image packet IDs: BMP 1 with ID_BMP
	 * 0x038B0011, JPEG 2 with ID_JPEG 0x038B0012, H264 3 with ID_H264 0x038B0013.
	 */
	public static final int MIRROR_IMAGE_BMP = 1;
	public static final int MIRROR_IMAGE_JPEG = 2;
	public static final int MIRROR_IMAGE_H264 = 3;
	
	//image mode
	public static final int IMAGE_MODE_NONE = 0;
	public static final int IMAGE_MODE_PARKING = 1;
	public static final int IMAGE_MODE_DVR = 2;
	
	//SET_POS
	public static final int SET_LANGUAGE = 1;
	/**
	 * Setting codes start at 1; no setting uses 0.
	 */
	public static final int SET_TIME = 2;
	public static final int SET_DVR_GPS = 3;
	public static final int SET_TIME_ZONE= 4;
	
	//information
	public static final int INFO_APP_UPDATE = 1;
	public static final int INFO_GOOGLEMAP_NOTIFICATION = 2;
	public static final int INFO_PHONE_UNREAD_NOTIFICATION_UPDATE = 3;
	
	//Touch Screen
	public static final int TCMD_RESET_ALL_TOUCH = 1;
	
	/**
	 * Android's MotionEvent uses 0, 1 and 2 for down, up and move as well, but 5 and 6 for pointer
	 * down and up, so a masked MotionEvent action must be mapped, not copied, for the two pointer
	 * values.
	 */
	public static final int TS_ACTION_DOWN = 0;
	public static final int TS_ACTION_UP = 1;
	public static final int TS_ACTION_MOVE = 2;
	public static final int TS_ACTION_POINTER_DOWN = 3;
	public static final int TS_ACTION_POINTER_UP = 4;
	
	//MTS_INFO
	public static final int MTS_INFO_OK = 0;
	public static final int MTS_INFO_ERROR_NOTCONNECT = 1;
	public static final int MTS_INFO_ERROR_NOTGETEVENT = 2;
	public static final int MTS_INFO_ERROR_DEVELOPMENT_NOT_ENABLE = 3;
	
	//Packet IDs
	public static final int ID_BMP = 0x038B0011;		//Image Cmd
	/**
	 * Each packet ID has 0x038B in its upper 16 bits and differs only in the low 16, grouped by
	 * purpose: 0x1x images, 0x2x GPS, 0x3x information, 0x4x touch, 0x6x HUD.
	 */
	public static final int ID_CMD = 0x038B0001;		//Command
	public static final int ID_ACK = 0x038B0002;		//ACK
	public static final int ID_TOUCH = 0x038B0041;		//Touch Event
	public static final int ID_TOUCH_CMD = 0x038B0043;		//Touch Command
	public static final int ID_HUD_NAVI = 0x038B0061;	//HUD NAVI
	public static final int ID_HUD_NAVI2 = 0x038B0062;	//HUD NAVI
	public static final int ID_GOOGLE_GA = 0x038B0071;	//Google Analytics
	public static final int ID_GPS = 0x038B0021;		//GPS Data
	public static final int ID_GPS_NMEA = 0x038B0022;	//NMEA Data	
	public static final int ID_GPS_DATA2 = 0x038B0023;
	public static final int ID_INFORMATION = 0x038B0031;//Information	
	public static final int ID_TEST = 0x038B0051;			
	public static final int ID_TKEY = 0x038B0042;
	public static final int ID_OBD = 0x038B0091;		//OBD event	
	public static final int ID_SMART_WATCH = 0x038B00B1;	
	public static final int ID_SETTING = 0x038B00A1;	
	public static final int ID_CUSTOMIZE = 0x038B0081;		
	public static final int ID_JPEG = 0x038B0012;		//Image Cmd
	public static final int ID_H264 = 0x038B0013;		//Image Cmd
	/**
	 * Equals the first two bytes intToByteArray gives for any ID here, e.g. ID_CMD 0x038B0001
	 * becomes 03 8B 00 01; the cast is needed because 0x8B is above the byte maximum of 127.
	 */
	public static final byte HEADER_MARKER[] = new byte[] {0x03, (byte)0X8b};
	/**
	 * The two step values are distinct and neither is 0.
	 */
	public static final int STEP_GET_HEADER = 1;
	public static final int STEP_GET_DATA = 2;
	
	//Customized setting
	public static final int CUSMZ_PARA_TYPE_NONE = 1;
	/**
	 * Parameter types start at 1, so 0 is not a defined type.
	 */
	public static final int CUSMZ_PARA_TYPE_INT_ARRAY = 2;
	public static final int CUSMZ_PARA_TYPE_DOUBLE_ARRAY = 3;
	public static final int CUSMZ_PARA_TYPE_STRING = 4;
	
	//Google Analytics
	public static final int GA_SCREEN_NAME = 1;
	public static final int GA_EVENT = 2;
	
	//Big-endian conversions; too short or null arrays give 0
	public static int byteArrayToInt(byte[] arr) {
		// A zero result also comes from four zero bytes, so a short array cannot be told apart
		// from a real 0; bytes after index 3 are ignored.
		if (arr == null || arr.length < 4)
			return 0;
        // Masking with 0xFF stops sign extension: byte 0x8B is -117 and would otherwise set the
        // upper bits. Example: 03 8B 00 01 gives 0x038B0001.
        return ((arr[0] & 0xFF) << 24) | ((arr[1] & 0xFF) << 16) | ((arr[2] & 0xFF) << 8) | (arr[3] & 0xFF);
    }
	
	public static byte[] intToByteArray(int value) {
		byte[] data = new byte [4];
		// The cast keeps only the low 8 bits of each shift, so -1 gives FF FF FF FF and 0x038B0002
		// gives 03 8B 00 02.
		data[0] = (byte)(value >> 24);
		data[1] = (byte)(value >> 16);
		data[2] = (byte)(value >> 8);
		data[3] = (byte)(value);
		return data;
	}
	
	public static long byteArrayToLong(byte[] arr) {
		if (arr == null || arr.length < 8)
			return 0L;
		// Each byte is widened to long before shifting, because an int shift uses only the low 5
		// bits of the count and << 56 would act as << 24.
		return ((long)(arr[0] & 0xFF) << 56) | ((long)(arr[1] & 0xFF) << 48) | ((long)(arr[2] & 0xFF) << 40) | 
			   ((long)(arr[3] & 0xFF) << 32) | ((long)(arr[4] & 0xFF) << 24) | ((long)(arr[5] & 0xFF) << 16) | 
			   ((long)(arr[6] & 0xFF) << 8) | ((long)(arr[7] & 0xFF) );
	}
	
	public static byte[] longToByteArray(int value) {
		byte[] data = new byte [8];
		// The int argument is sign-extended to long, so bytes 0 to 3 are all 00 for a non-negative
		// value and all FF for a negative one: 5 gives 00 00 00 00 00 00 00 05 and -1 gives eight
		// FF. byteArrayToLong on the result returns the same value.
		data[0] = (byte)((long)value >> 56);
		data[1] = (byte)((long)value >> 48);
		data[2] = (byte)((long)value >> 40);
		data[3] = (byte)((long)value >> 32);
		// The low four bytes need no widening, since int shifts up to 24 already reach them.
		data[4] = (byte)(value >> 24);
		data[5] = (byte)(value >> 16);
		data[6] = (byte)(value >> 8);
		data[7] = (byte)(value);
		return data;
	}
	
	/*
	 * "[8-bit][8-bit][8-bit][8-bit]f" ==> 32-bit floating point
	 */
	public static float byteArrayToFloat(byte[] arr) {
		if (arr == null || arr.length < 4)
			return 0.0f;
		int ret = 0;
		for(int i = 0;i < 4;i ++)
			ret = ret | ((arr[i] & 0xFF) << ((4-1-i)*8));
        return Float.intBitsToFloat(ret);
    }
	
	/*
	 * 32-bit floating point ==> "[8-bit][8-bit][8-bit][8-bit]f" 
	 */
	public static byte[] floatToByteArray(float data) {
		// Raw bits keep a NaN's exact payload rather than folding it to one canonical NaN.
		int data_int = Float.floatToRawIntBits(data);
		byte[] ret = new byte[4];
		for(int i=0; i< 4; i++) {
			// Big-endian as read by byteArrayToFloat: 1.0f gives 3F 80 00 00.
			ret[i] = (byte) (data_int >> (8 * (4-1-i)) & 0xFF);
		}	  
		return ret;
	}
	
	/*
	 * "[8-bit][8-bit][8-bit][8-bit][8-bit][8-bit][8-bit][8-bit]F" ==> 64-bit floating point
	 */
	public static double byteArrayToDouble(byte[] arr) {
		if (arr == null || arr.length < 8)
			return 0.0;
		long ret = 0;
		for(int i = 0;i < 8;i ++)
			ret = ret | (((long)(arr[i] & 0xFF)) << (8 * (8-1-i)));
        return Double.longBitsToDouble(ret);
    }
	
	/*
	 * 64-bit floating point ==> "[8-bit][8-bit][8-bit][8-bit][8-bit][8-bit][8-bit][8-bit]F" 
	 */
	public static byte[] doubleToByteArray(double data) {
		long data_long = Double.doubleToRawLongBits(data);
		byte[] ret = new byte[8];
		for(int i=0; i< 8; i++) {
			// Big-endian as read by byteArrayToDouble: 1.0 gives 3F F0 00 00 00 00 00 00.
			ret[i] = (byte) (data_long >> (8 * (8-1-i)) & 0xFF);
		}	  
		return ret;
	}
	
	/*
	 * OBD CMD
	 */	
	public static final int OBD_EVENT_ALL = 0x01;
	/**
	 * OBD events run 0x01 to 0x08 with ALL first; the SRW fatigue event below reuses 0x01.
	 */
	public static final int OBD_EVENT_SPEED = 0x02;
	public static final int OBD_EVENT_ENGINERPM = 0x03;
	public static final int OBD_EVENT_COOLANT_TEMP = 0x04;
	public static final int OBD_EVENT_ABSOULTE_THROTTLE = 0x05;
	public static final int OBD_EVENT_ABSOULTE_PRESSURE = 0x06;
	public static final int OBD_EVENT_ERROR_CODES = 0x07;
	public static final int OBD_EVENT_BATTERY_VOLTAGE = 0x08;	
	/*
	 * SRW CMD
	 */		
	public static final int SRW_EVENT_FATIGUE = 0x01;

}
