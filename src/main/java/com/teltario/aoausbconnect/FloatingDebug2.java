/*
 * Shows a draggable overlay window holding a scrolling list of debug text rows. startShow reads
 * the display size through init, builds window parameters from the current SizeArray entry,
 * inflates and adds the view, then centres it vertically. The touch listener and the resize button
 * edit the same LayoutParams object, so position and size stay in one place. A drag moves the
 * window, and on release it is clamped to the screen and snapped to its nearest edge; a second
 * press within DBCLICK_TIME of a release fires the resize button. addText and clearTexts post
 * messages to mHandler, and startShow must have run before any message is handled because the
 * handler uses the list, adapter and ListView it creates.
 */
package com.teltario.aoausbconnect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.teltario.f2carmode.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FloatingDebug2 {

    private final String TAG = "FloatingDebug";
    /**
     * Longest gap in milliseconds between a release and the next press for the press to count as a
     * double tap.
     */
    private final long DBCLICK_TIME = 500L;//ms
    /**
     * Row cap for the list; once an add pushes the count above it, the oldest row is removed.
     */
    private final int MAX_TEXTVIEW_LINES = 100;

    private Context mContext = null;
    private WindowManager mWindowManager = null;

    private View mFloatingPointView = null;

    private ListView mListView = null;
    ArrayAdapter<String> mAdapter = null;
    List<String> mListString = null;

    private Button mReSizeBtn = null;

    private LinearLayout mLinearLayout = null;

    private OnFloatingPointTouchListener mFloatingPointTouchListener = null;

    /**
     * Screen size in pixels, set by init and again on every ACTION_DOWN; used for centring,
     * clamping and edge snapping.
     */
    public int mDisplayWidthPixels = 0;
    public int mDisplayHeightPixels = 0;

    private DisplayUtil displayUtyil = null;

    /**
     * Index into SizeArray for the current window size; any out-of-range value is reset to 0
     * before use.
     */
    public int mReSize = 0;

    public class WH {
        public int w;
        public int h;

        public WH(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Width and height pairs, given in dp until the constructor converts the positive values to
     * pixels in place; MATCH_PARENT is negative, so it passes through unchanged.
     */
    private WH[] SizeArray = new WH[]{
            new WH(WindowManager.LayoutParams.MATCH_PARENT, 80),
            new WH(WindowManager.LayoutParams.MATCH_PARENT, 320)
    };

    public FloatingDebug2(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        displayUtyil = new DisplayUtil(mContext);

        // convert positive sizes from dp to px
        for (int i = 0; i < SizeArray.length; i++) {
            if (SizeArray[i].w > 0) SizeArray[i].w = displayUtyil.dp2px(SizeArray[i].w);
            if (SizeArray[i].h > 0) SizeArray[i].h = displayUtyil.dp2px(SizeArray[i].h);
        }
    }

    /**
     * Order matters here: init must fill the display size before the centring step below, and the
     * view must be added before updateViewLayout can move it.
     */
    public void startShow() {
        init();

        WindowManager.LayoutParams params = getLayoutParams();

        mFloatingPointView = LayoutInflater.from(mContext).inflate(R.layout.fp_debug_list, null);
        mListView = mFloatingPointView.findViewById(R.id.listView1);
        mReSizeBtn = mFloatingPointView.findViewById(R.id.reSizeBtn);
        mLinearLayout = mFloatingPointView.findViewById(R.id.LinearLayout2);

        mListString = new ArrayList<>();
        mAdapter = new ArrayAdapter<>(mContext,
                R.layout.fp_debug_list_item, mListString);
        mListView.setAdapter(mAdapter);

        // The listener keeps this exact params object, and the resize handler later writes its
        // size through mFloatingPointTouchListener.mLayoutParams.
        mFloatingPointTouchListener = new OnFloatingPointTouchListener(params);
        mFloatingPointView.setOnTouchListener(mFloatingPointTouchListener);
        mFloatingPointView.setBackgroundColor(Color.TRANSPARENT);

        mWindowManager.addView(mFloatingPointView, params);

        //set it to center of screen; a MATCH_PARENT width already spans it
        params.x = params.width > 0 ? (mDisplayWidthPixels - params.width) / 2 : 0;
        // Example: an 80 dp height at density 2 is 160 px, so on a 1920 px tall screen y = (1920 -
        // 160) / 2 = 880.
        params.y = (mDisplayHeightPixels - params.height) / 2;
        mWindowManager.updateViewLayout(mFloatingPointView, params);

        mReSizeBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two entries the index runs 0, 1, 0, 1; only width and height change, so the
                // window keeps its current x and y.
                mReSize++;
                if (mReSize < 0 || mReSize >= SizeArray.length) mReSize = 0;
                mFloatingPointTouchListener.mLayoutParams.width = SizeArray[mReSize].w;
                mFloatingPointTouchListener.mLayoutParams.height = SizeArray[mReSize].h;
                mWindowManager.updateViewLayout(mFloatingPointView, mFloatingPointTouchListener.mLayoutParams);
            }
        });

    }

    /**
     * Clearing the reference makes repeated calls do nothing and makes getVisible report GONE.
     */
    public void stopShow() {
        if (mFloatingPointView != null) {
            mFloatingPointView.setVisibility(View.GONE);
            mWindowManager.removeView(mFloatingPointView);
            mFloatingPointView = null;
        }
    }

    /**
     * Only VISIBLE, INVISIBLE and GONE are applied; any other value leaves the view as it is, and
     * nothing happens before startShow.
     */
    public void setVisible(int m_visible) {
        try {
            if (mFloatingPointView != null) {
                if (m_visible == View.VISIBLE) {
                    mFloatingPointView.setVisibility(View.VISIBLE);
                } else if (m_visible == View.INVISIBLE) {
                    mFloatingPointView.setVisibility(View.INVISIBLE);
                } else if (m_visible == View.GONE) {
                    mFloatingPointView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getVisible() {
        return mFloatingPointView != null ? mFloatingPointView.getVisibility() : View.GONE;
    }

    /**
     * Each step overwrites the last one that succeeded: resource metrics first, then raw size,
     * then real size. A step that throws is ignored, so the earlier values remain.
     */
    public void init() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mDisplayWidthPixels = dm.widthPixels;
        mDisplayHeightPixels = dm.heightPixels;

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // raw size via hidden methods
        try {
            Method mGetRawWidth = Display.class.getMethod("getRawWidth");
            Method mGetRawHeight = Display.class.getMethod("getRawHeight");
            // invoke returns the boxed int result, which is cast back to Integer; any exception,
            // such as a missing method, skips both assignments.
            mDisplayWidthPixels = (Integer) mGetRawWidth.invoke(display);
            mDisplayHeightPixels = (Integer) mGetRawHeight.invoke(display);
        } catch (Exception e) {
        }


        // real display size
        try {
            Point pt = new Point();
            Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
            mGetRealSize.invoke(display, pt);
            mDisplayWidthPixels = pt.x;
            mDisplayHeightPixels = pt.y;
        } catch (Exception e) {
        }

    }

    /**
     * Builds overlay parameters: the window never takes focus, and touches outside it go to the
     * windows behind. LEFT|TOP gravity makes x and y offsets from the top-left corner, which the
     * drag and snap arithmetic relies on.
     */
    private WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;

        if (mReSize < 0 || mReSize >= SizeArray.length) mReSize = 0;
        params.width = SizeArray[mReSize].w;
        params.height = SizeArray[mReSize].h;

        params.format = PixelFormat.TRANSLUCENT;

        return params;
    }

    /**
     * Each id is both an index into mInterval and a case number in checkAlignDirection, so the two
     * must stay in step.
     */
    private enum Side {
        TOP(0),
        BOTTOM(1),
        LEFT(2),
        RIGHT(3);
        private final int id;

        Side(int id) {
            this.id = id;
        }

        public int getID() {
            return id;
        }
    }

    private class OnFloatingPointTouchListener implements View.OnTouchListener {
        public WindowManager.LayoutParams mLayoutParams = null;

        private float mStartX = 0;
        private float mStartY = 0;
        private float mEndX = 0;
        private float mEndY = 0;
        /**
         * True only between a press that was not a double tap and its release; it gates both
         * moving and the release handling.
         */
        private boolean bDown = false;

        private long mTouchDown = 0;
        private long mTouchUp = 0;
        private long mTouchDur = 0;
        /**
         * Distances from the window to the top, bottom, left and right screen edges, indexed by
         * Side id.
         */
        private int[] mInterval = new int[Side.values().length];

        /**
         * Finger position minus window origin at press time, so the window keeps its place under
         * the finger while dragging.
         */
        int mOffsetX = 0;
        int mOffsetY = 0;

        public OnFloatingPointTouchListener(WindowManager.LayoutParams params) {
            mLayoutParams = params;
        }

        /**
         * Returns the index of the smallest edge distance; the strict comparison lets the earlier
         * index win ties. Example: on a 1080x1920 screen, a 1080x160 view at x 0, y 1500 gives TOP
         * 1500, BOTTOM 260, LEFT 0, RIGHT 0, so LEFT (2) wins over RIGHT.
         */
        private int getCloestSide() {
            int min = 0;
            int mAligen = Side.TOP.getID();
            mInterval[Side.TOP.getID()] = (int) mEndY;
            mInterval[Side.BOTTOM.getID()] = (int) (mDisplayHeightPixels - mEndY - mFloatingPointView.getHeight());
            mInterval[Side.LEFT.getID()] = (int) mEndX;
            mInterval[Side.RIGHT.getID()] = (int) (mDisplayWidthPixels - mEndX - mFloatingPointView.getWidth());
            min = mInterval[0];
            for (int i = 1; i < mInterval.length; i++) {
                if (mInterval[i] < min) {
                    min = mInterval[i];
                    mAligen = i;
                }
            }
            return mAligen;
        }

        /**
         * Moves only the coordinate for the chosen edge, so the window slides straight to that
         * edge; the caller applies the change.
         */
        private void checkAlignDirection() {
            int align = getCloestSide();
            switch (align) {
                case 0://TOP
                    mLayoutParams.y = 0;
                    break;
                case 1://BOTTOM
                    mLayoutParams.y = mDisplayHeightPixels - mFloatingPointView.getHeight();
                    break;
                case 2://LEFT
                    mLayoutParams.x = 0;
                    break;
                case 3://RIGHT
                    mLayoutParams.x = mDisplayWidthPixels - mFloatingPointView.getWidth();
                    break;
            }
        }

        @Override
        public boolean onTouch(View mView, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //update phone display metrics
                    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                    // These resource metrics replace any raw or real size that init read through
                    // reflection.
                    mDisplayWidthPixels = dm.widthPixels;
                    mDisplayHeightPixels = dm.heightPixels;

                    // Pressed background, restored on ACTION_UP.
                    mLinearLayout.setBackgroundResource(R.drawable.color_lcm_bg2);

                    mStartX = mLayoutParams.x;
                    mStartY = mLayoutParams.y;

                    mOffsetX = (int) (event.getRawX() - mStartX);
                    mOffsetY = (int) (event.getRawY() - mStartY);

                    long now = SystemClock.uptimeMillis();
                    // A press soon enough after the last recorded release counts as a double tap.
                    // State is reset and bDown stays false, so this tap's moves and release do
                    // nothing beyond the resize.
                    if (now - mTouchUp <= DBCLICK_TIME) {
                        mTouchDown = 0;
                        mTouchUp = 0;
                        bDown = false;

                        mReSizeBtn.performClick();
                    } else {
                        mTouchDown = now;
                        bDown = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (bDown) {
                        mLayoutParams.x = (int) event.getRawX() - mOffsetX;
                        mLayoutParams.y = (int) event.getRawY() - mOffsetY;
                        mWindowManager.updateViewLayout(mFloatingPointView, mLayoutParams);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mLinearLayout.setBackgroundResource(R.drawable.color_lcm_bg);

                    if (bDown) {
                        bDown = false;
                        mTouchUp = SystemClock.uptimeMillis();
                        mTouchDur = mTouchUp - mTouchDown;

                        // Keeps the whole window on screen, using the view's measured size against
                        // the current display size.
                        if (mLayoutParams.x < 0) mLayoutParams.x = 0;
                        if (mLayoutParams.x >
                                (mDisplayWidthPixels - mFloatingPointView.getWidth())) {
                            mLayoutParams.x = (mDisplayWidthPixels - mFloatingPointView.getWidth());
                        }
                        if (mLayoutParams.y < 0) mLayoutParams.y = 0;
                        if (mLayoutParams.y >
                                (mDisplayHeightPixels - mFloatingPointView.getHeight())) {
                            mLayoutParams.y = (mDisplayHeightPixels - mFloatingPointView.getHeight());
                        }

                        mEndX = mLayoutParams.x;
                        mEndY = mLayoutParams.y;

                        // A press held over 100 ms that moved the window clears mTouchUp, so
                        // releasing a drag cannot start a double tap; a short tap, or one that
                        // ends where it began, keeps it.
                        if (mTouchDur > 100 && (mStartX != mEndX || mStartY != mEndY)) {
                            mTouchUp = 0;
                        }

                        checkAlignDirection();
                        mWindowManager.updateViewLayout(mFloatingPointView, mLayoutParams);

                    }
                    break;

                default:
                    break;
            }

            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    /**
     * Message codes for mHandler.
     */
    private final int CLR_TEXT = 0;
    private final int ADD_TEXT = 1;

    /**
     * Runs on the looper of the thread that built this object, so list changes happen there and in
     * the order the messages were sent.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLR_TEXT) {
                mListString.clear();
                mAdapter.notifyDataSetChanged();
                // After a clear the list stays hidden until the next added row.
                mListView.setVisibility(View.INVISIBLE);
            } else if (msg.what == ADD_TEXT) {
                String sText = (String) msg.obj;

                // The adapter is backed by mListString itself, so removing index 0 below drops the
                // oldest row; the 101st add leaves 100 rows.
                mAdapter.add(sText);
                mListView.setVisibility(View.VISIBLE);

                if (mListView.getCount() > MAX_TEXTVIEW_LINES) {
                    mListString.remove(0);
                    mAdapter.notifyDataSetChanged();
                }
                // Scrolls to the newest row.
                mListView.setSelection(mListView.getCount() - 1);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns 0 every time; the clear happens later, on the handler's thread.
     */
    public int clearTexts() {
        mHandler.sendEmptyMessage(CLR_TEXT);
        return 0;
    }

    /**
     * Hands the text to mHandler and returns 0 every time; the row is added when the message is
     * handled.
     */
    public int addText(String newText) {
        Message msg = mHandler.obtainMessage(ADD_TEXT);
        msg.obj = newText;
        mHandler.sendMessage(msg);
        return 0;
    }
}
