/*
 * Tests screen mirroring from the head unit's request to the image packets, through UsbService,
 * the USB link and MainActivity, using the head-unit and screen-capture shadows. linkUp resets the
 * app's static state and holds the USB connect ack until MainActivity exists, then waits for the
 * remote-MAC request. grantCapture answers MainActivity's screen-capture request, and frame keeps
 * drawing until a packet of one id arrives. The tests cover JPEG and BMP frames, another car-dock
 * home, H.264 without an input surface, and the 5 s restart when no frame arrives.
 */
package com.teltario.aoausbconnect;

import static com.teltario.stubs.HeadUnit.ack;
import static com.teltario.stubs.HeadUnit.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.teltario.f2carmode.MyApplication;
import com.teltario.stubs.HeadUnit;
import com.teltario.stubs.ShadowHeadUnitUsbManager;
import com.teltario.stubs.ShadowScreenCapture;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Screen mirroring through UsbService, USBConnect and MainActivity, with the head-unit and screen-capture stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowHeadUnitUsbManager.class, ShadowScreenCapture.class,
		ShadowScreenCapture.Projection.class, ShadowScreenCapture.Reader.class})
public class MirrorTest {
	final Application app = RuntimeEnvironment.getApplication();
	final HeadUnit car = new HeadUnit();
	ServiceController<UsbService> service;
	MainActivity activity;
	ShadowActivity shadowActivity;

	@Before
	public void linkUp() {
		// These static fields keep their values between tests, so each test resets them.
		MyApplication.mbInit = false;
		MyApplication.addedPackages.clear();
		MyApplication.defaultNavigationPackage = null;
		// the ack waits for MainActivity: creating the service runs the looper, which could connect before MainActivity binds
		car.setAutoAckUsbConnect(false);
		Intent attached = car.attach();
		service = UsbServiceHost.create(app);
		activity = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
		shadowActivity = shadowOf(activity);
		// Sent only now that MainActivity exists, so the connect is handled with the activity
		// bound.
		car.ackUsbConnect();
		car.await(HeadUnit.cmd(CommandConst.CMD_ASK_REMOTE_BT_MAC), 5000);
	}

	@After
	public void unplug() {
		service.destroy();
	}

	/** The screen-capture request MainActivity made (null if none), answered with a grant. */
	Intent grantCapture() {
		Intent capture = null;
		// Drains every started activity so later checks see only new starts, and keeps the last
		// screen-capture request.
		for (Intent i; (i = shadowActivity.getNextStartedActivity()) != null; )
			if (((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
					.createScreenCaptureIntent().getComponent().equals(i.getComponent()))
				capture = i;
		// Delivers RESULT_OK to MainActivity, which then gets its capture permission.
		if (capture != null)
			shadowActivity.receiveResult(capture, Activity.RESULT_OK, new Intent());
		return capture;
	}

	// Builds the mirror-OK fields: type, width, height, then width and height again; info(1, 64,
	// 48) gives {1, 64, 48, 64, 48}.
	static Object[] info(int type, int w, int h) {
		return new Object[] {type, w, h, w, h};
	}

	/** Draws frames until the head unit gets one packet with this id. */
	HeadUnit.Packet frame(int id) {
		// Draws a red frame every 100 ms for up to 5 s until a packet arrives; await with 0 then
		// returns the packet already recorded.
		for (long end = System.currentTimeMillis() + 5000; car.packets(of(id)).isEmpty() && System.currentTimeMillis() < end; car.settle(100))
			ShadowScreenCapture.drawFrame(Color.RED);
		return car.await(of(id), 0);
	}

	@Test
	public void connectStartsJpegMirrorInCarModeAndFramesGoOutAfterStartSendImage() throws Exception {
		assertNotNull(grantCapture());
		DisplayMetrics m = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
		// The automatic start uses type 2 (JPEG) at the real display size.
		assertArrayEquals(info(2, m.widthPixels, m.heightPixels), car.await(ack(CommandConst.ACK_MIRROR_OK), 5000).fields);
		assertTrue(MainActivity.isInMirrorMode());
		// This app (TDefaultActivity) is the car-dock home: car mode is on.
		assertEquals(Configuration.UI_MODE_TYPE_CAR, ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType());

		ShadowScreenCapture.drawFrame(Color.BLUE);
		car.settle(300);
		// Frames are not sent before the head unit asks with startSendImage.
		assertTrue(car.packets(of(CommandConst.ID_JPEG)).isEmpty());

		car.startSendImage();
		HeadUnit.Packet jpeg = frame(CommandConst.ID_JPEG);
		assertEquals(Arrays.asList(m.widthPixels, m.heightPixels), Arrays.asList(jpeg.get(0), jpeg.get(1)));
		byte[] bytes = (byte[]) jpeg.get(2);
		Bitmap shown = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(m.widthPixels, shown.getWidth());
		assertEquals(m.heightPixels, shown.getHeight());
		int px = shown.getPixel(5, 5);
		// JPEG is lossy, so the pixel is only checked to be close to pure red.
		assertTrue(Integer.toHexString(px), Color.red(px) > 240 && Color.green(px) < 16 && Color.blue(px) < 16);

		// BMP (type 1) of a set size: RGB 565 pixels.
		MainActivity.mUsbService.stopMirror();
		car.clear();
		// Restarts the mirror as type 1 (BMP) at 64x48.
		assertTrue(MainActivity.mUsbService.startMirror(1, 160, 64, 48, 64, 48, Activity.RESULT_OK, new Intent()));
		assertArrayEquals(info(1, 64, 48), car.await(ack(CommandConst.ACK_MIRROR_OK), 5000).fields);
		HeadUnit.Packet bmp = frame(CommandConst.ID_BMP);
		assertEquals(Arrays.asList(64, 48), Arrays.asList(bmp.get(0), bmp.get(1)));
		byte[] pixels = (byte[]) bmp.get(2);
		// RGB 565 uses two bytes per pixel: 64 * 48 * 2 = 6144.
		assertEquals(64 * 48 * 2, pixels.length);
		// The first pixel is read low byte first; pure red in RGB 565 is 0xf800.
		assertEquals(0xf800, (pixels[1] & 0xff) << 8 | pixels[0] & 0xff);
	}

	@Test
	public void anotherCarDockHomeIsHandedToMainActivity() {
		Intent carDock = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "com.example.cardock";
		other.activityInfo.name = "com.example.cardock.Home";
		// Another app now answers the car-dock home intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(carDock, other);
		grantCapture();
		car.await(ack(CommandConst.ACK_MIRROR_OK), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		Intent details = shadowActivity.getNextStartedActivity();
		// The phone opens that app's details screen instead, and car mode stays off.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.cardock", details.getDataString());
		assertNotEquals(Configuration.UI_MODE_TYPE_CAR, ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType());
	}

	@Test
	public void h264RunsUntilTheEncoderWantsAnInputSurface() throws Exception {
		assertTrue(MainActivity.mUsbService.startMirror(3, 160, 64, 48, 64, 48, Activity.RESULT_OK, new Intent()));
		assertArrayEquals(info(3, 64, 48), car.await(ack(CommandConst.ACK_MIRROR_OK), 5000).fields);
		// Robolectric's MediaCodec.createInputSurface() gives null: the virtual display gets no surface.
		assertNull(ShadowScreenCapture.lastSurface());
		car.startSendImage();
		car.settle(500);
		assertTrue(car.packets(of(CommandConst.ID_H264)).isEmpty());
		// Counting stops first shows that stopMirror adds exactly one.
		int stops = ShadowScreenCapture.stops();
		MainActivity.mUsbService.stopMirror();
		assertEquals(stops + 1, ShadowScreenCapture.stops());
		assertFalse(MainActivity.isInMirrorMode());
	}

	@Test
	public void noFrameWithinFiveSecondsOfAMirrorModeRestartsMirroring() {
		grantCapture();
		car.await(ack(CommandConst.ACK_MIRROR_OK), 5000);
		car.clear();
		car.setMirrorMode(CommandConst.MIRROR_MODE_APPS);
		car.await(ack(CommandConst.ACK_MIRROR_OK), 5000);
		ShadowScreenCapture.drawFrame(Color.RED);
		// Waits until the service has marked that a mirror image arrived.
		for (long end = System.currentTimeMillis() + 5000; !service.get().mbGetMirrorImage && System.currentTimeMillis() < end; car.settle(10)) ;
		// With a frame already received, 5 s more bring no new capture request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(grantCapture());
		assertTrue(MainActivity.isInMirrorMode());

		car.clear();
		car.setMirrorMode(CommandConst.MIRROR_MODE_APPS_LAUNCH);
		car.await(ack(CommandConst.ACK_MIRROR_OK), 5000);
		// After the second mode change no frame is drawn: at 4900 ms mirroring still runs, and at
		// 5000 ms it stops and a new capture request is made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(MainActivity.isInMirrorMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(MainActivity.isInMirrorMode());
		assertNotNull(grantCapture());
	}
}
