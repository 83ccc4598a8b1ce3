package com.teltario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.teltario.aoausbconnect.CommandConst;
import com.teltario.aoausbconnect.HeadUnitStream;
import com.teltario.aoausbconnect.UsbServiceHost;
import com.teltario.stubs.HeadUnit;
import com.teltario.stubs.ShadowHeadUnitUsbManager;
import com.teltario.stubs.TouchServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, in Robolectric: the manifest's application (created by
 * Robolectric), then the launcher activity the package manager names for this package. Writes the
 * screen it shows to target/screens/main-menu.png. Run: mvn -B test -Dtest=AppStart
 * -Dsurefire.failIfNoSpecifiedTests=false. With -Dcar=true: startCar, target/screens/car-link.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHeadUnitUsbManager.class)
public class AppStart {
	static int shown;

	@Test
	public void start() throws Exception {
		boolean car = Boolean.getBoolean("car");
		Activity activity = car ? startCar() : startLauncher();
		File png = screenshot(activity, car ? "car-link.png" : "main-menu.png");
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/** The launcher activity of this package, started and idle. */
	static Activity startLauncher() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
	}

	/** The activity the package manager names for the intent, started with it and idle. */
	static Activity start(Intent intent) throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The car plugged in; waits (bounded) for the link, printing each packet both ways. */
	static Activity startCar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TouchServer touch = new TouchServer(TouchServer.SCREEN_JSON);
		final HeadUnitStream sent = new HeadUnitStream(1 << 16) {
			protected void packet(int id, int code, Object... fields) {
				print("car -> phone", id, code, fields);
			}
		};
		HeadUnit car = new HeadUnit() {
			public void send(byte[] bytes) {
				printReceived(this);
				sent.parse_packet(bytes, bytes.length);
				super.send(bytes);
			}
		};
		car.setAutoAckUsbConnect(false); // acked once the activity is bound
		Intent attached = car.attach();
		UsbServiceHost.create(app);
		Activity activity = start(attached);
		car.await(HeadUnit.cmd(CommandConst.CMD_STATE_USB_CONNECT), 5000);
		car.ackUsbConnect();
		car.await(HeadUnit.cmd(CommandConst.CMD_START_GPS), 5000);
		car.await(HeadUnit.cmd(CommandConst.CMD_ASK_REMOTE_BT_MAC), 5000);
		car.settle(500);
		printReceived(car);
		touch.close();
		return activity;
	}

	/** Prints the packets the head unit got since the last call. */
	static void printReceived(HeadUnit car) {
		for (List<HeadUnit.Packet> got = car.packets(); shown < got.size(); shown++)
			print("phone -> car", got.get(shown).id, got.get(shown).code, got.get(shown).fields);
	}

	/** A packet, id and type by CommandConst name (ID_CMD: CMD_..., ID_ACK: ACK_...). */
	static void print(String way, int id, int code, Object... fields) {
		String ids = name("ID_", id), line = way + "  " + ids + " " + name(ids.substring(3, 6), code);
		for (Object f : fields)
			line += " " + f;
		System.out.println(line);
	}

	static String name(String prefix, int value) {
		try {
			for (Field f : CommandConst.class.getFields())
				if (f.getName().startsWith(prefix) && f.getType() == int.class && f.getInt(null) == value)
					return f.getName();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return Integer.toHexString(value);
	}

	static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("user.dir") + "/target/screens");
		dir.mkdirs();
		File png = new File(dir, name);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}
}
