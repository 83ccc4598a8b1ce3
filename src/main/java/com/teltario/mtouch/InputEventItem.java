/*
 * Holds one input event description: a type (TYPE_ABS or TYPE_KEY, defaulting to TYPE_ABS), an
 * event code and a min/max value range, plus named code and flag constants.
 */
package com.teltario.mtouch;

public class InputEventItem {
    public static final int TYPE_ABS = 0x01;
    public static final int TYPE_KEY = 0x02;
    public static final int ABS_MT_SLOT = 0x2f;
    public static final int ABS_MT_POSITION_X = 0x35;
    public static final int ABS_MT_POSITION_Y = 0x36;
    public static final int KEY_BACK = 0x9e;
    public static final int KEY_HOME = 0x66;
    public int mType;
    public int mEvent;
    public int mMin;
    public int mMax;

    /**
     * The HOME and BACK flags occupy separate bits.
     */
    public static final int KEY_FLAG_NONE = 0x00;
    public static final int KEY_FLAG_HOME = 0x01;
    public static final int KEY_FLAG_BACK = 0x02;

    public InputEventItem() {
        mType = TYPE_ABS;
    }
}
