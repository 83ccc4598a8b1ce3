/*
 * Lets the user pick, clear and launch the default navigation app, keeping the choice in
 * MyApplication.defaultNavigationPackage and, by package name, in default shared preferences. A
 * tap on the current-app slot either opens a paged grid of installed navigation apps or clears the
 * choice by sending the updateapp broadcast with no app attached. The receiver here handles every
 * updateapp broadcast: it stores the chosen entry, refreshes the slot, hides the grid, sends
 * analytics, notifies the USB side and, when a USB service exists, launches the app after a delay.
 * When a USB device is already connected at creation, the grid opens at once, and then the saved
 * app is launched or a dialog offers to open the grid.
 */
package com.teltario.f2carmode;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Screen for picking the default navigation app. The picker pages are shown inside this screen.
 * Changes arrive through the "com.teltario.f2carmode.updateapp" broadcast, which this activity both
 * sends and receives.
 */
public class MobileModeNavigationActivity extends F2Activity {

	/**
	 * Gets its adapter and page listener only when the grid is opened, so before that it shows no
	 * pages.
	 */
	ViewPager viewpager_add_navigation_apps;
	/**
	 * Indicator bar under the pager; initCursorPos sizes it to one page's share of the screen
	 * width and MyPageChangeListener slides it between pages.
	 */
	private View cursor;	
	/**
	 * The same instance must be passed to unregisterReceiver in onDestroy, so it is created once
	 * per activity.
	 */
	UpdateAppBroadCastReceiver updateAppBroadCastReceiver = new UpdateAppBroadCastReceiver();
	/**
	 * Set in onCreate after the receiver is registered; because the receiver has no scheduler it
	 * runs on the main thread, after onCreate returns, so the handler exists before onReceive
	 * posts to it.
	 */
	Handler handler;
	/**
	 * Lets the delayed launch Runnable reach this activity from inside the receiver's inner class.
	 */
	private Context mContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_mobile_mode_navigation);		
		// Simplified Chinese is checked first, then Traditional Chinese, then Japanese; any other
		// locale gets the default images.
		if(HelperClass.isSimpleChinese(this)) {
			((ImageView)findViewById(R.id.my_navigation)).setImageResource(R.drawable.my_navi_sc);
			((ImageView)findViewById(R.id.click_add)).setImageResource(R.drawable.navi_click_add_sc);
		} else if(HelperClass.isTraditionalChinese(this)) {
			((ImageView)findViewById(R.id.my_navigation)).setImageResource(R.drawable.my_navi_tc);
			((ImageView)findViewById(R.id.click_add)).setImageResource(R.drawable.navi_click_add_tc);
	    } else if(HelperClass.isJapan(this)) {
			((ImageView)findViewById(R.id.my_navigation)).setImageResource(R.drawable.my_navi_jp);
			((ImageView)findViewById(R.id.click_add)).setImageResource(R.drawable.navi_click_add_jp);		
	    } else {
			((ImageView)findViewById(R.id.my_navigation)).setImageResource(R.drawable.my_navi);
			((ImageView)findViewById(R.id.click_add)).setImageResource(R.drawable.navi_click_add);			    	
	    }
		
		// Only broadcasts from senders holding APP_TRAY_PERMISSION are delivered to this receiver.
		registerReceiver(updateAppBroadCastReceiver, new IntentFilter("com.teltario.f2carmode.updateapp"),
				AppTrayFragment.APP_TRAY_PERMISSION, null);
	
		viewpager_add_navigation_apps = (ViewPager)findViewById(R.id.viewpager_add_navigation_apps);
		
		// Toggles the slot: with no default app it opens the picker grid, and with one it clears
		// the choice.
		findViewById(R.id.navi_app).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MyApplication.defaultNavigationPackage == null) {
					//===== GA =====
					MyApplication application = (MyApplication)getApplication();
					Tracker mTracker = application.getDefaultTracker();
					// Mirror mode selects the 2Din event names and any other mode the Mobile
					// names; every analytics call in this class follows the same split.
					if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode()){
						mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("clicked")
							.setAction("2Din_Navigation_add")
							.build());
					}else{
					    mTracker.send(new HitBuilders.EventBuilder()
					        .setCategory("clicked")
					        .setAction("Mobile_Navigation_add")
					        .build());
					}
					
					// The cursor is sized before the adapter is set, so its width already matches
					// the page count when the first page appears.
					initCursorPos();
					findViewById(R.id.add_navigation_apps).setVisibility(View.VISIBLE);
					viewpager_add_navigation_apps.setOverScrollMode(View.OVER_SCROLL_NEVER);
					viewpager_add_navigation_apps.setAdapter(new AddNavigationAppsAdapter(getSupportFragmentManager()));
					viewpager_add_navigation_apps.setOnPageChangeListener(new MyPageChangeListener());
				} else {
					// Clearing happens here and again in the receiver: the broadcast carries no
					// resolveInfo extra, so the receiver stores null, removes the saved package
					// and shows the add placeholder.
					MyApplication.defaultNavigationPackage = null;
					Intent intent = new Intent("com.teltario.f2carmode.updateapp");
					sendBroadcast(intent);
				}
			}
		});

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAddNavigationApp();
			}
		});
		
		// The installed list must be loaded before the pager count and initCursorPos read its
		// size.
		MyApplication.loadInstalledNavigationPackages(this);
		loadNavigationApp();

		// A connected USB device opens the picker right away, without waiting for a tap.
		try {
			if (com.teltario.aoausbconnect.MainActivity.mUsbService != null) {
				if (com.teltario.aoausbconnect.MainActivity.mUsbService.isDeviceConnect()) {
					initCursorPos();
					findViewById(R.id.add_navigation_apps).setVisibility(View.VISIBLE);
					viewpager_add_navigation_apps
							.setOverScrollMode(View.OVER_SCROLL_NEVER);
					viewpager_add_navigation_apps
							.setAdapter(new AddNavigationAppsAdapter(
									getSupportFragmentManager()));
					viewpager_add_navigation_apps
							.setOnPageChangeListener(new MyPageChangeListener());
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		handler = new Handler();
		
		try {
				// The device check repeats here: a saved app is launched directly, otherwise a
				// confirm dialog appears over the already open picker.
				if (com.teltario.aoausbconnect.MainActivity.mUsbService != null) {
					if (com.teltario.aoausbconnect.MainActivity.mUsbService.isDeviceConnect()) {
						if(MyApplication.defaultNavigationPackage != null){
							com.teltario.aoausbconnect.MainActivity.googlemapCardockModeDisable(this);
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							// Explicit launcher intent built from the stored entry's package and
							// activity names.
							intent.setComponent(new ComponentName(MyApplication.defaultNavigationPackage.activityInfo.packageName,
									MyApplication.defaultNavigationPackage.activityInfo.name));
							startActivity(intent);    
						} else {
							View view = getLayoutInflater().inflate(R.layout.map_app_confirm_dlg, null);
							final Dialog dialog = new Dialog(this, R.style.MapConfirmDialog);
							// The dialog content is fixed at 542 by 121 dip, converted to pixels
							// for this screen.
							dialog.addContentView(view, new LinearLayout.LayoutParams(HelperClass.dip2px(this, 542), HelperClass.dip2px(this, 121)));
							((TextView)view.findViewById(R.id.text)).setText(getResources().getString(R.string.setup_navi_app_hint));
							// OK beeps and opens the picker with the same steps as a slot tap;
							// Cancel only beeps and dismisses.
							view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MyApplication application = (MyApplication)getApplication();
									if(application != null) {
										application.doBeep();
									}
									dialog.dismiss();
				
									initCursorPos();
									findViewById(R.id.add_navigation_apps).setVisibility(View.VISIBLE);
									viewpager_add_navigation_apps.setOverScrollMode(View.OVER_SCROLL_NEVER);
									viewpager_add_navigation_apps.setAdapter(new AddNavigationAppsAdapter(getSupportFragmentManager()));
									viewpager_add_navigation_apps.setOnPageChangeListener(new MyPageChangeListener());
								}
							});
							view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MyApplication application = (MyApplication)getApplication();
									if( application!= null ){
										application.doBeep();
									}
									dialog.dismiss();
								}
							});
							dialog.show(); 
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a delayed launch still waiting in the handler, so it cannot start an app after
		// this screen is gone.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(updateAppBroadCastReceiver);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
			try{
				// Reloads app data and the slot each time the screen becomes visible, since the
				// choice may have changed while it was stopped.
				if(MyApplication.myApplication != null){
					MyApplication.myApplication.loadInitData();
				}
				loadNavigationApp();
			}catch(Exception ex){
				ex.printStackTrace();
			}
	}
	
	class UpdateAppBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra means clear. A present one is swapped for the matching entry in
			// navigationPackages, and with no match the whole broadcast is ignored and nothing is
			// saved.
			ResolveInfo resolveInfo = intent.getParcelableExtra("resolveInfo");
			if (resolveInfo != null) {
				resolveInfo = findNavigationPackage(resolveInfo);
				if (resolveInfo == null) {
					return;
				}
			}
			// The choice is stored and saved before the slot is redrawn, because loadNavigationApp
			// reads the static field.
			MyApplication.defaultNavigationPackage = resolveInfo;
			saveDefaultNavigationPackage();
			loadNavigationApp();
			hideAddNavigationApp();
			
			// Reports how many navigation apps are installed, appended to the event name.
			if (MyApplication.navigationPackages != null){
				//===== GA =====
				MyApplication application = (MyApplication)getApplication();
				Tracker mTracker = application.getDefaultTracker();
				if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode()){
				    mTracker.send(new HitBuilders.EventBuilder()
				        .setCategory("auto")
				        .setAction("2Din_Navigation_app total number_" + MyApplication.navigationPackages.size())
				        .build());
				}else{
				    mTracker.send(new HitBuilders.EventBuilder()
				        .setCategory("auto")
				        .setAction("Mobile_Navigation_app total number_" + MyApplication.navigationPackages.size())
				        .build());
				}
			}
			
			if (MyApplication.defaultNavigationPackage != null){
				//===== GA =====
				MyApplication application = (MyApplication)getApplication();
				Tracker mTracker = application.getDefaultTracker();
				if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode()){
				    mTracker.send(new HitBuilders.EventBuilder()
				        .setCategory("auto")
				        .setAction("2Din_Navigation_selected app name_" + MyApplication.defaultNavigationPackage.loadLabel(getPackageManager()))
				        .build());				
				}else{
				    mTracker.send(new HitBuilders.EventBuilder()
				        .setCategory("auto")
				        .setAction("Mobile_Navigation_selected app name_" + MyApplication.defaultNavigationPackage.loadLabel(getPackageManager()))
				        .build());				
				}
			}
			
			try {
				// Tells the USB side about the new choice; a RemoteException is only logged and
				// the launch steps below still run.
				com.teltario.aoausbconnect.MainActivity.updateNavigationApp();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		
			// Launch happens only when a USB service object exists and an app was chosen; the
			// finished banner shown here is hidden again in onResume.
			if (com.teltario.aoausbconnect.MainActivity.mUsbService != null) {
				if (MyApplication.defaultNavigationPackage != null) {
					//Delay 2s before launching the navigation app
					findViewById(R.id.add_navigation_finished).setVisibility(View.VISIBLE);	
					handler.postDelayed(new Runnable() {
						public void run() {
							// Cleared within the delay: nothing to launch.
							if (MyApplication.defaultNavigationPackage == null)
								return;
							// mContext is used because this code runs inside the Runnable, not
							// directly in the activity.
							com.teltario.aoausbconnect.MainActivity.googlemapCardockModeDisable(mContext);
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setComponent(new ComponentName(MyApplication.defaultNavigationPackage.activityInfo.packageName,
									MyApplication.defaultNavigationPackage.activityInfo.name));
							startActivity(intent);									
						}
					}, 2000); 
				}
			}
		}
	}
	
	/**
	 * Page count is the rounded-up quotient of apps per page: if ITEMS_PER_PAGE is 4 and there are
	 * 10 apps, 10 % 4 = 2 gives 10 / 4 + 1 = 3 pages, and a 1080-pixel-wide screen gets a
	 * 360-pixel cursor.
	 */
	public void initCursorPos() {
		cursor = findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int pageCount = MyApplication.navigationPackages.size() % AddAppsGridFragment.ITEMS_PER_PAGE == 0 ?
				MyApplication.navigationPackages.size() / AddAppsGridFragment.ITEMS_PER_PAGE :
				MyApplication.navigationPackages.size() / AddAppsGridFragment.ITEMS_PER_PAGE + 1;
	
		// Drops the translation kept by fillAfter, so the cursor starts at the left to match the
		// new listener's lastIndex of 0.
		cursor.clearAnimation();		
		// With no apps there are zero pages, and the cursor takes the full width instead of
		// dividing by zero.
		if(pageCount != 0) {
			cursor.getLayoutParams().width = dm.widthPixels / pageCount;
		} else {
			cursor.getLayoutParams().width = dm.widthPixels;
		}
		cursor.requestLayout();
	}
	
	/**
	 * getCount uses the same rounded-up formula as initCursorPos; both must agree or the cursor
	 * width will not match the pages.
	 */
	private class AddNavigationAppsAdapter extends FragmentStatePagerAdapter {

		public AddNavigationAppsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MyApplication.navigationPackages.size() % AddAppsGridFragment.ITEMS_PER_PAGE == 0 ?
					MyApplication.navigationPackages.size() / AddAppsGridFragment.ITEMS_PER_PAGE :
					MyApplication.navigationPackages.size() / AddAppsGridFragment.ITEMS_PER_PAGE + 1;
		}

		@Override
		public Fragment getItem(int position) {
			return AddAppsGridFragment.newInstance(position, 0, AddAppsGridFragment.APP_TYPE_MAPS);
		}
		
	}
	
	/**
	 * lastIndex remembers the previous page, so each selection slides the cursor from there: with
	 * a 360-pixel cursor, moving from page 0 to 2 animates from 0 to 720 pixels over 300 ms, and
	 * fillAfter keeps it there.
	 */
	public class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		int lastIndex = 0;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			Animation animation = new TranslateAnimation(lastIndex * cursor.getWidth(), cursor.getWidth() * index, 0, 0);
			lastIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}
	
	/**
	 * Only the package name is saved, not the activity name; a null value makes SharedPreferences
	 * remove the key.
	 */
	void saveDefaultNavigationPackage() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if(MyApplication.defaultNavigationPackage != null) {
			editor.putString("defaultNavigationPackage", MyApplication.defaultNavigationPackage.activityInfo.packageName);
		} else {
			editor.putString("defaultNavigationPackage", null);
		}
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * Only hides the picker; the pager keeps its adapter until the picker is opened again.
	 */
	void hideAddNavigationApp() {
		findViewById(R.id.add_navigation_apps).setVisibility(View.GONE);		
	}
	
	/**
	 * Returns the list entry whose package and activity names both match. Returns null for a null
	 * argument, a missing activityInfo, no list or no match. Null items are skipped.
	 */
	private ResolveInfo findNavigationPackage(ResolveInfo info) {
		if (info == null || info.activityInfo == null || MyApplication.navigationPackages == null) {
			return null;
		}
		for (ResolveInfo candidate : MyApplication.navigationPackages) {
			// The first match in list order is returned.
			if (candidate != null && candidate.activityInfo != null
					&& candidate.activityInfo.packageName.equals(info.activityInfo.packageName)
					&& candidate.activityInfo.name.equals(info.activityInfo.name)) {
				return candidate;
			}
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hides the banner shown before a delayed launch, so coming back from the launched app
		// shows the plain slot.
		findViewById(R.id.add_navigation_finished).setVisibility(View.GONE);	
		
		//===== GA =====
		MyApplication application = (MyApplication)getApplication();
		Tracker mTracker = application.getDefaultTracker();
		if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode()){
			mTracker.setScreenName("2Din_Navigation");
		}else{
			mTracker.setScreenName("Mobile_Navigation");
		}
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * A chosen app shows its icon at 61.7 dip with the delete mark; no choice shows the 58 dip add
	 * placeholder and the click-add hint instead.
	 */
	void loadNavigationApp() {
		ImageView current_app = (ImageView)findViewById(R.id.current_app);

		if(MyApplication.defaultNavigationPackage != null) {
			current_app.setImageDrawable(MyApplication.defaultNavigationPackage.loadIcon(getPackageManager()));
			current_app.getLayoutParams().width = HelperClass.dip2px(this, 61.7f);
			current_app.getLayoutParams().height = HelperClass.dip2px(this, 61.7f);
			findViewById(R.id.delete_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.click_add).setVisibility(View.GONE);
		} else {
			current_app.getLayoutParams().width = HelperClass.dip2px(this, 58);
			current_app.getLayoutParams().height = HelperClass.dip2px(this, 58);
			current_app.setImageResource(R.drawable.add_navigation);	
			findViewById(R.id.delete_icon).setVisibility(View.GONE);
			findViewById(R.id.click_add).setVisibility(View.VISIBLE);
		}
	}
}
