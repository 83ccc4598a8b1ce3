/*
 * Parcelable touch point holding a pointer id, x, y and action code, passed in lists to the touch
 * send and receive methods.
 */
package com.teltario.aoausbconnect;

import android.os.Parcel;
import android.os.Parcelable;

public class MyTouchEvent implements Parcelable {
	
	public int mId;
	public int mX;
	public int mY;
	public int mAction;
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the read order in createFromParcel, since a Parcel stores
		// values without names.
		out.writeInt(mId);
		out.writeInt(mX);
		out.writeInt(mY);
		out.writeInt(mAction);
	}
	
	/**
	 * Rebuilds an event through the four-argument constructor.
	 */
	public static final Parcelable.Creator<MyTouchEvent> CREATOR = new Parcelable.Creator<MyTouchEvent>() {  
        public MyTouchEvent createFromParcel(Parcel in) {  
        	int id = in.readInt();
        	int x = in.readInt();
        	int y = in.readInt();
        	int action = in.readInt();
        	
            return new MyTouchEvent(id, x, y, action);  
        }  
  
        public MyTouchEvent[] newArray(int size) {
            return new MyTouchEvent[size];  
        }  
    };
    
    public MyTouchEvent(int id, int x, int y, int action) {
    	mId = id;
    	mX = x;
    	mY = y;
    	mAction = action;
    }
	
	public MyTouchEvent() {
		mId = 0;
		mX = 0;
		mY = 0;
		mAction = 0;
	}
}
