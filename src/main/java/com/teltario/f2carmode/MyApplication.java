/*
 * Application class that keeps the app-wide lookup state for a car-mode companion. That state
 * covers the lists of navigation and launchable apps, the user's chosen navigation app, 24
 * shortcut slots, phone Bluetooth settings and the list of messaging apps whose notifications may
 * be forwarded. Most of it lives in static fields filled from the package manager and default
 * shared preferences. loadInitData fills them once per process, and onCreate must have run first
 * because loadInitData reaches the instance through getApplication. The class also checks and
 * copies bundled speech-engine assets, reports installed messaging apps to analytics, and asks the
 * USB service for a beep.
 */
package com.teltario.f2carmode;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.cyberon.utility.AssetsRepository;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Set as the singleton in onCreate, so getApplication returns null before that.
 */
public class MyApplication  extends Application {
	static List<ResolveInfo> navigationPackages;
	static public ResolveInfo defaultNavigationPackage;

	/**
	 * Always reset to true in onCreate; the notification service drops every posted notification
	 * while it is true.
	 */
	static public boolean isForCarMax = true;
	/**
	 * Shortcut slots indexed by position; loadInitData fills it with 24 nulls before
	 * loadAddedPackages overwrites slots by stored index.
	 */
	static public List<ResolveInfo> addedPackages = new ArrayList<ResolveInfo>();
	/**
	 * Guards loadInitData so the lists are built, and the 24 slots appended, at most once per
	 * process.
	 */
	static public boolean mbInit = false;
	static public boolean mbNeedSave = false;
	static public boolean mbConnectBTByHu = true;
	static public final String DEF_BTMAC = "00:00:00:00:00:00";
	static public String mSettingBTMac = "";
	public static MyApplication myApplication;

	public static MyApplication getApplication() {
		return myApplication;
	}

	/**
	 * One messaging app that may be forwarded: key is both its preference key and its analytics
	 * switch value, and packageNames are tried in order when checking if it is installed.
	 */
	public class MsgApp {
		public String key;
		public int nameRes;
		public boolean enable;
		public String[] packageNames;
		public int iconRes;//points to drawable directory
		public MsgApp(String key, int nameRes, boolean enable, String[] packageNames, int iconRes) {
			this.key = key;
			this.nameRes = nameRes;
			this.enable = enable;
			this.packageNames = packageNames;
			this.iconRes = iconRes;
		}
	}


	public static String[] NAVIGATION_PACKAGE_SKIP_CHECK_DEVICEMAINPAGE_LIST = new String[] {
			"com.kingwaytek.naviking3d",
			"com.kingwaytek.naviking3d.google.std",
			"com.kingwaytek.naviking",
			"com.kingwaytek.naviking.std"
	};

	static String[] NAVIGATION_PACKAGE_WHITE_LIST = new String[] {
			"com.waze",
			"com.polstargps.polnav.mobile",
			"com.sygic.aura",
			"cz.aponia.bor3",
			"cz.aponia.bor3.offlinemaps",
			"com.mapswithme.maps.pro",
			"com.mapfactor.navigator",
			"com.google.android.street",
			"ru.yandex.yandexnavi",
			"com.virtualmaze.gpsdrivingroute",
			"map3d.navigasyonfree.navigation.navigation",
			"com.here.app.maps",
			"net.osmand",
			"com.sygic.incar",
			"com.kingwaytek.naviking3d",
			"com.kingwaytek.naviking3d.google.std",
			"com.kingwaytek.naviking",
			"com.kingwaytek.naviking.std",
			"com.papago.M11_Int",
			"com.papago.M11General",
			"tms.product.eagopro",
			"golife.product.eago.telematics_plus",
			"com.magnetic.openmaps",
			"com.w.argps",
			"com.autonavi.minimap",
			"com.autonavi.xmgd.navigator.toc",
			"com.autonavi.etaproject",
			"com.baidu.BaiduMap",
			"com.baidu.navi",			
			"com.autonavi.localsearch",
			"com.virtualmaze.offlinemapnavigationtracker",
			"com.transiot.kardinavi",
			"com.alk.copilot.mapviewer",
			"com.alk.copilot.eumarket.premiumme",
			"com.alk.copilot.eumarket.premiumsa",
			"com.alk.copilot.eumarket.premiumeupan",
			"com.alk.copilot.eumarket.premiumeumaj",
			"com.alk.copilot.marketplace.af.full",
			"com.alk.copilot.eumarket.premiumau",
			"com.alk.copilot.eumarket.premiumeuwest",
			"com.alk.copilot.market.eu.major.truck",
			"jp.co.yahoo.android.apps.map",
			"jp.co.yahoo.android.apps.navi",
	};
	

	/**
	 * Package-private setter used by loadInitData to mark the static state as loaded.
	 */
	static void setIsInit(boolean init) {
		mbInit = init;
		
	}


	static List<ResolveInfo> installedPackages;

	/**
	 * Refreshes installedPackages first, because the white-list pass below only finds white-listed
	 * apps among launcher activities. Apps declaring the maps category come first, then
	 * white-listed apps in white-list order, taking the first launcher activity of each.
	 */
	static void loadInstalledNavigationPackages(Context context) {

		loadInstalledPackages(context);
		final List<ResolveInfo> rList;
		navigationPackages = new ArrayList<ResolveInfo>();
		final  Intent  mainNaviIntent = new Intent(Intent.ACTION_MAIN, null);
		mainNaviIntent.addCategory(Intent.CATEGORY_APP_MAPS);
		PackageManager pm = context.getPackageManager();
		rList = pm.queryIntentActivities(mainNaviIntent, 0);

		 for (int i = 0; i< rList.size();i++)
		 {
		  navigationPackages.add(rList.get(i));
		 }

		for (String packageName : NAVIGATION_PACKAGE_WHITE_LIST) {
			for (ResolveInfo r : installedPackages) {
				if (packageName.equals(r.activityInfo.packageName)) {
					navigationPackages.add(r);
					break;
				}
			}
		}
	}

	
	/**
	 * Leaves defaultNavigationPackage unchanged when no name is stored, and sets it to null when
	 * the stored app is no longer in navigationPackages, so loadInstalledNavigationPackages must
	 * run first.
	 */
	static void loadDefaultNavigationPackage(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String packageName = sharedPref.getString("defaultNavigationPackage", null);
		if (packageName != null) {
			defaultNavigationPackage = getNavigationPackageWithName(packageName);
		}
	}

	static ResolveInfo getNavigationPackageWithName(String packageName) {
		for (ResolveInfo r : navigationPackages) {
			if (r.activityInfo.packageName.equals(packageName)) {
				return r;
			}
		}
		return null;
	}

	static void loadAddedPackages(Context context) {
		loadInstalledPackages(context);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> addedPackgeSet = sharedPref.getStringSet("addedPackaged", null);
		if (addedPackgeSet != null) {
			for (String idx_pName_activityName : addedPackgeSet) {
				String[] arr = idx_pName_activityName.split("@");
				int index = Integer.decode(arr[0]);
				ResolveInfo normalPackage;
				if (arr.length >= 3 ) {
					normalPackage = getNormalPackageWithName(arr[1], arr[2]);
				} else {
					normalPackage = getNormalPackageWithName(arr[1], null);
				}
				addedPackages.set(index, normalPackage);
			}
		}

	}

	/**
	 * Defaults are head-unit Bluetooth connection on and the all-zero MAC when nothing is stored.
	 */
	static void loadPhoneSetting(Context context) {
		SharedPreferences shraredPref = PreferenceManager.getDefaultSharedPreferences(context);
		mbConnectBTByHu = shraredPref.getBoolean("BtConnectByHU", true);
		mSettingBTMac = shraredPref.getString("BtMac", DEF_BTMAC);
	}
	static void savePhoneSetting(Context context) {
		SharedPreferences shraredPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shraredPref.edit();
		editor.putBoolean("BtConnectByHU", mbConnectBTByHu);
		editor.putString("BtMac", mSettingBTMac);
		// commit writes synchronously, so the values are on disk when this returns.
		editor.commit();
	}
	/**
	 * Scans every launcher activity of the package, keeping the latest one seen and stopping early
	 * only when the activity name matches. With a null or unmatched activity name the last
	 * activity of that package is returned, and null if the package has none. An exception during
	 * the scan, such as installedPackages not yet loaded, is logged and yields whatever was found
	 * so far.
	 */
	static ResolveInfo getNormalPackageWithName(String packageName, String activityName) {
		ResolveInfo ret = null;
		try {
			for (ResolveInfo r : installedPackages) {
				if (r.activityInfo.packageName.equals(packageName)) {
					ret = r;
					if (r.activityInfo.name.equals(activityName)) {
						break;

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Rebuilds the list of all activities that show in the launcher, replacing any earlier list.
	 */
	static void loadInstalledPackages(Context context) {

		installedPackages = new ArrayList<ResolveInfo>();

		final List<ResolveInfo> rList;
		final  Intent  launcherIntent = new Intent(Intent.ACTION_MAIN, null);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		rList = pm.queryIntentActivities(launcherIntent, 0);

		 for (int i = 0; i< rList.size();i++)
		 {
		  installedPackages.add(rList.get(i));
		 }
	}


	/**
	 * Filled lazily by verifyAppList; the notification service and analytics report both read it.
	 */
	public final List<MsgApp> msgAppList = new ArrayList<MsgApp>();

	private void initAppList() {
		msgAppList.add(new MsgApp("msg_skype", R.string.skype, true,
				new String[] {
						"com.skype.rover",
						"com.skype.raider",
				}, R.drawable.skype));
		msgAppList.add(new MsgApp("msg_line", R.string.line, true,
				new String[] {
						"jp.naver.line.android",
				}, R.drawable.line));
		msgAppList.add(new MsgApp("msg_whatsapp", R.string.whatsapp, true,
				new String[] {
						"com.whatsapp",
				}, R.drawable.whatsapp));
		msgAppList.add(new MsgApp("msg_hangout", R.string.hangout, true,
				new String[] {
						"com.google.android.talk",
				}, R.drawable.hangouts));
		msgAppList.add(new MsgApp("msg_wechat", R.string.wechat, true,
				new String[] {
						"com.tencent.mm",
				}, R.drawable.wechat));
		msgAppList.add(new MsgApp("msg_messenger", R.string.messenger, true,
				new String[] {
						"com.facebook.orca",
				}, R.drawable.messenger));
		// The SMS entry's only package is whatever the system records as the default SMS app at
		// the time the list is built, and it has no icon resource.
		msgAppList.add(new MsgApp("msg_msm", R.string.sms, true ,
				new String[] {
                        Settings.Secure.getString(getContentResolver(),
                                "sms_default_application"),
                }, 0));
	}

	/**
	 * An empty list means it was never built, so this builds it and then applies the stored enable
	 * flags.
	 */
	public void verifyAppList() {
		if (msgAppList.size() == 0) {
			initAppList();
			refreshMsgAppList();
		}
	}
	/**
	 * For each messaging app whose first or second package is installed, sends an "auto" event
	 * naming it as installed and, if the user has it enabled, a "clicked" event naming it as
	 * selected. A missing package is logged and skipped, and any other failure ends the whole
	 * pass.
	 */
	public void updateMsgGAData() {
		try {
			for(MsgApp msgApp: msgAppList) {
				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(msgApp.packageNames[0], 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (info == null) {    //if package1 is not install, we check package2
					if (msgApp.packageNames.length > 1) {
						try {
							info = getPackageManager().getPackageInfo(msgApp.packageNames[1], 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}

				if (info != null) {
					String installedAction = "";
					String selectAction = "";
					// A key not listed here leaves both actions empty, and the events are still
					// sent.
					switch (msgApp.key) {
						case "msg_skype":
							installedAction = "Mobile_Message_whitelist_5_skype_installed";
							selectAction = "Mobile_Message_whitelist_5_skype_select";
							break;
						case "msg_line":
							installedAction = "Mobile_Message_whitelist_5_line_installed";
							selectAction = "Mobile_Message_whitelist_5_line_select";
							break;
						case "msg_whatsapp":
							installedAction = "Mobile_Message_whitelist_4_whatsapp_installed";
							selectAction = "Mobile_Message_whitelist_4_whatsapp_select";
							break;
						case "msg_hangout":
							installedAction = "Mobile_Message_whitelist_6_hangouts_installed";
							selectAction = "Mobile_Message_whitelist_6_hangouts_select";
							break;
						case "msg_wechat":
							installedAction = "Mobile_Message_whitelist_3_wechat_installed";
							selectAction = "Mobile_Message_whitelist_3_wechat_select";
							break;
						case "msg_messenger":
							installedAction = "Mobile_Message_whitelist_2_facebook messenger_installed";
							selectAction = "Mobile_Message_whitelist_2_facebook messenger_select";
							break;
						case "msg_msm":
							installedAction = "Mobile_Message_whitelist_7_MMS_installed";
							selectAction = "Mobile_Message_whitelist_7_MMS_select";
							break;
						default:
							break;
					}
					Tracker tracker = getDefaultTracker();
					if (tracker != null) {
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("auto")
								.setAction(installedAction)
								.build());
						if (msgApp.enable) {
							tracker.send(new HitBuilders.EventBuilder()
									.setCategory("clicked")
									.setAction(selectAction)
									.build());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Apps with no stored flag count as enabled.
	 */
	public void refreshMsgAppList() {
		SharedPreferences shraredPref = PreferenceManager.getDefaultSharedPreferences(this);

		for(MsgApp appInfo: msgAppList) {
			appInfo.enable = shraredPref.getBoolean(appInfo.key, true);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		isForCarMax = true;

		myApplication = this;
	}

	/**
	 * mbInit is set before loading, so a second call returns at once. The order matters:
	 * navigation apps must be loaded before the default is looked up, and the 24 empty slots must
	 * exist before loadAddedPackages sets them by index.
	 */
	public void loadInitData() {
		if (mbInit) {
			return;
		}

		setIsInit(true);

		loadInstalledNavigationPackages(this);


		for (int i = 0;i < 24;i++) {
			addedPackages.add(null);
		}

		MyApplication.getApplication().verifyAppList();
		MyApplication.getApplication().updateMsgGAData();

		loadDefaultNavigationPackage(this);
		loadAddedPackages(this);
		loadPhoneSetting(this);
	}

	private Tracker mTracker;

	/**
	 * Synchronized so concurrent callers create only one tracker, built from the global_tracker
	 * XML config.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}

		return mTracker;
	}

	/**
	 * Returns true when the version line bundled in assets differs from the one in path, meaning
	 * the extracted files need copying. A missing or unreadable file counts as an empty version,
	 * so a first run with no extracted copy returns true. path must end with a separator, because
	 * the file name is appended directly.
	 */
	public boolean checkTTSVersion(String path) {
		String strFinishedVersion = "";	

		BufferedReader br = null;
		//Read the version bundled in the assets
		try {

			br = new BufferedReader(new InputStreamReader(getAssets().open("version.txt"), "UTF-8"));

			String line;
			if ((line = br.readLine()) != null) {
			    strFinishedVersion = line;
			}

		} catch (IOException e) {
			strFinishedVersion = "";
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) { }
		}

		String filePath = path + "version.txt";
		br = null;

		String strActualVersion = "";
		//Read the version already extracted to the data folder
		try {

			br = new BufferedReader(new FileReader(filePath));

			String line;
			if ((line = br.readLine()) != null) {
				strActualVersion = line;
			}

		} catch (Exception e) {
			strActualVersion = "";
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) { }
		}

		return !strFinishedVersion.equals(strActualVersion);
	}

	/**
	 * Creates dstPath and each language subfolder before copying into it, since the copy writes
	 * under dstPath plus each relative name. dstPath must end with a separator. A failure is only
	 * logged, and 0 is returned in every case.
	 */
	public int CopyAssetsFilesToDataFolder(String dstPath)
	{
		String[] versionFileName = { "version.txt" };
		String[] defaultFileName = { "CReaderLicense.bin"};
		String[] zh_TW = { "zh-TW/LexMgr.0404.ini", "zh-TW/NLP.0404.bin",
				"zh-TW/TN.0404.bin", "zh-TW/TTS_Prosody.0404.Ally_TW.bin",
				"zh-TW/TTS_Voice.0404.Ally_TW.bin",
				"zh-TW/TTS_Prosody.0409.Ally_TW.bin",
				"zh-TW/TTS_Voice.0409.Ally_TW.bin"};

		String[] en_US = { "en-US/NLP.0409.bin","en-US/TN.0409.bin",
				"en-US/TTS_Prosody.0409.Anita_USA.bin",
				"en-US/TTS_Voice.0409.Anita_USA.bin" };
		try {
			File myStorageDirectory = new File(dstPath);
			myStorageDirectory.mkdirs();
			AssetsRepository.CopyFileFromList(getAssets(), dstPath, versionFileName);
			AssetsRepository.CopyFileFromList(getAssets(), dstPath, defaultFileName);
			myStorageDirectory = new File(dstPath + "zh-TW");
			myStorageDirectory.mkdirs();
			AssetsRepository.CopyFileFromList(getAssets(), dstPath, zh_TW);
			myStorageDirectory = new File(dstPath + "en-US");
			myStorageDirectory.mkdirs();
			AssetsRepository.CopyFileFromList(getAssets(), dstPath, en_US);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}		

	/**
	 * Does nothing while the USB service binding is absent, and a remote failure is only logged.
	 */
	public void doBeep() {
		if (com.teltario.aoausbconnect.MainActivity.mUsbService != null) {
			try {
				com.teltario.aoausbconnect.MainActivity.mUsbService.doBeep(1, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	} 
}
