/*
 * Shows the message apps held in the application's msgAppList as pages in a ViewPager, with a
 * cursor bar under it marking the current page. The page count is a ceiling division of the list
 * size by MsgAppsListFragment.ITEMS_PER_PAGE, computed the same way in the adapter and in
 * initCursorPos so the cursor width and its offsets line up. The header image is chosen by locale,
 * and onResume sends a screen view.
 */
package com.teltario.f2carmode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MobileModeMsgActivity extends F2Activity {
	ViewPager viewpager_msg_apps;

	private View cursor;

	/**
	 * A FragmentStatePagerAdapter may destroy off-screen page fragments and keep only their saved
	 * state, rebuilding them through getItem.
	 */
	private class AddMsgAppsAdapter extends FragmentStatePagerAdapter {
		public AddMsgAppsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			MyApplication app = (MyApplication) getApplication();
			// Ceiling division: if ITEMS_PER_PAGE were 4, 9 apps gives 9 / 4 + 1 = 3 pages and 8
			// apps gives 2; an empty list gives 0. The count is recomputed on each call from the
			// current list size.
			return app.msgAppList.size() % MsgAppsListFragment.ITEMS_PER_PAGE != 0 ? (app.msgAppList.size() / MsgAppsListFragment.ITEMS_PER_PAGE + 1) : (app.msgAppList.size() / MsgAppsListFragment.ITEMS_PER_PAGE);
		}

		@Override
		public Fragment getItem(int position) {
			return MsgAppsListFragment.newInstance(position);
		}
	}

	public class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		int lastIndex = 0;

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * A TranslateAnimation does not move the view itself, so each animation starts from the
		 * old page's offset, cursor width times lastIndex, and fillAfter keeps the bar drawn at
		 * the new offset.
		 */
		public void onPageSelected(int position) {

			int start = cursor.getWidth() * lastIndex;

			Animation animation = new TranslateAnimation(start, cursor.getWidth() * position, 0, 0);

			// lastIndex must be updated only after start is read, or the next animation would
			// begin from the wrong page.
			lastIndex = position;

			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mobile_mode_msg);

		viewpager_msg_apps = (ViewPager) findViewById(R.id.viewpager_msg_apps);
		viewpager_msg_apps.setOverScrollMode(View.OVER_SCROLL_NEVER);

		viewpager_msg_apps.setAdapter(new AddMsgAppsAdapter(getSupportFragmentManager()));
		// This listener reads the cursor field, which initCursorPos sets at the end of onCreate,
		// before any page can be selected.
		viewpager_msg_apps.setOnPageChangeListener(new MyPageChangeListener());

		if (HelperClass.isSimpleChinese(this)) {
			ImageView my_msg = (ImageView) findViewById(R.id.my_msg);
			my_msg.setImageResource(R.drawable.mymsg_sc);
		} else if (HelperClass.isTraditionalChinese(this)) {
			ImageView my_msg = (ImageView) findViewById(R.id.my_msg);
			my_msg.setImageResource(R.drawable.mymsg_tc);
		} else if (HelperClass.isJapan(this)) {
			ImageView my_msg = (ImageView) findViewById(R.id.my_msg);
			my_msg.setImageResource(R.drawable.mymsg_jp);
		} else {
			ImageView my_msg = (ImageView) findViewById(R.id.my_msg);
			my_msg.setImageResource(R.drawable.mymsg);
		}

		initCursorPos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
		t.setScreenName("Mobile_Message");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * The page count here must match getCount so that a page index times the cursor width lands on
	 * that page's slot.
	 */
	public void initCursorPos() {

		MyApplication app = (MyApplication) getApplication();

		cursor = findViewById(R.id.cursor);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int pageCount = app.msgAppList.size() % MsgAppsListFragment.ITEMS_PER_PAGE != 0 ? (app.msgAppList.size() / MsgAppsListFragment.ITEMS_PER_PAGE + 1) : (app.msgAppList.size() / MsgAppsListFragment.ITEMS_PER_PAGE);

		// Clearing the animation drops any fillAfter offset left from an earlier page change,
		// putting the bar back at x = 0.
		cursor.clearAnimation();

		// The cursor spans one page's share of the screen width, as wide as its layout params say,
		// and as high as its 13 dp frame. With no apps it spans the full width, which avoids
		// dividing by zero.
		if (pageCount != 0)
			cursor.getLayoutParams().width = displayMetrics.widthPixels / pageCount;
		else
			cursor.getLayoutParams().width = displayMetrics.widthPixels;
		// Changing the LayoutParams width in place does not by itself trigger a new layout pass,
		// so it is requested here.
		cursor.requestLayout();
	}
}
