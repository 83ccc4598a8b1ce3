/*
 * Exercises the app tray hosted by CarModeActivity in mode "app_tray", both as the phone tray
 * (isMobileMode true) and as the car tray. setUp installs three launcher apps into Robolectric's
 * package manager, swaps MainActivity.mUsbService for a stub that records every slot array it is
 * handed, and reruns loadInitData from reset static state. The tests drive the grid with item
 * clicks, synthetic touches and key events, then check MyApplication.addedPackages, the cell
 * views, the arrays passed to the stub through sent, and the "addedPackaged" preference set.
 * addedPackages and AppTrayFragment.isInEditMode are static, so the activity and the checks read
 * the same values.
 */
package com.teltario.f2carmode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.aoausbconnect.IUsbServiceBinder;
import com.teltario.aoausbconnect.MainActivity;
import com.teltario.f2carmode.ui.HorizontalListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** The 24-slot app tray on the phone (MirrorMode 33) and on the car screen (MirrorMode 32). */
@RunWith(RobolectricTestRunner.class)
public class AppTrayTest {
	/**
	 * Every array passed to updateAppTray, in call order; sent checks the newest one and then
	 * empties the list.
	 */
	final List<ResolveInfo[]> trays = new ArrayList<>();
	MyApplication app;
	/**
	 * Kept so a test can assertSame that a cell shows the exact drawable the package manager
	 * resolves for Beta.
	 */
	Drawable betaIcon;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		install("com.example.alpha", "Alpha", Intent.CATEGORY_LAUNCHER);
		betaIcon = install("com.example.beta", "Beta", Intent.CATEGORY_LAUNCHER);
		install("com.example.gamma", "Gamma", Intent.CATEGORY_LAUNCHER);
		// Only updateAppTray is overridden, so every other service call falls through to the
		// Default stub.
		MainActivity.mUsbService = new IUsbServiceBinder.Default() {
			@Override
			public void updateAppTray(ResolveInfo[] appTrays) {
				trays.add(appTrays);
			}
		};
		init();
	}

	/** What MainActivity.onCreate does (loadInitData) before it starts the tray, from a fresh process. */
	void init() {
		// These statics survive between tests in one JVM, so they are reset and the slot list
		// emptied before loadInitData refills it; afterwards the list can be indexed by slot, and
		// carTray writes slot 9 directly.
		MyApplication.mbInit = false;
		MyApplication.mbNeedSave = false;
		MyApplication.addedPackages = new ArrayList<ResolveInfo>();
		app.loadInitData();
	}

	/** An installed app with one MAIN activity in the given categories, its label and its icon. */
	static Drawable install(String pkg, String label, String... categories) {
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		spm.installPackage(info);
		ComponentName name = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo activity = spm.addActivityIfNotPresent(name);
		activity.nonLocalizedLabel = label;
		// Icon resource id 1 matches the addDrawableResolution call below, so loading this
		// activity's icon returns the ColorDrawable made for it, a separate instance for each app.
		activity.icon = 1;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String category : categories)
			filter.addCategory(category);
		spm.addIntentFilterForActivity(name, filter);
		Drawable icon = new ColorDrawable(label.hashCode());
		spm.addDrawableResolution(pkg, 1, icon);
		return icon;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ActivityController<CarModeActivity> tray(boolean mobile) {
		// The two extras choose the tray screen and the phone or car layout.
		Intent intent = new Intent(app, CarModeActivity.class).putExtra("mode", "app_tray").putExtra("isMobileMode", mobile);
		ActivityController<CarModeActivity> c = Robolectric.buildActivity(CarModeActivity.class, intent).setup();
		// Idling lets posted work such as fragment transactions finish before the test looks at
		// pages.
		idle();
		return c;
	}

	/** The grid of one page of the tray or of the navigation picker. */
	/** The activity's fragments and the pages they hold. */
	static List<Fragment> fragments(FragmentActivity activity) {
		// Pages sit either in the activity's fragment manager or in a child manager one level
		// down, so both levels are gathered; deeper nesting is not searched.
		List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			all.addAll(f.getChildFragmentManager().getFragments());
		return all;
	}

	/**
	 * Returns the grid of the first tray or picker fragment whose "groupID" argument equals group,
	 * or null when no such page exists, as for group 3 on the phone.
	 */
	static GridView page(FragmentActivity activity, int group) {
		for (Fragment f : fragments(activity))
			if ((f instanceof AppsGridFragment || f instanceof AddAppsGridFragment) && f.getArguments().getInt("groupID") == group)
				return (GridView) f.getView().findViewById(R.id.apps_grid);
		return null;
	}

	static void touch(View root, View target, long holdMs) {
		// The touch lands at the target's centre in screen coordinates and is dispatched to the
		// root, so normal hit testing routes it; advancing the looper by holdMs lets long-press
		// timers fire, so 1000 turns it into a long press and 0 into a tap.
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static String pkg(ResolveInfo info) {
		// Empty slots are null and map to null.
		return info == null ? null : info.activityInfo.packageName;
	}

	/** The last tray MainActivity.updateAddedAppTray handed the service since the last check. */
	void sent(int slot, String pkg) {
		// Fails if nothing was sent since the last check; clearing afterwards means the next call
		// sees only later updates.
		assertFalse(trays.isEmpty());
		ResolveInfo[] last = trays.get(trays.size() - 1);
		assertEquals(24, last.length);
		assertEquals(pkg, pkg(last[slot]));
		trays.clear();
	}

	static void key(CarModeActivity activity, int code) {
		// A full press, down then up, followed by idling so any posted work runs.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	static String name(GridView grid, int cell) {
		return ((TextView) grid.getChildAt(cell).findViewById(R.id.name)).getText().toString();
	}

	static int badge(GridView grid, int cell) {
		return grid.getChildAt(cell).findViewById(R.id.edit_delete).getVisibility();
	}

	Set<String> saved() {
		// Saved entries have the form slot@package@activity; null means nothing has been saved
		// yet.
		return PreferenceManager.getDefaultSharedPreferences(app).getStringSet("addedPackaged", null);
	}

	/** Taps a slot; returns the labels the add panel lists, column by column. */
	static List<String> open(CarModeActivity activity, GridView grid, int cell) {
		grid.performItemClick(grid.getChildAt(cell), cell, 0);
		idle();
		HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.all_apps_list);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each column of the horizontal list shows two apps, so the labels alternate name1 and
			// name2; label index k sits in column k / 2, and k % 2 picks the icon, for example k =
			// 3 is column 1, icon2.
			AppSelectorAdapter.ViewHolder h = (AppSelectorAdapter.ViewHolder) list.getChildAt(i).getTag();
			labels.add(h.name1.getText().toString());
			labels.add(h.name2.getText().toString());
		}
		return labels;
	}

	/** Fills an empty slot: taps it, then the app's icon in the add panel. */
	static void add(CarModeActivity activity, GridView grid, int cell, String label) {
		int k = open(activity, grid, cell).indexOf(label);
		View column = ((HorizontalListView) activity.findViewById(R.id.all_apps_list)).getChildAt(k / 2);
		AppSelectorAdapter.ViewHolder h = (AppSelectorAdapter.ViewHolder) column.getTag();
		// A zero-length hold makes this a tap that goes through the icon's touch handling rather
		// than performClick.
		touch(activity.getWindow().getDecorView(), k % 2 == 0 ? h.icon1 : h.icon2, 0);
	}

	@Test
	public void phoneTray() throws Exception {
		ActivityController<CarModeActivity> c = tray(true);
		CarModeActivity activity = c.get();
		View addApps = activity.findViewById(R.id.add_apps);
		GridView grid = page(activity, 0), grid1 = page(activity, 1);
		// Three pages of eight cells make 24 slots, so slot = page * 8 + cell; page 3 does not
		// exist.
		assertEquals(8, grid.getChildCount());
		assertEquals(8, page(activity, 2).getChildCount());
		assertNull(page(activity, 3));

		// An empty slot opens the add panel: every launcher app, two to a column.
		List<String> shown = open(activity, grid, 2), launchers = new ArrayList<>();
		assertEquals(View.VISIBLE, addApps.getVisibility());
		PackageManager pm = app.getPackageManager();
		// The expected labels come from the same launcher query in the same order; it returns four
		// entries, one more than the three apps installed in setUp.
		for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
			launchers.add(r.loadLabel(pm).toString());
		assertEquals(4, launchers.size());
		assertEquals(launchers, shown);
		// the back key closes the panel and leaves the tray open
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, addApps.getVisibility());
		assertFalse(activity.isFinishing());

		add(activity, grid1, 1, "Beta");
		assertEquals(View.GONE, addApps.getVisibility());
		// Page 1, cell 1 is slot 1 * 8 + 1 = 9.
		assertEquals("com.example.beta", pkg(MyApplication.addedPackages.get(9)));
		assertEquals("Beta", name(grid1, 1));
		assertSame(betaIcon, ((ImageView) grid1.getChildAt(1).findViewById(R.id.icon)).getDrawable());
		assertEquals(View.VISIBLE, badge(grid1, 1));
		sent(9, "com.example.beta");
		// another app's broadcast of the tray's update action changes no slot
		app.createPackageContext("com.example.alpha", 0).sendBroadcast(new Intent("com.teltario.f2carmode.updateapp"));
		idle();
		assertEquals("com.example.beta", pkg(MyApplication.addedPackages.get(9)));
		add(activity, grid, 2, "Alpha");
		assertEquals("Alpha", name(grid, 2));
		sent(2, "com.example.alpha");

		// the delete badge empties the slot its cell shows, also in a cell recycled from another slot
		grid.getAdapter().getView(2, grid.getChildAt(3), grid).findViewById(R.id.edit_delete).performClick();
		idle();
		assertNull(MyApplication.addedPackages.get(2));
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.name).getVisibility());
		assertEquals(View.GONE, badge(grid, 2));
		sent(2, null);

		// a recreated tray holds each of its three pages once
		c.recreate();
		idle();
		int pages = 0;
		for (Fragment f : fragments(c.get()))
			if (f instanceof AppsGridFragment)
				pages++;
		assertEquals(3, pages);

		c.pause().stop().destroy();
		// Destroying the activity saves the slots; only slot 9 is left, because slot 2 was
		// emptied.
		assertEquals(Collections.singleton("9@com.example.beta@com.example.beta.Main"), saved());
		// Reloads from preferences as a new process would, then opens a new phone tray to check
		// slot 9 is shown again.
		init();
		assertEquals("com.example.beta", pkg(MyApplication.addedPackages.get(9)));
		assertNull(MyApplication.addedPackages.get(2));
		assertEquals("Beta", name(page(tray(true).get(), 1), 1));
	}

	@Test
	public void carTray() {
		// The slots are filled before the activity starts; slot 9 is on page 1, so page 0 shows
		// Alpha in cell 0 and Beta in cell 1.
		MyApplication.addedPackages.set(0, MyApplication.getNormalPackageWithName("com.example.alpha", null));
		MyApplication.addedPackages.set(1, MyApplication.getNormalPackageWithName("com.example.beta", null));
		MyApplication.addedPackages.set(9, MyApplication.getNormalPackageWithName("com.example.gamma", null));
		CarModeActivity activity = tray(false).get();
		View decor = activity.getWindow().getDecorView(), panel = activity.findViewById(R.id.left_panel);
		ImageView control = (ImageView) activity.findViewById(R.id.control_icon);
		TextView controlName = (TextView) activity.findViewById(R.id.control_name);
		GridView grid = page(activity, 0);
		// Outside edit mode the car tray shows no delete badges.
		assertEquals(View.GONE, badge(grid, 0));

		// a tap launches the slot's app
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
		assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"), shadowOf(activity).getNextStartedActivity().getComponent());

		// a long press enters edit mode
		touch(decor, grid.getChildAt(5), 1000);
		assertTrue(AppTrayFragment.isInEditMode);
		// Edit mode widens the left panel from zero and turns its control into a check icon with
		// the finish label.
		assertTrue(panel.getLayoutParams().width > 0);
		assertEquals(R.drawable.check, shadowOf(control.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.finish), controlName.getText().toString());
		assertEquals(View.VISIBLE, badge(grid, 0));
		assertEquals(View.GONE, badge(grid, 5));
		// Cleared so that the next sent check sees only the tap below.
		trays.clear();

		// in edit mode a tap empties a filled slot instead of launching it
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
		assertNull(MyApplication.addedPackages.get(0));
		assertNull(shadowOf(activity).getNextStartedActivity());
		sent(0, null);

		// the left panel leaves edit mode and saves
		panel.performClick();
		idle();
		assertFalse(AppTrayFragment.isInEditMode);
		assertEquals(0, panel.getLayoutParams().width);
		assertEquals(R.drawable.back_home, shadowOf(control.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.return_home), controlName.getText().toString());
		assertEquals(View.GONE, badge(grid, 1));
		assertEquals(new HashSet<>(Arrays.asList("1@com.example.beta@com.example.beta.Main",
				"9@com.example.gamma@com.example.gamma.Main")), saved());
		sent(0, null);

		// so does the back key, and then the tray stays open
		touch(decor, grid.getChildAt(1), 1000);
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		idle();
		sent(1, null);
		// In edit mode the back key leaves edit mode and saves, so only Gamma in slot 9 remains.
		key(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(AppTrayFragment.isInEditMode);
		assertFalse(activity.isFinishing());
		assertEquals(Collections.singleton("9@com.example.gamma@com.example.gamma.Main"), saved());
		// outside edit mode the back key leaves the tray
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}
}
