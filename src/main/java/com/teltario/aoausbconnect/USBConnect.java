/*
 * Opens the phone side of an Android USB accessory link, writes protocol packets to it and runs a
 * reader thread that hands incoming bytes to the inherited parse_packet. openUsbDevice finds the
 * accessory, wraps one descriptor in an input and an output stream, and starts RecvRunnable. The
 * overridden get* hooks then forward some of what is decoded to an IUSBAoaCallback. Every send*
 * method builds its packet with an inherited getSend*Byte helper and writes it under mLock.
 * Control sends raise mbTempStopSendImage so that image frames are dropped while they run. Set the
 * callback before openUsbDevice to receive UsbOpenOk, and call closeUsbDevice before opening
 * again.
 */
package com.teltario.aoausbconnect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class USBConnect extends ConnectStream {

	private final String TAG = "USBConnect";
	
	/**
	 * Size of the buffer each receive pass reads into: 512 * 1024 = 524,288 bytes, so one read
	 * returns at most that many bytes.
	 */
	public static final int USB_TRANSFER_BUF_SIZE = (512 * 1024); // 512 KB
	
	static final int MAX_BUFFER_SIZE = 	4096;
	/**
	 * Upper limit on the encoded byte length of outgoing strings in sendAckAppTrayData and
	 * sendInfoGoogleMapNotification: 1920 * 1080 * 3 = 6,220,800 bytes.
	 */
	static final int MAX_TRANS_GET_SIZE = 1920 * 1080 * 3;
	
	int mWaitSendImageTiem = 100;
	/**
	 * Image gate: set by CMD_START_SEND_IMAGE and cleared by CMD_STOP_SEND_IMAGE and by
	 * closeUsbDevice. While it is false, sendBMP, sendJpeg and sendH264 return false without
	 * writing.
	 */
	boolean mbSendImage = false;
	/**
	 * Raised by each control sender for the length of its write. While it is true, the image
	 * senders return false instead of waiting on mLock behind the control packet.
	 */
	boolean mbTempStopSendImage = false;
	
    /**
     * Every write to mOut is done while holding this lock, so packets sent from different threads
     * are never interleaved on the stream.
     */
    private final Object mLock = new Object();
	
    /**
     * The single accessory descriptor that both mOut and mInt wrap. closeUsbDevice closes it after
     * the two streams.
     */
    private ParcelFileDescriptor mfd = null;
	FileOutputStream mOut = null;
	FileInputStream  mInt = null;
	
	private Context mContext = null;
	
	/**
	 * Set by any failed write and by a failed read on the receive thread. Cleared by openUsbDevice
	 * and again at the end of closeUsbDevice.
	 */
	boolean mbIoError = false;
	
	// callback
	private IUSBAoaCallback   mCallback = null;
	// callback end
	
	// thread 
	Thread mRecvThread = null;
	/**
	 * The reader and its thread are created together in openUsbDevice and stopped together, first
	 * the flag and then interrupt, by openUsbDevice and closeUsbDevice.
	 */
	RecvRunnable mRecv = null;
	// thread end
	
	interface IUSBAoaCallback{
		/**
		 * Fired on the caller's thread at the end of a successful openUsbDevice. The command and
		 * data callbacks run on whichever thread invokes the get* overrides, and UsbIOError(1)
		 * runs on the receive thread.
		 */
		public void UsbOpenOk();
		public void UsbConnectOk();
		/**
		 * Senders also report 71 for a failed JPEG write. Codes 5, 12 and 14 are each shared by
		 * several senders, so a code alone does not identify which packet failed.
		 */
		public void UsbIOError(int where); //1 read,2 sendAckMirror,3 sendCmdUsbConnect,4 sendCmdStartGPS,5 sendCmdStopGPS,6 sendCmdConnectBT,7 sendBitmap 8. send H264 error
											// 10 AskAppTray error, 11 AskAppBmp error, 12 InfoAppUpdate Error, 13 notification error, 14 passive send
		
		public void UsbCmdStartMirror(); 
		public void UsbCmdStopMirror();
		public void UsbCmdSetMirrorMode(int mode);
		public void UsbCmdStartAsusApp();
		public void UsbCmdGetAppTray();
		public void UsbCmdGetAppBmp(String pkName);
		public void UsbCmdStartApp(String pkName);
		public void UsbCmdPhoneReadNotification();
		public void UsbCmdPhoneReadAllNotifications();
		public void UsbCmdGetMTouchInfo();
		public void UsbCmdCheckKeyboard();
		public void UsbCmdStartSendImage();
		public void UsbCmdStopSendImage();
		public void UsbCmdBTConnect(String mac);
		
		public void UsbCmdPhoneBackMainPage();
		
		public void UsbGetMTouchRawData(byte[] data,int len);
		public void UsbGetTKeyRawData(byte[] data,int len);
		public void UsbGetTouchCmdData(int key);
		public void UsbGetGPSNmeaData(String s);
		public void UsbGetGPSData(double latitude,double longitude,double altitude);
		public void UsbGetGPSData2(double latitude,double longitude,double altitude,float speed,float bearing,float accuracy);
		public void UsbGetGoogleGAScreenName(String name);
		public void UsbGetGoogleGAEvent(String category,String action);
		public void UsbGetAckAskRemoteBtMac(String mac);
	}
	
	public USBConnect (Context context) {
		// Gives the base class a 4096-byte size and two parse flags combined by bitwise OR; what
		// they control is decided in ConnectStream.
		super(MAX_BUFFER_SIZE, PARSE_MTOUCH_RAW_DATA | PARSE_TKEY_RAW_DATA);	
		
		// The context is used only to look up the UsbManager when the device is opened.
		mContext = context;
	}
	
	// set callback
	public void setUSBCallback(IUSBAoaCallback callback){
		mCallback = callback;
	}
	
	@SuppressLint("NewApi") 
	public int openUsbDevice()
	{	
		
		// Stays 0 when the accessory list is empty or no entry matches the model, so 0 means
		// "nothing to open" and 1 means opened.
		int rt = 0;
		
		// Cleared on every call, including the early -1 and -2 returns, so a stale error flag does
		// not survive a new attempt.
		mbIoError = false;
		
		// Refuses to open twice: the streams are set only here and cleared only by closeUsbDevice,
		// so -1 or -2 means that close was not called first.
		if (mOut != null)
		{
			return -1; 
		}
		if (mInt != null)
		{
			return -2; 
		}
		
		
		UsbManager usbManager =  (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		
	    if (accessories == null) {
	    // -3: the system returned no accessory list at all, which is different from an empty list
	    // (that returns 0).
	    return -3;
	    }
	    
	    UsbAccessory accessory = null;
	    if (accessories.length > 0) {
		    // The first non-null accessory whose model equals AoaConst.DEV_MODEL wins. Example:
		    // with two accessories where only the second matches, the loop skips the first, picks
		    // the second and breaks.
		    for (UsbAccessory item: accessories) {
		    	if (item != null) {
			    	if (item.getModel().equals(AoaConst.DEV_MODEL)) {
			    		accessory = item;
			    		break;
			    	}
		    	}
		    }
		    
		    if (accessory != null) {
		    	// openAccessory returns null when the descriptor cannot be obtained; that case is
		    	// reported as -4 with no streams created.
		    	mfd = usbManager.openAccessory(accessory);
		    	 if (mfd == null) {
		    			Log.d(TAG, "Could not obtain device connection.");
		    			return -4;
		    	 }
		    	 
		    	 mOut = new FileOutputStream(mfd.getFileDescriptor());
		    	 
		    	 Log.i(TAG, "Device File Descriptor = " + mfd);
		    	 // The input stream must be set before the reader is started, because
		    	 // RecvRunnable.run takes mInt once when it begins.
		    	 mInt = new FileInputStream(mfd.getFileDescriptor());
		    	 
		    	 // A reader left over from an earlier session is stopped before the new one is
		    	 // created, so only one thread reads the accessory at a time.
		    	 if(mRecvThread != null){
		    			
		    			if(mRecv != null){
		    				mRecv.close();
		    				mRecv = null;
		    			}
		    		 
		    			mRecvThread.interrupt();
		    			mRecvThread = null;
		    		}
			    	
					mRecv = new RecvRunnable();
					// setStart must run before start(); otherwise the loop condition is false and
					// run exits at once.
					mRecv.setStart();
					mRecvThread = new Thread(mRecv);
					mRecvThread.start(); 
		    	 
		    	 if(mCallback != null){
		    		 // Called on the caller's thread, after the reader is already running.
		    		 mCallback.UsbOpenOk();
		    	 }
		    	 
		    	 rt = 1;
		    	 
		    	 
		    }
	    }
		return rt;
	}
	
	public void closeUsbDevice()
	{		
		// Teardown order matters. The reader's flag is cleared before its stream is closed, so the
		// read that fails when mInt is closed is treated as a normal stop and UsbIOError(1) is not
		// raised.
		Log.e(TAG, "close usb device");
        try{
			if(mRecvThread != null){
				
				if(mRecv != null){
					mRecv.close();
					mRecv = null;
				}
		 
				mRecvThread.interrupt();
				mRecvThread = null;			
			}
			
			// Each stream and the descriptor is closed in its own try, so a failure closing one
			// does not leave the others open. Each reference is set to null afterwards, so
			// canBeWrite and the senders see a closed link.
			if (mInt != null) {
		    	try {
		    		mInt.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	mInt = null;
		    }	
			
			if (mOut != null) {
				try {
					mOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mOut = null;
			}
			
			if (mfd != null) {
				try {
					mfd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mfd = null;
			}
			
			
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
        
        // Resetting the gate means that after a reopen, frames are refused until the remote side
        // sends CMD_START_SEND_IMAGE again.
        mbSendImage = false;
        mbIoError = false;
	}
	 
	
	public void reGetAccessory(){
		
	}
	
	 public boolean canBeWrite(){
		 
	    	// True only between a successful openUsbDevice and closeUsbDevice, whatever the state
	    	// of mbIoError.
	    	if(mOut == null){
	    		return false;
	    	}
	    	return true;	    	
	 }
	 
	 public  boolean sendAcKMirror(int imageType,int showWidth,int showHeight,int resWidth,int resHeight){
			
			// false means nothing was attempted. Every sender below starts with this same check.
			if (mOut == null) {
				return false;
			}
			
			// A null packet from the builder returns false before the image flag or the lock is
			// touched.
			byte[] resData = getSendAcKMirrorByte(imageType,showWidth,showHeight,resWidth,resHeight);	
			if(resData == null) return false;
			
			try {			
				// The flag is raised before waiting on mLock, so image frames are refused while
				// this control packet waits for the lock and while it writes. The finally block
				// clears the flag even if the write throws.
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 		
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(2);
			}finally{
				mbTempStopSendImage = false;
			}
			
			// Returns true once a packet was built, even if the write failed. A failure shows only
			// through mbIoError and UsbIOError(2); the other control senders follow the same
			// pattern.
			return true;
	 }
	
	 public  boolean sendCmdUsbConnect(){
			
			if (mOut == null) {
				return false;
			}
			
			// A write failure is reported as code 3. UsbConnectOk is never fired from here; it
			// comes only from getAck when ACK_STATE_USB_CONNECT arrives.
			byte[] resData = getSendCmdUsbConnectByte();
			
			if(resData == null) return false;
			
			try {
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 					
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(3);
			}finally{
				mbTempStopSendImage = false;
			}
		
			return true;
	 }
	 
	 public  boolean sendCmdStartGPS(){
			
			if (mOut == null) {
				return false;
			}
 
			// Failure is reported as code 4.
			byte[] resData = getSendCmdStartGPSByte();
			
			if(resData == null) return false;
			
			try {
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 				
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(4);
			}finally{
				mbTempStopSendImage = false;
			}
		
			return true;
	 }
	 
	 public  boolean sendCmdStopGPS(){
			
			if (mOut == null) {
				return false;
			}
			
			// Failure is reported as code 5, the code also used by several senders below.
			byte[] resData = getSendCmdStopGPSByte();
			
			if(resData == null) return false;
			
			try {
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 		
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(5);
			}finally{
				mbTempStopSendImage = false;
			}
			
			return true;
	 }
	 
	public  boolean sendCmdDeviceBackMainPage(){
		if (mOut == null) {
			return false;
		}
		
		// Failure is reported as code 5, the same code as the stop-GPS command.
		byte[] resData = getSendCmdDeviceBackMainPageByte();
		
		if(resData == null) return false;
		
		try {			
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(5);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;	
	}
	 
	public  boolean sendCmdDeviceDoBeep(int type,int subType){
		if (mOut == null) {
			return false;
		}
		
		// type and subType go to the packet builder unchecked; failure is reported as code 5.
		byte[] resData = getSendCmdDeviceDoBeepByte(type, subType);
		
		if(resData == null) return false;
		
		try {			
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(5);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;	
	}
	
	public  boolean sendCmdCheckADB(){
		if (mOut == null) {
			return false;
		}
		
		// Failure is reported as code 5.
		byte[] resData = getSendCmdCheckADBByte();
		
		if(resData == null) return false;
		
		try {
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(5);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;	
	}
	 
	public  boolean SendCmdSendGpsByPhone(boolean active){
		if (mOut == null) {
			return false;
		}
		
		// Failure is reported as code 14.
		byte[] resData = getSendCmdSendGpsByPhoneByte(active);
		
		if(resData == null) return false;
		
		try {	
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		return true;
	}

	public  boolean sendHudNaviData(int direction,int distance,int speed,int speedLimit,int speedCamera){
		
		if (mOut == null) {
			return false;
		}
		
		// All five values are passed to the builder as they are; failure is reported as code 5.
		byte[] resData = getSendHudNaviDataByte(direction,distance,speed,speedLimit,speedCamera);
		
		if(resData == null) return false;
		
		try {
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(5);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendHudNaviData2(int id,int distance,String text){
		
		if (mOut == null) {
			return false;
		}
		
		// text is not checked here, so a null or empty text is left to the builder; a null packet
		// returns false. Failure is reported as code 5.
		byte[] resData = getSendHudNaviData2Byte(id,distance,text);
		
		if(resData == null) return false;
		
		try {
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(5);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	 
	public  boolean sendAckMirrorModeOk(){
		
		if (mOut == null) {
			return false;
		}
		
		// Failure is reported as code 5.
		byte[] resData = getSendAcKMirrorModeOkByte();
		
		if(resData == null) return false;
		
		try {			
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}		 		
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(5);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	 
	 public  boolean sendConnectBt(String mac){
			
			if (mOut == null) {
				return false;
			}
			
			// A null or empty address returns false before any packet is built. Failure is
			// reported as code 6.
			if(mac == null) return false;
			if(mac.length() == 0) return false;

			byte[] resData = getSendConnectBtByte(mac);
			
			if(resData == null) return false;
			
			try {
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 		
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(6);
			}finally{
				mbTempStopSendImage = false;
			}
			
			return true;
	 }
	 
	 public  boolean sendAskConnectBt(){
			
			if (mOut == null) {
				return false;
			}

			// Shares failure code 6 with sendConnectBt.
			byte[] resData = getSendAskConnectBtByte();
			
			if(resData == null) return false;
			
			try {	
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}						
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(6);
			}	finally{
				mbTempStopSendImage = false;
			}
			
			return true;
	 }
	 
	 public boolean sendBMP(byte[] data,int width,int height) {
		 
		    // Checks run in order: open stream, non-empty data, gate opened by the remote side, no
		    // control packet in flight. Any false return means the frame was dropped and nothing
		    // was written.
		    if (mOut == null) return false;
		    if (data == null) return false;
		    if (data.length == 0) return false;
		    
		    
		    if(!mbSendImage) return false;
		    
		    
		    // Image senders read this flag but never set it, so two frames can still follow each
		    // other on mLock; only control packets push frames aside.
		    if(mbTempStopSendImage) return false;
		    
		    byte[] resData = getSendBMPByte(data, width, height);
		    
		    if(resData == null) return false;
		    
		    try {
		    	synchronized (mLock) {
					mOut.write(resData);
				}
		    
			} catch (Exception e) {
			
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(7);
			}
			
			// As with control sends, true is returned even when the write threw; the error is
			// reported as code 7.
			return true;
	    }
	 
	 public boolean sendJpeg(byte[] data,int width,int height) {
		 
		    if (mOut == null) return false;
		    if (data == null) return false;
		    if (data.length == 0) return false;
		    
		    if(!mbSendImage) return false;
		    
		    if(mbTempStopSendImage) return false;
		    
		    // Same checks and ordering as sendBMP. A failed write is reported as code 71.
		    byte[] resData = getSendJpegByte(data, width, height);
		    
		    if(resData == null) return false;
		    
		    try {
		    	synchronized (mLock) {
					mOut.write(resData);
				}
		
			} catch (Exception e) {
		
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(71);
			}
			
			return true;
	 }
	 
	 public boolean sendH264( byte[] data,int len) {
		 
		    if (mOut == null) return false;
		    if (data == null) return false;
		    // The check is on data.length, not on len; len goes to the builder as it is. A failed
		    // write is reported as code 8.
		    if (data.length == 0) return false;
		    
		    if(!mbSendImage) return false;
		    
		    if(mbTempStopSendImage) return false;
		    
		    byte[] resData = getSendH264Byte(data, len);
		    
		    if(resData == null) return false;
		    
		    try {
		    	synchronized (mLock) {
					mOut.write(resData);
				}
		
			} catch (Exception e) {
		
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(8);
			}
			
			return true;
	 }
	 
	 public boolean sendAckAppTrayData(String data) {
		 
		    if (mOut == null) return false;
		    if (data == null) return false;
		    if (data.length() == 0) return false;
		    
		    // Size uses the platform default charset encoding. Example: a string that encodes to
		    // 7,000,000 bytes exceeds 6,220,800, is logged and returns false without writing.
		    int len = data.getBytes().length;
			if(len > MAX_TRANS_GET_SIZE){
				Log.e(TAG, "it is send larger than trans size="+MAX_TRANS_GET_SIZE+"  size="+len);
				return false;
			}
		    
		    byte[] resData = getSendAckAppTrayDataByte(data);
		    
		    if(resData == null) return false;
		    
		    try {
		    	// Unlike the image senders, this reply counts as a control packet and pauses image
		    	// frames during its write. Failure is reported as code 10.
		    	mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}
		
			} catch (Exception e) {
		
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(10);
			}finally {
				mbTempStopSendImage = false;
			}
			
			return true;
	 }
	 
	 public boolean sendAckAppTrayBMP(String pkName,byte[] data) {
		 
		    if (mOut == null) return false;
		    if (data == null) return false;
		    // An empty data array is accepted; only a null array is refused, while the package
		    // name must be non-empty. Failure is reported as code 11.
		    if(pkName == null) return false;
		    if(pkName.length() == 0) return false;

		    byte[] resData = getSendAckAppTrayBMPByte(pkName, data);
		    
		    if(resData == null) return false;

		    try {
		    	mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}
			
			} catch (Exception e) {
		
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(11);
			}finally {
				mbTempStopSendImage = false;
			}
			
			return true;
	 }
	 
	 public  boolean sendInfoAppUpdate(){
			
			if (mOut == null) {
				return false;
			}
			
			// Failure is reported as code 12, the code also used by
			// sendInfoPhoneUnReadNotification.
			byte[] resData = getSendInfoAppUpdateByte();
			
			if(resData == null) return false;
			
			try {
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 		
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(12);
			} finally{
				mbTempStopSendImage = false;
			}
			
			return true;
	}
	 
	public  boolean sendInfoGoogleMapNotification(String data) {
		 
	    if (mOut == null) return false;
	    if (data == null) return false;
	    if (data.length() == 0) return false;
	    
	    // Same size rule as sendAckAppTrayData, measured in default-charset bytes against
	    // 6,220,800. Failure is reported as code 13.
	    int len = data.getBytes().length;
		if(len > MAX_TRANS_GET_SIZE){
			Log.e(TAG, "it is send larger than trans size="+MAX_TRANS_GET_SIZE+"  size="+len);
			return false;
		}
	    
	    byte[] resData = getSendInfoGoogleMapNotificationByte(data);
	    
	    if(resData == null) return false;
	    
	    try {
	    	mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}
	
		} catch (Exception e) {
	
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(13);
		}finally {
			mbTempStopSendImage = false;
		}
		
		return true;
}
	 
	 public  boolean sendInfoPhoneUnReadNotification(int count){
			
			if (mOut == null) {
				return false;
			}
			
			// count is not range-checked here. Failure is reported as code 12.
			byte[] resData = getSendInfoPhoneUnReadNotificationByte(count);
			
			if(resData == null) return false;
			
			try {
				mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}		 		
			} catch (Exception e) {
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(12);			
			}finally{
				mbTempStopSendImage = false;
			}
			
			return true;
	}
	 
	public  boolean sendAckMTouchInfo(int result,int touchCount,int orientation,Rect r,int tkeyFlag) {
		 
		    if (mOut == null) return false;
		    // A null rectangle returns false before the builder is called. Failure is reported as
		    // code 14.
		    if(r == null) return false;

		    byte[] resData = getSendAckMTouchInfoByte(result, touchCount, orientation, r,tkeyFlag);
		    
		    if(resData == null) return false;
		    
		    try {
		    	mbTempStopSendImage = true;
				synchronized (mLock) {
					mOut.write(resData);
				}
				
			} catch (Exception e) {
		
				e.printStackTrace();
				mbIoError = true;
				if(mCallback != null) mCallback.UsbIOError(14);
			}finally {
				mbTempStopSendImage = false;
			}
			
			return true;
	 }
	
	public  boolean sendTestGps(boolean autoGPS,boolean valid, double lat,double lon){
		if (mOut == null) {
			return false;
		}
		// From here to the last sender, every write failure is reported as code 14.
		byte[] resData = getSendTestGps(autoGPS,valid,lat,lon);
		if(resData == null) return false;
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendGPSData(double lat,double lon, double al){
		if (mOut == null) {
			return false;
		}
		// Coordinates go to the builder as given, with no range checks on this side.
		byte[] resData = getSendGPSDataByte(lat,lon,al);
		if(resData == null) return false;
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendGPSData2( double lat,double lon, double al,float s,float bearing,float accuracy){
		if (mOut == null) {
			return false;
		}
		// Speed, bearing and accuracy are passed through together with the position.
		byte[] resData = getSendGPSData2Byte(lat,lon,al,s,bearing,accuracy);
		if(resData == null) return false;
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendTestMTouch(boolean open){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendTestMTouch(open);
		
		if(resData == null) return false;
		
		try {						
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendTestShowFps(boolean open){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendTestShowFps(open);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendAskRemoteBtMac(){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendAskRemoteBTMacByte();
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDAllData(float speed,float rpm,float coolant,float voltage){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDAllDataByte(speed,rpm,coolant,voltage);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDSpeed(float speed){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDSpeedByte(speed);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDEngineRPM(float rpm){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDEngineRPMByte(rpm);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDCoolantTemp(float value){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDCoolantTempByte(value);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDAbsoluteThrottle(float value){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDAbsoluteThrottleByte(value);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDAbsolutePressure(int value){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDAbsolutePressureByte(value);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDErrorCodes(String[] s){
		if (mOut == null) {
			return false;
		}
		
		// The array is passed to the builder as it is, so a null array or null entries are left to
		// it. A null packet returns false.
		byte[] resData = getSendOBDErrorCodesByte(s);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendOBDBatteryVoltage(float value){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendOBDBatteryVoltageByte(value);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}

	public  boolean sendSettingSetLanguage(String languageCountry){
		if (mOut == null) {
			return false;
		}
		
		// The string is not checked here; the builder decides whether null or empty yields a
		// packet.
		byte[] resData = getSendSettingSetLanguageByte(languageCountry);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendSettingSetTime(int y,int m,int d,int h,int mm,int ss){
		if (mOut == null) {
			return false;
		}
		
		// The six date and time fields are passed unvalidated, so out-of-range values are sent as
		// they are if the builder accepts them.
		byte[] resData = getSendSettingSetTimeByte(y,m,d,h,mm,ss);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public boolean sendSettingSetDVRGPS(String ip,String port){
		if (mOut == null) {
			return false;
		}
		
		// Both values are strings and go to the builder unparsed.
		byte[] resData = getSendSettingSetDVRGPSByte(ip,port);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendSettingSetTimeZone(String tz){
		if (mOut == null) {
			return false;
		}
		
		byte[] resData = getSendSettingSetTimeZoneByte(tz);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	public  boolean sendSmartWatchFatigue(int hr,int count){
		if (mOut == null) {
			return false;
		}
		
		// Both values go to the builder unchanged.
		byte[] resData = getSendSmartWatchFatigueByte(hr,count);
		
		if(resData == null) return false;
		
		try {									
			mbTempStopSendImage = true;
			synchronized (mLock) {
				mOut.write(resData);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			mbIoError = true;
			if(mCallback != null) mCallback.UsbIOError(14);
		}finally{
			mbTempStopSendImage = false;
		}
		
		return true;
	}
	
	 /**
	  * Only ACK_STATE_USB_CONNECT is acted on. Every other ack type is ignored.
	  */
	 @Override
	 void getAck(int type, byte[] data, int  data_len){
		// The callback fires on whichever thread runs this override, usually the receive thread
		// during parse_packet.
		if(type == CommandConst.ACK_STATE_USB_CONNECT){
			if(mCallback != null){
				mCallback.UsbConnectOk();
			}
		}
	}
	
	 @Override
	 void getInfo(int type){
		
	}
	
	 /**
	  * Types not tested below are ignored. CMD_ASK_USB_CONNECT raises the same UsbOpenOk that
	  * openUsbDevice raises, so that callback can fire more than once per session.
	  */
	 @Override
	 void getCommand(int type) {
		// Type is tested against each constant in turn, and the first equal one fires. Without a
		// callback, every branch drops the command silently.
		if(type == CommandConst.CMD_START_MIRROR){
			if(mCallback != null){
				mCallback.UsbCmdStartMirror();
			}
		}else if(type == CommandConst.CMD_STOP_MIRROR){
			if(mCallback != null){
				mCallback.UsbCmdStopMirror();
			}
		}else if(type == CommandConst.CMD_START_ASUS_APP){
			if(mCallback != null){
				mCallback.UsbCmdStartAsusApp();
			}
		}else if(type == CommandConst.CMD_GET_APP_TRAY){
			if(mCallback != null){
				mCallback.UsbCmdGetAppTray();
			}
		}else if(type == CommandConst.CMD_GET_MTOUCH_INFO){
			if(mCallback != null){
				mCallback.UsbCmdGetMTouchInfo();
			}
		}else if(type == CommandConst.CMD_ASK_USB_CONNECT){
			if(mCallback != null){
				mCallback.UsbOpenOk();
			}
		}else if(type == CommandConst.CMD_PHONE_BACK_MAINPAGE){
			if(mCallback != null){
				mCallback.UsbCmdPhoneBackMainPage();
			}
		}else if(type == CommandConst.CMD_PHONE_READ_NOTIFICATION){
			if(mCallback != null){
				mCallback.UsbCmdPhoneReadNotification();
			}
		}else if(type == CommandConst.CMD_PHONE_READ_ALL_NOTIFICATIONS){
			if(mCallback != null){
				mCallback.UsbCmdPhoneReadAllNotifications();
			}
		}else if(type == CommandConst.CMD_PHONE_CHECK_KEYBOARD){
			if(mCallback != null){
				mCallback.UsbCmdCheckKeyboard();
			}
		}	
	}
	 
	@Override
	void getCommandSendImage(int type){
		// On start the callback runs before the gate opens, so a frame sent from inside
		// UsbCmdStartSendImage is still refused.
		if(type == CommandConst.CMD_START_SEND_IMAGE){
			Log.d(TAG,"----------- start send image-------------");
			if(mCallback != null){
				mCallback.UsbCmdStartSendImage();
			}
			mbSendImage = true;
		}else if(type == CommandConst.CMD_STOP_SEND_IMAGE){
			// On stop the gate closes before the callback, so frames sent during or after
			// UsbCmdStopSendImage are refused.
			mbSendImage = false;
			Log.d(TAG,"----------- stop send image-------------");
			if(mCallback != null){
				mCallback.UsbCmdStopSendImage();
			}
		}
	}
	 
	 @Override
	 void getCommandSetMirrorMode(int mode){
			if(mCallback != null){
				// mode is forwarded unchecked; this class keeps no mirror-mode state of its own.
				mCallback.UsbCmdSetMirrorMode(mode);
			}
	}
	 
	 @Override
	 void getCommandBTConnect(String str){
		 if(mCallback != null){
			 // The address string is forwarded as decoded, with none of the null or empty checks
			 // that sendConnectBt applies.
			 mCallback.UsbCmdBTConnect(str);
		 }
	}
	 
	@Override
	void getCommandStartApp(String str){
		if(mCallback != null){
			mCallback.UsbCmdStartApp(str);
		}
	}

	/**
	 * From here on, overrides with empty bodies drop what they receive. Only the GPS, raw touch,
	 * raw key, screen-name, event, touch-command and remote address handlers forward to the
	 * callback.
	 */
	@Override
	void getCommandDeviceDoBeep(int beep_sum,int during_time){
		
	}
	
	@Override
	void getCommandSendGpsByPhone(boolean active){
		
	}
	
	 @Override
	 void getCustomizeData(int key){
		 
	 }
	 
	 @Override
	 void getCustomizeDataDoubleArray(int key,double[] d){
		 
	 }
	 
	 @Override
	 void getCustomizeDataIntArray(int key,int[] s){
		 
	 }
	 
	 @Override
	 void getCustomizeDataString(int key,String str){
		 
	 }
	 
	 @Override
	 void getBmpData(int width,int height,byte[] data,int  offset,int len){
		 
	}
	 
	 @Override
	 void getJpegData(int width,int height,byte[] data,int  offset,int len){
		 
	 }
	
	 @Override
	 void getH264Data(byte[] data,int len){
		
	}
	 
	 @Override
	 void getHudNaviData(int speed,int tilt,int cst_distance,int cst_distance_floaat10x,int cst_distance_unit){
		
	}
	
	@Override
	void getHudNaviData2(int id,int distance,String text){

	}
	 
	 @Override
	 void getAckMirrorOk(int width,int height, int left, int  top,int right){
		 
	 }
	 
	 @Override
	 void getAckAppBmp(String strPkName ,byte[] data){
		 
	}
	 
	@Override
	void getAckAppTray(String pData){
		
	}
	 
	 @Override
	 void getInfoGoogleMapNotification(String pData){

		}
	 
	 @Override
	 void getAckMirrorModeOk(){
		
	}
	 
	 @Override
	 void getAckMTouchInfo(int width,int height,int sub_sum,Rect rect,int max_mun){
		
	 }
	 
	 @Override
	 void getPhoneUnReadNotification(int count){

	 }
	 
	 @Override
	 void getTestGps(boolean autoGPS,boolean valid, double lat,double lon){
		 
	 }
	 
	 @Override
	 void getTestMTouch(boolean open){

	 }
	 
	 @Override
	 void getTestShowFps(boolean open){

	 }
	 
	 @Override
	 void getGPSData(double lat,double lon,double high){
		 // Forwarded only when a callback is set; otherwise the fix is dropped.
		 if(mCallback != null){
			 mCallback.UsbGetGPSData(lat, lon, high);
		 }
	 }
	 
	 @Override
	 void getGPSData2(double lat,double lon,double high,float speed,float bearing,float accuracy){
		 if(mCallback != null){
			 mCallback.UsbGetGPSData2(lat, lon, high, speed, bearing, accuracy);
		 }
	 }
	 
	 @Override
	 void getMTouchRawData(byte[] data,int len){
		 // The same buffer and length are handed on; the callback must read only len bytes.
		 if(mCallback != null){
			 mCallback.UsbGetMTouchRawData(data, len);
		 }
	 }
	 
	 @Override
	 void getTKeyRawData(byte[] data,int len){
		 // As with touch data, only the first len bytes of data are meaningful to the callback.
		 if(mCallback != null){
			 mCallback.UsbGetTKeyRawData(data, len);
		 }
	 }
	 
	 @Override
	 void getTKey(int action,int keycode){
		
	 }
	 
	 @Override
	 void getMTouch(boolean is_multitouch,List<MyTouchEvent> list){
		
	 }
	 
	 @Override
	 void getGoogleGAScreenName(String screenName){
		 if(mCallback != null){
			 mCallback.UsbGetGoogleGAScreenName(screenName);
		 }
	 }
	 
	 @Override
	 void getGoogleGAEvent(String category,String action){
		 if(mCallback != null){
			 mCallback.UsbGetGoogleGAEvent(category, action);
		 }
	 }
	 
	 @Override
	 void getTouchCmd(int key){
		 // The key value is passed through as it is.
		 if(mCallback != null){
			 mCallback.UsbGetTouchCmdData(key);
		 }
	 }
	 
	 @Override
	 void getOBDAllData(float speed,float engineRPM,float coolantTemp,float absolutetThrottle){
		 
	 }
	 
	 @Override
	 void getOBDSpeed(float speed){
		 
	 }
	 
	 @Override
	 void getOBDEngineRPM(float rpm){
		 
	 }
	 
	 @Override
	 void getOBDCoolantTemp(float temperature){
		 
	 }
	 
	 @Override
	 void getOBDAbsoluteThrottle(float throttle){
		 
	 }
	 
	 @Override
	 void getOBDAbsolutePressure(int pressure){
		 
	 }
	 
	 @Override
	 void getOBDErrorCodes(String[] s){
		 
	 }
	 
	 @Override
	 void getOBDBatteryVoltage(float voltage){
		 
	 }
	 
	 @Override
	 void getSetLanguage(String s){
		 
	 }
	 
	 @Override
	 void getSetTime(int y,int m,int d,int h,int mm,int ss){
		 
	 }
	 
	 @Override
	 void getSetDVR_GPS(String ip,String port){
		 
	 }
	 
	 @Override
	 void getAckAskRemoteBtMac(String mac){
		 // The address arrives as decoded and is forwarded without checks.
		 if(mCallback != null){
			 mCallback.UsbGetAckAskRemoteBtMac(mac);
		 }
	 }
	 
	 @Override
	 void getSetTimeZone(String s){
		 
	 }
	 
	 @Override
	 void getSmartWatchFatitue(int heart_rate,int state){
		 
	 }
	 
	//-------------- thread--------------------------------------------------------------
	 class RecvRunnable implements Runnable {
		 
			/**
			 * Set before the thread starts and cleared by close(). It is tested at the top of each
			 * pass, and a read that fails after close() is the ordinary shutdown, not an error.
			 */
			private volatile boolean bRun = false;  
			public void close() {
				// Clearing the flag does not wake a read that is already blocked; closeUsbDevice
				// follows it with interrupt and by closing mInt.
				bRun = false;
			} 
			
			public void setStart() {
				bRun = true;  
			}
			
			@Override
			public void run() {
				Log.d(TAG, "start Recv+");
				// This session's stream: a later openUsbDevice sets mInt for its own reader.
				FileInputStream in = mInt;
				while(bRun){			
					// A new buffer is allocated on every pass, and parse_packet receives exactly
					// len valid bytes from it.
					byte[] inputBuf = new byte[ USB_TRANSFER_BUF_SIZE];
					
					try {
						int len = in.read(inputBuf);
						// Only positive counts are parsed. A return of 0 is skipped, and the loop
						// reads again; -1 is the end of the stream, the link is gone.
						if(len > 0){
							parse_packet(inputBuf,len);
						}
						if(len < 0) throw new EOFException();
					} catch (Exception e) {
						if(!bRun) break;
						e.printStackTrace();
						// Any other failure sets the error flag, reports code 1 once and returns,
						// so the thread ends without its end log. openUsbDevice keeps returning -1
						// until closeUsbDevice has cleared the streams.
						mbIoError = true;
						if(mCallback != null) mCallback.UsbIOError(1);
						return;
					}
				
				}
				Log.d(TAG, "end Recv-");
			}
	 } 
	 //------------------- end thread----------------------------------------
}
