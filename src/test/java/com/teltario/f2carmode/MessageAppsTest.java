package com.teltario.f2carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Message apps on/off. The phone has WhatsApp, Skype under its second package name and a default
 * SMS app (named in Settings.Secure, as on a real phone); the other listed apps are not installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageAppsTest {
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean checked(View cell) {
		View check = cell.findViewById(R.id.check_frame);
		return check.getBackground() != null && check.getBackground().getConstantState()
				.equals(app.getResources().getDrawable(R.drawable.msg_check).getConstantState());
	}

	static String name(View cell) {
		return ((TextView) cell.findViewById(R.id.name)).getText().toString();
	}

	/** A listed app that is not installed: its own icon in grey, icon and name half transparent. */
	void assertGreyed(View cell, int iconRes, String name) {
		ImageView icon = (ImageView) cell.findViewById(R.id.icon);
		Bitmap grey = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		Bitmap own = BitmapFactory.decodeResource(app.getResources(), iconRes);
		assertEquals(own.getWidth(), grey.getWidth());
		assertEquals(Bitmap.Config.RGB_565, grey.getConfig());
		int x = grey.getWidth() / 2;
		int p = grey.getPixel(x, x);
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
		assertTrue(Math.abs(r - g) < 8 && Math.abs(b - g) < 8 && own.getPixel(x, x) != p);
		assertEquals(0.5f, icon.getAlpha(), 0);
		assertEquals(0.5f, cell.findViewById(R.id.name).getAlpha(), 0);
		assertEquals(name, name(cell));
		assertFalse(checked(cell));
	}

	@Test
	public void fiveAppsAPageTapFlipsSavesAndRedrawsTheCheck() {
		install("com.whatsapp", "WhatsApp here");
		install("com.skype.raider", "Skype here");
		install("com.example.sms", "Messages here");
		Settings.Secure.putString(app.getContentResolver(), "sms_default_application", "com.example.sms");
		prefs.edit().putBoolean("msg_line", false).commit();
		// The list is built as loadInitData (or the notification listener) builds it.
		app.verifyAppList();

		// The main menu hides the entry in this build, but it still opens the screen by its intent.
		MobileModeActivity main = Robolectric.buildActivity(MobileModeActivity.class).setup().get();
		View messages = main.findViewById(R.id.messages);
		assertEquals(View.GONE, messages.getVisibility());
		messages.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MobileModeMsgActivity.class.getName(), intent.getComponent().getClassName());
		List<Map<String, String>> hits = app.getDefaultTracker().getHits();
		assertEquals("Mobile_Message", hits.get(hits.size() - 1).get("&ea"));
		MobileModeMsgActivity screen = Robolectric.buildActivity(MobileModeMsgActivity.class, intent).setup().get();
		idle();

		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager_msg_apps);
		assertEquals(2, pager.getAdapter().getCount());
		// the page cursor is one page wide: half the screen for two pages
		assertEquals(screen.getResources().getDisplayMetrics().widthPixels / 2, screen.findViewById(R.id.cursor).getWidth());
		GridView page0 = (GridView) screen.getSupportFragmentManager().getFragments().get(0).getView()
				.findViewById(R.id.apps_grid);
		GridView page1 = (GridView) screen.getSupportFragmentManager().getFragments().get(1).getView()
				.findViewById(R.id.apps_grid);
		assertEquals(5, page0.getChildCount());
		assertEquals(5, page1.getChildCount());

		// Page 1: Skype (second package), LINE (off), WhatsApp, Hangouts, WeChat.
		assertEquals("Skype here", name(page0.getChildAt(0)));
		assertTrue(checked(page0.getChildAt(0)));
		assertEquals(1f, page0.getChildAt(0).findViewById(R.id.icon).getAlpha(), 0);
		assertGreyed(page0.getChildAt(1), R.drawable.line, "LINE");
		assertEquals("WhatsApp here", name(page0.getChildAt(2)));
		assertTrue(checked(page0.getChildAt(2)));
		assertGreyed(page0.getChildAt(3), R.drawable.hangouts, "Hangouts");
		assertGreyed(page0.getChildAt(4), R.drawable.wechat, "WeChat");
		// Page 2: Messenger, the default SMS app, three blank cells.
		assertGreyed(page1.getChildAt(0), R.drawable.messenger, "Messenger");
		assertEquals("Messages here", name(page1.getChildAt(1)));
		assertTrue(checked(page1.getChildAt(1)));
		for (int i = 2; i < 5; i++) {
			assertEquals("", name(page1.getChildAt(i)));
			assertEquals(View.GONE, page1.getChildAt(i).findViewById(R.id.check_frame).getVisibility());
			assertNull(((ImageView) page1.getChildAt(i).findViewById(R.id.icon)).getDrawable());
		}
		// A tap on a blank cell saves nothing.
		page1.performItemClick(page1.getChildAt(3), 3, 0);
		assertEquals("[msg_line]", prefs.getAll().keySet().toString());

		// Tapping WhatsApp turns it off, saves that under its key and removes its check.
		page0.performItemClick(page0.getChildAt(2), 2, 0);
		idle();
		assertFalse(prefs.getBoolean("msg_whatsapp", true));
		assertFalse(checked(page0.getChildAt(2)));

		// The saved flags are what refreshMsgAppList reads back.
		for (MyApplication.MsgApp msgApp : app.msgAppList) {
			msgApp.enable = true;
		}
		app.refreshMsgAppList();
		String off = "";
		for (MyApplication.MsgApp msgApp : app.msgAppList) {
			off += msgApp.enable ? "" : msgApp.key + " ";
		}
		assertEquals("msg_line msg_whatsapp ", off);

		// A second tap turns it back on.
		page0.performItemClick(page0.getChildAt(2), 2, 0);
		idle();
		assertTrue(prefs.getBoolean("msg_whatsapp", false));
		assertTrue(checked(page0.getChildAt(2)));
	}
}
