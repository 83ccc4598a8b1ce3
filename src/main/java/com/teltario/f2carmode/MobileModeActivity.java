/*
 * Shows the mobile-mode main menu with apps, navigation, messages and about tiles, plus a messages
 * test entry. Each of the four tiles gets a touch listener that swaps its icon and text color
 * while pressed, and a click listener that logs an analytics event and starts the matching screen.
 * The touch listeners return false so the same gesture still reaches the click listener. onResume
 * reports a screen view each time the menu comes to the foreground.
 */
package com.teltario.f2carmode;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MobileModeActivity extends F2Activity {

	/**
	 * colorAccent is set on ACTION_DOWN and colorPrimary on ACTION_UP or ACTION_CANCEL; both are
	 * built from the same ARGB values, opaque 173, 173, 196.
	 */
	private static final int colorAccent = Color.argb(255, 173, 173, 196);
	private static final int colorPrimary = Color.argb(255, 173, 173, 196);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_mode);

		// A GONE view takes no touches, so the messages listeners attached below never fire in
		// this mode even though they are still set.
		if (MyApplication.isForCarMax) {
			findViewById(R.id.messages).setVisibility(View.GONE);
		}
		// Icons and text are looked up by id on each event rather than cached, so every touch does
		// a findViewById on the activity's layout.
		findViewById(R.id.apps).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_DOWN:
					TextView text = (TextView) findViewById(R.id.apps_text);
					text.setTextColor(colorAccent);
					ImageView icon = (ImageView) findViewById(R.id.apps_icon);
					icon.setImageResource(R.drawable.app_menuicon_press);
					break;

				// ACTION_CANCEL shares the restore branch so a tile whose gesture is cancelled,
				// for example when a parent takes over the touch, does not stay in the pressed
				// look.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					text = (TextView) findViewById(R.id.apps_text);
					text.setTextColor(colorPrimary);
					icon = (ImageView) findViewById(R.id.apps_icon);
					icon.setImageResource(R.drawable.about_menuicon_1_copy);
					break;
				}
				// Returning false leaves the event unconsumed; returning true here would swallow
				// the gesture and the click listener set on this view below would never run.
				return false;
			}
		});

		findViewById(R.id.navigation).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_DOWN:
					TextView text = (TextView) findViewById(R.id.navi_text);
					text.setTextColor(colorAccent);
					ImageView icon = (ImageView) findViewById(R.id.navi_icon);
					icon.setImageResource(R.drawable.navi_menuicon_press);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					text = (TextView) findViewById(R.id.navi_text);
					text.setTextColor(colorPrimary);
					icon = (ImageView) findViewById(R.id.navi_icon);
					icon.setImageResource(R.drawable.about_menuicon_1);
					break;
				}
				return false;
			}
		});

		findViewById(R.id.messages).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_DOWN:
					TextView text = (TextView) findViewById(R.id.msg_text);
					text.setTextColor(colorAccent);
					ImageView icon = (ImageView) findViewById(R.id.msg_icon);
					icon.setImageResource(R.drawable.message_menuicon_press);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					text = (TextView) findViewById(R.id.msg_text);
					text.setTextColor(colorPrimary);
					icon = (ImageView) findViewById(R.id.msg_icon);
					icon.setImageResource(R.drawable.message_menuicon);
					break;
				}
				return false;
			}
		});

		findViewById(R.id.about).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_DOWN:
					TextView text = (TextView) findViewById(R.id.about_text);
					text.setTextColor(colorAccent);
					ImageView icon = (ImageView) findViewById(R.id.about_icon);
					icon.setImageResource(R.drawable.about_menuicon_press);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					text = (TextView) findViewById(R.id.about_text);
					text.setTextColor(colorPrimary);
					icon = (ImageView) findViewById(R.id.about_icon);
					icon.setImageResource(R.drawable.about_menuicon_1_copy_3);
					break;
				}
				return false;
			}
		});

		// Click listeners are separate from the touch listeners above; the view keeps both, and
		// the click fires after the unconsumed up event.
		findViewById(R.id.apps).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_App").build());
				Bundle bundle = new Bundle();
				// The MirrorMode extra travels in a Bundle to the other package's MainActivity,
				// which reads it by that key.
				bundle.putInt("MirrorMode", 33);
				Intent intent = new Intent(MobileModeActivity.this, com.teltario.aoausbconnect.MainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_Navigation").build());
				Intent intent = new Intent(MobileModeActivity.this, MobileModeNavigationActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.messages).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_Message").build());
				Intent intent = new Intent(MobileModeActivity.this, MobileModeMsgActivity.class);
				startActivity(intent);
			}
		});
		// Unlike the other tiles this entry sends no analytics event and has no touch feedback; it
		// opens CarModeActivity with mode set to notification.
		findViewById(R.id.messages_test).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MobileModeActivity.this, CarModeActivity.class);
				intent.putExtra("mode", "notification");
				startActivity(intent);
			}
		});

		findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_About").build());
				Intent intent = new Intent(MobileModeActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs on every return to the foreground, including coming back from any screen opened here,
	 * so each return counts as a new screen view.
	 */
	protected void onResume() {
		super.onResume();

		Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
		t.setScreenName("Mobile_Main menu");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
