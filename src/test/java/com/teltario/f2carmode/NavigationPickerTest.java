/*
 * Tests the default navigation app picker in MobileModeNavigationActivity, first with no head unit
 * and then with a fake USB service that reports a connected device and records setNaviApp calls.
 * setUp resets MyApplication's static navigation fields and MainActivity.mUsbService, since static
 * state outlives a single test. It then installs a maps-category app, the first ten whitelist
 * packages in reverse order and one unrelated launcher app, so the picker's ordering and filtering
 * can both be seen. The tests tap grid cells and dialog buttons through AppTrayTest's helpers,
 * idle the main looper after each step, and read results from views, default shared preferences
 * and the static defaultNavigationPackage.
 */
package com.teltario.f2carmode;

import static com.teltario.f2carmode.AppTrayTest.idle;
import static com.teltario.f2carmode.AppTrayTest.name;
import static com.teltario.f2carmode.AppTrayTest.page;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.aoausbconnect.IUsbServiceBinder;
import com.teltario.aoausbconnect.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Picking the default navigation app in MobileModeNavigationActivity, with and without a head unit. */
@RunWith(RobolectricTestRunner.class)
public class NavigationPickerTest {
	/** Package names in the order the picker must list them: the maps-category app, then the whitelist's order. */
	final List<String> expected = new ArrayList<>();
	/**
	 * The drawable installed for expected.get(2), kept so the picked app's own icon can be checked
	 * by identity.
	 */
	Drawable icon2;
	/**
	 * Package names passed to the fake service's setNaviApp, in call order.
	 */
	final List<String> naviApps = new ArrayList<>();
	MyApplication app;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// Static fields survive between tests in the same JVM, so each is reset before the
		// activity reads it; otherwise the picker could start with a leftover default.
		MyApplication.mbInit = false;
		MyApplication.addedPackages = new ArrayList<ResolveInfo>();
		MyApplication.defaultNavigationPackage = null;
		MainActivity.mUsbService = null;
		expected.add("org.example.maps");
		AppTrayTest.install("org.example.maps", "Maps", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_APP_MAPS);
		// expected holds the maps app at index 0 and the whitelist's first ten packages at indexes
		// 1 to 10, so index i matches the label "Navi i".
		expected.addAll(Arrays.asList(MyApplication.NAVIGATION_PACKAGE_WHITE_LIST).subList(0, 10));
		// installed in reverse whitelist order, then a launcher app that is no navigation app
		for (int i = 10; i > 0; i--) {
			Drawable icon = AppTrayTest.install(expected.get(i), "Navi " + i, Intent.CATEGORY_LAUNCHER);
			if (i == 2)
				icon2 = icon;
		}
		// A launcher app with no maps category and outside the whitelist; the picker must not list
		// it.
		AppTrayTest.install("org.example.other", "Other", Intent.CATEGORY_LAUNCHER);
	}

	static int shown(MobileModeNavigationActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	String saved() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("defaultNavigationPackage", null);
	}

	@Test
	public void pickAndClear() {
		MobileModeNavigationActivity activity = Robolectric.buildActivity(MobileModeNavigationActivity.class).setup().get();
		idle();
		// With no head unit and no default, the picker and delete icon start hidden; tapping the
		// navi app slot opens the picker.
		assertEquals(View.GONE, shown(activity, R.id.add_navigation_apps));
		assertEquals(View.GONE, shown(activity, R.id.delete_icon));
		activity.findViewById(R.id.navi_app).performClick();
		idle();
		assertEquals(View.VISIBLE, shown(activity, R.id.add_navigation_apps));

		// maps-category apps first, then the whitelist's apps in its order, ten a page
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager_add_navigation_apps)).getAdapter().getCount());
		GridView grid = page(activity, 0), grid1 = page(activity, 1);
		assertEquals("Maps", name(grid, 0));
		for (int i = 1; i < 10; i++)
			assertEquals("Navi " + i, name(grid, i));
		assertEquals("Navi 10", name(grid1, 0));
		assertEquals("", name(grid1, 1));

		// Cell 2 is Navi 2, that is expected.get(2); with no head unit the pick is saved at once,
		// with no confirm dialog.
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		idle();
		assertEquals(expected.get(2), saved());
		assertEquals(View.GONE, shown(activity, R.id.add_navigation_apps));
		assertSame(icon2, ((ImageView) activity.findViewById(R.id.current_app)).getDrawable());
		assertEquals(View.VISIBLE, shown(activity, R.id.delete_icon));
		assertEquals(View.GONE, shown(activity, R.id.click_add));
		// Clearing the static field and reloading shows the default comes back from shared
		// preferences rather than from memory.
		MyApplication.defaultNavigationPackage = null;
		MyApplication.loadDefaultNavigationPackage(app);
		assertEquals(expected.get(2), MyApplication.defaultNavigationPackage.activityInfo.packageName);

		// tapping the current app clears it
		activity.findViewById(R.id.navi_app).performClick();
		idle();
		assertNull(MyApplication.defaultNavigationPackage);
		assertNull(saved());
		assertEquals(View.GONE, shown(activity, R.id.delete_icon));
		assertEquals(View.VISIBLE, shown(activity, R.id.click_add));
		// Clearing the default must not launch anything.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// icon loads that run after the picker has closed still load
		List<Runnable> loads = new ArrayList<>();
		// From here AsyncTasks are queued instead of run; the test passes only if running them
		// after the activity is destroyed raises nothing.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<MobileModeNavigationActivity> c = Robolectric.buildActivity(MobileModeNavigationActivity.class).setup();
		c.get().findViewById(R.id.navi_app).performClick();
		idle();
		assertFalse(loads.isEmpty());
		c.pause().stop().destroy();
		for (Runnable load : loads)
			load.run();
		idle();
	}

	@Test
	public void connected() {
		// Reports a connected head unit and records each setNaviApp call; every other method keeps
		// the Default behaviour.
		MainActivity.mUsbService = new IUsbServiceBinder.Default() {
			@Override
			public boolean isDeviceConnect() {
				return true;
			}

			@Override
			public void setNaviApp(String packageName) {
				naviApps.add(packageName);
			}
		};
		// the picker opens at once, under a dialog that asks for a choice
		MobileModeNavigationActivity activity = Robolectric.buildActivity(MobileModeNavigationActivity.class).setup().get();
		idle();
		// With a head unit connected and no default, setup opens the picker straight away and
		// shows the hint dialog over it.
		assertEquals(View.VISIBLE, shown(activity, R.id.add_navigation_apps));
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.setup_navi_app_hint), ((TextView) hint.findViewById(R.id.text)).getText().toString());
		hint.findViewById(R.id.cancel).performClick();

		// a pick asks first; cancel keeps nothing
		GridView grid = page(activity, 0);
		// Cell 1 is Navi 1; with a head unit the pick waits for a confirm dialog naming the app.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// assertNotSame makes sure a new dialog was shown rather than the cancelled hint being
		// read again.
		assertNotSame(hint, confirm);
		assertEquals(activity.getString(R.string.navi_app_sel_hint, "Navi 1"), ((TextView) confirm.findViewById(R.id.text)).getText().toString());
		confirm.findViewById(R.id.cancel).performClick();
		idle();
		assertNull(MyApplication.defaultNavigationPackage);
		assertTrue(naviApps.isEmpty());

		// OK, then clearing it within the two seconds, launches nothing
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		idle();
		// Clearing the current app within the two-second delay must cancel the pending launch,
		// which is checked once the looper's clock has passed 2000 ms.
		activity.findViewById(R.id.navi_app).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(MyApplication.defaultNavigationPackage);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The OK tap above did call setNaviApp; the list is cleared so the next step checks
		// exactly one call.
		naviApps.clear();

		// OK sets it, tells the service and launches it two seconds later
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		idle();
		assertEquals(expected.get(1), saved());
		assertEquals(Arrays.asList(expected.get(1)), naviApps);
		assertEquals(View.VISIBLE, shown(activity, R.id.add_navigation_finished));
		// 1900 ms of looper time is not yet enough; the following 100 ms reaches 2000 ms, when the
		// launch must occur.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The launched component is expected at the package's .Main class.
		ComponentName launched = new ComponentName(expected.get(1), expected.get(1) + ".Main");
		assertEquals(launched, shadowOf(activity).getNextStartedActivity().getComponent());

		// with a default already set, the screen launches it straight away; car mode stays on
		UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
		// Car mode is turned on before the screen starts; an existing default is then launched
		// during setup and car mode must stay on.
		uiMode.enableCarMode(0);
		activity = Robolectric.buildActivity(MobileModeNavigationActivity.class).setup().get();
		assertEquals(launched, shadowOf(activity).getNextStartedActivity().getComponent());
		assertEquals(Configuration.UI_MODE_TYPE_CAR, uiMode.getCurrentModeType());

		// Google Maps as the default leaves car mode first, so it opens in its own view
		String maps = "com.google.android.apps.maps";
		AppTrayTest.install(maps, "Google Maps", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_APP_MAPS);
		// Sets the default directly from the package manager's ACTION_MAIN match for that package,
		// bypassing the picker.
		MyApplication.defaultNavigationPackage = app.getPackageManager()
				.queryIntentActivities(new Intent(Intent.ACTION_MAIN).setPackage(maps), 0).get(0);
		activity = Robolectric.buildActivity(MobileModeNavigationActivity.class).setup().get();
		assertEquals(maps, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// For this package the screen turns car mode off before launching.
		assertNotEquals(Configuration.UI_MODE_TYPE_CAR, uiMode.getCurrentModeType());
	}
}
