/*
 * Frames and unframes a binary message protocol in which every frame is an 8-byte header (a 4-byte
 * id and a 4-byte payload length that excludes the header) followed by that many payload bytes.
 * Incoming bytes enter through parse_packet, which appends them to mMemoryBuffer and runs
 * parse_packet_loop, a three-state machine (read a header, collect a payload, hunt for
 * HEADER_MARKER after a bad header) that assembles each payload in mGetBuffer across as many calls
 * as it takes. When a payload is complete, readDataFinish picks a parse method by header id; that
 * method decodes fixed offsets and calls one of the abstract get callbacks a subclass implements.
 * The getSend methods build the other direction, each returning a new array (or null for rejected
 * input) laid out so the matching parser can read it back. Parser progress and scratch arrays live
 * in instance fields shared by all these methods, so one instance expects a single byte stream fed
 * in order.
 */
package com.teltario.aoausbconnect;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectStream {
	
	/**
	 * Uses the runtime class, so log lines are tagged with the concrete subclass's simple name
	 * rather than ConnectStream.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	/**
	 * Bit flags for mParseFlag, tested with &: 0x2 sends touch frames undecoded to
	 * getMTouchRawData, 0x4 does the same for key frames through getTKeyRawData, and both can be
	 * set at once as 0x6.
	 */
	public static final int PARSE_MTOUCH_RAW_DATA = 0x2;
	public static final int PARSE_TKEY_RAW_DATA = 0x4;
	int mParseFlag = 0;
	/**
	 * States held in mParseStep: waiting for an 8-byte header, collecting the rest of a payload
	 * whose header was already read, and scanning for HEADER_MARKER after an invalid header.
	 */
	final static int STEP_GET_HEADER = 1;
	final static int STEP_GET_DATA = 2;
	final static int STEP_FIND_HEADER = 3;
	
	/**
	 * Per-frame progress: mHeaderId and mHeaderLen come from the last accepted header,
	 * mReadDataLen counts payload bytes already copied into mGetBuffer, and the parse methods read
	 * these fields after the frame completes.
	 */
	int mParseStep = STEP_GET_HEADER;
	int mHeaderId = 0;
	int mHeaderLen = 0;
	int mReadDataLen = 0;
	/**
	 * Set after a resync on HEADER_MARKER; if the header found there is still invalid, the buffer
	 * is cleaned instead of being scanned again, and any valid header clears the flag.
	 */
	boolean bDesertBuffer = false;

	/**
	 * Upper bound on an accepted payload length and the size of both mGetBuffer and mMemoryBuffer;
	 * the constructors overwrite the 512 default.
	 */
	int MAX_BUFFER_SIZE = 512;
	public static final int NET_TRANSFER_BUF_SIZE = 262144;  //256k
	
	/**
	 * mGetBuffer holds the current frame's payload from offset 0; mMemoryBuffer accumulates raw
	 * incoming bytes until a header or payload can be taken from it.
	 */
	byte[] mGetBuffer = null;
	MyMemoryBuffer mMemoryBuffer = null;
	
	/**
	 * Scratch arrays reused by the decoders for 4-byte ints and floats and 8-byte doubles, because
	 * the CommandConst converters take a whole array and no offset; each value must be decoded
	 * before the next copy overwrites them.
	 */
	byte[] mTempData4 = new byte[4];
	byte[] mTempData8 = new byte[8];
	
	
	/**
	 * Sizes both buffers to MaxBufferSize, which also caps the largest payload this instance
	 * accepts: with 512, a header announcing 600 bytes fails the header check and starts a resync.
	 */
	public ConnectStream(int MaxBufferSize, int ParseFlag){
		MAX_BUFFER_SIZE = MaxBufferSize;
		mGetBuffer = new byte[MAX_BUFFER_SIZE];
		mMemoryBuffer = new MyMemoryBuffer(MAX_BUFFER_SIZE);
		mParseFlag = ParseFlag;
	}
	
	/**
	 * Same as the two-argument constructor with no raw-data flags, so touch and key frames are
	 * decoded into fields.
	 */
	public ConnectStream(int MaxBufferSize){
		this(MaxBufferSize, 0);
		
	}
	
	/**
	 * Works on what mMemoryBuffer holds according to mParseStep, possibly finishing a frame and
	 * recursing for the next one; a call that cannot progress leaves its state so the next
	 * parse_packet continues. Recursion happens only while more than 8 bytes remain.
	 */
	public void parse_packet_loop(){
		if(mParseStep == STEP_GET_HEADER){
			// header: 4 byte id + 4 byte payload length
			if(mMemoryBuffer.getLength() >= 8 ){
				// The id is decoded straight from the start of the buffer, while the length at
				// bytes 4..7 goes through mTempData4 because byteArrayToInt takes no offset.
				mHeaderId = CommandConst.byteArrayToInt(mMemoryBuffer.getBuffer());
				System.arraycopy(mMemoryBuffer.getBuffer(), 4, mTempData4, 0, 4);
				mHeaderLen = CommandConst.byteArrayToInt(mTempData4);
				
				// only known packet ids are accepted
				if(mHeaderLen< 0 || mHeaderLen > MAX_BUFFER_SIZE ||
						!(mHeaderId == CommandConst.ID_CMD ||
						mHeaderId == CommandConst.ID_ACK ||
						mHeaderId == CommandConst.ID_BMP ||
						mHeaderId == CommandConst.ID_JPEG ||
						mHeaderId == CommandConst.ID_H264 ||
						mHeaderId == CommandConst.ID_GPS ||
						mHeaderId == CommandConst.ID_GPS_DATA2 ||
						mHeaderId == CommandConst.ID_INFORMATION ||
						mHeaderId == CommandConst.ID_TOUCH ||
						mHeaderId == CommandConst.ID_TKEY ||
						mHeaderId == CommandConst.ID_TOUCH_CMD ||
						mHeaderId == CommandConst.ID_TEST ||
						mHeaderId == CommandConst.ID_HUD_NAVI ||
						mHeaderId == CommandConst.ID_HUD_NAVI2 ||
						mHeaderId == CommandConst.ID_GOOGLE_GA ||
						mHeaderId == CommandConst.ID_CUSTOMIZE ||
						mHeaderId == CommandConst.ID_OBD ||
						mHeaderId == CommandConst.ID_SETTING ||
						mHeaderId == CommandConst.ID_SMART_WATCH)){
					// Reached for a negative length, a length above MAX_BUFFER_SIZE or an unlisted
					// id. The first failure switches to STEP_FIND_HEADER and returns with the
					// bytes still buffered, so the scan runs on the next parse_packet call; a
					// failure right after a resync calls clean() on mMemoryBuffer instead.
					Log.d(TAG, "header len error or alse len="+ mHeaderLen +" hid="+mHeaderId);
					if(!bDesertBuffer){
						mParseStep = STEP_FIND_HEADER;
					}else{
						Log.d(TAG, "finder clean memory");
						bDesertBuffer = false;
						mMemoryBuffer.clean();
					}
					return;
				}
				
				// A valid header ends any resync episode, so a later bad header starts a fresh
				// scan rather than cleaning the buffer.
				bDesertBuffer = false;
				
				mReadDataLen = 0;
				
				
				// Takes as much payload as has arrived after the header, capped at the frame
				// length; mReadDataLen is 0 here. Example: 20 buffered bytes with mHeaderLen 30
				// give wantLen 12, while mHeaderLen 5 cuts it to 5 and leaves the rest for the
				// next frame.
				int wantLen = mMemoryBuffer.getLength() - 8;
				if(mReadDataLen + wantLen > mHeaderLen){
					wantLen = mHeaderLen - mReadDataLen;
				}
				
				System.arraycopy(mMemoryBuffer.getBuffer(), 8, mGetBuffer, mReadDataLen, wantLen);
				
				mReadDataLen += wantLen;
				
				// Records how many buffered bytes this step used: the 8 header bytes plus wantLen.
				mMemoryBuffer.setReadIndex(8+wantLen);
				
				// Frame complete: the decoders run before mParseStep is reset because they read
				// mHeaderId and mHeaderLen, which the next header overwrites.
				if(mReadDataLen>=mHeaderLen){
					
					readDataFinish();
					
					mParseStep = STEP_GET_HEADER;
					mMemoryBuffer.transferRemain();
					
					if(mMemoryBuffer.getLength() > 8){
						parse_packet_loop();
					}
					
				}else{
					// Partial payload: wantLen was not capped, so every buffered byte has been
					// copied into mGetBuffer and the buffer can be cleaned; the rest of the
					// payload is collected in STEP_GET_DATA.
					mParseStep = STEP_GET_DATA;
					mMemoryBuffer.clean();
					
				}
			}
			
		}else if(mParseStep == STEP_GET_DATA){
			// Continues a payload whose header was already consumed, so all buffered bytes count
			// up to the remaining length. Example: mHeaderLen 30 with 12 already read and 25 bytes
			// buffered gives wantLen 18; the other 7 bytes begin the next frame and, being no more
			// than 8, wait for more input.
			int wantLen = mMemoryBuffer.getLength();
			if(mReadDataLen + wantLen > mHeaderLen){
				wantLen = mHeaderLen - mReadDataLen;
			}
			System.arraycopy(mMemoryBuffer.getBuffer(), 0, mGetBuffer, mReadDataLen, wantLen);
			mReadDataLen += wantLen;
			mMemoryBuffer.setReadIndex(wantLen);
			if(mReadDataLen>=mHeaderLen){
				readDataFinish();
				
				mParseStep = STEP_GET_HEADER;
				mMemoryBuffer.transferRemain();
				
				if(mMemoryBuffer.getLength() > 8){
					parse_packet_loop();
				}
				
			}else{
				// Nothing was capped, so all buffered bytes are now in mGetBuffer and mReadDataLen
				// keeps the progress across calls.
				mMemoryBuffer.clean();
			}
		}else if(mParseStep == STEP_FIND_HEADER){
			Log.d(TAG, "run find header");
			// On a hit, transfer is called with the marker's position and parsing returns to
			// STEP_GET_HEADER with bDesertBuffer set, so a marker not followed by a valid header
			// leads to a clean instead of finding the same marker again.
			int index = findHeader();
			if(index >= 0){
				
				mMemoryBuffer.transfer(index);
				mParseStep = STEP_GET_HEADER;
				Log.d(TAG, "find header index="+ index);
				bDesertBuffer = true;
				if(mMemoryBuffer.getLength() > 8){
					parse_packet_loop();
				}
				
			}else{
				// No marker found; mParseStep stays STEP_FIND_HEADER, so the scan repeats when
				// more bytes arrive.
				mMemoryBuffer.justRemainOne();
			}
			
		}
		
	}
	
	/**
	 * Entry point for received bytes: appends read_len bytes of read_buffer and runs the state
	 * machine, ignoring a null buffer or a zero length. Bytes must arrive in stream order, since
	 * partial frames are kept between calls.
	 */
	public void parse_packet(byte[] read_buffer, int read_len){
		
		if(read_buffer == null || read_len == 0){
			return ;
		}
		
		mMemoryBuffer.write(read_buffer,read_len);
		parse_packet_loop();
	}
	
	
	/**
	 * Scans the buffered bytes from offset 0 for CommandConst.HEADER_MARKER and returns the start
	 * index, or -1.
	 */
	public int findHeader(){
		return getIndexOfSequence(
				0,
				mMemoryBuffer.getBuffer(), 
				mMemoryBuffer.getLength(), 
				CommandConst.HEADER_MARKER);
		
	}
	
	/**
	 * Returns the start of the first run in data[offset, length) equal to sequence, or -1. A
	 * mismatch resets the match count to 0 and resumes at the byte after the partial match's
	 * start. An empty sequence throws on the first scanned byte.
	 */
	private int getIndexOfSequence(int offset, byte[] data, int length, byte[] sequence) {
	    int s = 0;
	    for (int i = offset ; i < length ; i++) {
	      if(data[i] == sequence[s]) {
	        s++;
	        if(s == sequence.length) return i+1-sequence.length;
	      } else {
	        // Example: sequence AB in data AAB. i=0 matches (s=1); i=1 fails, so i drops to 0 and
	        // s to 0; the loop's i++ moves to 1, which matches A, then i=2 matches B and 2+1-2
	        // returns 1.
	        i -= s;
	        s = 0;
	      }
	    }
	    return -1;
	}

	
	
	/**
	 * Picks the decoder by mHeaderId; each id accepted by the header check in parse_packet_loop
	 * has a branch here. Touch and key frames go to the raw paths when their bit is set in
	 * mParseFlag.
	 */
	public void readDataFinish(){
		if(mHeaderId == CommandConst.ID_CMD){
			parseCMDBuffer();
		}else if(mHeaderId == CommandConst.ID_ACK){
			parseACKBuffer();
		}else if(mHeaderId == CommandConst.ID_BMP){
			parseBMPBuffer();
		}else if(mHeaderId == CommandConst.ID_JPEG){
			parseJpegBuffer();
		}else if(mHeaderId == CommandConst.ID_H264){
			parseH264Buffer();
		}else if(mHeaderId == CommandConst.ID_GPS){
			parseGPSBuffer();
		}else if(mHeaderId == CommandConst.ID_GPS_DATA2){
			parseGPSData2Buffer();
		}else if(mHeaderId == CommandConst.ID_INFORMATION){
			parseInformationBuffer();
		}else if(mHeaderId == CommandConst.ID_TOUCH){
			// Example: mParseFlag 0x2 gives 0x2 & 0x2 = 2 > 0, so raw bytes are passed on; with
			// 0x4 alone the result is 0 and the touch payload is decoded.
			if((mParseFlag & PARSE_MTOUCH_RAW_DATA) > 0){
				parseTouchRawBuffer();
			}else{
				parseTouchBuffer();
			}
		}else if(mHeaderId == CommandConst.ID_TKEY){
			if((mParseFlag & PARSE_TKEY_RAW_DATA) > 0){
				parseTKeyRawBuffer();
			}else{
				parseTKeyBuffer();
			}
		}else if(mHeaderId == CommandConst.ID_TOUCH_CMD){
			parseTouchCmdBuffer();
		}else if(mHeaderId == CommandConst.ID_TEST){
			parseTestBuffer();
		}else if(mHeaderId == CommandConst.ID_HUD_NAVI){
			parseHUDNaviBuffer();
		}else if(mHeaderId == CommandConst.ID_HUD_NAVI2){
			parseHUDNavi2Buffer();
		}else if(mHeaderId == CommandConst.ID_GOOGLE_GA){
			parseGoogleGABuffer();
		}else if(mHeaderId == CommandConst.ID_CUSTOMIZE){
			parseCustomizeBuffer();
		}else if(mHeaderId == CommandConst.ID_OBD){
			parseOBDBuffer();
		}else if(mHeaderId == CommandConst.ID_SETTING){
			parseSettingBuffer();
		}else if(mHeaderId == CommandConst.ID_SMART_WATCH){
			parseSmartWatchBuffer();
		}
		
		
	}
	
//	payload: width, height, image data

	public void parseBMPBuffer(){
		// Width and height sit in payload bytes 0..7 and image bytes follow at offset 8, so a
		// 512-byte payload passes 504 bytes to getBmpData.
		int width = CommandConst.byteArrayToInt(mGetBuffer);
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int height = CommandConst.byteArrayToInt(mTempData4);
		
		getBmpData(width, height, mGetBuffer, 8, mHeaderLen-8);
	}
	
	public void parseJpegBuffer(){
		// Same layout as the BMP payload; getJpegData receives mGetBuffer itself with offset 8 and
		// length mHeaderLen-8, not a copy, so the callback must finish with the bytes before later
		// frames overwrite the buffer.
		int width = CommandConst.byteArrayToInt(mGetBuffer);
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int height = CommandConst.byteArrayToInt(mTempData4);
		
		getJpegData(width, height, mGetBuffer, 8, mHeaderLen-8);
	}
	
	public void parseH264Buffer(){
		// An empty payload is dropped; otherwise the whole payload from offset 0 goes to
		// getH264Data, again as the shared mGetBuffer.
		if(mHeaderLen<=0){
			return ;
		}
		getH264Data(mGetBuffer,mHeaderLen);
	}
	
	abstract void getBmpData(int width, int height, byte[] buffer , int offset, int len);
	abstract void getJpegData(int width, int height, byte[] buffer , int offset, int len);
	abstract void getH264Data(byte[] buffer , int len);
	
	/**
	 * Payload starts with a 4-byte info type; the map notification type carries text after it, the
	 * unread update one int count, and any other type only the code.
	 */
	public void parseInformationBuffer(){
		if(mHeaderLen<4){
			return ;
		}
		int information_type = CommandConst.byteArrayToInt(mGetBuffer);
		
		if(information_type == CommandConst.INFO_GOOGLEMAP_NOTIFICATION){
			
			parseGoogleMapNotification();
			
		}else if(information_type == CommandConst.INFO_PHONE_UNREAD_NOTIFICATION_UPDATE){
			
			// The count is at payload bytes 4..7, so at least 8 bytes are required.
			if(mHeaderLen<8){
				return ;
			}
			
			byte[] data = new byte[4];
			System.arraycopy(mGetBuffer, 4, data, 0, 4);
			int count = CommandConst.byteArrayToInt(data);
			getPhoneUnReadNotification(count);
			
		}else{
			
			getInfo(information_type);
			
		}
		
	}
	
	abstract void getInfo(int code);
	
	
	/**
	 * Turns the payload bytes after the type into a String with the platform default charset; a
	 * payload holding only the type gives no callback.
	 */
	void parseGoogleMapNotification(){
		
		String json_str ;
		if(mHeaderLen<=4){
			return ;
		}
		
		byte[] data = new byte[mHeaderLen-4];
		System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
		
		json_str = new String(data);
		
		getInfoGoogleMapNotification(json_str);
	}
	
	
	abstract void getPhoneUnReadNotification(int count);
	abstract void getInfoGoogleMapNotification(String json_str);
	
	public void parseCMDBuffer(){
		if(mHeaderLen<4){
			return ;
		}
		
		// Start and stop send image share getCommandSendImage, which receives the type to tell them
		// apart. BT connect and start app carry a string after the type, do beep two ints, set
		// mirror mode and send GPS by phone one int. Unknown types go to getCommand.
		int cmd_type = CommandConst.byteArrayToInt(mGetBuffer);
		
		if(cmd_type == CommandConst.CMD_START_SEND_IMAGE || cmd_type == CommandConst.CMD_STOP_SEND_IMAGE){
			
			getCommandSendImage(cmd_type);
		
		}else if(cmd_type == CommandConst.CMD_SET_MIRROR_MODE){
			
			// Mirror mode needs the type plus one int: 8 bytes.
			if(mHeaderLen<8){
				return ;
			}
			
			byte[] data = new byte[4];

			System.arraycopy(mGetBuffer, 4, data, 0, 4);
			
			int mode = CommandConst.byteArrayToInt(data);
			getCommandSetMirrorMode(mode);
			
		}else if(cmd_type == CommandConst.CMD_BT_CONNECT){
			String mac_address;
			
			if(mHeaderLen<=4){
				return ;
			}
			
			// Everything after the type is the string, mHeaderLen-4 bytes long; for example a
			// 17-byte address arrives with mHeaderLen 21.
			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			
			mac_address = new String(data);
			getCommandBTConnect(mac_address);
			
			
		}else if(cmd_type == CommandConst.CMD_START_APP){
			String packageName;
			
			if(mHeaderLen<=4){
				return ;
			}
			
			byte[]  data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			packageName = new String(data);
			getCommandStartApp(packageName);
			
		}else if(cmd_type == CommandConst.CMD_DEVICE_DO_BEEP){
			
			// Type, beep count and duration need 12 bytes; the two ints are read from offsets 4
			// and 8.
			if(mHeaderLen<12){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int beep_sum = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int during_time = CommandConst.byteArrayToInt(mTempData4);
			
			getCommandDeviceDoBeep(beep_sum, during_time);
			
		}else if(cmd_type == CommandConst.CMD_SEND_GPS_BY_PHONE){
			
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int enable = CommandConst.byteArrayToInt(mTempData4);
			// Only the value 1 counts as enabled, so 0, 2 or any other value gives false;
			// getSendCmdSendGpsByPhoneByte writes 1 or 0.
			getCommandSendGpsByPhone(enable == 1);
			
		
		}else{
			
			getCommand(cmd_type);
			
		}

	}
	
	abstract void getCommand(int cmd);
	abstract void getCommandDeviceDoBeep(int beep_sum, int during_time);
	abstract void getCommandSendGpsByPhone(boolean enable);
	abstract void getCommandSendImage(int cmd);
	abstract void getCommandStartApp(String package_name);
	abstract void getCommandBTConnect(String mac_address);
	abstract void getCommandSetMirrorMode(int mode);
	
	/**
	 * Decodes ACK payloads: a 4-byte ack type, then fields that depend on the type; unknown types
	 * reach getAck with the remaining bytes copied out.
	 */
	public void parseACKBuffer(){
		if(mHeaderLen<4){
			return ;
		}
		
		int ack_type = CommandConst.byteArrayToInt(mGetBuffer);
		
		if(ack_type == CommandConst.ACK_MTOUCH_INFO){
			
			// Nine ints (type, width, height, sub_sum, left, right, top, bottom, max_mun) make 36
			// bytes, the layout getSendAckMTouchInfoByte writes.
			if(mHeaderLen<36){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int width = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int height = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 12, mTempData4, 0, 4);
			int sub_sum = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 16, mTempData4, 0, 4);
			int left = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 20, mTempData4, 0, 4);
			int right = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 24, mTempData4, 0, 4);
			int top = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 28, mTempData4, 0, 4);
			int bottom = CommandConst.byteArrayToInt(mTempData4);
			
			// The payload stores left, right, top, bottom, while Rect takes left, top, right,
			// bottom, so the decoded values are reordered here.
			Rect rect = new Rect(left, top, right, bottom);
			
			System.arraycopy(mGetBuffer, 32, mTempData4, 0, 4);
			int max_mun = CommandConst.byteArrayToInt(mTempData4);
			
			getAckMTouchInfo(width, height, sub_sum, rect, max_mun);
			
		}else if(ack_type == CommandConst.ACK_MIRROR_OK){
			
			// Type plus width, height, left, top and right is six ints, 24 bytes, the layout
			// getSendAcKMirrorByte produces.
			if(mHeaderLen<24){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int width = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int height = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 12, mTempData4, 0, 4);
			int left = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 16, mTempData4, 0, 4);
			int top = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 20, mTempData4, 0, 4);
			int right = CommandConst.byteArrayToInt(mTempData4);
			
			getAckMirrorOk(width, height, left, top, right);
			
		}else if(ack_type == CommandConst.ACK_MIRROR_MODE_OK){
			
			getAckMirrorModeOk();
			
		}else if(ack_type == CommandConst.ACK_GET_APP_TRAY){
			
			if(mHeaderLen<=4){
				return ;
			}
			
			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			getAckAppTray(new String(data));
			
		}else if(ack_type == CommandConst.ACK_GET_APP_BMP){
			
			// Needs the type and both length ints (12 bytes) plus at least one more byte; the two
			// lengths are then checked against the payload before anything is copied.
			if(mHeaderLen<=12){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int name_len = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int bmp_len = CommandConst.byteArrayToInt(mTempData4);
			
			// Rejects negative lengths and any pair that would read past the payload. Example:
			// mHeaderLen 122 with name_len 10 allows bmp_len up to 100, taking name bytes 12..21
			// and bitmap bytes 22..121.
			if(name_len < 0 || bmp_len < 0 || name_len > mHeaderLen-12 || bmp_len > mHeaderLen-12-name_len){
				return ;
			}
			
			byte[] name_data = new byte[name_len];
			System.arraycopy(mGetBuffer, 12, name_data, 0, name_len);
			String package_name = new String(name_data);
			
			byte[] bmp_data = new byte[bmp_len];
			System.arraycopy(mGetBuffer, 12 + name_len, bmp_data, 0, bmp_len);
			
			getAckAppBmp(package_name, bmp_data);
			
		}else if(ack_type == CommandConst.ACK_ASK_REMOTE_BT_MAC){
			
			if(mHeaderLen<4){
				return ;
			}
			
			// A payload holding only the type reports an empty string, not null, which is what
			// getSendAckAskRemoteBTMacByte sends for a null or empty MAC.
			if(mHeaderLen-4 > 0){
				byte[] data = new byte[mHeaderLen-4];
				System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
				getAckAskRemoteBtMac(new String(data));
			}else{
				getAckAskRemoteBtMac("");
			}
			
		}else{
			
			// Unknown ack types: with nothing after the type the callback gets null and 0,
			// otherwise a copy of the rest and its length.
			if(mHeaderLen<=4){
				getAck(ack_type, null, 0);
			}else{
				int data_len = mHeaderLen-4;
				byte[] data = new byte[data_len];
				System.arraycopy(mGetBuffer, 4, data, 0, data_len);
				getAck(ack_type, data, data_len);
			}
			
		}
		
	}
	
	abstract void getAck(int ack, byte[] data, int data_len);
	abstract void getAckAppBmp(String package_name, byte[] bmp_data);
	abstract void getAckAppTray(String app_tray);
	abstract void getAckAskRemoteBtMac(String mac);
	abstract void getAckMTouchInfo(int width, int height, int sub_sum, Rect rect, int max_mun);
	abstract void getAckMirrorModeOk();
	abstract void getAckMirrorOk(int width, int height, int left, int top, int right);
	
	
	/**
	 * Builds a 32-byte ACK frame: header with length 24, then type, width, height, left, top and
	 * right as ints, the order parseACKBuffer reads for ACK_MIRROR_OK.
	 */
	public byte[] getSendAcKMirrorByte(
			int width, int height,
			int left, int top, int right
			){
		
		byte[] buffer = new byte[32];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
		byte[] len = CommandConst.intToByteArray(24);
		byte[] type = CommandConst.intToByteArray(CommandConst.ACK_MIRROR_OK);
		byte[] t_width = CommandConst.intToByteArray(width);
		byte[] t_height = CommandConst.intToByteArray(height);
		byte[] t_left = CommandConst.intToByteArray(left);
		byte[] t_top = CommandConst.intToByteArray(top);
		byte[] t_right = CommandConst.intToByteArray(right);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		System.arraycopy(t_width, 0, buffer, 12, 4);
		System.arraycopy(t_height, 0, buffer, 16, 4);
		
		System.arraycopy(t_left, 0, buffer, 20, 4);
		System.arraycopy(t_top, 0, buffer, 24, 4);
		System.arraycopy(t_right, 0, buffer, 28, 4);
		
		return buffer;
	}
	
	/**
	 * Type-only frames like this are 12 bytes: the id, length 4 and the type int, with no data
	 * after it.
	 */
	public byte[] getSendAcKMirrorModeOkByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.ACK_MIRROR_MODE_OK);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	/**
	 * Another type-only command frame; in parseCMDBuffer a command type without its own branch
	 * reaches getCommand.
	 */
	public byte[] getSendCmdUsbConnectByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_STATE_USB_CONNECT);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	public byte[] getSendCmdAskUsbConnectByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_ASK_USB_CONNECT);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	public byte[] getSendCmdStartGPSByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_START_GPS);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	public byte[] getSendCmdStopGPSByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_STOP_GPS);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
		
	/**
	 * 16-byte frame: header with length 8, the type, then 1 or 0 for use_phone_gps.
	 */
	public byte[] getSendCmdSendGpsByPhoneByte(boolean use_phone_gps){
		
		byte[] buffer = new byte[16];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(8);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_SEND_GPS_BY_PHONE);
		byte[] enable = CommandConst.intToByteArray(use_phone_gps ? 1 : 0);
		
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		System.arraycopy(enable, 0, buffer, 12, 4);
		
		return buffer;
	}

	
	public byte[] getSendCmdPhoneReadNotificationByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_PHONE_READ_NOTIFICATION);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	public byte[] getSendCmdPhoneReadAllNotificationsByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_PHONE_READ_ALL_NOTIFICATIONS);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	/**
	 * Returns null for a null or empty string. The length field counts bytes from getBytes, which
	 * uses the platform default charset, so text with multi-byte characters gets a larger length
	 * than its char count.
	 */
	public byte[] getSendConnectBtByte(String mac_string){
		if(mac_string == null || mac_string.length() == 0){
			return null;
		}
		
		byte [] byte_str = mac_string.getBytes();
				
		byte[] buffer = new byte[12 + byte_str.length];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4 + byte_str.length);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_BT_CONNECT);
		 
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		System.arraycopy(byte_str, 0, buffer, 12, byte_str.length);
		
		return buffer;
	}
	
	public byte[] getSendAskConnectBtByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_ASK_BT_CONNECT);
		 
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
 
		return buffer;
	}
	
	public byte[] getSendAskRemoteBTMacByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_ASK_REMOTE_BT_MAC);
		 
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		
		return buffer;
	}
	
	/**
	 * Unlike getSendConnectBtByte this accepts null or empty input and then sends a 12-byte frame
	 * with only the type, which the receiver reports as an empty string.
	 */
	public byte[] getSendAckAskRemoteBTMacByte(String mac_string){
        int mac_str_len = 0;
        if(mac_string != null && mac_string.length() > 0){
            mac_str_len = mac_string.getBytes().length;
        }
		
		byte[] buffer = new byte[12 + mac_str_len];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
		byte[] len = CommandConst.intToByteArray(mac_str_len+4);
		byte[] type = CommandConst.intToByteArray(CommandConst.ACK_ASK_REMOTE_BT_MAC);
		 
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		
		if(mac_str_len != 0){
            byte [] mac_str_byte = mac_string.getBytes();
            System.arraycopy(mac_str_byte, 0, buffer, 12, mac_str_byte.length);
        }
		
		return buffer;
	}
	
	
	public byte[] getSendCmdPhoneCheckKeyboardByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_PHONE_CHECK_KEYBOARD);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}	
	
	public byte[] getSendCmdDeviceBackMainPageByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_DEVICE_BACK_MAINPAGE);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	public byte[] getSendCmdPhoneBackMainPageByte(){
		
		byte[] buffer = new byte[12];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(4);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_PHONE_BACK_MAINPAGE);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		
		return buffer;
	}
	
	/**
	 * 20-byte frame: header with length 12, then type, beep_sum and during_time, meeting the
	 * 12-byte minimum parseCMDBuffer checks.
	 */
	public byte[] getSendCmdDeviceDoBeepByte(int beep_sum, int during_time){
		
		byte[] buffer = new byte[20];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
		byte[] len = CommandConst.intToByteArray(12);
		byte[] type = CommandConst.intToByteArray(CommandConst.CMD_DEVICE_DO_BEEP);
		byte[] t_beep_sum = CommandConst.intToByteArray(beep_sum);
		byte[] t_during_time = CommandConst.intToByteArray(during_time);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(type, 0, buffer, 8, 4);
		System.arraycopy(t_beep_sum, 0, buffer, 12, 4);
		System.arraycopy(t_during_time, 0, buffer, 16, 4);
		
		
		return buffer;
	}

	
	/**
	 * Returns null for a null or empty image. Layout is header, width, height, image bytes, so the
	 * length field is 8 + n: 100 image bytes give a 116-byte frame with length 108. A receiver
	 * rejects the frame when 8 + n exceeds its MaxBufferSize.
	 */
	public byte[] getSendBMPByte(byte[] buffer, int width, int height){
		if(buffer == null){
			return null;
		}
		
		if(buffer.length==0){
			return null;
		}
		
		
		byte[] src_buffer = new byte[8 + 8 + buffer.length];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_BMP);
		byte[] len = CommandConst.intToByteArray(8 + buffer.length);
		byte[] temp_width = CommandConst.intToByteArray(width);
		byte[] temp_height = CommandConst.intToByteArray(height);
		
		System.arraycopy(hid, 0, src_buffer, 0, 4);
		System.arraycopy(len, 0, src_buffer, 4, 4);
		System.arraycopy(temp_width, 0, src_buffer, 8, 4);
		System.arraycopy(temp_height, 0, src_buffer, 12, 4);
		System.arraycopy(buffer, 0, src_buffer, 16, buffer.length);
		

		return src_buffer;
	}
	
	/**
	 * Same framing as getSendBMPByte, under ID_JPEG.
	 */
	public byte[] getSendJpegByte(byte[] buffer, int width, int height){
		if(buffer == null){
			return null;
		}
		
		if(buffer.length==0){
			return null;
		}
					
		byte[] src_buffer = new byte[8 + 8 + buffer.length];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_JPEG);
		byte[] len = CommandConst.intToByteArray(8 + buffer.length);
		byte[] temp_width = CommandConst.intToByteArray(width);
		byte[] temp_height = CommandConst.intToByteArray(height);
		
		System.arraycopy(hid, 0, src_buffer, 0, 4);
		System.arraycopy(len, 0, src_buffer, 4, 4);
		System.arraycopy(temp_width, 0, src_buffer, 8, 4);
		System.arraycopy(temp_height, 0, src_buffer, 12, 4);
		System.arraycopy(buffer, 0, src_buffer, 16, buffer.length);
		

		return src_buffer;
		
	}
	
	/**
	 * No width or height fields: the length field equals the array size and the payload is the
	 * whole array, so parseH264Buffer hands on all mHeaderLen bytes.
	 */
	public byte[] getSendH264Byte(byte[] buffer, int length){
		if(buffer == null){
			return null;
		}
		
		if(buffer.length==0){
			return null;
		}
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_H264);
		byte[] len = CommandConst.intToByteArray(buffer.length);
		
		byte[] src_buffer = new byte[8 + buffer.length];

		System.arraycopy(hid, 0, src_buffer, 0, 4);
		System.arraycopy(len, 0, src_buffer, 4, 4);
		System.arraycopy(buffer, 0, src_buffer, 8, buffer.length);
		
		return src_buffer;
		
	}
	
	
	/**
	 * Payload is a 4-byte type then text. For GA_EVENT the text is parsed as JSON with keys ct and
	 * ac; on any failure the exception is logged and the callback still runs, with both values
	 * empty or, if ct was read, ct set and ac empty.
	 */
	private void parseGoogleGABuffer(){
		if(mHeaderLen<4){
			return ;
		}
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int ga_type = CommandConst.byteArrayToInt(mTempData4);
		if(ga_type == CommandConst.GA_SCREEN_NAME){
			String screen_name = null;
			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			
			screen_name = new String(data);
			getGoogleGAScreenName(screen_name);
			
		}else if(ga_type == CommandConst.GA_EVENT){
			String json_string = null;
			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			
			json_string = new String(data);
			
			String category = "";
			String action = "";
			
			try {
				JSONObject json = new JSONObject(json_string);
				// getString throws for a missing key, which is why both values start as empty
				// strings before the try.
				category = json.getString("ct");
				action = json.getString("ac");
			
			} catch (Exception e) { 
				e.printStackTrace();
			}
			
			getGoogleGAEvent(category, action);
			
		}
		
	}
	
	
	abstract void getGoogleGAScreenName(String screen_name);
	abstract void getGoogleGAEvent(String category, String action);
	
//	payload: customize type, data type (1 int, 2 int array, 3 double array, 4 string), data
	private void parseCustomizeBuffer(){
		// Customize type and value type take 8 bytes, so shorter payloads are dropped; a value
		// type matching none of the branches produces no callback.
		if(mHeaderLen<8){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int customize_type = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int type = CommandConst.byteArrayToInt(mTempData4);
		
		if(type == CommandConst.CUSMZ_PARA_TYPE_NONE){
			getCustomizeData(customize_type);
		}else if(type == CommandConst.CUSMZ_PARA_TYPE_STRING){
			// String value: every byte after offset 8, possibly none, which gives an empty string.
			byte[] data = new byte[mHeaderLen-8];
			System.arraycopy(mGetBuffer, 8, data, 0, mHeaderLen-8);
			
			String customizedata = new String(data);
			getCustomizeDataString(customize_type, customizedata);
			
		}else if(type == CommandConst.CUSMZ_PARA_TYPE_INT_ARRAY){
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int array_len = CommandConst.byteArrayToInt(mTempData4);
			
			// The array length at offset 8 must be positive and fit after offset 12. Example:
			// mHeaderLen 24 allows (24-12)/4 = 3 ints, so a count of 4 is rejected.
			if(array_len <= 0 || array_len > (mHeaderLen-12)/4){
				return ;
			}
			
			int data_buf[] = new int[array_len];
			
			// offset is advanced before each read, so the first element comes from 12, the next
			// from 16, and so on.
			int offset = 8;
			for(int i=0;i<array_len;i++){
				offset += 4;
				System.arraycopy(mGetBuffer, offset, mTempData4, 0, 4);
				data_buf[i] = CommandConst.byteArrayToInt(mTempData4);
			}
			
			getCustomizeDataIntArray(customize_type, data_buf);
			
		}else if(type == CommandConst.CUSMZ_PARA_TYPE_DOUBLE_ARRAY){
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int array_len = CommandConst.byteArrayToInt(mTempData4);
			
			// Doubles take 8 bytes each: mHeaderLen 36 permits (36-12)/8 = 3 values, read from 12,
			// 20 and 28.
			if(array_len <= 0 || array_len > (mHeaderLen-12)/8){
				return ;
			}
			
			double data_buf[] = new double[array_len];
			
			int offset = 12;
			for(int i=0;i<array_len;i++){
				System.arraycopy(mGetBuffer, offset, mTempData8, 0, 8);
				data_buf[i] = CommandConst.byteArrayToDouble(mTempData8);
				offset += 8;
			}
			
			getCustomizeDataDoubleArray(customize_type, data_buf);
		}
		
	}
	
	
	abstract void getCustomizeData(int type);
	abstract void getCustomizeDataString(int type, String data);
	abstract void getCustomizeDataIntArray(int type, int [] array);
	abstract void getCustomizeDataDoubleArray(int type, double [] array);
	
	
	/**
	 * Payload is a 4-byte event code then its values: the all-data code carries four floats at
	 * offsets 4..16 (20 bytes), single readings one float at offset 4, except absolute pressure,
	 * which is an int.
	 */
	private void parseOBDBuffer(){
		if(mHeaderLen<4){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int code = CommandConst.byteArrayToInt(mTempData4);
		
		if(code == CommandConst.OBD_EVENT_ALL){
			if(mHeaderLen<20){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			float speed = CommandConst.byteArrayToFloat(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			float engineRPM = CommandConst.byteArrayToFloat(mTempData4);
			
			System.arraycopy(mGetBuffer, 12, mTempData4, 0, 4);
			float coolantTemp = CommandConst.byteArrayToFloat(mTempData4);
			
			System.arraycopy(mGetBuffer, 16, mTempData4, 0, 4);
			float absolutetThrottle = CommandConst.byteArrayToFloat(mTempData4);
			
			getOBDAllData(speed, engineRPM, coolantTemp, absolutetThrottle);
			
		}else if(code == CommandConst.OBD_EVENT_SPEED){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			float data = CommandConst.byteArrayToFloat(mTempData4);
			getOBDSpeed(data);
			
		}else if(code == CommandConst.OBD_EVENT_ENGINERPM){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			float data = CommandConst.byteArrayToFloat(mTempData4);
			getOBDEngineRPM(data);
			
		}else if(code == CommandConst.OBD_EVENT_COOLANT_TEMP){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			float data = CommandConst.byteArrayToFloat(mTempData4);
			getOBDCoolantTemp(data);
			
		}else if(code == CommandConst.OBD_EVENT_ABSOULTE_THROTTLE){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			float data = CommandConst.byteArrayToFloat(mTempData4);
			getOBDAbsoluteThrottle(data);
			
		}else if(code == CommandConst.OBD_EVENT_ABSOULTE_PRESSURE){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int data = CommandConst.byteArrayToInt(mTempData4);
			getOBDAbsolutePressure(data);
			
		}else if(code == CommandConst.OBD_EVENT_BATTERY_VOLTAGE){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			float data = CommandConst.byteArrayToFloat(mTempData4);
			getOBDBatteryVoltage(data);
			
		}else if(code == CommandConst.OBD_EVENT_ERROR_CODES){
			
			// A payload holding only the code reports null; otherwise the bytes after it are read
			// as the JSON that getSendOBDErrorCodesByte builds.
			if(mHeaderLen<=4){
				getOBDErrorCodes(null);
				return ;
			}

			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			String json_string = new String(data);
			
			getOBDErrorCodes(parseOBDErrorsJsonStr(json_string));
			
		}
		
	}
	
	
	/**
	 * Reads JSON with an int size and an errors array of objects holding a code string. Returns
	 * null for null or empty text and for a size of zero or less; the array length is the smaller
	 * of size and the errors count. Exceptions are caught and logged, and whatever was built so
	 * far (null if the array was not yet made) is returned.
	 */
	String[] parseOBDErrorsJsonStr(String jsonStr){
		
		String [] data = null;
		
		if(jsonStr == null || jsonStr.length() == 0){
			return data;
		}
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			// getInt throws when size is missing, which the catch turns into a null result.
			int size = json.getInt("size");
			if(size <= 0){
				return data;
			}

			JSONArray json_errors = json.getJSONArray("errors");
			
			int errors_count = json_errors.length();
			
			data = new String[Math.min(size, errors_count)];
			
			for(int i=0;i<errors_count;i++){
				JSONObject json_error = json_errors.getJSONObject(i);
				data[i] = json_error.getString("code");
			}
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return data;
	}
	
	
	abstract void getOBDAllData(float speed, float engineRPM, float coolantTemp, float absolutetThrottle);
	
	abstract void getOBDSpeed(float data);
	abstract void getOBDEngineRPM(float data);
	abstract void getOBDCoolantTemp(float data);
	abstract void getOBDAbsoluteThrottle(float data);
	abstract void getOBDAbsolutePressure(int data);
	abstract void getOBDBatteryVoltage(float data);
	abstract void getOBDErrorCodes(String [] errors);
	
	/**
	 * Payload starts with a setting type; language and time zone carry text, time six ints,
	 * DVR/GPS two length-prefixed strings, and other types are ignored.
	 */
	private void parseSettingBuffer(){
		if(mHeaderLen<4){
			return ;
		}
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int setting_type = CommandConst.byteArrayToInt(mTempData4);
		
		if(setting_type == CommandConst.SET_LANGUAGE){
			if(mHeaderLen<=4){
				return ;
			}
			
			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			String lang_str = new String(data);
			getSetLanguage(lang_str);
			
		}else if(setting_type == CommandConst.SET_TIME){
			
			// Type plus year, month, day, hour, min and sec is seven ints, 28 bytes, as
			// getSendSettingSetTimeByte writes them.
			if(mHeaderLen<28){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int year = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int month = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 12, mTempData4, 0, 4);
			int day = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 16, mTempData4, 0, 4);
			int hour = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 20, mTempData4, 0, 4);
			int min = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 24, mTempData4, 0, 4);
			int sec = CommandConst.byteArrayToInt(mTempData4);
			
			getSetTime(year, month, day, hour, min, sec);
			
		}else if(setting_type == CommandConst.SET_DVR_GPS){
			
			if(mHeaderLen<=4){
				return ;
			}
			
			int dvr_len =0;
			int gps_len = 0;
			
			String dvr_data = null;
			String gps_data = null;
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			dvr_len = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			gps_len = CommandConst.byteArrayToInt(mTempData4);
			
			// Lengths at offsets 4 and 8 must fit after offset 12; a negative dvr_len counts as
			// zero for the gps check, and a length of zero or less leaves its string null.
			// Example: mHeaderLen 17, dvr_len 2 and gps_len 3 give dvr bytes 12..13 and gps bytes
			// 14..16.
			if(dvr_len > mHeaderLen-12 || gps_len > mHeaderLen-12-Math.max(dvr_len, 0)){
				return ;
			}
			
			int array_offset = 12;
			
			if(dvr_len > 0){
				byte[] data = new byte[dvr_len];
				System.arraycopy(mGetBuffer, 12, data, 0, dvr_len);
				dvr_data = new String(data);
				
				array_offset+=dvr_len;
			}
			
			if(gps_len > 0){
				byte[] data = new byte[gps_len];
				System.arraycopy(mGetBuffer, array_offset, data, 0, gps_len);
				gps_data = new String(data);
			}
			
			getSetDVR_GPS(dvr_data, gps_data);
			
		}else if(setting_type == CommandConst.SET_TIME_ZONE){
			if(mHeaderLen<=4){
				return ;
			}
			
			byte[] data = new byte[mHeaderLen-4];
			System.arraycopy(mGetBuffer, 4, data, 0, mHeaderLen-4);
			String lang_str = new String(data);
			getSetTimeZone(lang_str);
			
		}
		
		
	}
		
	
	abstract void getSetLanguage(String lang);
	abstract void getSetTime(int year, int month, 
			int day, int hour, int min, int sec);
	abstract void getSetDVR_GPS(String dvr_set, String gps_set);
	abstract void getSetTimeZone(String time_zone_id);
	
	/**
	 * Only the fatigue event is decoded: type, heart rate and state ints, 12 bytes; other types
	 * are ignored.
	 */
	private void parseSmartWatchBuffer(){
		
		if(mHeaderLen<4){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int watch_type = CommandConst.byteArrayToInt(mTempData4);
		
		if(watch_type == CommandConst.SRW_EVENT_FATIGUE){
			if(mHeaderLen<12){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			int heart_rate = CommandConst.byteArrayToInt(mTempData4);
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			int state = CommandConst.byteArrayToInt(mTempData4);
			
			getSmartWatchFatitue(heart_rate, state);
		}
		
	}
	
	abstract void getSmartWatchFatitue(int heart_rate, int state);
	
	/**
	 * Decoded key frames have no type field: action is at offset 0 and keycode at 4.
	 */
	private void parseTKeyBuffer(){
		
		if(mHeaderLen<8){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int action = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int keycode = CommandConst.byteArrayToInt(mTempData4);
		
		getTKey(action, keycode);
		
	}
	
	
	/**
	 * Raw mode copies the whole payload, at least 8 bytes, into a new array of mHeaderLen bytes,
	 * so the callback's array is not overwritten by later frames.
	 */
	private void parseTKeyRawBuffer(){
		
		if(mHeaderLen<8){
			return ;
		}
		
		byte[] data = new byte[mHeaderLen];
		System.arraycopy(mGetBuffer, 0, data, 0, mHeaderLen);
		
		getTKeyRawData(data, data.length);
		
	}

	
	abstract void getTKey(int action, int keycode);
	abstract void getTKeyRawData(byte[] data, int data_len);

 
	/**
	 * The payload's int at offset 0 is passed through unchanged.
	 */
	private void parseTouchCmdBuffer(){
		
		if(mHeaderLen<4){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int touch_cmd = CommandConst.byteArrayToInt(mTempData4);
		
		getTouchCmd(touch_cmd);
		
		
	}
	

	abstract void getTouchCmd(int touch_cmd);
	
	
//	payload: multitouch flag, touch count, then id, x, y, action per touch
	private void parseTouchBuffer(){
		
		if(mHeaderLen<24){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int is_multitouch = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int touch_count = CommandConst.byteArrayToInt(mTempData4);
		
		// The count must fit 16 bytes per touch after the 8-byte prefix: mHeaderLen 40 allows
		// (40-8)/16 = 2 touches. A negative count makes the loop run zero times and an empty list
		// is delivered.
		if(touch_count > (mHeaderLen-8)/16){
			return ;
		}
		
		
		List<MyTouchEvent> list = new ArrayList<MyTouchEvent>();
		
		// offset is bumped before every read, so touch i's id, x, y and action come from 8+16i,
		// 12+16i, 16+16i and 20+16i.
		int offset = 4;
		
		for(int i=0;i<touch_count;i++){
			MyTouchEvent action = new MyTouchEvent();
			offset+=4;
			System.arraycopy(mGetBuffer, offset, mTempData4, 0, 4);
			action.mId = CommandConst.byteArrayToInt(mTempData4);
			
			offset+=4;
			System.arraycopy(mGetBuffer, offset, mTempData4, 0, 4);
			action.mX = CommandConst.byteArrayToInt(mTempData4);
			
			offset+=4;
			System.arraycopy(mGetBuffer, offset, mTempData4, 0, 4);
			action.mY = CommandConst.byteArrayToInt(mTempData4);
			
			offset+=4;
			System.arraycopy(mGetBuffer, offset, mTempData4, 0, 4);
			action.mAction = CommandConst.byteArrayToInt(mTempData4);
			
			list.add(action);
		}
		
		// Only 1 in the first field counts as multitouch.
		getMTouch(is_multitouch == 1, list);
		
		
	}
	
	

	/**
	 * Uses the same 24-byte minimum as the decoded path, then hands a new copy of the whole
	 * payload to getMTouchRawData.
	 */
	private void parseTouchRawBuffer(){
		
		if(mHeaderLen<24){
			return ;
		}
		
		byte[] data = new byte[mHeaderLen];
		System.arraycopy(mGetBuffer, 0, data, 0, mHeaderLen);
		
		getMTouchRawData(data, data.length);
	}
	
	abstract void getMTouch(boolean is_multitouch, List<MyTouchEvent> list);
	abstract void getMTouchRawData(byte[] data, int data_len);
	
	
	//	------------------------------------------------------------------------
//	test messages: type followed by its data
	private void parseTestBuffer(){
		if(mHeaderLen<4){
			return ;
		}
		
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int cmd = CommandConst.byteArrayToInt(mTempData4);
		
		// Test GPS payload: type, two flag ints (only 1 means true), then lat at offset 12 and lng
		// at offset 20 as 8-byte doubles.
		if(cmd == CommandConst.TEST_GPS){
			if(mHeaderLen<24){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			boolean hasLatLong = CommandConst.byteArrayToInt(mTempData4) == 1;
			
			System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
			boolean hasAlt = CommandConst.byteArrayToInt(mTempData4) == 1;
			
			System.arraycopy(mGetBuffer, 12, mTempData8, 0, 8);
			double lat = CommandConst.byteArrayToDouble(mTempData8);
			
			System.arraycopy(mGetBuffer, 20, mTempData8, 0, 8);
			double lng = CommandConst.byteArrayToDouble(mTempData8);
			
			getTestGps(hasLatLong, hasAlt, lat, lng);

		}else if(cmd == CommandConst.TEST_MTOUCH){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			boolean enable = CommandConst.byteArrayToInt(mTempData4)==1;
			
			getTestMTouch(enable);
			
		}else if(cmd == CommandConst.TEST_SHOW_FPS){
			if(mHeaderLen<8){
				return ;
			}
			
			System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
			boolean enable = CommandConst.byteArrayToInt(mTempData4)==1;
			
			getTestShowFps(enable);
			
		}

		
	}
	
	
	abstract void getTestGps(boolean hasLatLong, boolean hasAlt, double lat, double lng);
	abstract void getTestMTouch(boolean enable);
	abstract void getTestShowFps(boolean enable);
	
	/**
	 * Five ints read at offsets 0, 4, 8, 12 and 16; there is no type field, so payloads need 20
	 * bytes.
	 */
	private void parseHUDNaviBuffer(){
		if(mHeaderLen<20){
			return ;
		}
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int speed = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int tilt = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
		int cst_distance = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 12, mTempData4, 0, 4);
		int cst_distance_floaat10x = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 16, mTempData4, 0, 4);
		int cst_distance_unit = CommandConst.byteArrayToInt(mTempData4);
		
		getHudNaviData(speed, tilt, cst_distance, cst_distance_floaat10x, cst_distance_unit);
		
	}
	
	abstract void getHudNaviData(int speed, int tilt, int cst_distance, int cst_distance_floaat10x, int cst_distance_unit);
	
	
	
	//	------------------------------------------------------------------------
	//	64_______64___32_______32_______32________string
	//	Header__len____src_____dst_____str_len____string
	private void parseHUDNavi2Buffer(){
		// Reads icon ints at 0 and 4 and the string length at 8; a length beyond what follows
		// offset 12 drops the frame, and zero or less delivers a null string. Example: a 5-byte
		// distance text gives string_len 5 and mHeaderLen 17.
		if(mHeaderLen<12){
			return ;
		}
		System.arraycopy(mGetBuffer, 0, mTempData4, 0, 4);
		int icon_src = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 4, mTempData4, 0, 4);
		int icon_dst = CommandConst.byteArrayToInt(mTempData4);
		
		System.arraycopy(mGetBuffer, 8, mTempData4, 0, 4);
		int string_len = CommandConst.byteArrayToInt(mTempData4);
		
		if(string_len > mHeaderLen-12){
			return ;
		}
		
		String distance = null;
		
		if(string_len > 0){
			byte[] data = new byte[string_len];
			System.arraycopy(mGetBuffer, 12, data, 0, string_len);
			
			distance = new String(data);
		}
		
		getHudNaviData2(icon_src, icon_dst, distance);
		
	}
	
	abstract void getHudNaviData2(int icon_src, int icon_dst, String distance);
	
	
	/**
	 * Three doubles at offsets 0, 8 and 16 make 24 bytes, the layout getSendGPSDataByte writes.
	 */
	private void parseGPSBuffer(){
		if(mHeaderLen<24){
			return ;
		}
		
		double lat = CommandConst.byteArrayToDouble(mGetBuffer);
		
		System.arraycopy(mGetBuffer, 8, mTempData8, 0, 8);
		double lng = CommandConst.byteArrayToDouble(mTempData8);
		
		System.arraycopy(mGetBuffer, 16, mTempData8, 0, 8);
		double alt = CommandConst.byteArrayToDouble(mTempData8);
		
		getGPSData(lat, lng, alt);
		
	}
	
	
	/**
	 * Three doubles followed by three floats at 24, 28 and 32 make 36 bytes, matching
	 * getSendGPSData2Byte.
	 */
	private void parseGPSData2Buffer(){
		if(mHeaderLen<36){
			return ;
		}
		
		double lat = CommandConst.byteArrayToDouble(mGetBuffer);
		
		System.arraycopy(mGetBuffer, 8, mTempData8, 0, 8);
		double lng = CommandConst.byteArrayToDouble(mTempData8);
		
		System.arraycopy(mGetBuffer, 16, mTempData8, 0, 8);
		double alt = CommandConst.byteArrayToDouble(mTempData8);
		
		System.arraycopy(mGetBuffer, 24, mTempData4, 0, 4);
		float speed = CommandConst.byteArrayToFloat(mTempData4);
		
		System.arraycopy(mGetBuffer, 28, mTempData4, 0, 4);
		float bearing = CommandConst.byteArrayToFloat(mTempData4);
		
		System.arraycopy(mGetBuffer, 32, mTempData4, 0, 4);
		float accuracy = CommandConst.byteArrayToFloat(mTempData4);
		
		getGPSData2(lat, lng, alt, speed, bearing, accuracy);
		
	}
	
	
	abstract void getGPSData(double lat, double lng, double alt);
	abstract void getGPSData2(double lat, double lng, double alt, float speed, float bearing, float accuracy);
	
	/**
	 * 32-byte frame: header with length 24, then lat, lng and alt as 8-byte doubles.
	 */
	public byte[] getSendGPSDataByte(double lat, double lng, double alt){
		
		byte[] data = new byte[32];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_GPS);
		byte[] len = CommandConst.intToByteArray(24);
		byte[] t_lat = CommandConst.doubleToByteArray(lat);
		byte[] t_lng = CommandConst.doubleToByteArray(lng);
		byte[] t_alt = CommandConst.doubleToByteArray(alt);
				
		System.arraycopy(hid, 0, data, 0, 4);
		System.arraycopy(len, 0, data, 4, 4);
		System.arraycopy(t_lat, 0, data, 8, 8);
		System.arraycopy(t_lng, 0, data, 16, 8);
		System.arraycopy(t_alt, 0, data, 24, 8);
		
		return data;
	}
	
	/**
	 * 44-byte frame: header with length 36, three doubles at 8..31, then speed, bearing and
	 * accuracy floats at 32, 36 and 40.
	 */
	public byte[] getSendGPSData2Byte(
			double lat, double lng, double alt, 
			float speed, float bearing, float accuracy){
		
		byte[] data = new byte[44];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_GPS_DATA2);
		byte[] len = CommandConst.intToByteArray(36);
		
		byte[] t_lat = CommandConst.doubleToByteArray(lat);
		byte[] t_lng = CommandConst.doubleToByteArray(lng);
		byte[] t_alt = CommandConst.doubleToByteArray(alt);
		byte[] t_speed = CommandConst.floatToByteArray(speed);
		byte[] t_bearing = CommandConst.floatToByteArray(bearing);
		byte[] t_accuracy = CommandConst.floatToByteArray(accuracy);
		
		System.arraycopy(hid, 0, data, 0, 4);
		System.arraycopy(len, 0, data, 4, 4);
		System.arraycopy(t_lat, 0, data, 8, 8);
		System.arraycopy(t_lng, 0, data, 16, 8);
		System.arraycopy(t_alt, 0, data, 24, 8);
		System.arraycopy(t_speed, 0, data, 32, 4);
		System.arraycopy(t_bearing, 0, data, 36, 4);
		System.arraycopy(t_accuracy, 0, data, 40, 4);
		
		return data;
	}
	
	/**
	 * Returns null for null or empty text; otherwise the length field equals the string's byte
	 * count and the text follows with no type field.
	 */
	public byte[] getSendGPSDataNmeaByte(String nmea){
		if(nmea == null || nmea.length()==0){
			return null;
		}
		
		byte [] data = nmea.getBytes();
		
		byte[] buffer = new byte[8 + data.length];
		
		byte[] hid = CommandConst.intToByteArray(CommandConst.ID_GPS_NMEA);
		byte[] len = CommandConst.intToByteArray(data.length);
		
		System.arraycopy(hid, 0, buffer, 0, 4);
		System.arraycopy(len, 0, buffer, 4, 4);
		System.arraycopy(data, 0, buffer, 8, data.length);
 
		return buffer;
	}
	
	
	
	/**
	 * 28-byte frame: header with length 20 and five ints in argument order at 8, 12, 16, 20 and
	 * 24; parseHUDNaviBuffer reads five ints at the same payload offsets.
	 */
	public byte[] getSendHudNaviDataByte(
			int state, int bearing, int tilt, int tsn, int cst_distance 
			){
		
		byte [] data = new byte[28];
		
		byte [] hid = CommandConst.intToByteArray(CommandConst.ID_HUD_NAVI);
		byte [] len = CommandConst.intToByteArray(20);
		
		byte [] st_state = CommandConst.intToByteArray(state);
		byte [] st_bearing = CommandConst.intToByteArray(bearing);
		byte [] st_tilt = CommandConst.intToByteArray(tilt);
		byte [] st_tsn = CommandConst.intToByteArray(tsn);
		byte [] st_cst_distance = CommandConst.intToByteArray(cst_distance);
		
		System.arraycopy(hid, 0, data, 0, 4);
		System.arraycopy(len, 0, data, 4, 4);
		System.arraycopy(st_state, 0, data, 8, 4);
		System.arraycopy(st_bearing, 0, data, 12, 4);
		System.arraycopy(st_tilt, 0, data, 16, 4);
		System.arraycopy(st_tsn, 0, data, 20, 4);
		System.arraycopy(st_cst_distance, 0, data, 24, 4);
		
		
		return data;
	}
	
	
	//	------------------------------------------------------------------------
//	64_______64__32____32________32________string_
//	Header___len__srcicon__dsticon__str_len_______
//	
public byte[] getSendHudNaviData2Byte(
		int icon_src, int icon_dst, String str_distance
		){
	
	// A null or empty distance becomes a zero-length field, giving a 20-byte frame with length 12;
	// otherwise its bytes follow at 20, so a 5-byte string gives 25 bytes and length 17.
	byte [] src_string_byte = null;
	
	if(str_distance != null && str_distance.length()!=0){
		src_string_byte = str_distance.getBytes();
	}
	
	int src_len = 0;
	
	if(src_string_byte != null){
		src_len = src_string_byte.length;
	}
	
	byte [] data = new byte[8 + 4 * 3+src_len];
	
	byte [] hid = CommandConst.intToByteArray(CommandConst.ID_HUD_NAVI2);
	// Derived from the array size, so the length field excludes the 8 header bytes whatever the
	// string length.
	byte [] len = CommandConst.intToByteArray(data.length-8);
	
	byte [] t_icon_src = CommandConst.intToByteArray(icon_src);
	byte [] t_icon_dst = CommandConst.intToByteArray(icon_dst);
	byte [] t_src_len = CommandConst.intToByteArray(src_len);
	
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_icon_src, 0, data, 8, 4);
	System.arraycopy(t_icon_dst, 0, data, 12, 4);
	System.arraycopy(t_src_len, 0, data, 16, 4);
	
	if(src_len > 0){
		System.arraycopy(src_string_byte, 0, data, 20, src_len);
	}
	

	return data;
}


/**
 * A null name is sent as empty: a 12-byte frame with length 4 and type GA_SCREEN_NAME, followed by
 * the name's bytes.
 */
public byte[] getSendGoogleGAScreenNameByte(String str){
	if(str == null){
		str = "";
	}
	
	byte [] src_string_byte = str.getBytes();
	
	byte [] data = new byte[12 + src_string_byte.length];
	
	byte [] hid = CommandConst.intToByteArray(CommandConst.ID_GOOGLE_GA);
	byte [] len = CommandConst.intToByteArray(4 + src_string_byte.length);
	
	byte [] t_GA_TYPE = CommandConst.intToByteArray(CommandConst.GA_SCREEN_NAME);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_GA_TYPE, 0, data, 8, 4);
	System.arraycopy(src_string_byte, 0, data, 12, src_string_byte.length);
	
	return data;
	
}



/**
 * Nulls become empty strings, then the pair is sent as JSON under ct and ac, the keys
 * parseGoogleGABuffer reads. If building throws, the exception is logged and null is returned.
 */
public byte[] getSendGoogleGAEventByte(String category, String action){
	
	if(category ==null){
		category = "";
	}
	
	if(action ==null){
		action = "";
	}
	
	byte[] data = null;
	
	try {
		JSONObject json = new JSONObject();
		json.put("ct", category);
		json.put("ac", action);
		
		String json_str = json.toString(); 
		
		byte [] json_byte = json_str.getBytes();
		
		data = new byte[12 + json_byte.length];
		
		byte [] hid = CommandConst.intToByteArray(CommandConst.ID_GOOGLE_GA);
		byte [] len = CommandConst.intToByteArray(4 + json_byte.length);
		
		byte [] t_GA_TYPE = CommandConst.intToByteArray(CommandConst.GA_EVENT);
		
		System.arraycopy(hid, 0, data, 0, 4);
		System.arraycopy(len, 0, data, 4, 4);
		System.arraycopy(t_GA_TYPE, 0, data, 8, 4);
		System.arraycopy(json_byte, 0, data, 12, json_byte.length);
		
    } catch (JSONException e) {
    	e.printStackTrace();
    } catch (Exception e) {
    	e.printStackTrace();
    }
	
	
	return data;
	
}


/**
 * 16-byte frame with length 8: customize type then CUSMZ_PARA_TYPE_NONE, the minimum
 * parseCustomizeBuffer accepts.
 */
public byte[] getSendCustomizeByte(int customize_type){

	byte[] data = null;
	
	data = new byte[16];
	
	byte [] hid = CommandConst.intToByteArray(CommandConst.ID_CUSTOMIZE);
	byte [] len = CommandConst.intToByteArray(8);
	
	byte[] t_customize_type = CommandConst.intToByteArray(customize_type);
	byte[] t_Type = CommandConst.intToByteArray(CommandConst.CUSMZ_PARA_TYPE_NONE);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_customize_type, 0, data, 8, 4);
	System.arraycopy(t_Type, 0, data, 12, 4);
	
	return data;
}


/**
 * A null message is sent as empty; the layout is customize type, CUSMZ_PARA_TYPE_STRING, then the
 * bytes, so the length field is 8 + byte count.
 */
public byte[] getSendCustomizeStringByte(int customize_type, String message){

	byte[] data = null;
	
	if(message == null){
		message = "";
	}
	
	byte [] src_string_byte = message.getBytes();
	
	data = new byte[16 + src_string_byte.length];
	
	byte [] hid = CommandConst.intToByteArray(CommandConst.ID_CUSTOMIZE);
	byte [] len = CommandConst.intToByteArray(8 + src_string_byte.length);
	
	byte[] t_customize_type = CommandConst.intToByteArray(customize_type);
	byte[] t_Type = CommandConst.intToByteArray(CommandConst.CUSMZ_PARA_TYPE_STRING);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_customize_type, 0, data, 8, 4);
	System.arraycopy(t_Type, 0, data, 12, 4);
	
	System.arraycopy(src_string_byte, 0, data, 16, src_string_byte.length);
	
	return data;
}


/**
 * Returns null for a null or empty array. Example with 3 ints: 12 value bytes, length 24, a
 * 32-byte frame; the receiver's check (24-12)/4 = 3 accepts it.
 */
public byte[] getSendCustomizeIntArrayByte(int customize_type, int [] int_array){
	if(int_array == null){
		return null;
	}
	
	if(int_array.length <= 0){
		return null;
	}
	
	byte[] data = null;
	
	int int_array_len = 4*int_array.length;
	
	data = new byte[20 + int_array_len];
	
	byte [] hid = CommandConst.intToByteArray(CommandConst.ID_CUSTOMIZE);
	// payload: customize type, data type, array length, values
	byte [] len = CommandConst.intToByteArray(12 + int_array_len);
	
	byte[] t_customize_type = CommandConst.intToByteArray(customize_type);
	byte[] t_Type = CommandConst.intToByteArray(CommandConst.CUSMZ_PARA_TYPE_INT_ARRAY);
	byte[] t_array_len = CommandConst.intToByteArray(int_array.length);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_customize_type, 0, data, 8, 4);
	System.arraycopy(t_Type, 0, data, 12, 4);
	System.arraycopy(t_array_len, 0, data, 16, 4);
	
	// Values start after header, customize type, value type and count, at byte 20, one int every 4
	// bytes.
	int offset = 20;

	for(int i=0;i<int_array.length;i++){
		byte[] t_int = CommandConst.intToByteArray(int_array[i]);
		System.arraycopy(t_int, 0, data, offset, 4);
		offset+=4;
	}
	
	return data;
}

/**
 * Same layout with 8-byte doubles: 2 values give length 28 and a 36-byte frame.
 */
public byte[] getSendCustomizeDoubleArrayByte(int customize_type, double[] double_array){
	if(double_array == null){
		return null;
	}
	
	if(double_array.length <= 0){
		return null;
	}
	
	byte[] data = null;
	
	int double_array_len = 8*double_array.length;
	
	data = new byte[20 + double_array_len];
	
	byte [] hid = CommandConst.intToByteArray(CommandConst.ID_CUSTOMIZE);
	// payload: customize type, data type, array length, values
	byte [] len = CommandConst.intToByteArray(12 + double_array_len);
	
	byte[] t_customize_type = CommandConst.intToByteArray(customize_type);
	byte[] t_Type = CommandConst.intToByteArray(CommandConst.CUSMZ_PARA_TYPE_DOUBLE_ARRAY);
	byte[] t_array_len = CommandConst.intToByteArray(double_array.length);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_customize_type, 0, data, 8, 4);
	System.arraycopy(t_Type, 0, data, 12, 4);
	System.arraycopy(t_array_len, 0, data, 16, 4);
	
	int offset = 20;

	// Each double goes to 20 + 8i.
	for(int i=0;i<double_array.length;i++){
		byte[] t_double = CommandConst.doubleToByteArray(double_array[i]);
		System.arraycopy(t_double, 0, data, offset, 8);
		offset+=8;
	}
	
	return data;
}



//	------------------------------------------------------------------------
//	64_______64___32_____32_____32_____32
//	Header   len__type__speed__rpm____temp__absthr
//	------------------------------------------------------------------------
public byte [] getSendOBDAllDataByte(float speed, float engineRPM, float coolantTemp, float absolutetThrottle){
	// 28-byte frame, length 20: event type then speed, rpm, coolant temperature and throttle
	// floats, the 20 bytes parseOBDBuffer requires for OBD_EVENT_ALL.
	byte[] data = new byte[28];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(20);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_ALL);
	byte[] t_speed =  CommandConst.floatToByteArray(speed);
	byte[] t_engineRPM =  CommandConst.floatToByteArray(engineRPM);
	byte[] t_coolantTemp =  CommandConst.floatToByteArray(coolantTemp);
	byte[] t_absolutetThrottle =  CommandConst.floatToByteArray(absolutetThrottle);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_speed, 0, data, 12, 4);
	System.arraycopy(t_engineRPM, 0, data, 16, 4);
	System.arraycopy(t_coolantTemp, 0, data, 20, 4);
	System.arraycopy(t_absolutetThrottle, 0, data, 24, 4);
	
	return data;
}


//	------------------------------------------------------------------------
//	64_______64___32_____32
//	Header   len__type__speed
//	------------------------------------------------------------------------
public byte [] getSendOBDSpeedByte(float speed){
	// Single-reading OBD frames share this 16-byte layout: header with length 8, event type, one
	// 4-byte value.
	byte[] data = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_SPEED);
	byte[] t_speed =  CommandConst.floatToByteArray(speed);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_speed, 0, data, 12, 4);
	
	return data;
}


//	------------------------------------------------------------------------
//	64_______64___32_____32
//	Header   len__type__rpm
//	------------------------------------------------------------------------
public byte [] getSendOBDEngineRPMByte(float rpm){
	byte[] data = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_ENGINERPM);
	byte[] t_rpm =  CommandConst.floatToByteArray(rpm);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_rpm, 0, data, 12, 4);
	
	return data;
}


//	------------------------------------------------------------------------
//	64_______64___32_____32
//	Header   len__type__temp
//	------------------------------------------------------------------------
public byte [] getSendOBDCoolantTempByte(float temp){
	byte[] data = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_COOLANT_TEMP);
	byte[] t_temp =  CommandConst.floatToByteArray(temp);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_temp, 0, data, 12, 4);
	
	return data;
}


//	------------------------------------------------------------------------
//	64_______64___32_____32
//	Header   len__type__thr
//	------------------------------------------------------------------------
public byte [] getSendOBDAbsoluteThrottleByte(float throttle){
	byte[] data = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_ABSOULTE_THROTTLE);
	byte[] t_temp =  CommandConst.floatToByteArray(throttle);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_temp, 0, data, 12, 4);
	
	return data;
}


//	------------------------------------------------------------------------
//	64_______64___32_____32
//	Header   len__type__pressure
//	------------------------------------------------------------------------
public byte [] getSendOBDAbsolutePressureByte(int pressure){
	// Same 16-byte layout, but the value is written as an int, matching the int decoding for
	// absolute pressure in parseOBDBuffer.
	byte[] data = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_ABSOULTE_PRESSURE);
	byte[] t_pressure =  CommandConst.intToByteArray(pressure);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_pressure, 0, data, 12, 4);
	
	return data;
}



//	------------------------------------------------------------------------
//	64_______64___32_____32
//	Header   len__type__voltage
//	------------------------------------------------------------------------
public byte [] getSendOBDBatteryVoltageByte(float voltage){
	byte[] data = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_BATTERY_VOLTAGE);
	byte[] t_voltage =  CommandConst.floatToByteArray(voltage);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_voltage, 0, data, 12, 4);
	
	return data;
}


//	------------------------------------------------------------------------
//	64_______64___
//	Header   len__
//	trouble code
//	------------------------------------------------------------------------
public byte [] getSendOBDErrorCodesByte(String[] errors){
	// A null array is sent as size 0 with an empty errors list, and null entries become empty
	// codes.
	int error_size = 0;
	
	if(errors != null){
		error_size = errors.length;
	}
	
	String json_str = null;
	byte[] json_data = null;
	
	try {
		
		JSONObject json = new JSONObject(); 
		
		json.put("size", error_size);
		
		JSONArray json_errors = new JSONArray();
		for(int i=0;i<error_size;i++){
			
			String code_str = errors[i];
			
			if(code_str == null ){
				code_str = "";
			}
			
			JSONObject code = new JSONObject(); 
			code.put("code", code_str);
			
			json_errors.put(code);
		}
		
		json.put("errors", json_errors);
		
		json_str = json.toString(); 
		
		json_data = json_str.getBytes();
	
		
    } catch (JSONException e) {
    	e.printStackTrace();
    } catch (Exception e) {
    	e.printStackTrace();
    }
	
	// If JSON building failed, json_data stays null and the frame carries only the event type
	// (length 4), which the receiver reports as null.
	int data_len = 0;
	if(json_data != null){
		data_len = json_data.length;
	}
	byte[] data = new byte[12 + data_len];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_OBD);
	byte[] len = CommandConst.intToByteArray(4 + data_len);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.OBD_EVENT_ERROR_CODES);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	
	if(json_data != null){
		System.arraycopy(json_data, 0, data, 8+4, data_len);
	}
	
	return data;
}

//	------------------------------------------------------------------------
//	64______64_____64_____65535
//	Header__len___type__lang_str
//	Setting
//	------------------------------------------------------------------------
public byte[] getSendSettingSetLanguageByte(String lang){
	
	// Returns null for null or empty text; the copy length data.length-12 equals the byte count of
	// lang.
	if(lang == null || lang.length() == 0 ){
		return null;
	}
	
	byte[] lang_byte = lang.getBytes();
	byte[] data = new byte[12+lang_byte.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_SETTING);
	byte[] len = CommandConst.intToByteArray(4+lang_byte.length);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.SET_LANGUAGE);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	
	System.arraycopy(lang_byte, 0, data, 12, data.length-12);
	
	return data;
}

//	------------------------------------------------------------------------
//	Header__len___type__year__month__day__hour__min__sec
//	Setting
//	------------------------------------------------------------------------
public byte[] getSendSettingSetTimeByte(int year, int month, 
		int day, int hour, int min, int sec){
	
	// 36-byte frame, length 28: type, then the six ints in argument order at 12 through 32.
	byte[] data = new byte[36];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_SETTING);
	byte[] len = CommandConst.intToByteArray(28);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.SET_TIME);
	
	
	byte[] t_year = CommandConst.intToByteArray(year);
	byte[] t_month = CommandConst.intToByteArray(month);
	byte[] t_day = CommandConst.intToByteArray(day);
	
	byte[] t_hour = CommandConst.intToByteArray(hour);
	byte[] t_min = CommandConst.intToByteArray(min);
	byte[] t_sec = CommandConst.intToByteArray(sec);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_year, 0, data, 12, 4);
	System.arraycopy(t_month, 0, data, 16, 4);
	System.arraycopy(t_day, 0, data, 20, 4);
	
	System.arraycopy(t_hour, 0, data, 24, 4);
	System.arraycopy(t_min, 0, data, 28, 4);
	System.arraycopy(t_sec, 0, data, 32, 4);
	
	
	return data;
}



//	------------------------------------------------------------------------
//	64______64_____64________ 4____4__65535__65535
//	Header__len___type___len__dvr___gps__dvr_str_gps_str
//	Setting
//	------------------------------------------------------------------------
public byte[] getSendSettingSetDVRGPSByte(String dvr, String gps){
	
	// Null or empty strings are sent as zero lengths with no bytes. Example: dvr ab and gps xyz
	// give a 25-byte frame with length 17, lengths 2 and 3 at 12 and 16, dvr at 20 and gps at 22.
	byte[] dvr_data = null;
	
	int dvr_len = 0;
	
	if(dvr != null && dvr.length()!=0){
		dvr_data = dvr.getBytes();
		dvr_len = dvr_data.length;
	}
	
	byte[] gps_data = null;
	
	int gps_len = 0;
	
	if(gps != null && gps.length()!=0){
		gps_data = gps.getBytes();
		gps_len = gps_data.length;
	}
	
	
	byte[] data = new byte[8+4 + 4*2 + dvr_len+gps_len];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_SETTING);
	byte[] len = CommandConst.intToByteArray(4+4*2 + dvr_len+gps_len);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.SET_DVR_GPS);
	
	byte[] t_dvr_len = CommandConst.intToByteArray(dvr_len);
	byte[] t_gps_len = CommandConst.intToByteArray(gps_len);
	
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	System.arraycopy(t_dvr_len, 0, data, 12, 4);
	System.arraycopy(t_gps_len, 0, data, 16, 4);
	
	int offset = 20;
	
	if(dvr_len > 0){
		System.arraycopy(dvr_data, 0, data, offset, dvr_len);
		offset += dvr_len;
	}
	
	if(gps_len > 0){
		System.arraycopy(gps_data, 0, data, offset, gps_len);
	}
	
	
	return data;
}

//	------------------------------------------------------------------------
//	64______64_____64_____65535
//	Header__len___type__time_zone_id
//	Setting
//	------------------------------------------------------------------------
public byte[] getSendSettingSetTimeZoneByte(String time_zone_id){
	
	// Null or empty id returns null; otherwise the same layout as the language frame, with
	// SET_TIME_ZONE.
	if(time_zone_id == null || time_zone_id.length() == 0 ){
		return null;
	}
	
	byte[] time_zone_id_byte = time_zone_id.getBytes();
	byte[] data = new byte[12+time_zone_id_byte.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_SETTING);
	byte[] len = CommandConst.intToByteArray(4+time_zone_id_byte.length);
	byte[] t_type =  CommandConst.intToByteArray(CommandConst.SET_TIME_ZONE);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(t_type, 0, data, 8, 4);
	
	System.arraycopy(time_zone_id_byte, 0, data, 12, time_zone_id_byte.length);
	
	return data;
}

//	===========================================
//	SmartWatch===============================================
//	64_______64_______32__32__
//	Header__len_______type__value__
public byte[] getSendSmartWatchFatigueByte(int heart_rate, int state){

	// 20-byte frame, length 12: type, heart_rate and state, the 12 bytes parseSmartWatchBuffer
	// needs.
	byte[] data = new byte[20];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_SMART_WATCH);
	byte[] len = CommandConst.intToByteArray(12);
	byte[] type = CommandConst.intToByteArray(CommandConst.SRW_EVENT_FATIGUE);
	byte[] hr = CommandConst.intToByteArray(heart_rate);
	byte[] st = CommandConst.intToByteArray(state);
	
	System.arraycopy(hid, 0, data, 0, 4);
	System.arraycopy(len, 0, data, 4, 4);
	System.arraycopy(type, 0, data, 8, 4);
	System.arraycopy(hr, 0, data, 12, 4);
	System.arraycopy(st, 0, data, 16, 4);
	
	return data;
}


public byte[] getSendInfoAppUpdateByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_INFORMATION);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.INFO_APP_UPDATE);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

/**
 * Null or empty text returns null; the text follows the info type and parseGoogleMapNotification
 * turns it back into a String.
 */
public byte[] getSendInfoGoogleMapNotificationByte(String google_info){
	if(google_info == null || google_info.length()==0){
		return null;
	}
	
	byte [] info_byte = google_info.getBytes();
	
	byte[] buffer = new byte[12 + info_byte.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_INFORMATION);
	byte[] len = CommandConst.intToByteArray(4 + info_byte.length);
	byte[] type = CommandConst.intToByteArray(CommandConst.INFO_GOOGLEMAP_NOTIFICATION);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(info_byte, 0, buffer, 12, info_byte.length);
	
	return buffer;
}

/**
 * 16-byte frame with length 8: info type then count, the 8 bytes parseInformationBuffer needs for
 * the unread update.
 */
public byte[] getSendInfoPhoneUnReadNotificationByte(int count){
	
	byte[] buffer = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_INFORMATION);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] type = CommandConst.intToByteArray(CommandConst.INFO_PHONE_UNREAD_NOTIFICATION_UPDATE);
	byte[] t_count = CommandConst.intToByteArray(count);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(t_count, 0, buffer, 12, 4);
	
	return buffer;
}

public byte[] getSendCmdGetTouchScreenInfoByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_GET_TOUCHSCREEN_INPUTEVENT);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

/**
 * 16-byte frame with no type field: action at 8 and keycode at 12, read back by parseTKeyBuffer
 * from payload offsets 0 and 4.
 */
public byte[] getSendCmdTKeyByte(int action, int keycode){
	
	byte[] buffer = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TKEY);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] t_action = CommandConst.intToByteArray(action);
	byte[] t_keycode = CommandConst.intToByteArray(keycode);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(t_action, 0, buffer, 8, 4);
	System.arraycopy(t_keycode, 0, buffer, 12, 4);
	
	return buffer;
}

/**
 * Wraps caller bytes unchanged under ID_TKEY with length data_len; null data or zero length
 * returns null, and data_len must not exceed data.length or System.arraycopy throws. A receiver in
 * raw mode needs at least 8 bytes.
 */
public byte[] getSendCmdTKeyRawByte(byte[] data, int data_len){
	if(data == null){
		return null;
	}
	
	if(data_len == 0){
		return null;
	}
	
	byte[] buffer = new byte[data_len + 8];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TKEY);
	byte[] len = CommandConst.intToByteArray(data_len);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(data, 0, buffer, 8, data_len);
	
	return buffer;
}

/**
 * 12-byte frame, length 4: the touch command int is the whole payload.
 */
public byte[] getSendTouchCommandByte(int touch_cmd){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TOUCH_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] t_touch_cmd = CommandConst.intToByteArray(touch_cmd);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(t_touch_cmd, 0, buffer, 8, 4);
	
	return buffer;
}

/**
 * list must not be null. Example: 2 touches give data_len 40 and a 48-byte frame, with the flag
 * written as 1 or 0 at byte 8 and the count at byte 12.
 */
public byte[] getSendCmdTouchByte(boolean is_multitouch, List<MyTouchEvent> list){
	int touch_count = list.size();
	// multitouch flag and count, then 16 bytes per touch
	int data_len = touch_count*16 + 8;
	
	byte[] buffer = new byte[data_len + 8];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TOUCH);
	byte[] len = CommandConst.intToByteArray(data_len);
	byte[] t_multitouch = CommandConst.intToByteArray(is_multitouch ? 1 : 0);
	byte[] t_count = CommandConst.intToByteArray(touch_count);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(t_multitouch, 0, buffer, 8, 4);
	System.arraycopy(t_count, 0, buffer, 12, 4);
	
	// offset starts at the count field and is advanced before each write, so touch i's id, x, y
	// and action land at 16+16i, 20+16i, 24+16i and 28+16i.
	int offset = 12;
	for(int i=0;i<touch_count;i++){
		MyTouchEvent event = list.get(i);
		byte[] t_id = CommandConst.intToByteArray(event.mId);
		byte[] t_x = CommandConst.intToByteArray(event.mX);
		byte[] t_y = CommandConst.intToByteArray(event.mY);
		byte[] t_action = CommandConst.intToByteArray(event.mAction);
		
		offset+=4;
		System.arraycopy(t_id, 0, buffer, offset, 4);
		offset+=4;
		System.arraycopy(t_x, 0, buffer, offset, 4);
		offset+=4;
		System.arraycopy(t_y, 0, buffer, offset, 4);
		offset+=4;
		System.arraycopy(t_action, 0, buffer, offset, 4);
	}
	
	return buffer;
}

/**
 * Same wrapping as getSendCmdTKeyRawByte but under ID_TOUCH; a receiver in raw touch mode drops
 * payloads under 24 bytes.
 */
public byte[] getSendCmdTouchRawByte(byte[] data, int data_len){
	if(data == null){
		return null;
	}
	
	if(data_len == 0){
		return null;
	}
	
	byte[] buffer = new byte[data_len + 8];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TOUCH);
	byte[] len = CommandConst.intToByteArray(data_len);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(data, 0, buffer, 8, data_len);
	
	return buffer;
}

public byte[] getSendAckUsbConnectByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.ACK_STATE_USB_CONNECT);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

public byte[] getSendCmdGetMTouchInfoByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_GET_MTOUCH_INFO);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

public byte[] getSendCmdCheckADBByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_CHECK_ADB);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

/**
 * Returns null without a rect. Writes left, right, top, bottom in that order at 24..36, the order
 * parseACKBuffer reads before building its Rect.
 */
public byte[] getSendAckMTouchInfoByte(int width, int height, int sub_sum, Rect rect, int max_mun){
	if(rect == null){
		return null;
	}
	
	byte[] buffer = new byte[44];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
	byte[] len = CommandConst.intToByteArray(36);
	byte[] type = CommandConst.intToByteArray(CommandConst.ACK_MTOUCH_INFO);
	
	byte[] t_widht = CommandConst.intToByteArray(width);
	byte[] t_height = CommandConst.intToByteArray(height);
	byte[] t_sub_sum = CommandConst.intToByteArray(sub_sum);
	
	byte[] t_left = CommandConst.intToByteArray(rect.left);
	byte[] t_right = CommandConst.intToByteArray(rect.right);
	byte[] t_top = CommandConst.intToByteArray(rect.top);
	byte[] t_bottom = CommandConst.intToByteArray(rect.bottom);
	
	byte[] t_Max_Mun = CommandConst.intToByteArray(max_mun);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	System.arraycopy(t_widht, 0, buffer, 12, 4);
	System.arraycopy(t_height, 0, buffer, 16, 4);
	System.arraycopy(t_sub_sum, 0, buffer, 20, 4);
	
	System.arraycopy(t_left, 0, buffer, 24, 4);
	System.arraycopy(t_right, 0, buffer, 28, 4);
	
	System.arraycopy(t_top, 0, buffer, 32, 4);
	System.arraycopy(t_bottom, 0, buffer, 36, 4);
	
	System.arraycopy(t_Max_Mun, 0, buffer, 40, 4);
	
	return buffer;
}


public byte[] getSendCmdSendStartImageByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_START_SEND_IMAGE);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}


public byte[] getSendCmdSendStopImageByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_STOP_SEND_IMAGE);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

/**
 * Package-private, unlike most builders: 16-byte frame with length 8, the type, and the mode int
 * read back at payload offset 4.
 */
byte[] getSendCmdSetMirrorModeByte(int mode){
	
	byte[] buffer = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_SET_MIRROR_MODE);
	byte[] mirror_mode = CommandConst.intToByteArray(mode);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(mirror_mode, 0, buffer, 12, 4);
	
	return buffer;
}

public byte[] getSendCmdStartAsusAppByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_START_ASUS_APP);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

public byte[] getSendCmdGetAppTrayByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_GET_APP_TRAY);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

/**
 * Null or empty name returns null; the name's bytes follow the type.
 */
public byte[] getSendCmdGetAppTrayBMPByte(String package_name){
	if(package_name == null || package_name.length()==0){
		return null;
	}
	
	byte [] src_name_byte = package_name.getBytes();
	
	byte[] buffer = new byte[12 +src_name_byte.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4 + src_name_byte.length);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_GET_APP_TRAY_BMP);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	System.arraycopy(src_name_byte, 0, buffer, 12, src_name_byte.length);
	
	return buffer;
}

public byte[] getSendCmdStartAppByte(String package_name){
	if(package_name == null || package_name.length()==0){
		return null;
	}
	byte [] src_name_byte = package_name.getBytes();
	
	byte[] buffer = new byte[12+src_name_byte.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4 + src_name_byte.length);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_START_APP);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	System.arraycopy(src_name_byte, 0, buffer, 12, src_name_byte.length);
	
	return buffer;
}


public byte[] getSendStartMirrorByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_START_MIRROR);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}

public byte[] getSendStopMirrorByte(){
	
	byte[] buffer = new byte[12];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_CMD);
	byte[] len = CommandConst.intToByteArray(4);
	byte[] type = CommandConst.intToByteArray(CommandConst.CMD_STOP_MIRROR);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	return buffer;
}


/**
 * 36-byte frame, length 28: type, the two flags as 1 or 0, lat at 20 and lng at 28.
 */
public byte[] getSendTestGps(boolean hasLatLong, boolean hasAlt, double lat, double lng){
	
	byte[] buffer = new byte[36];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TEST);
	byte[] len = CommandConst.intToByteArray(28);
	byte[] type = CommandConst.intToByteArray(CommandConst.TEST_GPS);
	byte[] t_hasLatLong = CommandConst.intToByteArray(hasLatLong ? 1 : 0);
	byte[] t_hasAlt = CommandConst.intToByteArray(hasAlt ? 1 : 0);
	byte[] t_lat = CommandConst.doubleToByteArray(lat);
	byte[] t_lng = CommandConst.doubleToByteArray(lng);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(t_hasLatLong, 0, buffer, 12, 4);
	System.arraycopy(t_hasAlt, 0, buffer, 16, 4);
	System.arraycopy(t_lat, 0, buffer, 20, 8);
	System.arraycopy(t_lng, 0, buffer, 28, 8);
	
	return buffer;
}

/**
 * 16-byte frame: type, then enable as 1 or 0; the receiver treats only 1 as true.
 */
public byte[] getSendTestMTouch(boolean enable){
	
	byte[] buffer = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TEST);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] type = CommandConst.intToByteArray(CommandConst.TEST_MTOUCH);
	byte[] t_enable = CommandConst.intToByteArray(enable ? 1 : 0);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(t_enable, 0, buffer, 12, 4);
	
	return buffer;
}

public byte[] getSendTestShowFps(boolean enable){
	
	byte[] buffer = new byte[16];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_TEST);
	byte[] len = CommandConst.intToByteArray(8);
	byte[] type = CommandConst.intToByteArray(CommandConst.TEST_SHOW_FPS);
	byte[] t_enable = CommandConst.intToByteArray(enable ? 1 : 0);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(t_enable, 0, buffer, 12, 4);
	
	return buffer;
}


/**
 * Null or empty text returns null; the text follows ACK_GET_APP_TRAY and the receiver passes
 * everything after the type as one string.
 */
public byte[] getSendAckAppTrayDataByte(String src_name){
	if(src_name == null || src_name.length()==0){
		return null;
	}
	byte [] src_name_byte = src_name.getBytes();
	
	byte[] buffer = new byte[12+src_name_byte.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
	byte[] len = CommandConst.intToByteArray(4 + src_name_byte.length);
	byte[] type = CommandConst.intToByteArray(CommandConst.ACK_GET_APP_TRAY);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	System.arraycopy(src_name_byte, 0, buffer, 12, src_name_byte.length);
	
	
	return buffer;
}

//	------------------------------------------------------------------------
//	64_______64_______32_____32_________32________65535_____65535
//	Header__len_______type__name_len__bmp_len___name______bmp data
//	------------------------------------------------------------------------
public byte[] getSendAckAppTrayBMPByte(String src_name, byte[] bmp_data){
	// bmp_data may be empty but not null, and the name must be non-empty. The frame is 20 + name
	// bytes + bitmap bytes long and the length field is 8 less, so parseACKBuffer's bound check on
	// both lengths passes.
	if(bmp_data == null){
		return null;
	}
	
	if(src_name == null || src_name.length()==0){
		return null;
	}
	
	byte [] src_name_byte = src_name.getBytes();
	
	byte[] buffer = new byte[12+
	                         4+4+	src_name_byte.length + bmp_data.length];
	
	byte[] hid = CommandConst.intToByteArray(CommandConst.ID_ACK);
	byte[] len = CommandConst.intToByteArray(4+4+4 + src_name_byte.length + bmp_data.length);
	byte[] type = CommandConst.intToByteArray(CommandConst.ACK_GET_APP_BMP);
	
	byte[] src_name_len = CommandConst.intToByteArray(src_name_byte.length);
	byte[] bmp_data_len = CommandConst.intToByteArray(bmp_data.length);
	
	System.arraycopy(hid, 0, buffer, 0, 4);
	System.arraycopy(len, 0, buffer, 4, 4);
	System.arraycopy(type, 0, buffer, 8, 4);
	
	
	System.arraycopy(src_name_len, 0, buffer, 12, 4);
	System.arraycopy(bmp_data_len, 0, buffer, 16, 4);
	
	System.arraycopy(src_name_byte, 0, buffer, 20, src_name_byte.length);
	System.arraycopy(bmp_data, 0, buffer, 20 + src_name_byte.length, bmp_data.length);
	
	return buffer;
}


	
}
