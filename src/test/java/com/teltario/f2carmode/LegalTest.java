/*
 * Drives the About > Legal screen under Robolectric and checks what its two tab pages show when
 * the page downloads succeed and when they fail. Each test sets the JVM-wide http.proxyHost and
 * http.proxyPort properties before the activity starts, so the downloads go to a local port: a
 * LegalPagesServer in the first test, a port that has just been closed in the second. openLegal
 * opens the screen through AboutTest's helpers and polls the main looper until both pages have
 * ended. tearDown stops any server and clears both properties so later tests see none of them.
 */
package com.teltario.f2carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.teltario.stubs.LegalPagesServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * About > Legal: both pages are downloaded through the JVM's HTTP proxy setting, which points at
 * the legal-pages stand-in (or at a closed local port), so the real host is never contacted.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalTest {
	/**
	 * Set only by the test that starts a server; it stays null otherwise, which tearDown checks
	 * before stopping it.
	 */
	LegalPagesServer server;

	/**
	 * These system properties hold for the whole JVM until tearDown clears them, so this must run
	 * before the activity starts any download.
	 */
	void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Main menu > About > Legal; returns each page's view once both downloads have ended. */
	static View[] openLegal(LegalActivity[] out) throws InterruptedException {
		AboutActivity about = AboutTest.openAbout();
		LegalActivity legal = Robolectric.buildActivity(LegalActivity.class,
				AboutTest.click(about, R.id.about_legal, LegalActivity.class)).setup().get();
		out[0] = legal;
		View[] pages = new View[2];
		// A wall-clock limit of 10 s: the downloads run off the main looper, so the loop sleeps in
		// real time between idles instead of advancing a virtual clock.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			int done = 0;
			for (Fragment f : legal.getSupportFragmentManager().getFragments()) {
				View v = f.getView();
				// pageId indexes the result array, so pages 0 and 1 land in their own slots
				// whatever order the fragment manager returns them in.
				int id = ((LegalActivity.PlaceholderFragment) f).pageId;
				pages[id] = v;
				// A page counts as ended once its text view has content or its no-internet view is
				// visible; done is recounted from zero on every pass.
				if (((TextView) v.findViewById(R.id.text)).length() > 0
						|| v.findViewById(R.id.no_internet).getVisibility() == View.VISIBLE) {
					done++;
				}
			}
			if (done == 2) {
				return pages;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("legal pages not loaded");
	}

	@Test
	public void tabsShowOnlyTheTextColumnsOfTheirPages() throws Exception {
		server = LegalPagesServer.start();
		proxy(server.getPort());
		LegalActivity[] legal = new LegalActivity[1];
		View[] pages = openLegal(legal);
		TabLayout tabs = (TabLayout) legal[0].findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Privacy policy", tabs.getTabAt(0).getText().toString());
		assertEquals("Terms of use", tabs.getTabAt(1).getText().toString());
		String[] titles = { "Privacy policy", "Terms of use" };
		for (int i = 0; i < 2; i++) {
			assertEquals(View.GONE, pages[i].findViewById(R.id.no_internet).getVisibility());
			String text = ((TextView) pages[i].findViewById(R.id.text)).getText().toString();
			String t = titles[i];
			assertTrue(text, text.contains("shown " + t + " heading") && text.contains("shown " + t + " first part")
					&& text.contains("shown " + t + " second part"));
			// Each page may carry only its own shown parts: anything marked hidden, or any shown
			// part of the other tab's title, fails the check.
			assertFalse(text, text.contains("hidden") || text.contains("shown " + titles[1 - i]));
		}
		tabs.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		List<Map<String, String>> hits = ((MyApplication) RuntimeEnvironment.getApplication()).getDefaultTracker()
				.getHits();
		// Selecting the second tab must record a screen hit whose &cd field names that tab; only
		// the latest hit is checked.
		assertEquals("Mobile_About_Legal_Terms of use", hits.get(hits.size() - 1).get("&cd"));
	}

	@Test
	public void failedDownloadShowsNoInternetAndSendsErrorEvents() throws Exception {
		// Binding port 0 takes a free port from the OS, and closing it at once leaves a local port
		// with no listener, so every download through the proxy fails.
		ServerSocket closed = new ServerSocket(0);
		proxy(closed.getLocalPort());
		closed.close();
		View[] pages = openLegal(new LegalActivity[1]);
		for (View page : pages) {
			assertEquals(View.VISIBLE, page.findViewById(R.id.no_internet).getVisibility());
			assertEquals(View.GONE, page.findViewById(R.id.text).getVisibility());
		}
		// downloads that fail after the screen is left are reported too
		List<Runnable> downloads = new ArrayList<>();
		// From here AsyncTasks are queued into the list instead of running, so this second
		// activity can be destroyed before its downloads start.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		// A second LegalActivity taken through its whole lifecycle while its downloads are still
		// held in the list.
		Robolectric.buildActivity(LegalActivity.class).setup().pause().stop().destroy();
		for (Runnable download : downloads)
			download.run();
		shadowOf(Looper.getMainLooper()).idle();
		int errors = 0;
		for (Map<String, String> hit : ((MyApplication) RuntimeEnvironment.getApplication()).getDefaultTracker()
				.getHits()) {
			if ("auto".equals(hit.get("&ec")) && (hit.get("&ea").equals("Mobile_About_Legal_Privacy policy_error")
					|| hit.get("&ea").equals("Mobile_About_Legal_Terms of use_error"))) {
				errors++;
			}
		}
		// Four error events with category auto: one per page for the first screen and one per page
		// for the destroyed one.
		assertEquals(4, errors);
	}
}
