/*
 * Shows the car-mode notifications held in NotificationMonitorService's shared list as a
 * date-sectioned list and reads them aloud through a CReaderPlayer speech engine. A speaker tap on
 * a row runs a staged animation, then a worker thread queues one utterance per part of that
 * notification. TTSListener callbacks post progress and the end-of-read slide-out back to the UI
 * thread, and the adapter is rebuilt afterwards. Read-all drives that same per-row path from a
 * background thread, waiting on the deleteNotify monitor between rows, while delete-all animates
 * the list away and prunes messages older than the click. The flags isDeleting, needCancelDelete
 * and isReadingAll, plus the shared valueAnimator field, coordinate these flows and their
 * cancellation.
 */
package com.teltario.f2carmode;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.f2carmode.ui.MListView;
import com.cyberon.utility.CReaderPlayer;
import com.cyberon.utility.ICReaderListener;
import com.cyberon.utility.ToolKit;
import com.google.android.gms.analytics.HitBuilders;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * The speech engine is built in onCreate and released in onDestroy, the views are looked up in
 * onCreateView, and the broadcast receiver is registered from onCreate to onDestroy, so new
 * notifications can trigger list rebuilds at any point between those two calls.
 */
public class NotificationFragment extends Fragment {
    /**
     * Pull distance, in the same units as the y passed to onOverPull, at which the top bar
     * switches from read-all to delete-all; it is also the slide distance of the bar crossfades.
     * For y = 65 the visible bar sits at alpha 1 - 65/130 = 0.5 and is moved down 65.
     */
    private static final int SWITCH_MODE_TRANSLATE = 130;

    MListView mListView;
    SectionAdapter adapter;
    View read_all;
    View delete_all;
    View delete_all_line;
    View top_bar;
    View top_cover;
    View top_shadow;
    View bottom_cover;
    View no_message_bg;

    View read_icon_container;
    View delete_icon_container;
    ImageView read_icon;
    ImageView read_icon_progress;
    ImageView delete_icon;
    ImageView delete_icon_trash;
    TextView read_text;
    TextView delete_text;

    ImageView drop_down_icon;
    View drop_down_tab;
    TextView drop_down_text;

    /**
     * Holds whichever animation is running (delete-all stages, read-all stages, a row's read or
     * its slide-out), so that cancelDelete can cancel it. Each flow overwrites it, and the row
     * animations set it back to null when they end or are reset.
     */
    ValueAnimator valueAnimator;
    /**
     * Height of the row's main_ui captured when a read starts, before the row grows;
     * resetDeleteAnimation restores it and deleteNotification collapses from it. Only one value is
     * kept, so it belongs to the most recently started read.
     */
    int mainUIHeight;

    /**
     * Monitors that hand control between the UI thread and the reading threads. deleteNotify paces
     * read-all item by item. ttsNotify marks the end or cancellation of one spoken utterance.
     * deleteNotified, guarded by deleteNotify, records a notify until the read-all thread takes it.
     * dataSetRebuilt makes the first row bound after a rebuild post that notify.
     */
    private final Object deleteNotify = new Object();
    private boolean deleteNotified = false;
    private boolean dataSetRebuilt = false;
    private final Object ttsNotify = new Object();
    /**
     * Each notification-posted broadcast it receives rebuilds the list through updateDataSet.
     */
    NotificationPostedReceiver notificationPostedReceiver = new NotificationPostedReceiver();

    /**
     * Assigned in onCreate before init runs, so after onCreate it is non-null whether or not init
     * returned 0.
     */
    CReaderPlayer cReaderPlayer = null;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: speech paused here is resumed there, while a stopped or finished
        // player is left alone.
        if (cReaderPlayer != null && cReaderPlayer.IsPlaying()) {
            cReaderPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cReaderPlayer != null && cReaderPlayer.IsPaused())
            cReaderPlayer.resume();
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads arguments.
     */
    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the speaker view of the first on-screen row that has one, scanning children from
     * index 0; section header rows have no speaker and are skipped. It returns null when the
     * adapter is empty or no attached child holds a speaker, which is how the read-all loop knows
     * it is finished. Only rows currently attached to the list are seen, not the whole data set.
     * Example: children [header, row] give no speaker at i = 0, then the row's speaker at i = 1.
     */
    View getSpeakerInList() {
        int i = 0;
        View view = null;
        while (adapter.getCount() != 0) {
            View child = mListView.getChildAt(i++);
            if (child == null) {
                break;
            }
            view = child.findViewById(R.id.speaker);
            if (view != null) {
                break;
            }
        }
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here until onDestroy, each broadcast with this action rebuilds the adapter.
        getActivity().registerReceiver(notificationPostedReceiver, new IntentFilter("com.teltario.f2carmode.notification.posted"));
        cReaderPlayer = new CReaderPlayer();
        String strLibPath = ToolKit.getNativeLibPath(getActivity());
        String strExternalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Speech data folder on external storage; both the asset copy and init use this path.
        String strDataDirPath = strExternalRootPath + "/cyberon/CReader";
        String strLangCode = "Ally_TW";
        MyApplication app = (MyApplication) getActivity().getApplication();
        // When checkTTSVersion returns true, the bundled speech files are copied into the data
        // folder before init reads from it.
        if (app.checkTTSVersion(strDataDirPath + "/"))
            app.CopyAssetsFilesToDataFolder(strDataDirPath + "/");
        // A nonzero result is shown in a toast and the method returns early, so speed, volume and
        // pitch are set only after a successful init.
        int nCReaderInitResult = cReaderPlayer.init(getActivity(), (short) 1, strLibPath, strDataDirPath, strLangCode);

        if (0 != nCReaderInitResult) {
            Toast.makeText(getActivity(), "PlayStream.init fail! <" + nCReaderInitResult + ">", Toast.LENGTH_SHORT).show();
            return;
        }
        cReaderPlayer.setSpeed(100);
        cReaderPlayer.setVolume(200);
        cReaderPlayer.setPitch(100);
    }

    /**
     * Stops speech when a player exists; cancelDelete calls it to end the current utterance.
     */
    void ttsStop() {
        if (cReaderPlayer != null) {
            cReaderPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {

        // Stops any speech before releasing the engine, and unregisters the receiver before
        // super.onDestroy so no further broadcast reaches the fragment.
        if (cReaderPlayer != null) {
            cReaderPlayer.stop();
            cReaderPlayer.release();
        }

        getActivity().unregisterReceiver(notificationPostedReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Hides the activity's left shadow view whenever this fragment's view is created.
        getActivity().findViewById(R.id.left_shadow).setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        no_message_bg = view.findViewById(R.id.no_message_bg);
        top_cover = view.findViewById(R.id.top_cover);
        bottom_cover = view.findViewById(R.id.bottom_cover);
        top_shadow = view.findViewById(R.id.top_shadow);
        top_bar = view.findViewById(R.id.top_bar);
        mListView = (MListView) view.findViewById(R.id.notification_list);
        // The adapter constructor runs generateDataSet at once, and that sets no_message_bg's
        // visibility, so no_message_bg must be looked up before this line.
        adapter = new SectionAdapter(getActivity(), 0, 0);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // While a row read is in progress, any row tap stops it.
                if (isDeleting) {
                    cancelDelete();
                }
            }
        });
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Either cover is visible only while a row read or its slide-out is under way;
                // returning true consumes every touch on the list so it neither scrolls nor
                // reacts, keeping the row in place under its cut-out.
                return top_cover.getVisibility() == View.VISIBLE || bottom_cover.getVisibility() == View.VISIBLE;
            }
        });
        // The listener's own fields carry state from one pull callback to the next: the last pull
        // distance and which bar was shown and which hidden during the pull.
        mListView.setOnPullListener(new MListView.OnPullListener() {

            float finalTranslateY = 0;
            View visibleView;
            View goneView;

            @Override
            public void onOverPull(float y) {

                //增加顶部bar高度，让delete_all/read_all
                ViewGroup.LayoutParams layoutParams = top_bar.getLayoutParams();
                // Grows the top bar by the pull distance over its resting 87 dp, so the bars have
                // room to slide down with the finger.
                layoutParams.height = (int) (HelperClass.dip2px(getActivity(), 87) + y);
                top_bar.setLayoutParams(layoutParams);

                //根据开关模式的状态，显示红色/蓝色的全部删除/全部播放条，并做上下平移动画
                visibleView = read_all.getVisibility() == View.VISIBLE ? read_all : delete_all;
                // Picks the bar currently shown and the hidden one: with read_all visible the pair
                // is (read_all, delete_all); with read_all gone it is (delete_all, read_all).
                goneView = read_all.getVisibility() == View.GONE ? read_all : delete_all;
                // Up to the threshold the shown bar fades and follows the finger; past it the last
                // applied values stay. Example: y = 100 gives alpha 1 - 100/130, about 0.23, and a
                // shift of 100.
                if (y <= SWITCH_MODE_TRANSLATE) {
                    visibleView.setAlpha(1 - y / SWITCH_MODE_TRANSLATE);
                    visibleView.setTranslationY(y);
                }
                // Kept so onOverPullFinished can decide whether the pull went far enough to switch
                // bars.
                finalTranslateY = y;
            }

            @Override
            public void onOverPullFinished() {
                //恢复顶部bar高度
                ViewGroup.LayoutParams layoutParams = top_bar.getLayoutParams();
                // Back to the resting 87 dp height.
                layoutParams.height = HelperClass.dip2px(getActivity(), 87);
                top_bar.setLayoutParams(layoutParams);

                //渐变显示切换后的显示条
                if (finalTranslateY < SWITCH_MODE_TRANSLATE || delete_all.getVisibility() == View.VISIBLE) {
                    // Snaps back when the pull stopped short of the threshold or delete_all is
                    // already shown, so a pull can only switch read_all to delete_all; the way
                    // back to read_all is resetTopBar.
                    visibleView.setAlpha(1);
                    visibleView.setTranslationY(0);
                } else {
                    // Far enough: the bars swap, and the newly shown one drops in from 130 above
                    // with its alpha rising from 0 to 1 over 150 ms.
                    visibleView.setVisibility(View.GONE);
                    goneView.setVisibility(View.VISIBLE);
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                    valueAnimator.setDuration(150);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            goneView.setAlpha(value);
                            goneView.setTranslationY((value - 1) * SWITCH_MODE_TRANSLATE);
                        }
                    });
                    valueAnimator.start();
                }
            }

            @Override
            public void onNormalPull() {
                // A normal pull puts the top bar back to its read-all rest state.
                resetTopBar();
            }
        });
        read_all = view.findViewById(R.id.read_all);
        read_all.setOnClickListener(onReadAllClickListener);

        delete_all_line = view.findViewById(R.id.delete_all_line);
        delete_icon_container = view.findViewById(R.id.delete_icon_container);
        read_icon_container = view.findViewById(R.id.read_icon_container);

        delete_icon = (ImageView) view.findViewById(R.id.delete_icon);
        read_icon = (ImageView) view.findViewById(R.id.read_icon);

        delete_icon_trash = (ImageView) view.findViewById(R.id.delete_icon_trash);
        read_icon_progress = (ImageView) view.findViewById(R.id.read_icon_progress);
        // The reading animation is started once here and keeps running; whether it shows is set by
        // its scale, which resetTopBar sets to 0 and the read-all animation raises to 1.
        // onReadClickListener reads that scale to tell whether a read-all pass is on screen.
        read_icon_progress.setBackgroundResource(R.drawable.reading);
        AnimationDrawable anim = (AnimationDrawable) read_icon_progress.getBackground();
        anim.start();

        delete_text = (TextView) view.findViewById(R.id.delete_text);
        read_text = (TextView) view.findViewById(R.id.read_text);

        delete_all = view.findViewById(R.id.delete_all);
        drop_down_tab = view.findViewById(R.id.drop_down_tab);


        drop_down_icon = (ImageView) view.findViewById(R.id.drop_down_icon);
        drop_down_text = (TextView) view.findViewById(R.id.drop_down_text);
        delete_all.setOnClickListener(onDeleteAllClickListener);

        return view;
    }

    /**
     * 重置顶部版
     */
    void resetTopBar() {
        // Puts every top bar part back to rest: icons at full size and in place, labels shown,
        // trash icon, line and read progress hidden. If delete_all is showing, it crossfades back
        // to read_all over 150 ms, read_all rising from 130 below while delete_all slides 130 up
        // and is hidden on the last frame. read_all is made visible first, so both bars are on
        // screen during that crossfade.
        read_all.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        top_bar.setTranslationY(0);
        delete_icon_container.setTranslationX(0);
        delete_text.setTranslationX(0);
        delete_text.setAlpha(1);

        delete_all_line.setAlpha(0);
        delete_icon_trash.setScaleX(0);
        delete_icon_trash.setScaleY(0);
        delete_icon.setScaleX(1);
        delete_icon.setScaleY(1);
        delete_icon.setAlpha(1);

        read_icon_container.setTranslationX(0);
        read_text.setTranslationX(0);
        read_text.setAlpha(1);
        read_icon.setScaleX(1);
        read_icon.setScaleY(1);
        read_icon.setAlpha(1);
        read_icon_progress.setScaleX(0);
        read_icon_progress.setScaleY(0);

        if (delete_all.getVisibility() == View.VISIBLE) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(150);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    read_all.setAlpha(value);
                    read_all.setTranslationY((1 - value) * SWITCH_MODE_TRANSLATE);
                    delete_all.setAlpha(1 - value);
                    delete_all.setTranslationY(-value * SWITCH_MODE_TRANSLATE);
                    // The final frame reports exactly 1, which hides delete_all once it has fully
                    // faded out.
                    if (value == 1) delete_all.setVisibility(View.GONE);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Registered without a handler, so it runs on the main thread and the rebuild touches views
     * from that thread.
     */
    class NotificationPostedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDataSet();
        }
    }

    /**
     * One listener per queued utterance. It carries the row being read (null for the read-all
     * summary), the full text that progress is measured against, and the character offset where
     * this utterance starts within that text. Its callbacks hand all view work to the UI thread
     * through top_bar.post.
     */
    private class TTSListener implements ICReaderListener {
        SectionAdapter.ViewHolder viewHolder = null;
        String text = "";
        String totalString = "";
        /**
         * Characters of totalString spoken so far, starting at the offset given to the
         * constructor.
         */
        int curPos = 0;
        int notificationPos = 0;
        MessageBody messageBody = null;
        /**
         * Set only on the utterance that ends a row's read; that utterance's play end starts the
         * row's slide-out.
         */
        boolean needDelete = false;

        public TTSListener(String text, String totalString, MessageBody messageBody, SectionAdapter.ViewHolder viewHolder, int notificationPos, boolean needDelete, int curTextPos) {
            this.text = text;
            this.totalString = totalString;
            this.messageBody = messageBody;
            this.viewHolder = viewHolder;
            this.notificationPos = notificationPos;
            this.needDelete = needDelete;
            this.curPos = curTextPos;
        }

        @Override
        public void onCReaderStatusChanged(int nStatus) {
            Log.e("sa", "status=" + nStatus);
            // Status 3 is the value logged and handled as play end; status 1 is acted on only when
            // a cancel has been requested.
            if (nStatus == 3) {
                Log.e("sa", "status=" + nStatus + ". CREADER_PLAY_END");
            }
            // On a requested cancel, the row is reset, a running read-all thread is released with
            // deleteNotified set so the signal is not lost, and any thread waiting on this
            // utterance is woken so it can see the cancel.
            if (nStatus == 1 && needCancelDelete) {
                top_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        resetDeleteAnimation(viewHolder);
                        if (isReadingAll) {
                            synchronized (deleteNotify) {
                                deleteNotified = true;
                                deleteNotify.notify();
                            }
                        }
                        synchronized (ttsNotify) {
                            ttsNotify.notify();
                        }
                    }
                });
            }
            // At play end the message is marked read; on a row's last utterance the slide-out
            // starts unless a cancel came in, in which case the row is reset. The ttsNotify
            // wake-up is sent in every case, so the multi-message loop or the read-all summary
            // wait can continue.
            if (nStatus == 3) {
                top_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        if (messageBody != null)
                            messageBody.isRead = true;
                        if (viewHolder != null && needDelete) {
                            if (!needCancelDelete) {
                                deleteNotification(notificationPos, viewHolder);
                            } else {
                                resetDeleteAnimation(viewHolder);
                            }
                        }
                        Log.e("dsa", "onCReaderStatusChanged: ttsNotify.notify();");
                        synchronized (ttsNotify) {
                            ttsNotify.notify();
                        }
                    }
                });
            }
        }

        @Override
        public void onCReaderPlayText(String strText) {
            // Progress is characters spoken over the whole row text. Example: a 40-character
            // totalString with curPos at 10 sets the cursor to 0.25 of the progress bar's width.
            // curPos is advanced before posting, and the posted code reads it when it runs.
            curPos += strText.length();
            top_bar.post(new Runnable() {
                @Override
                public void run() {
                    if (needCancelDelete) {
                        resetDeleteAnimation(viewHolder);
                    } else if (viewHolder != null) {
                        float play_percent = (float) curPos / totalString.length();
                        ViewGroup.LayoutParams layoutParams = viewHolder.progress_cursor.getLayoutParams();
                        layoutParams.width = (int) (viewHolder.progress.getWidth() * play_percent);
                        viewHolder.progress_cursor.setLayoutParams(layoutParams);
                    }
                }
            });
        }

        @Override
        public void onCReaderSynthesizeData(byte[] btData, int nDataType) {
            Log.e("sa", "onCReaderPlayText Text callback=" + text);

            switch (nDataType) {
                case 0:                // data type: Text
                    Log.e("sa", "Text callback=" + new String(btData, Charset.forName("UTF-16LE")));
                    break;
                case 1:                // data type: Wave
                    Log.e("sa", "Wave callback=" + btData.length);
                    break;
                case 2:                // data type: Done
                    Log.e("sa", "Done callback=");
                    break;
            }
        }
    }

    /**
     * True from the start of a row's read animation until its reset or the end of its slide-out.
     * While true, generateDataSet leaves the list alone and a row tap cancels instead of starting
     * a read.
     */
    boolean isDeleting = false;
    /**
     * Set by cancelDelete and cleared when a new row read starts; the speech callbacks, the row's
     * reading thread and the read-all thread all check it to stop early.
     */
    boolean needCancelDelete = false;
    /**
     * Delete-all: centers the delete icon and turns it into the trash icon, slides the whole list
     * off the top, shows the red drop-down tab, then removes every message older than the click
     * and rebuilds the list.
     */
    View.OnClickListener onDeleteAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ((MyApplication) getActivity().getApplication()).getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("clicked")
                            .setAction("2Din_Message_delete all")
                            .build());

            // Messages timed before this instant are removed at the end, so those arriving during
            // the animation stay. Example: a click at time T keeps a message stamped T + 500.
            readOrDeleteStartTime = System.currentTimeMillis();

            //切换显示的开关/提示带
            drop_down_tab.setBackgroundColor(Color.RED);
            drop_down_text.setText(R.string.delete_complete);

            //计算出将x轴需要移动多少来抵消居中显示
            int[] locationInWindows = new int[2];
            delete_icon.getLocationInWindow(locationInWindows);
            // Shift that brings the icon to the bar's center, computed from the bar width and the
            // icon's window x, so it centers when the bar starts at the window's left edge.
            // Example: a bar 800 wide and an 80-wide icon at x = 100 give (800 - 80) / 2 - 100 =
            // 260.
            final int iconTranslate = (top_bar.getWidth() - delete_icon.getWidth()) / 2 - locationInWindows[0];

            //第一段动画
            valueAnimator = ValueAnimator.ofFloat(0, 1, 2);
            // Two equal spans of the 750 ms run: in 0..1 the icon slides and the label slides five
            // times as far while fading; in 1..2 the icon shrinks and fades as the trash icon
            // grows and the line fades in.
            valueAnimator.setDuration(750);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (value <= 1) {
                        delete_icon_container.setTranslationX(iconTranslate * value);
                        delete_text.setTranslationX(iconTranslate * value * 5);
                        delete_text.setAlpha(1 - value);
                    } else if (value > 1 && value <= 2) {
                        delete_icon.setScaleX(2 - value);
                        delete_icon.setScaleY(2 - value);
                        delete_icon.setAlpha(2 - value);

                        delete_icon_trash.setScaleX(value - 1);
                        delete_icon_trash.setScaleY(value - 1);

                        delete_all_line.setAlpha(value - 1);
                    }
                }
            });
            valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sums the heights of all rows, not just the visible ones, so the slide moves
                    // the full content off the top.
                    int totalHeight = getListViewTotalHeight(mListView);

                    // A view animation moves only the list's drawing; when it ends the list is
                    // made invisible rather than laid out elsewhere.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -totalHeight);
                    translateAnimation.setDuration(500);
                    translateAnimation.setInterpolator(new AccelerateInterpolator(1));
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The top shadow is stretched to the list's height for the slide and
                            // set back to 30 dp when it ends.
                            ViewGroup.LayoutParams layoutParams = top_shadow.getLayoutParams();
                            layoutParams.height = mListView.getHeight();
                            top_shadow.setLayoutParams(layoutParams);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            mListView.setVisibility(View.INVISIBLE);
                            no_message_bg.setAlpha(0);
                            no_message_bg.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams layoutParams = top_shadow.getLayoutParams();
                            layoutParams.height = HelperClass.dip2px(getActivity(), 30);
                            top_shadow.setLayoutParams(layoutParams);

                            // Four keyframes are spread evenly, so with the linear interpolator
                            // each span takes about 667 ms of the 2000: 0..1 drops the tab in from
                            // one tab height above, 1..5 holds it, 5..6 slides tab and top bar up
                            // while the empty-state background fades in. Pruning runs on the final
                            // frame, where the value is exactly 6.
                            valueAnimator = ValueAnimator.ofFloat(0, 1, 5, 6);
                            valueAnimator.setInterpolator(new LinearInterpolator());
                            valueAnimator.setDuration(2000);
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (float) animation.getAnimatedValue();
                                    if (value <= 1) {
                                        drop_down_tab.setTranslationY(drop_down_tab.getHeight() * (value-1));
                                    } else if (value > 1 && value <= 5) {
                                        drop_down_tab.setTranslationY(0);
                                    } else if (value > 5 && value <= 6) {
                                        drop_down_tab.setTranslationY(drop_down_tab.getHeight() * (5 - value));
                                        top_bar.setTranslationY(top_bar.getHeight() * (5 - value));
                                        no_message_bg.setAlpha(value - 5);
                                        if (value == 6) {

                                            // Walks the shared list with iterators so messages,
                                            // and then emptied notifications, can be removed while
                                            // iterating. Example: a notification with messages
                                            // stamped T - 10 s and T + 1 s keeps only the second.
                                            for (Iterator<CarModeNotification> iterator = NotificationMonitorService.carModeNotificationList.iterator(); iterator.hasNext(); ) {
                                                CarModeNotification carModeNotification = iterator.next();
                                                for (Iterator<MessageBody> messageBodyIterator = carModeNotification.messageBodyList.iterator(); messageBodyIterator.hasNext(); ) {
                                                    MessageBody messageBody = messageBodyIterator.next();
                                                    if (messageBody.time < readOrDeleteStartTime)
                                                        messageBodyIterator.remove();
                                                }
                                                if (carModeNotification.messageBodyList.size() == 0) iterator.remove();
                                            }

                                            // generateDataSet rebuilds only while isDeleting is
                                            // false; resetTopBar then fades the read-all bar back
                                            // in place of delete_all.
                                            adapter.generateDataSet();
                                            resetTopBar();
                                        }
                                    }
                                }
                            });
                            valueAnimator.start();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    mListView.startAnimation(translateAnimation);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }
    };

    /**
     * Flattens the shared notification list into date headers and notification rows for the list
     * view.
     */
    class SectionAdapter extends ArrayAdapter<Item> {
        public SectionAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataSet();
        }

        /**
         * Synchronized on the adapter, and skipped entirely while a row read is running, so the
         * animated row keeps its position. Otherwise it empties the adapter, drops notifications
         * with no text from the shared list, and adds one row per notification, preceded by a date
         * header when its latest date is not today and differs from the last header added.
         * Example: notifications dated today, day X, day X, day Y give row, header X, row, row,
         * header Y, row.
         */
        public synchronized void generateDataSet() {
            Log.e("dsad", "isDeleting: " + isDeleting);
            if (!isDeleting) {
                clear();
                int listPos = 0, sectionPos = 0;
                String lastSectionDate = "";
                // The pattern includes the weekday name, and dates are compared as formatted
                // strings, so the today test and header grouping depend on identical text.
                SimpleDateFormat format = new SimpleDateFormat("MM-dd EE");
                String todayDate = format.format(new Date());

                for (Iterator<CarModeNotification> iterator = NotificationMonitorService.carModeNotificationList.iterator(); iterator.hasNext(); ) {
                    CarModeNotification carModeNotification = iterator.next();
                    int messageCount = carModeNotification.getTextCount();
                    if (messageCount == 0) {
                        Log.e("dsa", "iterator.remove()");
                        iterator.remove();
                        continue;
                    }

                    String messageDate = carModeNotification.getLatestMessageDate();
                    if (!messageDate.equals(lastSectionDate) && !messageDate.equals(todayDate)) {
                        Item item = new Item(Item.SECTION, messageDate);
                        item.sectionPosition = sectionPos;
                        // listPosition counts every item added; sectionPosition is the number of
                        // headers added so far. A header takes the count before itself and its
                        // rows the count after, so rows with no header before them get 0, the
                        // first header 0 and its rows 1.
                        item.listPosition = listPos++;
                        add(item);
                        sectionPos++;
                        lastSectionDate = messageDate;
                    }

                    Item item = new Item(Item.ITEM, messageDate);
                    item.carModeNotification = carModeNotification;
                    item.sectionPosition = sectionPos;
                    item.listPosition = listPos++;
                    add(item);
                }
                // An empty list shows the empty-state background and releases the read-all thread
                // at once; otherwise dataSetRebuilt makes the next row bind release it after
                // layout.
                if (NotificationMonitorService.carModeNotificationList.size() == 0) {
                    no_message_bg.setVisibility(View.VISIBLE);
                    synchronized (deleteNotify) {
                        Log.e("dsa", "deleteNotify.notify()");
                        deleteNotified = true;
                        deleteNotify.notify();
                    }
                } else {
                    no_message_bg.setVisibility(View.GONE);
                    dataSetRebuilt = true;
                }
            }
        }


        /**
         * Cached child views of one row. The same holder is also stored on the speaker under
         * R.id.about, so the speaker's click handler can reach the row's views.
         */
        public class ViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView text;
            public TextView time;
            public TextView message_count;
            public ViewGroup message_indicator;

            public View main_ui;
            public View icons;
            public View progress;
            public View progress_cursor;
            public ImageView speaker;
            public View layout_item_edit;
        }

        /**
         * Binds one item. Row views are reused through the holder in their tag, and the two view
         * types keep rows and headers from being recycled into each other. Every bind first undoes
         * what a read or slide-out may have left on a recycled row: translation, fades, colors,
         * the stop icon, the progress bar and a changed height.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            Log.e("dsad", "getView: " + position);
            Item item = getItem(position);
            if (item.type == Item.ITEM) {
                final ViewHolder viewHolder;
                if (view == null) {
                    viewHolder = new ViewHolder();
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_notification, null);
                    viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                    viewHolder.title = (TextView) view.findViewById(R.id.title);
                    viewHolder.text = (TextView) view.findViewById(R.id.text);
                    viewHolder.time = (TextView) view.findViewById(R.id.time);
                    viewHolder.message_count = (TextView) view.findViewById(R.id.message_count);
                    viewHolder.message_indicator = (ViewGroup) view.findViewById(R.id.message_indicator);

                    viewHolder.main_ui = view.findViewById(R.id.main_ui);
                    viewHolder.icons = view.findViewById(R.id.icons);
                    viewHolder.progress = view.findViewById(R.id.progress);
                    viewHolder.progress_cursor = view.findViewById(R.id.progress_cursor);
                    viewHolder.speaker = (ImageView) view.findViewById(R.id.speaker);
                    viewHolder.layout_item_edit = view.findViewById(R.id.layout_item_edit);
                    view.setTag(viewHolder);

                    viewHolder.speaker.setTag(R.id.about, viewHolder);
                    viewHolder.speaker.setOnClickListener(onReadClickListener);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                // Refreshed on every bind because a recycled row can stand for a different
                // position; the click handler reads it to find its item.
                viewHolder.speaker.setTag(R.id.icons, position);

                viewHolder.layout_item_edit.setBackgroundResource(R.drawable.notification_item_bg);
                viewHolder.layout_item_edit.setTranslationX(0);
                viewHolder.title.setTranslationX(0);
                viewHolder.icon.setAlpha(1f);
                viewHolder.time.setAlpha(1f);
                viewHolder.icons.setAlpha(1f);
                viewHolder.title.setTextColor(Color.rgb(174, 173, 178));
                viewHolder.speaker.setImageResource(R.drawable.speaker_icon);
                viewHolder.progress.setVisibility(View.GONE);

                viewHolder.main_ui.setBackgroundColor(Color.TRANSPARENT);
                ViewGroup.LayoutParams layoutParams = viewHolder.main_ui.getLayoutParams();
                // Back to the resting 80 dp; a read grows main_ui and a slide-out shrinks it.
                layoutParams.height = HelperClass.dip2px(getActivity(), 80);
                viewHolder.main_ui.setLayoutParams(layoutParams);

                CarModeNotification carModeNotification = item.carModeNotification;
                try {
                    PackageManager packageManager = getActivity().getPackageManager();
                    // If the package cannot be found, the exception is printed and the icon is
                    // cleared.
                    viewHolder.icon.setImageDrawable(null);
                    ApplicationInfo info = packageManager.getApplicationInfo(carModeNotification.packageName, 0);
                    viewHolder.icon.setImageDrawable(info.loadIcon(packageManager));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                viewHolder.title.setText(carModeNotification.getTitle(getActivity()));
                viewHolder.text.setText(carModeNotification.getText());
                viewHolder.time.setText(carModeNotification.getLatestMessageTime());

                int messageCount = carModeNotification.getTextCount();
                // The count badge appears only for notifications with more than one message.
                if (messageCount > 1) {
                    viewHolder.message_indicator.setVisibility(View.VISIBLE);
                    viewHolder.message_count.setText(String.format("%d", messageCount));
                } else {
                    viewHolder.message_indicator.setVisibility(View.GONE);
                }
            } else {
                TextView sectionView;
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.section_notification, null);
                    sectionView = (TextView) view.findViewById(R.id.date);
                    view.setTag(sectionView);
                } else {
                    sectionView = (TextView) view.getTag();
                }
                sectionView.setText(item.text);
            }
            // The first row bound after a rebuild posts a deleteNotify notify to the list, which
            // runs once the layout pass is done. This is how the read-all thread learns the list
            // has re-rendered after a removal, whether or not the last row fits on screen.
            if (dataSetRebuilt) {
                dataSetRebuilt = false;
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (deleteNotify) {
                            Log.e("dsa", "getView: rebuilt");
                            deleteNotified = true;
                            deleteNotify.notify();
                        }
                    }
                });
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Matches getItemViewType, which returns ITEM (0) or SECTION (1), both within the
            // required 0..1 range.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }
    }

    /**
     * One list entry, a date header or a notification row. For both kinds text is the formatted
     * date; carModeNotification is set only on rows.
     */
    class Item {

        public static final int ITEM = 0;
        public static final int SECTION = 1;

        public final int type;
        public final String text;
        public int sectionPosition;
        public int listPosition;

        CarModeNotification carModeNotification;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Shared by delete-all and read-all; each click overwrites it.
     */
    long readOrDeleteStartTime = 0;
    /**
     * Read-all: ignored while already running or while a row read has its covers up. It centers
     * the read icon and swaps in the reading animation, then starts a worker thread that speaks a
     * summary and triggers each row's read in turn, ending with the empty state or, when canceled,
     * the reset top bar.
     */
    View.OnClickListener onReadAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MyApplication) getActivity().getApplication()).getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("clicked")
                            .setAction("2Din_Message_read all")
                            .build());
            // The covers are up only while a single-row read or its slide-out is showing.
            final boolean isAnimating = top_cover.getVisibility() == View.VISIBLE || bottom_cover.getVisibility() == View.VISIBLE;
            if (!isReadingAll && !isAnimating) {
                isReadingAll = true;
                readOrDeleteStartTime = System.currentTimeMillis();

                //切换显示的开关/提示带
                drop_down_tab.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                drop_down_text.setText(R.string.read_all_message);

                //计算出将x轴需要移动多少来抵消居中显示
                int[] locationInWindows = new int[2];
                read_icon_container.getLocationInWindow(locationInWindows);
                // Same centering formula as delete-all, applied to the read icon container.
                final int iconTranslate = (top_bar.getWidth() - read_icon_container.getWidth()) / 2 - locationInWindows[0];

                Log.e("read_all", "onClick: " + top_bar.getWidth() + ", " + read_icon_container.getWidth() + ", " + locationInWindows[0]);
                //第一段动画
                valueAnimator = ValueAnimator.ofFloat(0, 1, 2);
                // Same two-span run as delete-all, except the reading animation grows in place of
                // a trash icon and no line is shown.
                valueAnimator.setDuration(750);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        if (value <= 1) {
                            read_icon_container.setTranslationX(iconTranslate * value);
                            read_text.setTranslationX(iconTranslate * value * 5);
                            read_text.setAlpha(1 - value);
                        } else if (value > 1 && value <= 2) {
                            read_icon.setScaleX(2 - value);
                            read_icon.setScaleY(2 - value);
                            read_icon.setAlpha(2 - value);

                            read_icon_progress.setScaleX(value - 1);
                            read_icon_progress.setScaleY(value - 1);
                        }
                    }
                });
                valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Counted here on the UI thread, which is the one that rebuilds the list.
                        final int allNotificationCount = getAllNotificationCount();
                        // Runs off the UI thread because it blocks on monitors between utterances
                        // and rows; the view work it needs is posted to the list.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("dsa", "run: read all thread start");
                                // With more than one notification, a summary utterance containing
                                // allNotificationCount is spoken first, and the thread blocks on
                                // ttsNotify until that utterance ends or is canceled.
                                if (NotificationMonitorService.carModeNotificationList.size() > 1) {
                                    final String totalString = "\u60a8\u4e00\u5171\u6709" + allNotificationCount + "\u5219\u8baf\u606f.";
                                    if(cReaderPlayer!=null) {
                                        cReaderPlayer.clearItems();
                                        cReaderPlayer.addTTSAudioItem(totalString);
                                    TTSListener ttsListener = new TTSListener(totalString, totalString, null, null, 0, false, 0);
                                    cReaderPlayer.play(ttsListener);
                                        }
                                    synchronized (ttsNotify) {
                                        try {
                                            ttsNotify.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // One pass per row: find the first on-screen speaker, clear
                                // deleteNotified so only signals about this row count, then post
                                // the speaker click. isDeleting is forced to false before the
                                // click so the tap starts a read instead of being taken as a
                                // cancel. The loop ends when no speaker is left or a cancel was
                                // requested.
                                while (true) {
                                    final View speaker = getSpeakerInList();
                                    if (speaker == null) {
                                        Log.e("dsa", "run: read all complete");
                                        break;
                                    }
                                    synchronized (deleteNotify) {
                                        deleteNotified = false;
                                    }
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            isDeleting = false;
                                            speaker.callOnClick();
                                        }
                                    });
                                    // Blocks until one item is done. Three things wake it: getView
                                    // binding the first row after a rebuild, generateDataSet
                                    // finding the list empty, or the status-1 cancel path while
                                    // isReadingAll. Each sets deleteNotified, so a notify sent
                                    // before the wait is kept and a stray wake-up waits again.
                                    synchronized (deleteNotify) {
                                        try {
                                            Log.e("dsa", "run: read one begin wait");
                                            while (!deleteNotified)
                                                deleteNotify.wait();
                                            Log.e("dsa", "run: read one complete");
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // A cancel during this row stops the pass; the row itself was
                                    // already reset by the cancel path.
                                    if (needCancelDelete) {
                                        ((MyApplication) getActivity().getApplication()).getDefaultTracker()
                                                .send(new HitBuilders.EventBuilder()
                                                        .setCategory("clicked")
                                                        .setAction("2Din_Message_read all_unfinished")
                                                        .build());
                                        Log.e("dsa", "run: read all needCancelDelete");
                                        break;
                                    }
                                }
                                // Finished without a cancel: the list is hidden, and keyframes 0,
                                // 1, 3, 4 over 1600 ms give three spans of about 533 ms that drop
                                // the tab in, hold it, then slide tab and top bar up while the
                                // empty-state background fades in. On the final frame the shared
                                // list and the service's previousKey and previousTime are cleared,
                                // isReadingAll is dropped and the list is rebuilt empty.
                                if (!needCancelDelete) {

                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListView.setVisibility(View.INVISIBLE);
                                            no_message_bg.setAlpha(0);
                                            no_message_bg.setVisibility(View.VISIBLE);
                                            ViewGroup.LayoutParams layoutParams = top_shadow.getLayoutParams();
                                            layoutParams.height = HelperClass.dip2px(getActivity(), 30);
                                            top_shadow.setLayoutParams(layoutParams);

                                            valueAnimator = ValueAnimator.ofFloat(0, 1, 3, 4);
                                            valueAnimator.setInterpolator(new LinearInterpolator());
                                            valueAnimator.setDuration(1600);
                                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    float value = (float) animation.getAnimatedValue();
                                                    if (value <= 1) {
                                                        drop_down_tab.setTranslationY(drop_down_tab.getHeight() * (value-1));
                                                    } else if (value > 1 && value <= 3) {
                                                        drop_down_tab.setTranslationY(0);
                                                    } else if (value > 3 && value <= 4) {
                                                        drop_down_tab.setTranslationY(drop_down_tab.getHeight() * (3 - value));
                                                        top_bar.setTranslationY(top_bar.getHeight() * (3 - value));
                                                        no_message_bg.setAlpha(value - 3);
                                                        if (value == 4) {
                                                            NotificationMonitorService.carModeNotificationList.clear();
                                                            NotificationMonitorService.previousKey = "";
                                                            NotificationMonitorService.previousTime = 0;
                                                            isReadingAll = false;
                                                            adapter.generateDataSet();
                                                            resetTopBar();
                                                        }
                                                    }
                                                }
                                            });
                                            valueAnimator.start();
                                        }
                                    });
                                } else {

                                    ((MyApplication) getActivity().getApplication()).getDefaultTracker()
                                            .send(new HitBuilders.EventBuilder()
                                                    .setCategory("clicked")
                                                    .setAction("2Din_Message_read all_unfinished")
                                                    .build());

                                    // Canceled: the top bar returns to rest and isReadingAll is
                                    // cleared on the UI thread.
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("dsa", "NotificationFragment.this.isReadingAll = false");
                                            resetTopBar();
                                            isReadingAll = false;
                                        }
                                    });
                                }
                                Log.e("dsa", "run: read all thread exit");
                            }
                        }).start();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                valueAnimator.start();
            }
        }
    };
    /**
     * Set and cleared on the UI thread by read-all; the speech cancel path reads it to decide
     * whether a read-all thread needs releasing.
     */
    boolean isReadingAll = false;
    /**
     * Speaker tap on a row. When no read is running it puts covers above and below the row, runs
     * the first-stage animation and then reads the row on a worker thread; when a read is running,
     * the tap cancels it.
     */
    View.OnClickListener onReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Position and holder come from the tags getView set on this speaker.
            final int position = (int) view.getTag(R.id.icons);
            final Item item = adapter.getItem(position);
            if (item.type == Item.ITEM) {
                //处理扬声器点击事件

                final SectionAdapter.ViewHolder viewHolder = (SectionAdapter.ViewHolder) view.getTag(R.id.about);

                if (!isDeleting) {

                    ((MyApplication) getActivity().getApplication()).getDefaultTracker()
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("clicked")
                                    .setAction("2Din_Message_read particular")
                                    .build());
                    // The covers frame the row's on-screen rect so everything but the row is
                    // covered. Example: a row from 300 to 380 on a 1280-tall display with a
                    // 120-tall top bar gives a top cover 300 high at margin 0 (or 180 at margin
                    // 120 during read-all) and a bottom cover 900 high.
                    final Rect globalVisibleRect = new Rect();
                    viewHolder.layout_item_edit.getGlobalVisibleRect(globalVisibleRect);

                    top_cover.setVisibility(View.VISIBLE);
                    // The read progress icon has nonzero scale only after the read-all animation,
                    // so during read-all the top cover starts below the top bar and leaves it
                    // visible.
                    if (read_icon_progress.getScaleX() == 0) {
                        ((RelativeLayout.LayoutParams) top_cover.getLayoutParams()).topMargin = 0;
                        top_cover.getLayoutParams().height = globalVisibleRect.top;
                    } else {
                        ((RelativeLayout.LayoutParams) top_cover.getLayoutParams()).topMargin = top_bar.getHeight();
                        top_cover.getLayoutParams().height = globalVisibleRect.top - top_bar.getHeight();
                    }

                    bottom_cover.setVisibility(View.VISIBLE);
                    bottom_cover.getLayoutParams().height = getActivity().getWindowManager().getDefaultDisplay().getHeight() - globalVisibleRect.bottom;

                    // Clears any earlier cancel so this read can run.
                    needCancelDelete = false;
                    viewHolder.title.setTextColor(Color.WHITE);
                    // Captured before the second span grows main_ui.
                    mainUIHeight = viewHolder.main_ui.getHeight();
                    int[] locationInWindows = new int[2];
                    viewHolder.title.getLocationInWindow(locationInWindows);
                    // Shift that centers the title in main_ui, using its window x as the left
                    // edge; same form as the top bar icon shift.
                    final int maxTranslate = (viewHolder.main_ui.getWidth() - viewHolder.title.getWidth()) / 2 - locationInWindows[0];
                    //**************************第一段动画*********************************
                    valueAnimator = ValueAnimator.ofFloat(0, 1, 2);
                    // Two equal spans of 500 ms: in 0..1 the title moves to center while icon,
                    // time, icons and badge fade; in 1..2 main_ui takes a teal fill and grows by
                    // 30 dp, with the bottom cover following the row's bottom, 6 dp short.
                    // Example: value 1.5 gives fill alpha 127 and mainUIHeight plus 15 dp. On the
                    // exact final value 2 the speaker becomes the stop icon and an empty progress
                    // bar appears.
                    valueAnimator.setDuration(500);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            float value = (float) animation.getAnimatedValue();
                            if (value <= 1) {
                                viewHolder.title.setTranslationX(maxTranslate * value);
                                viewHolder.icon.setAlpha(1 - value);
                                viewHolder.time.setAlpha(1 - value);
                                viewHolder.icons.setAlpha(1 - value);
                                viewHolder.message_indicator.setAlpha(1 - value);
                            } else if (value > 1 && value <= 2) {
                                viewHolder.main_ui.setBackgroundColor(Color.argb((int) ((value - 1) * 255), 0, 131, 143));
                                ViewGroup.LayoutParams layoutParams = viewHolder.main_ui.getLayoutParams();
                                layoutParams.height = (int) (mainUIHeight + (value - 1) * HelperClass.dip2px(getActivity(), 30));
                                viewHolder.main_ui.setLayoutParams(layoutParams);
                                if (value == 2) {
                                    viewHolder.speaker.setImageResource(R.drawable.read_stop);
                                    viewHolder.icons.setAlpha(1);
                                    viewHolder.progress.setVisibility(View.VISIBLE);
                                    ViewGroup.LayoutParams progress_cursor_layoutParams = viewHolder.progress_cursor.getLayoutParams();
                                    progress_cursor_layoutParams.width = 0;
                                    viewHolder.progress_cursor.setLayoutParams(progress_cursor_layoutParams);
                                }
                                Rect globalVisibleRect = new Rect();
                                viewHolder.layout_item_edit.getGlobalVisibleRect(globalVisibleRect);
                                bottom_cover.getLayoutParams().height = getActivity().getWindowManager().getDefaultDisplay().getHeight() - globalVisibleRect.bottom - HelperClass.dip2px(getActivity(), 6);
                            }
                        }
                    });

                    valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Set at start, so a tap during the animation cancels and
                            // generateDataSet does nothing until it is cleared.
                            isDeleting = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Log.e("dsa", "onAnimationEnd: 111111");
                            // A cancel during the animation means no reading thread is started.
                            if (!needCancelDelete) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("dsa", "Read notification thread run: begin");
                                        // Runs off the UI thread because it waits on ttsNotify
                                        // between messages. The spoken name is the title text
                                        // after its first "+", or the whole title when there is
                                        // none; for "A+B" it is "B".
                                        int messageNum = item.carModeNotification.getTextCount();
                                        final String titleString = viewHolder.title.getText().toString();
                                        int plusIndex = titleString.indexOf("+");
                                        String senderName = plusIndex == -1 ? titleString : titleString.substring(plusIndex + 1);
                                        // One message: a single utterance with the name and text,
                                        // used as its own progress total and flagged needDelete so
                                        // its end starts the slide-out.
                                        if (messageNum == 1) {
                                            final MessageBody messageBody = item.carModeNotification.messageBodyList.get(0);
                                            final String text = senderName + "\u8bf4," + messageBody.text;
                                            if(cReaderPlayer!=null) {
                                                cReaderPlayer.clearItems();
                                                cReaderPlayer.addTTSAudioItem(text);
                                            TTSListener ttsListener = new TTSListener(text, text, messageBody, viewHolder, 0, true, 0);
                                            cReaderPlayer.play(ttsListener);
                                            }
                                        } else if (messageNum > 1) {
                                            String shortString = senderName + "\u4f20\u7ed9\u4f60" + messageNum + "\u5219\u8baf\u606f\u3002 ";
                                            String longString = shortString;
                                            for (int i = 0; i < messageNum; i++) {
                                                longString += "??" + item.carModeNotification.messageBodyList.get(i).text;
                                            }
                                            if(cReaderPlayer!=null) {
                                                cReaderPlayer.clearItems();
                                                cReaderPlayer.addTTSAudioItem(shortString);
                                            TTSListener ttsListener = new TTSListener(shortString, longString, null, viewHolder, 0, false, 0);
                                            cReaderPlayer.play(ttsListener);
                                            }
                                            int curTextPos = 0;
                                            for (int i = 0; i < messageNum; i++) {
                                                synchronized (ttsNotify) {
                                                    try {
                                                        ttsNotify.wait();
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if (needCancelDelete) {
                                                    break;
                                                }
                                                curTextPos += shortString.length();
                                                final MessageBody messageBody = item.carModeNotification.messageBodyList.get(i);
                                                shortString = "??" + messageBody.text;
                                                if(cReaderPlayer!=null) {
                                                    cReaderPlayer.clearItems();
                                                    cReaderPlayer.addTTSAudioItem(shortString);
                                                TTSListener ttsListener = new TTSListener(shortString, longString, messageBody, viewHolder, position, i >= messageNum - 1, curTextPos);
                                                cReaderPlayer.play(ttsListener);
                                                }
                                            }
                                        }
                                        // Posted once the loop has queued its utterances or
                                        // stopped on a cancel, not when speech ends, to refresh
                                        // the count badge.
                                        viewHolder.message_indicator.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int messageCount = item.carModeNotification.getTextCount();
                                                if (messageCount > 1) {
                                                    viewHolder.message_indicator.setVisibility(View.VISIBLE);
                                                    viewHolder.message_count.setText(String.format("%d", messageCount));
                                                } else {
                                                    viewHolder.message_indicator.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                        Log.e("dsa", "Read notification thread run: exit");
                                    }
                                }).start();

                            }
                            // Cleared so a later cancelDelete does not cancel this finished
                            // animator; the slide-out sets its own.
                            valueAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            Log.e("dsa", "onAnimationCancel: 111111");
                            // Also reached through cancelDelete, which cancels the running
                            // animator.
                            resetDeleteAnimation(viewHolder);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    valueAnimator.start();
                } else {
                    cancelDelete();
                }
            }
        }
    };

    /**
     * Returns a row to its resting look, clears isDeleting and the animator reference, and hides
     * both covers. A null holder, as on the read-all summary listener, resets only the flags and
     * covers. It touches views, so callers run it on the UI thread through posts or animator
     * callbacks.
     */
    void resetDeleteAnimation(final SectionAdapter.ViewHolder viewHolder) {
        valueAnimator = null;
        isDeleting = false;

        if (viewHolder != null) {
            viewHolder.title.setTranslationX(0);
            viewHolder.layout_item_edit.setBackgroundResource(R.drawable.notification_item_bg);
            viewHolder.icon.setAlpha(1f);
            viewHolder.time.setAlpha(1f);
            viewHolder.icons.setAlpha(1f);
            viewHolder.message_indicator.setAlpha(1f);
            viewHolder.title.setTextColor(Color.rgb(174, 173, 178));
            viewHolder.layout_item_edit.setTranslationX(0);

            viewHolder.main_ui.setBackgroundColor(Color.argb(0, 0, 131, 143));
            ViewGroup.LayoutParams layoutParams = viewHolder.main_ui.getLayoutParams();
            // The height captured when the most recent read started.
            layoutParams.height = mainUIHeight;
            viewHolder.main_ui.setLayoutParams(layoutParams);

            viewHolder.speaker.setImageResource(R.drawable.speaker_icon);
            viewHolder.icons.setAlpha(1);
            viewHolder.progress.setVisibility(View.GONE);
        }
        top_cover.setVisibility(View.GONE);
        bottom_cover.setVisibility(View.GONE);
    }

    /**
     * needCancelDelete is set before speech stops, so any speech callback that runs after the stop
     * sees the cancel. Cancelling the animator delivers onAnimationCancel and onAnimationEnd at
     * once, which reset the row and clear isDeleting. The rebuild then takes effect only if
     * isDeleting is false by this point.
     */
    void cancelDelete() {
        ((MyApplication) getActivity().getApplication()).getDefaultTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory("clicked")
                        .setAction("2Din_Message_read particular_unfinished")
                        .build());
        Log.e("dsa", "cancelDelete: ");
        needCancelDelete = true;
        ttsStop();
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        adapter.generateDataSet();
    }

    /**
     * Slide-out after a row has been fully read: the row gets the finished background, then four
     * keyframes over 1300 ms give three spans, 0..1 holding, 1..2 sliding the row right by its own
     * width, 2..3 hiding the covers and collapsing main_ui to zero height. Example: value 2.5
     * leaves half of mainUIHeight. At the end isDeleting is cleared and the list is rebuilt unless
     * a cancel came in.
     */
    void deleteNotification(final int i, final SectionAdapter.ViewHolder viewHolder) {
        viewHolder.progress.setVisibility(View.INVISIBLE);
        viewHolder.icons.setAlpha(0);
        viewHolder.main_ui.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.layout_item_edit.setBackgroundResource(R.drawable.read_finished_bg);
        valueAnimator = ValueAnimator.ofFloat(0, 1, 2, 3);
        valueAnimator.setDuration(1300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (value > 1) {
                    int width = viewHolder.layout_item_edit.getWidth();
                    viewHolder.layout_item_edit.setTranslationX(width * (value - 1));
                }
                if (value > 2) {
                    top_cover.setVisibility(View.GONE);
                    bottom_cover.setVisibility(View.GONE);
                    ViewGroup.LayoutParams layoutParams = viewHolder.main_ui.getLayoutParams();
                    layoutParams.height = (int) (mainUIHeight * (3 - value));
                    viewHolder.main_ui.setLayoutParams(layoutParams);

                    Rect globalVisibleRect = new Rect();
                    viewHolder.layout_item_edit.getGlobalVisibleRect(globalVisibleRect);
                    bottom_cover.getLayoutParams().height = getActivity().getWindowManager().getDefaultDisplay().getHeight() - globalVisibleRect.bottom;
                }
            }
        });
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isDeleting = false;
                // This rebuild is what makes the next row bind, or the empty-list branch, release
                // the read-all thread for its next row.
                if (!needCancelDelete)
                    adapter.generateDataSet();
                valueAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.e("dsa", "onAnimationCancel: delete");
                resetDeleteAnimation(viewHolder);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }


    /**
     * Builds a fresh view for every adapter item, measures it unconstrained and sums the heights
     * plus one divider between each pair. Example: three 80-pixel items and 2-pixel dividers give
     * 244. With this fragment's adapter, those getView calls can also post a pending
     * dataSetRebuilt signal.
     */
    public int getListViewTotalHeight(ListView listView) {

        //获取listView的适配器
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter == null) return 0;
        //定义一个总高度变量
        int totalHeight = 0;
        //遍历所有子项,累加子项的高度
        for (int i = 0; i < mAdapter.getCount(); i++) {
            //获取子项
            View mView = mAdapter.getView(i, null, listView);
            //测量子项的宽高
            mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }
        totalHeight += listView.getDividerHeight() * (mAdapter.getCount() - 1);
        return totalHeight;
    }

    /**
     * Called by the broadcast receiver for each posted notification.
     */
    private void updateDataSet() {
        adapter.generateDataSet();

    }

    /**
     * Sums message counts over the shared list and removes notifications with none while
     * iterating. Example: counts 2, 0, 3 remove the middle one and return 5.
     */
    int getAllNotificationCount() {
        int count = 0;
        for (Iterator<CarModeNotification> iterator = NotificationMonitorService.carModeNotificationList.iterator(); iterator.hasNext(); ) {
            CarModeNotification carModeNotification = iterator.next();
            int messageCount = carModeNotification.getTextCount();
            if (messageCount == 0) iterator.remove();
            count += messageCount;
        }
        return count;
    }
}
