/*
 * Tests the notification mode of CarModeActivity: SMS broadcasts built from raw PDUs feed
 * NotificationMonitorService's static carModeNotificationList, and the NotificationFragment's
 * list, read-aloud, read-all and delete-all controls are driven by taps and touch events. setUp
 * clears the static list, previousKey and CReaderPlayer.played, pauses the Choreographer so
 * animations move only with the looper clock, and installs a fake USB service that records each
 * unread count it receives. idle and until advance the main looper in small steps; until also
 * polls with a 10 s wall-clock limit for work that ends off the main thread, such as speech.
 * rows() flattens the visible list into one string that the tests compare.
 */
package com.teltario.f2carmode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberon.utility.CReaderPlayer;
import com.teltario.aoausbconnect.IUsbServiceBinder;
import com.teltario.aoausbconnect.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** CarModeActivity in mode "notification": received SMS listed, read aloud, read all, delete all. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	static final long DAY = 86400000L;
	/**
	 * Every count passed to updateUnReadNotificationCount, in call order.
	 */
	final List<Integer> unread = new ArrayList<>();
	MyApplication app;
	CarModeActivity activity;
	NotificationFragment fragment;
	ListView list;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		ShadowChoreographer.setPaused(true); // animations move only with the looper's clock
		NotificationMonitorService.carModeNotificationList.clear();
		// These static values outlive one test; leftovers would carry into what the next SMS
		// joins.
		NotificationMonitorService.previousKey = "";
		CReaderPlayer.played.clear();
		MainActivity.mUsbService = new IUsbServiceBinder.Default() {
			@Override
			public void updateUnReadNotificationCount(int count) {
				unread.add(count);
			}
		};
	}

	void start() {
		// start() may run after SMS have arrived, so the screen builds its list from what is
		// already stored; calling it again makes a new activity.
		activity = Robolectric.buildActivity(CarModeActivity.class, new Intent().putExtra("mode", "notification")).setup().get();
		fragment = (NotificationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mode_content);
		list = (ListView) activity.findViewById(R.id.notification_list);
		idle(100);
	}

	/** An SMS as the radio delivers it: one SMS-DELIVER PDU (3GPP, UCS-2 text), sender of even length. */
	void sms(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The sender's digit count goes in as one byte, followed by its digits packed two to a
		// byte.
		pdu.write(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
		for (int i = 0; i < from.length(); i += 2)
			pdu.write((from.charAt(i + 1) - '0') << 4 | from.charAt(i) - '0');
		pdu.write(new byte[] {0, 8, 0x52, 0x21, 0x71, 0x21, 0x43, 0, 0});
		// UTF-16BE uses two bytes per char, so "hello" gives a length byte of 10; write(int) keeps
		// only the low 8 bits of a longer length.
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(body.length);
		pdu.write(body);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
		idle(100);
	}

	/** Runs the main looper for millis of its clock, in 20 ms steps. */
	void idle(long millis) {
		// Runs in whole 20 ms steps, rounding up: idle(30) advances 40 ms, idle(0) nothing.
		for (long t = 0; t < millis; t += 20)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	void until(Callable<Boolean> done) throws Exception {
		until(20, done);
	}

	/** Runs the main looper (step ms of its clock at a time; 0: not at all) until done, for at most 10 s. */
	void until(long step, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// until(0, …) never advances the looper and only sleeps, for a condition that must itself
		// act on the test thread while real work goes on.
		while (!done.call()) {
			// Fails by assertion once 10 s of wall time have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(step);
			Thread.sleep(1);
		}
	}

	/** The rows on screen: "title:text(count)" per notification, "[date]" per header. */
	String rows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only header rows have a date view, so its presence tells them apart from
			// notification rows.
			if (row.findViewById(R.id.date) != null) {
				s.append("[").append(text(row, R.id.date)).append("] ");
				continue;
			}
			s.append(text(row, R.id.title)).append(":").append(text(row, R.id.text));
			// The count is shown only when the message indicator is visible, as in
			// "5552:again(2)".
			if (row.findViewById(R.id.message_indicator).getVisibility() == View.VISIBLE)
				s.append("(").append(text(row, R.id.message_count)).append(")");
			s.append(" ");
		}
		return s.toString().trim();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	boolean emptyShown() {
		return activity.findViewById(R.id.no_message_bg).getVisibility() == View.VISIBLE;
	}

	View speaker() {
		return list.getChildAt(0).findViewById(R.id.speaker);
	}

	/** Moves the first message of the first notification back in time. */
	static long age(long millis) {
		// Changes the time in place on the stored MessageBody, so ordering and date headers
		// computed afterwards see the older time.
		MessageBody body = NotificationMonitorService.carModeNotificationList.get(0).messageBodyList.get(0);
		body.time -= millis;
		return body.time;
	}

	@Test
	public void smsJoinsTheListNewestFirstGroupedBySender() throws Exception {
		start();
		assertTrue(emptyShown());
		sms("5551", "hello");
		assertEquals("5551:hello", rows());
		assertFalse(emptyShown());
		// Two days back puts the first SMS under its own date header, below the newer sender.
		long old = age(2 * DAY);
		sms("5552", "hi");
		sms("5552", "again");
		String date = new SimpleDateFormat("MM-dd EE").format(new Date(old));
		// Two SMS from 5552 form one row with the latest text and a count of 2; the header above
		// 5551 shows its message's date as MM-dd EE.
		assertEquals("5552:again(2) [" + date + "] 5551:hello", rows());
		// Only new rows tell the head unit, with the unread total.
		assertEquals(Arrays.asList(1, 2), unread);
	}

	@Test
	public void readOneSpeaksMarksReadAndRemovesTheRowTappingAgainCancels() throws Exception {
		sms("5551", "hello");
		age(1); // strictly older, so it lists second
		sms("5552", "hi");
		start();
		View row = list.getChildAt(0), cover = activity.findViewById(R.id.top_cover);
		// The first tap starts a read, turning the row title white and showing the top cover; a
		// second tap within 200 ms cancels it before anything is played.
		speaker().performClick();
		idle(200);
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(View.VISIBLE, cover.getVisibility());
		speaker().performClick();
		idle(600);
		assertEquals(View.GONE, cover.getVisibility());
		// After the cancel the title is grey again and nothing reached the player.
		assertEquals(Color.rgb(174, 173, 178), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
		assertTrue(CReaderPlayer.played.isEmpty());

		row = list.getChildAt(0);
		View progress = row.findViewById(R.id.progress), cursor = row.findViewById(R.id.progress_cursor);
		// The progress cursor starts at zero width and reaches the bar's full width by the time
		// the read finishes.
		assertEquals(0, cursor.getLayoutParams().width);
		speaker().performClick();
		// A completed read removes the row, leaving only 5551.
		until(() -> rows().equals("5551:hello"));
		assertTrue(progress.getWidth() > 0);
		assertEquals(progress.getWidth(), cursor.getLayoutParams().width);
		// Exactly one phrase is played for the row that was read.
		assertEquals(Arrays.asList("5552\u8bf4,hi"), CReaderPlayer.played);
		assertEquals(1, NotificationMonitorService.carModeNotificationList.size());

		// Cancelled while speaking (the player held still while tapping): the row comes back, unread.
		CReaderPlayer.played.clear();
		speaker().performClick();
		// Waits for the progress animation to end; then, without advancing the looper, taps again
		// only once a phrase is recorded and the player reports playing, holding the player's
		// monitor while it checks and taps.
		until(() -> fragment.valueAnimator == null);
		until(0, () -> {
			synchronized (fragment.cReaderPlayer) {
				if (CReaderPlayer.played.isEmpty() || !fragment.cReaderPlayer.IsPlaying())
					return false;
				speaker().performClick();
				return true;
			}
		});
		until(() -> cover.getVisibility() == View.GONE);
		// Two more seconds let any delayed removal run, showing the cancelled row stays.
		idle(2000);
		assertEquals("5551:hello", rows());
		// The row is still unread: one message still counts.
		assertEquals(1, NotificationMonitorService.carModeNotificationList.get(0).getTextCount());
	}

	@Test
	public void readAllSpeaksTheTotalThenEachRowThenEmptiesTheList() throws Exception {
		sms("5551", "hello");
		age(2 * DAY);
		sms("5552", "hi");
		sms("5552", "again");
		start();
		activity.findViewById(R.id.read_all).performClick();
		// isReadingAll returns to false once read-all ends.
		until(() -> !fragment.isReadingAll);
		// Five phrases: a total first, then for the two-message sender a lead-in and one phrase
		// per message, then the single-message row; the list is empty afterwards.
		assertEquals(Arrays.asList("\u60a8\u4e00\u5171\u67093\u5219\u8baf\u606f.", "5552\u4f20\u7ed9\u4f602\u5219\u8baf\u606f\u3002 ",
				"??hi", "??again", "5551\u8bf4,hello"), CReaderPlayer.played);
		assertTrue(emptyShown());
		assertEquals("", rows());

		// One notification: no total first.
		CReaderPlayer.played.clear();
		sms("5553", "late");
		activity.findViewById(R.id.read_all).performClick();
		until(() -> !fragment.isReadingAll);
		// With a single notification no total is spoken first.
		assertEquals(Arrays.asList("5553\u8bf4,late"), CReaderPlayer.played);

		// More rows than fit on the screen: each is read in turn.
		CReaderPlayer.played.clear();
		// Seven senders, 5510 to 5516, more rows than fit on the screen.
		for (int i = 10; i < 17; i++)
			sms("55" + i, "m" + i);
		activity.findViewById(R.id.read_all).performClick();
		// 100 ms steps shorten the long read.
		until(100, () -> !fragment.isReadingAll);
		// Eight phrases: the total plus one per row, with the oldest sender, 5510, read last.
		assertEquals(8, CReaderPlayer.played.size());
		assertEquals("5510\u8bf4,m10", CReaderPlayer.played.get(7));
	}

	/** Pulls the list down past the switch distance: the delete-all bar replaces read-all. */
	void pull() {
		long t = SystemClock.uptimeMillis();
		// Touch y goes 100, 110, 260: a 160-pixel drag down, past the distance that switches the
		// bar.
		int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 110}, {MotionEvent.ACTION_MOVE, 260}, {MotionEvent.ACTION_UP, 260}};
		for (int[] m : moves)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
		idle(200);
	}

	@Test
	public void deleteAllRemovesMessagesOlderThanTheTap() throws Exception {
		sms("5551", "hello");
		sms("5552", "hi");
		start();
		View deleteAll = activity.findViewById(R.id.delete_all), readAll = activity.findViewById(R.id.read_all);
		pull();
		assertEquals(View.VISIBLE, deleteAll.getVisibility());
		// Only messages older than the tap are removed, so the SMS that arrives afterwards must
		// remain.
		deleteAll.performClick();
		idle(300);
		sms("5553", "late");
		// Read-all coming back shows the delete-all bar has closed.
		until(() -> readAll.getVisibility() == View.VISIBLE);
		idle(300);
		assertEquals("5553:late", rows());

		pull();
		// A second delete-all with no newer message empties both the screen and the static list.
		deleteAll.performClick();
		until(() -> readAll.getVisibility() == View.VISIBLE);
		assertTrue(emptyShown());
		assertTrue(NotificationMonitorService.carModeNotificationList.isEmpty());
	}

	static String firstLine(InputStream in) throws Exception {
		// Only the first line is read; try-with-resources closes the reader and the stream under
		// it.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			return r.readLine();
		}
	}

	@Test
	public void engineDataFolderGetsTheBundledVersion() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "cyberon/CReader");
		String bundled = firstLine(app.getAssets().open("version.txt"));
		start();
		// Starting the screen copies the bundled version file into the engine data folder.
		assertEquals(bundled, firstLine(new FileInputStream(new File(dir, "version.txt"))));
		// With the folder matching the bundled version, checkTTSVersion reports false.
		assertFalse(app.checkTTSVersion(dir + "/"));
		// Writing "0" as the version makes the folder out of date; the next start must restore the
		// bundled version.
		try (FileWriter w = new FileWriter(new File(dir, "version.txt"))) {
			w.write("0\n");
		}
		start();
		assertEquals(bundled, firstLine(new FileInputStream(new File(dir, "version.txt"))));
	}

	@Test
	public void monitorIgnoresNotificationsInThisBuild() {
		NotificationMonitorService service = Robolectric.buildService(NotificationMonitorService.class).create().get();
		Notification n = new Notification.Builder(app, "m").setContentTitle("Ann").setContentText("hi").build();
		StatusBarNotification sbn = new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0, n, Process.myUserHandle(), 0);
		// While isForCarMax holds, as in this build, a posted notification neither joins the list
		// nor sends a broadcast.
		service.onNotificationPosted(sbn);
		assertTrue(NotificationMonitorService.carModeNotificationList.isEmpty());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		MyApplication.isForCarMax = false; // as another build would have it
		// isForCarMax is static, so this value stays in force for the rest of the JVM's tests.
		service.onNotificationPosted(sbn);
		assertEquals(1, NotificationMonitorService.carModeNotificationList.size());
		// a title with no text joins too
		n = new Notification.Builder(app, "m").setContentTitle("Bob").build();
		service.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 2, null, 0, 0, 0, n, Process.myUserHandle(), 0));
		// A second notification with another title and id makes a second entry.
		assertEquals(2, NotificationMonitorService.carModeNotificationList.size());
	}
}
