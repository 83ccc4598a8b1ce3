/*
 * Hosts the home screen's app tray: a three-page pager of app grids with dot indicators, and an
 * add-app picker that opens over it. Control moves between the tray and other screens through
 * broadcasts. An "editapp" broadcast enters edit mode and widens the left panel. An "addapp"
 * broadcast opens the picker for a slot, and picking an icon sends "updateapp", which stores the
 * choice in that slot and hides the picker. Edit-mode changes and slot updates are announced with
 * a "datachanged" broadcast. The static flags isMobileMode and isInEditMode are shared state read
 * by the receivers, the back-key handler and the left panel's click listener.
 */
package com.teltario.f2carmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.f2carmode.ui.HorizontalListView;
import com.teltario.f2carmode.ui.MViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class AppTrayFragment extends Fragment {
	/**
	 * Static, so every instance shares it; when true, edit mode starts as soon as the view is
	 * built, and the editapp broadcast and the Back-key exit from edit mode are ignored.
	 */
	public static boolean isMobileMode = false;
	/**
	 * Static flag set by the editapp receiver and cleared by exitEditMode; onCreateView resets it
	 * to isMobileMode. While it is true, a tap on the left panel leaves edit mode.
	 */
	public static boolean isInEditMode = false;
	/** Held by this app alone (manifest), so other apps' broadcasts of the tray's actions are not delivered. */
	static final String APP_TRAY_PERMISSION = "com.f2carmode.carmax.permission.APP_TRAY";
	AddAppBroadCastReceiver addAppBroadCastReceiver = new AddAppBroadCastReceiver();
	/**
	 * Slot taken from the last addapp broadcast (default 0); the updateapp receiver writes the
	 * picked app into addedPackages at this index.
	 */
	int curSlotID = 0;
	UpdateAppBroadCastReceiver updateAppBroadCastReceiver = new UpdateAppBroadCastReceiver();
	EditAppBroadCastReceiver editAppBroadCastReceiver = new EditAppBroadCastReceiver();

	private View cursor;

	private View scrollBar;
	private View scrollBarShadow;

	int displayWidth;
	int displayHeight;

	public static AppTrayFragment newInstance() {
		AppTrayFragment appsFragment = new AppTrayFragment();
		Bundle args = new Bundle();
		appsFragment.setArguments(args);
		return appsFragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init my app
		MyApplication.loadAddedPackages(getActivity());

		// Receivers are registered on the activity in onCreate and removed in onDestroy, so they
		// can fire while no view exists; the update and add receivers check getView() for that
		// case.
		getActivity().registerReceiver(addAppBroadCastReceiver,
				new IntentFilter("com.teltario.f2carmode.addapp"), APP_TRAY_PERMISSION, null);
		getActivity().registerReceiver(updateAppBroadCastReceiver,
				new IntentFilter("com.teltario.f2carmode.updateapp"), APP_TRAY_PERMISSION, null);
		getActivity().registerReceiver(editAppBroadCastReceiver,
				new IntentFilter("com.teltario.f2carmode.editapp"), APP_TRAY_PERMISSION, null);

	}

	/**
	 * Each receiver was registered once in onCreate, so each is unregistered once here, while
	 * getActivity() is still attached and before super runs.
	 */
	public void onDestroy() {
		getActivity().unregisterReceiver(addAppBroadCastReceiver);
		getActivity().unregisterReceiver(updateAppBroadCastReceiver);
		getActivity().unregisterReceiver(editAppBroadCastReceiver);
		super.onDestroy();
	}

	/**
	 * Both sizes are in dp and converted with dip2px; the gap is applied to both sides, so
	 * neighbouring dots sit 2 × 18 = 36 dp apart.
	 */
	static final int DOTS_GAP = 18;
	static final int DOT_SIZE = 6;
	private List<View> m_dots = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_app_tray, container, false);
		// In mobile mode the tray opens already in edit mode; otherwise rebuilding the view drops
		// any edit mode left over.
		isInEditMode = isMobileMode;
		// google analytics
		Tracker tracker = ((MyApplication) getActivity().getApplication())
				.getDefaultTracker();
		if (isMobileMode)
			tracker.setScreenName("Mobile_App");
		else
			tracker.setScreenName("2Din_App");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		MViewPager myViewPager = (MViewPager) view
				.findViewById(R.id.viewpager_apps);
		myViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

		myViewPager.setAdapter(new AppsPagerAdapter(getChildFragmentManager()));
		// With only three pages, a limit of 3 keeps every grid fragment alive, so switching pages
		// never rebuilds a grid.
		myViewPager.setOffscreenPageLimit(3);

		myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Repaints every dot so that only the one at the selected page has the focused
				// drawable.
				for (int i = 0; i < m_dots.size(); i++) {
					if (i == position) {
						m_dots.get(i).setBackgroundResource(
								R.drawable.dot_focused);
					} else {
						m_dots.get(i).setBackgroundResource(
								R.drawable.dot_normal);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

		LinearLayout dotsContainer = (LinearLayout) view
				.findViewById(R.id.dots);

		// Three dots to match AppsPagerAdapter.getCount(); the first starts focused because the
		// pager opens on page 0.
		for (int i = 0; i < 3; i++) {
			View dot = getActivity().getLayoutInflater().inflate(
					R.layout.ppt_dot_view, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					HelperClass.dip2px(getActivity(), DOT_SIZE),
					HelperClass.dip2px(getActivity(), DOT_SIZE));
			lp.leftMargin = HelperClass.dip2px(getActivity(), DOTS_GAP);
			lp.rightMargin = HelperClass.dip2px(getActivity(), DOTS_GAP);
			m_dots.add(dot);
			if (i == 0) {
				dot.setBackgroundResource(R.drawable.dot_focused);
			} else {
				dot.setBackgroundResource(R.drawable.dot_normal);
			}
			dotsContainer.addView(dot, lp);
		}
		final View closeButton = view.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideAddAppFragment();
			}
		});

		// The left panel belongs to the activity layout, not this fragment's view, so it is looked
		// up through getActivity(); a tap on it does nothing outside edit mode.
		getActivity().findViewById(R.id.left_panel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isInEditMode) {
							exitEditMode();
						}
					}
				});

		return view;

	}

	/**
	 * True only while the view exists and the picker is VISIBLE; the picker is otherwise set to
	 * GONE.
	 */
	public boolean isAddAppVisible() {
		View view = getView();
		if (view != null) {
			View addAppView = view.findViewById(R.id.add_apps);
			if (addAppView.getVisibility() == View.VISIBLE)
				return true;
		}
		return false;
	}

	/**
	 * In 2-DIN edit mode this restores the left panel that the addapp receiver collapsed, making
	 * it 20% of the screen width and showing its shadow again; on an 800 px wide display it
	 * becomes (int)(800 * 0.2) = 160 px. The screen view is sent even when the view is gone.
	 */
	void hideAddAppFragment() {
		View view = getView();
		if (view != null) {
			if (isInEditMode && !isMobileMode) {

				WindowManager wm = getActivity().getWindowManager();
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				getActivity().findViewById(R.id.left_panel).getLayoutParams().width = (int) (size.x * 0.2);
				getActivity().findViewById(R.id.left_shadow).setVisibility(
						View.VISIBLE);

			}
			view.findViewById(R.id.add_apps).setVisibility(View.GONE);
		}
		Tracker tracker = ((MyApplication) getActivity().getApplication())
				.getDefaultTracker();
		if (isMobileMode)
			tracker.setScreenName("Mobile_App");
		else
			tracker.setScreenName("2Din_App");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Caches the cursor and scroll bar views and the display size in pixels for the picker's
	 * layout listener; if there is no view, they keep their previous values.
	 */
	public void initCursorPos() {

		View view = getView();
		if (view != null) {
			cursor = view.findViewById(R.id.cursor);

			scrollBar = view.findViewById(R.id.scrollbar);
			scrollBarShadow = view.findViewById(R.id.scrollbar_shadow);

			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			displayWidth = dm.widthPixels;
			displayHeight = dm.heightPixels;

		}

	}

	/**
	 * Back is consumed in order of priority: first by closing the picker, then by leaving 2-DIN
	 * edit mode. Any other key, or Back when neither case applies, returns false so the caller
	 * handles it.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isAddAppVisible()) {
				hideAddAppFragment();
				return true;
			} else if (isInEditMode && !isMobileMode) {
				exitEditMode();
				return true;
			}
		}
		return false;
	}

	/**
	 * Collapses the left panel to zero width, switches the control back to the return-home icon
	 * and label, clears the flag and announces datachanged, then calls saveAddedPackages so the
	 * slot changes made while editing are written out.
	 */
	public void exitEditMode() {
		getActivity().findViewById(R.id.left_panel).getLayoutParams().width = 0;

		((ImageView) getActivity().findViewById(R.id.control_icon))
				.setImageResource(R.drawable.back_home);
		((TextView) getActivity().findViewById(R.id.control_name))
				.setText(R.string.return_home);
		isInEditMode = false;

		// send exit edit mode event
		Intent editIntent = new Intent("com.teltario.f2carmode.datachanged");
		getActivity().sendBroadcast(editIntent);

		AppsGridFragment.saveAddedPackages(getActivity());
	}

	public class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Previously selected page, so each cursor animation starts where the last one ended.
		 */
		int lastIndex = 0;

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {
			// Moves the cursor by whole cursor widths: from page 1 to page 2 with a 100 px cursor
			// it slides from x=100 to x=200, and fillAfter keeps it there after the 300 ms run.
			Animation anim = new TranslateAnimation(lastIndex
					* cursor.getWidth(), position * cursor.getWidth(), 0, 0);
			lastIndex = position;
			anim.setFillAfter(true);
			anim.setDuration(300);
			cursor.startAnimation(anim);

			// google analytics
			Tracker tracker = ((MyApplication) getActivity().getApplication())
					.getDefaultTracker();
			if (isMobileMode) {
				// The page index is appended to the name, so page 2 in 2-DIN mode reports
				// "2Din_App_page2".
				tracker.setScreenName("Mobile_App_page" + position);
			} else {
				tracker.setScreenName("2Din_App_page" + position);
			}
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	class EditAppBroadCastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// Mobile mode is skipped here because onCreateView already starts it in edit mode.
			if (!isMobileMode) {

				isInEditMode = true;

				WindowManager wm = getActivity().getWindowManager();
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Widens the left panel to 20% of the screen width, the same size that
				// hideAddAppFragment restores; on a 1024 px display that is (int)(1024 * 0.2) =
				// 204 px.
				getActivity().findViewById(R.id.left_panel).getLayoutParams().width = (int) (size.x * 0.2);

				((ImageView) getActivity().findViewById(R.id.control_icon))
						.setImageResource(R.drawable.check);
				((TextView) getActivity().findViewById(R.id.control_name))
						.setText(R.string.finish);

				// send enter edit mode event
				Intent editIntent = new Intent("com.teltario.f2carmode.datachanged");
				getActivity().sendBroadcast(editIntent);
			}
		}

	}

	class UpdateAppBroadCastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			// The receiver outlives the view, so a broadcast that arrives with no view is dropped.
			if (getView() == null)
				return;

			ResolveInfo resolveInfo = intent.getParcelableExtra("resolveInfo");

			// Replaces the app in the slot the picker was opened for; set() needs curSlotID to be
			// an existing index of addedPackages.
			MyApplication.addedPackages.set(curSlotID, resolveInfo);

			hideAddAppFragment();

			// sendbroadcast to notify UI change

			Intent dataIntent = new Intent("com.teltario.f2carmode.datachanged");
			getActivity().sendBroadcast(dataIntent);

		}
	}

	class AddAppBroadCastReceiver extends BroadcastReceiver {

		/**
		 * Hit-tests raw screen coordinates against the view's on-screen rectangle, so item
		 * position and scroll offset don't matter. For a view at (300,100) sized 80×80, raw
		 * (350,150) is inside, but (380,150) is outside because Rect.contains excludes the right
		 * edge.
		 */
		private boolean isEventWithinView(MotionEvent ev, View v) {
			Rect mTempRect = new Rect();

			int[] location = new int[2];

			v.getLocationOnScreen(location);
			int left = location[0];
			int width = v.getWidth();

			int top = location[1];

			mTempRect.set(left, top, left + width, top + v.getHeight());

			return mTempRect.contains((int) ev.getRawX(), (int) ev.getRawY());
		}

		public void onReceive(Context context, Intent intent) {
			// Runs first so the layout listener below finds the cursor, the scroll bar views and
			// displayWidth already set.
			initCursorPos();
			View view = getView();
			if (view != null) {

				// Collapses the left panel and hides its shadow so the picker gets the full width;
				// hideAddAppFragment restores them in 2-DIN edit mode.
				getActivity().findViewById(R.id.left_panel).getLayoutParams().width = 0;
				getActivity().findViewById(R.id.left_shadow).setVisibility(
						View.GONE);

				view.findViewById(R.id.add_apps).setVisibility(View.VISIBLE);

				HorizontalListView appSelectorView = (HorizontalListView) view
						.findViewById(R.id.all_apps_list);

				appSelectorView.setAdapter(new AppSelectorAdapter(
						getActivity(), AppSelectorAdapter.APP_TYPE_ALL));

				appSelectorView
						.setOnItemClickListener(new HorizontalListView.OnHorizontalListItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id,
									MotionEvent ev) {
								AppSelectorAdapter.ViewHolder holder;
								holder = (AppSelectorAdapter.ViewHolder) view.getTag();
								// Each list item shows two apps, and the touch position picks
								// which one is sent as an updateapp broadcast; a tap outside both
								// icons sends nothing.
								if (isEventWithinView(ev, holder.icon1)) {
									Intent updateIntent = new Intent(
											"com.teltario.f2carmode.updateapp");
									updateIntent.putExtra("resolveInfo",
											holder.resolveInfo1);
									getActivity().sendBroadcast(updateIntent);
								} else if (isEventWithinView(ev, holder.icon2)) {
									Intent updateIntent = new Intent(
											"com.teltario.f2carmode.updateapp");
									updateIntent.putExtra("resolveInfo",
											holder.resolveInfo2);
									getActivity().sendBroadcast(updateIntent);
								}
							}
						});

				appSelectorView
						.setOnLayoutListener(new HorizontalListView.OnLayoutListener() {

							@Override
							public void onLayout(int visibleWidth, int contentWidth, float scrollFraction) {
								// The thumb width is the visible share of the content scaled to
								// the screen, capped at the screen width. With 800 px visible of
								// 3200 px content on an 800 px display, the thumb is 200 px; at
								// scrollFraction 0.5 it spans 300 to 500 px and is 13 dp tall.
								int newWidth = (int) ((float) visibleWidth / (float) contentWidth * (float) displayWidth);

								if (newWidth > displayWidth) {
									newWidth = displayWidth;
								}

								// A negative scrollFraction hides the bar and its shadow instead
								// of placing the cursor.
								if (scrollFraction >= 0) {
									scrollBarShadow.setVisibility(View.VISIBLE);
									scrollBar.setVisibility(View.VISIBLE);
									cursor.layout((int) ((displayWidth - newWidth) * scrollFraction),
											0,
											(int) (newWidth + (displayWidth - newWidth)
													* scrollFraction),
											HelperClass.dip2px(getActivity(),
													13));
								} else {
									scrollBarShadow
											.setVisibility(View.INVISIBLE);
									scrollBar.setVisibility(View.INVISIBLE);
								}

							}
						});

				// The slot is recorded only when the view exists, and defaults to 0 when the extra
				// is absent.
				curSlotID = intent.getIntExtra("slot_id", 0);

			}
		}
	}

	private class AddAppsAdapter extends FragmentStatePagerAdapter {

		public AddAppsAdapter(FragmentManager fm) {
			super(fm);

			// Loads installed packages before getCount can be asked for a page count.
			MyApplication.loadInstalledPackages(getActivity());
		}

		@Override
		public int getCount() {
			// Page count is the ceiling of packages / ITEMS_PER_PAGE; if ITEMS_PER_PAGE were 8, 20
			// packages would give 2 + 1 = 3 pages.
			int remainder = MyApplication.installedPackages.size() % AddAppsGridFragment.ITEMS_PER_PAGE;
			return MyApplication.installedPackages.size() / AddAppsGridFragment.ITEMS_PER_PAGE
					+ (remainder == 0 ? 0 : 1);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives the curSlotID current at the time the page is created.
			return AddAppsGridFragment.newInstance(position, curSlotID, AddAppsGridFragment.APP_TYPE_ALL);
		}

	}

	private class AppsPagerAdapter extends FragmentStatePagerAdapter {

		public AppsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return AppsGridFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Fixed at three pages, matching the three dots built in onCreateView.
			return 3;
		}

	}
}
