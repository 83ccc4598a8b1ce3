/*
 * Keeps a TCP client connection to a given host and port on its own worker thread, feeding
 * received bytes to the inherited parse_packet and sending encoded commands back. start launches
 * the worker, which connects, reports SockConnectOk, reads until the peer closes or stop is
 * called, then closes the socket and either waits mTryTime ms and reconnects or ends. The socket
 * and its streams live in fields shared by the worker, stop and the send methods, and closeSocket
 * nulls them so senders see the link as down. Each send spawns a MySendThread, and mLock keeps
 * concurrent writes from interleaving.
 */
package com.teltario.aoausbconnect;

import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class MyMTSocketStream extends ConnectStream {

	
	private String TAG = getClass().getSimpleName();
	String mServerIP;
	/**
	 * Below 0, the worker makes one attempt and stops; 0 or more is the pause in ms before
	 * reconnecting, e.g. 3000 retries 3 s after each drop or failed connect.
	 */
	private int mTryTime = -1;
	private int mServerPort;
	private Thread mWorker = null;
	boolean mbRunning = false;  
	Socket mSocket = null;
	OutputStream mOutStream = null;
	InputStream mInStream = null;
	int mInBufferSize;
	/**
	 * 256 KiB, used both as the socket receive buffer size and as the length of each read.
	 */
	public static final int NET_TRANSFER_BUF_SIZE = 262144;
	/**
	 * Held around each write and flush so bytes of two packets sent from different threads never
	 * interleave on the stream.
	 */
	private final Object mLock = new Object();
	
	
	public MyMTSocketStream(String szServerIP, int nServerPort, int nTryTime, int nInBufSize) {
		super(nInBufSize);
		mServerIP = szServerIP;
		mServerPort = nServerPort;
		mTryTime = nTryTime;
		mInBufferSize = nInBufSize;
	}
	
	/**
	 * SockConnectOk runs on the worker thread; SockDisconnect runs on whichever thread calls
	 * closeSocket, including the caller of stop.
	 */
	interface ISocketCallback {
		public void SockConnectOk();
		public void SockDisconnect();
		public void SockGetAck(int status, byte[] dataValue, int dataLen);
	}
	private ISocketCallback mCallback = null;
	
	public void setCallback(ISocketCallback cb) {
		mCallback = cb;
	}
	
	public void start() {
		if(mbRunning) return;
		mbRunning = true;
		
		mWorker = new Thread(new Runnable(){
			@Override
			public void run() {
				workerRun();
			}
		});
		mWorker.start();
	}

	public void stop() {
		if(!mbRunning) return;
		mbRunning = false;

		// interrupt cuts short the worker's sleep between attempts; closing the socket makes a
		// blocked read throw, since a socket read does not respond to interrupt.
		mWorker.interrupt();
		closeSocket();
	}

	private void workerRun() {
		while(mbRunning) {
			try {
				tryConnect();
			}
			catch (IOException e) {
				System.err.println(e);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if(mTryTime > -1) {
				try {
					Thread.sleep(mTryTime);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// Called on the worker itself, so in effect it only clears mbRunning to end the
				// loop; tryConnect has already closed the socket.
				stop();
			}
		}
		Log.d(TAG, "skip connect loop");
	}
	
	private void tryConnect() throws IOException {
		byte buf[] = new byte[NET_TRANSFER_BUF_SIZE];

		// read loop
		try {
			mSocket = new Socket();
			InetSocketAddress isa = new InetSocketAddress(mServerIP, mServerPort);
			// Set before connect so the larger buffer can take effect in the TCP window advertised
			// during the handshake.
			mSocket.setReceiveBufferSize(NET_TRANSFER_BUF_SIZE);
			mSocket.setTcpNoDelay(true); // set to no delay
			// A connect that fails or times out after 5 s throws into the catch below, so
			// tryConnect returns normally and the outer loop decides on retry.
			mSocket.connect(isa, 5*1000); // 5 sec to connect
			// Published in fields so send methods on other threads can write once the connection
			// is up.
			mOutStream = mSocket.getOutputStream();
			mInStream = mSocket.getInputStream();

			// read loop	
			Log.d(TAG, "in read loop ......");
			if(mCallback != null) {
				mCallback.SockConnectOk();
			}
			// Each positive read is handed with its byte count to parse_packet; -1 means the peer
			// closed the connection and ends the session.
			while (mbRunning) {
				int len = mInStream.read(buf);
				if(len > 0) {
					this.parse_packet(buf, len);
				}
				else if(len == -1) {
					Log.d(TAG, "read error");
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// mSocket is set before connect, so even a failed attempt reaches closeSocket with a
			// socket and reports SockDisconnect without a prior SockConnectOk.
			closeSocket();
		}
		Log.d(TAG, "out read loop ......");
	}
	
	/**
	 * Nulls each field after closing it, so the send methods return false until the next
	 * connection. stop() and the worker may both call it; only the first call for a socket
	 * reports SockDisconnect.
	 */
	public synchronized void closeSocket() {
		if(mSocket != null && mCallback != null) {
			mCallback.SockDisconnect();
		}
		
		if(mInStream != null) {
			try {
				mInStream.close();
			}
			catch (IOException e) {
				System.err.println(e);
			}
			mInStream = null;
		}
		if(mOutStream != null) {
			try {
				mOutStream.close();
			}
			catch (IOException e) {
				System.err.println(e);
			}
			mOutStream = null;
		}
		if(mSocket != null) {
			try {
				mSocket.close();
			}
			catch (IOException e) {
				System.err.println(e);
			}
			mSocket = null;
		}
	}
	
	/**
	 * Inbound handlers in this class have empty bodies except getAck, so every message other than
	 * an ack is ignored here.
	 */
	@Override
	void getSetTime(int nYear, int nMonth, int nDay, int nHour, int nMin, int nSec) {
	}

	@Override
	void getSetTimeZone(String szTimeZone) {
	}

	@Override
	void getSetLanguage(String szLanguage) {
	}

	@Override
	void getSetDVR_GPS(String szLat, String szLon) {
	}

	@Override
	void getCommand(int nCmd) {
	}
	
	@Override
	void getCommandSendImage(int nLayout) {
	}

	@Override
	void getCustomizeData(int nCmd) {
	}

	@Override
	void getCustomizeDataString(int nCmd, String szValue) {
	}

	@Override
	void getCustomizeDataDoubleArray(int nCmd, double[] valueArray) {
	}

	@Override
	void getCustomizeDataIntArray(int nCmd, int[] valueArray) {
	}
	
	@Override
	void getGPSData(double lat, double lon, double alt) {
	}

	@Override
	void getGPSData2(double lat, double lon, double alt,
			float speed, float bearing, float accuracy) {
	}
	
	@Override
	void getMTouch(boolean is_multi, List<MyTouchEvent> list) {
	}

	@Override
	void getMTouchRawData(byte[] data, int data_len) {
	}

	@Override
	void getTKey(int keyCode, int keyAction) {
	}

	@Override
	void getTKeyRawData(byte[] data, int data_len) {
	}
	
	@Override
	void getAck(int status, byte[] dataValue, int dataLen) {
		if(mCallback != null) {
			mCallback.SockGetAck(status, dataValue, dataLen);
		}
	}
	
	@Override
	void getH264Data(byte[] h264Byte, int length) {
	}

	@Override
	void getJpegData(int layout, int pic_size, byte[] jpegByte, int startX, int startY) {
	}

	@Override
	void getBmpData(int layout, int pic_size, byte[] bmpByte, int startX, int startY) {
	}

	@Override
	void getCommandStartApp(String szApkName) {
	}

	@Override
	void getInfoGoogleMapNotification(String szTitle) {
	}

	@Override
	void getTestMTouch(boolean isMulti) {
	}

	@Override
	void getTestShowFps(boolean isShow) {
	}

	@Override
	void getCommandSetMirrorMode(int nMode) {
	}

	@Override
	void getAckMirrorModeOk() {
	}

	@Override
	void getAckMirrorOk(int devNo, int width, int height, int fpsValue, int reversePort) {
	}

	@Override
	void getAckMTouchInfo(int devNo, int width, int height, Rect rect, int maxTouches) {
	}

	@Override
	void getInfo(int nInfo) {
	}

	@Override
	void getCommandSendGpsByPhone(boolean isEnable) {
	}

	@Override
	void getOBDSpeed(float speed) {
	}

	@Override
	void getOBDEngineRPM(float rpm) {
	}

	@Override
	void getOBDAbsolutePressure(int mbar) {
	}

	@Override
	void getOBDBatteryVoltage(float volt) {
	}

	@Override
	void getOBDCoolantTemp(float centigrade) {
	}

	@Override
	void getOBDAbsoluteThrottle(float percent) {
	}

	@Override
	void getOBDAllData(float speed, float rpm, float coolTemp, float volt) {
	}

	@Override
	void getOBDErrorCodes(String[] codeArray) {
	}

	@Override
	void getCommandDeviceDoBeep(int nBeepTimes, int nDuration) {
	}

	@Override
	void getTestGps(boolean isEnable, boolean isUseMock, double nLat, double nLon) {
	}

	@Override
	void getAckAppTray(String szAppTray) {
	}

	@Override
	void getAckAppBmp(String szApk, byte[] value) {
	}

	@Override
	void getSmartWatchFatitue(int nBpm, int nStep) {
	}

	@Override
	void getPhoneUnReadNotification(int nCount) {
	}

	@Override
	void getGoogleGAEvent(String szCategory, String szAction) {
	}

	@Override
	void getGoogleGAScreenName(String szScreenName) {
	}

	@Override
	void getHudNaviData(int stepRemainDistance, int totalRemainDistance, int totalRemainTime, int totalArrivalTimeHour,
			int totalArrivalTimeMin) {
	}
	
	@Override
	void getHudNaviData2(int naviIcon, int naviExit, String szPathName) {
	}

	@Override
	void getCommandBTConnect(String szBTMac) {
	}

	@Override
	void getTouchCmd(int cmd) {
	}
	
	@Override
	void getAckAskRemoteBtMac(String szMac) {
	}

	
	/**
	 * Send methods share one pattern: false when no connection is up or the inherited encoder
	 * returns null; true only means a MySendThread was started, not that the bytes went out.
	 */
	boolean sendCmdGetTouchScreenInfo() {
		if(mOutStream == null) return false;
		byte[] sendData = getSendCmdGetTouchScreenInfoByte();
		if(sendData == null) return false;
		new MySendThread(sendData).start();
		return true;
	}
	boolean sendCmdTouch(boolean is_multi, List<MyTouchEvent> actionList) {
		if(mOutStream == null) return false;
		byte[] sendData = getSendCmdTouchByte(is_multi, actionList);
		if(sendData == null) return false;
		new MySendThread(sendData).start();
		return true;
	}
	boolean sendCmdTouch(byte[] packet, int packetSize) {
		if(mOutStream == null) return false;
		byte[] sendData = getSendCmdTouchRawByte(packet, packetSize);
		if(sendData == null) return false;
		new MySendThread(sendData).start();
		return true;
	}
	boolean sendCmdTKey(int keyCode, int action) {
		if(mOutStream == null) return false;
		byte[] sendData = getSendCmdTKeyByte(keyCode, action);
		if(sendData == null) return false;
		new MySendThread(sendData).start();
		return true;
	}
	boolean sendCmdTKey(byte[] packet, int packetSize) {
		if(mOutStream == null) return false;
		byte[] sendData = getSendCmdTKeyRawByte(packet, packetSize);
		if(sendData == null) return false;
		new MySendThread(sendData).start();
		return true;
	}
	boolean sendTouchCmd(int cmd) {
		if(mOutStream == null) return false;
		byte[] sendData = getSendTouchCommandByte(cmd);
		if(sendData == null) return false;
		new MySendThread(sendData).start();
		return true;
	}
	
	/**
	 * One thread per packet, so two packets sent back to back may reach the stream in either
	 * order; write errors are only printed and the packet is lost.
	 */
	public class MySendThread extends Thread {
		byte[] mSendData = null;
		public MySendThread(byte[] aData) {
			mSendData = aData;
		}
		@Override
		public void run() {
			if(mSendData == null) return;
			// Rechecked because the connection may close between queuing and running; a close
			// during the write throws and is caught below.
			if(mOutStream == null) return;
			try {
				synchronized (mLock) {
					mOutStream.write(mSendData, 0, mSendData.length);
					mOutStream.flush();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
