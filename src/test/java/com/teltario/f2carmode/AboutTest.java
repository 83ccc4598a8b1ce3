/*
 * Drives the About screens through Robolectric along the same path a user takes: the main menu is
 * built, its About entry is clicked, and each screen is built from the intent that click actually
 * started. The helpers click and entry check both the class each click opens and, for About
 * entries, the newest analytics hit the tracker recorded. setUp pins the static MyApplication
 * fields the screens read, and the tests read the default SharedPreferences to see what a click
 * saved. The tests cover the entries and a hidden checkbox, the tutorial pager with its dots, and
 * the six-field Bluetooth MAC setting with its validation, reload and reset.
 */
package com.teltario.f2carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The About menu, reached from the main menu, and its Tutorial, Version and Setting screens. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Cast to MyApplication because the tests use its tracker and its static setting fields.
	 */
	MyApplication app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// The screens store BtConnectByHU and BtMac here, so the tests read this object directly
		// after a click.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Static fields outlive a single test in the same JVM, so they are set to known values
		// before each test; the hidden checkbox below is expected checked because of this true.
		MyApplication.mbConnectBTByHu = true;
		MyApplication.mSettingBTMac = "";
	}

	/** Main menu > About. */
	static AboutActivity openAbout() {
		// setup() runs create, start and resume, so the views exist before findViewById is called.
		MobileModeActivity main = Robolectric.buildActivity(MobileModeActivity.class).setup().get();
		// The About screen is built from the intent the main menu started rather than a new one,
		// so any extras that click added are kept.
		return Robolectric.buildActivity(AboutActivity.class, click(main, R.id.about, AboutActivity.class)).setup().get();
	}

	/** Clicks an entry and returns the intent it started, which must open screen. */
	static Intent click(Activity activity, int id, Class<?> screen) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
		// is seen once; if nothing was started it is null and the next line throws instead of
		// asserting.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The About entry opens its screen after sending its "clicked" event. */
	Intent entry(AboutActivity about, int id, String action, Class<?> screen) {
		Intent intent = click(about, id, screen);
		// The newest hit is taken as the one this click sent; "&ec" and "&ea" hold the event
		// category and action of an analytics hit.
		List<Map<String, String>> hits = app.getDefaultTracker().getHits();
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals("clicked", hit.get("&ec"));
		assertEquals(action, hit.get("&ea"));
		return intent;
	}

	@Test
	public void aboutEntriesOpenTheirScreensAndHiddenBoxSavesFlag() throws Exception {
		AboutActivity about = openAbout();
		entry(about, R.id.about_tutorial, "Mobile_About_Tutorial", TutorialActivity.class);
		Intent version = entry(about, R.id.about_version, "Mobile_About_Version", AboutVersionActivity.class);
		entry(about, R.id.about_setting, "Mobile_About_Setting", AboutSettingActivity.class);
		entry(about, R.id.about_legal, "Mobile_About_Legal", LegalActivity.class);

		// Built from the intent the Version entry started.
		AboutVersionActivity v = Robolectric.buildActivity(AboutVersionActivity.class, version).setup().get();
		// The version name of the manifest, as the phone's package manager reports it.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				((TextView) v.findViewById(R.id.version_name)).getText().toString());

		// The box is GONE yet performClick still toggles it, since that call ignores visibility;
		// each toggle is read back with the opposite default, so a missing key would fail rather
		// than pass.
		CheckBox box = (CheckBox) about.findViewById(R.id.cbConnectByHU);
		assertEquals(View.GONE, box.getVisibility());
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(prefs.getBoolean("BtConnectByHU", true));
		box.performClick();
		assertTrue(prefs.getBoolean("BtConnectByHU", false));
	}

	@Test
	public void tutorialHasThreePagesWithDotsAndStartCloses() {
		Intent intent = entry(openAbout(), R.id.about_tutorial, "Mobile_About_Tutorial", TutorialActivity.class);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.container);
		ViewGroup dots = (ViewGroup) tutorial.findViewById(R.id.dots);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// getDrawable returns a new instance on every call, while drawables from one resource
		// share a constant state, so the states are compared instead.
		Object focus = app.getResources().getDrawable(R.drawable.tutorial_dot_focus).getConstantState();
		Object normal = app.getResources().getDrawable(R.drawable.tutorial_dot).getConstantState();
		String[] texts = { app.getString(R.string.tutorial_1), app.getString(R.string.tutorial_2),
				app.getString(R.string.tutorial_3) };
		for (int page = 0; page < 3; page++) {
			// Jumping without smooth scrolling and then idling the main looper lets the
			// page-change handling update the dots before they are checked.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 3; i++) {
				// Only the dot at the current index uses the focus drawable; for example on page
				// 1, dots 0 and 2 use tutorial_dot.
				assertEquals(i == page ? focus : normal, dots.getChildAt(i).getBackground().getConstantState());
			}
			// A ViewPager's child order need not follow page order, and neighbouring pages stay
			// laid out, so the visible page is the child whose left edge equals the current scroll
			// offset.
			ViewGroup shown = (ViewGroup) pager.getChildAt(0);
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
					shown = (ViewGroup) pager.getChildAt(i);
				}
			}
			assertEquals(texts[page], ((TextView) shown.getChildAt(0)).getText().toString());
			// Only the last page, index 2, holds the start button.
			assertEquals(page == 2, shown.findViewById(R.id.start) != null);
		}
		assertFalse(tutorial.isFinishing());
		tutorial.findViewById(R.id.start).performClick();
		// The start button finishes the tutorial.
		assertTrue(tutorial.isFinishing());
	}

	static String[] fields(Activity a) {
		// The six byte fields, read in order from tag0 to tag5, give one two-character string
		// each.
		int[] ids = { R.id.btmac_tag0, R.id.btmac_tag1, R.id.btmac_tag2, R.id.btmac_tag3, R.id.btmac_tag4,
				R.id.btmac_tag5 };
		String[] texts = new String[6];
		for (int i = 0; i < 6; i++) {
			texts[i] = ((EditText) a.findViewById(ids[i])).getText().toString();
		}
		return texts;
	}

	@Test
	public void settingShowsSavesChecksAndResetsTheMac() {
		// commit writes synchronously, so loadPhoneSetting reads this value into
		// MyApplication.mSettingBTMac before the screen opens.
		prefs.edit().putString("BtMac", "0A:1B:2C:3D:4E:5F").commit();
		MyApplication.loadPhoneSetting(app);
		Intent intent = entry(openAbout(), R.id.about_setting, "Mobile_About_Setting", AboutSettingActivity.class);
		AboutSettingActivity s = Robolectric.buildActivity(AboutSettingActivity.class, intent).setup().get();
		// The colon-separated stored value is split over the six fields, one byte pair per field.
		assertEquals("0A 1B 2C 3D 4E 5F", String.join(" ", fields(s)));

		((EditText) s.findViewById(R.id.btmac_tag2)).setText("C2");
		((EditText) s.findViewById(R.id.btmac_tag5)).setText("F5");
		// Only fields 2 and 5 changed; saving joins all six with colons, giving 0A:1B:C2:3D:4E:F5.
		s.findViewById(R.id.bt_btmac_set).performClick();
		assertEquals("save ok", ShadowToast.getTextOfLatestToast());
		assertEquals("0A:1B:C2:3D:4E:F5", prefs.getString("BtMac", null));

		// Too short and too long: the first bad field is named and nothing is saved.
		String[] bad = { "3", "A3B" };
		// "3" is one character and "A3B" three, and both are refused; field 4 is also left empty,
		// yet the message names tag 3, so validation stops at the first bad field and the stored
		// value stays as before.
		for (String text : bad) {
			((EditText) s.findViewById(R.id.btmac_tag3)).setText(text);
			((EditText) s.findViewById(R.id.btmac_tag4)).setText("");
			s.findViewById(R.id.bt_btmac_set).performClick();
			assertEquals("tag 3 input error", ShadowToast.getTextOfLatestToast());
			assertEquals("0A:1B:C2:3D:4E:F5", prefs.getString("BtMac", null));
		}

		// The saved value comes back after a restart.
		MyApplication.mSettingBTMac = "";
		MyApplication.loadPhoneSetting(app);
		assertEquals("0A:1B:C2:3D:4E:F5", MyApplication.mSettingBTMac);

		// Clearing the toast record lets the null check below show that the clean button posts no
		// toast.
		ShadowToast.reset();
		s.findViewById(R.id.bt_btmac_clean).performClick();
		// Clean sets every field to 00 and writes the matching all-zero value straight away,
		// without pressing set.
		assertEquals("00 00 00 00 00 00", String.join(" ", fields(s)));
		assertEquals("00:00:00:00:00:00", prefs.getString("BtMac", null));
		assertNull(ShadowToast.getTextOfLatestToast());
		// A second screen built without any intent also shows zeros, so its fields come from the
		// stored setting and not from the first screen.
		AboutSettingActivity again = Robolectric.buildActivity(AboutSettingActivity.class).setup().get();
		assertEquals("00 00 00 00 00 00", String.join(" ", fields(again)));
	}
}
