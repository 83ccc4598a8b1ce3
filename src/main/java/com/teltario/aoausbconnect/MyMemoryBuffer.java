/*
 * Fixed-size byte accumulator with a read cursor for parsing a stream: write appends at mLength,
 * the consumer advances mReadIndex, and transfer or transferRemain move the unconsumed tail to the
 * front through the mRemain scratch array so space is reclaimed.
 */
package com.teltario.aoausbconnect;

import android.util.Log;

public class MyMemoryBuffer  {
	
	private String TAG = getClass().getSimpleName();
	private final byte[] mBuffer;
	private int mLength = 0;
	private int mReadIndex = 0;
	byte[] mRemain;
	
	public MyMemoryBuffer(int size) {
		mBuffer = new byte[size];
		mRemain = new byte[size];
		mLength = 0;
		mReadIndex = 0;
	}
	
	public void checkSpace(int size) {
		// On overflow, all buffered bytes are dropped instead of growing the buffer. A single
		// write larger than the capacity still overflows the array.
		if(size + mLength > mBuffer.length) {
			Log.e(TAG, "out of buffer size");
			mLength = 0;
			mReadIndex = 0;
		}
	}
	
	public void write(byte[] buf, int len) {		
		this.checkSpace(len);
		System.arraycopy(buf, 0, mBuffer, mLength, len);
		mLength += len;
		return;
	}
	
	public void setReadIndex(int nIndex) {
		mReadIndex = nIndex;
		// The cursor is clamped to mLength, so remain never goes negative through these setters.
		if(mReadIndex > mLength) mReadIndex = mLength;
	}
	public void setReadDeltaIndex(int nDelta) {
		mReadIndex += nDelta;
		if(mReadIndex > mLength) mReadIndex = mLength;
	}
	
	public int getReadIndex() { return mReadIndex; }
	public byte[] getBuffer() { return mBuffer; }
	public int getLength() { return mLength; }
	
	public int remain() {
		return mLength - mReadIndex;
	}
	
	public void justRemainOne() {
		if(mLength > 0) {
			// Keeps only the last byte, e.g. length 10 keeps index 9 at index 0 with length 1.
			mBuffer[0] = mBuffer[mLength-1];
			mLength = 1;
			mReadIndex = 0;
		}
		else {
			mLength = 0;
			mReadIndex = 0;
		}
	}
	public void clean() {
		mLength = 0;
		mReadIndex = 0;
	}
	
	public void transferRemain() {
		int nRemain = remain();
		if(nRemain <= 0) {
			mLength = 0;
			mReadIndex = 0;
			return;
		}
		
		System.arraycopy(mBuffer, mReadIndex, mRemain, 0, nRemain);
		mLength = 0;
		mReadIndex = 0;
		write(mRemain, nRemain);
		
		return;
	}
	
	public void transfer(int nIndex) {
		// When nIndex is at or past the end, nothing remains and the buffer is emptied.
		if(nIndex >= mLength) {
			clean();
			return;
		}

		// E.g. length 10, nIndex 4: bytes 4 to 9 move to 0 to 5, length becomes 6, cursor 0.
		int nRemain = mLength - nIndex;
		System.arraycopy(mBuffer, nIndex, mRemain, 0, nRemain);
		mLength = 0;
		mReadIndex = 0;
		write(mRemain, nRemain);
		
		return;
	}	
}
