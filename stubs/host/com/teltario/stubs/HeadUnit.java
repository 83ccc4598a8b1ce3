/*
 * Stand-in for the car's head unit, a device this machine lacks (it replaces the car end of the
 * USB accessory link). It presents the accessory with AoaConst's identity to UsbManager (through
 * ShadowHeadUnitUsbManager) and hands openAccessory the phone end of a local socket, so bytes go
 * both ways between USBConnect and this class. It speaks ConnectStream's packet format from the
 * car's side with ConnectStream's own builders and parser (HeadUnitStream), answers the phone's
 * usb-connect command with ack 81 unless told not to, and keeps every packet the phone sends,
 * decoded.
 */
package com.teltario.stubs;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.teltario.aoausbconnect.AoaConst;
import com.teltario.aoausbconnect.CommandConst;
import com.teltario.aoausbconnect.HeadUnitStream;
import com.teltario.aoausbconnect.MyTouchEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class HeadUnit {

	/** Largest packet payload the head unit reads (a full-HD BMP frame fits). */
	public static final int MAX_PAYLOAD = 16 << 20;

	/** One packet the phone sent, as ConnectStream's parser decoded it. */
	public static class Packet {
		/** CommandConst.ID_* of the packet. */
		public final int id;
		/** The packet's type word (command, ack, info, OBD, setting... type); 0 when it has none. */
		public final int code;
		/** The values the parser handed over, in its order (byte arrays are copies). */
		public final Object[] fields;

		Packet(int id, int code, Object[] fields) {
			this.id = id;
			this.code = code;
			this.fields = fields;
		}

		/** Field i. */
		public Object get(int i) {
			return fields[i];
		}

		public String toString() {
			StringBuilder s = new StringBuilder(Integer.toHexString(id)).append('/').append(code);
			for (Object f : fields)
				s.append(' ').append(f instanceof byte[] ? "byte[" + ((byte[]) f).length + "]" : Arrays.deepToString(new Object[] {f}));
			return s.toString();
		}
	}

	/** Packets with this id. */
	public static Predicate<Packet> of(final int id) {
		return new Predicate<Packet>() {
			public boolean test(Packet p) {
				return p.id == id;
			}
		};
	}

	/** Packets with this id and type word. */
	public static Predicate<Packet> of(final int id, final int code) {
		return new Predicate<Packet>() {
			public boolean test(Packet p) {
				return p.id == id && p.code == code;
			}
		};
	}

	/** Commands (CommandConst.ID_CMD) of this type, e.g. CommandConst.CMD_STATE_USB_CONNECT. */
	public static Predicate<Packet> cmd(int code) {
		return of(CommandConst.ID_CMD, code);
	}

	/** Acks (CommandConst.ID_ACK) of this type, e.g. CommandConst.ACK_MIRROR_MODE_OK. */
	public static Predicate<Packet> ack(int code) {
		return of(CommandConst.ID_ACK, code);
	}

	/** The accessory this head unit presents. */
	public final UsbAccessory accessory;

	/** Builds the packets sent; its parse side is unused. */
	private final HeadUnitStream out = newStream(8);
	private final List<Packet> packets = new ArrayList<Packet>();
	private final Object writeLock = new Object();
	private volatile boolean attached;
	private volatile boolean autoAckUsbConnect = true;
	private volatile SocketChannel car;
	/** Phone ends handed out, held so nothing but the app closes them. */
	private final List<SocketChannel> phoneEnds = new ArrayList<SocketChannel>();

	/** A head unit presenting AoaConst's accessory (model "F2Mirror carmax"). */
	public HeadUnit() {
		this(AoaConst.DEV_MODEL);
	}

	/** A head unit presenting AoaConst's identity with another model. */
	public HeadUnit(String model) {
		accessory = new UsbAccessory(AoaConst.DEV_MANUFACTURE, model, AoaConst.DEV_DESCRIPTION,
				AoaConst.DEV_VERSION, AoaConst.DEV_URI, AoaConst.DEV_SERIAL);
	}

	/**
	 * Plugs in: UsbManager.getAccessoryList lists this accessory from now on (needs
	 * ShadowHeadUnitUsbManager in @Config(shadows)). Returns the intent the system starts the
	 * accessory's activity with (ACTION_USB_ACCESSORY_ATTACHED with EXTRA_ACCESSORY).
	 */
	public Intent attach() {
		ShadowHeadUnitUsbManager.headUnit = this;
		attached = true;
		return new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
	}

	/**
	 * Unplugs as the system reports it: the accessory leaves the list, ACTION_USB_ACCESSORY_DETACHED
	 * is broadcast (and delivered when called on the main thread), then the car end closes.
	 */
	public void detach() {
		attached = false;
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
		idleMain();
		closeLink(false);
	}

	/** Breaks the link without a detach: the car end resets, so the phone's read fails. */
	public void breakLink() {
		closeLink(true);
	}

	/** Ends the link without a detach: the car end closes, so the phone reads the end of the stream. */
	public void endLink() {
		closeLink(false);
	}

	boolean isAttachedNow() {
		return attached;
	}

	/** Whether the phone has the accessory open (a link exists). */
	public boolean isLinked() {
		return car != null;
	}

	/** Answer the phone's usb-connect command with ack 81 by itself (the default), or withhold it. */
	public void setAutoAckUsbConnect(boolean on) {
		autoAckUsbConnect = on;
	}

	/** Called by ShadowHeadUnitUsbManager.openAccessory: a new link, its phone end. */
	synchronized ParcelFileDescriptor open() {
		if (!attached)
			return null;
		closeLink(false);
		try {
			ServerSocketChannel server = ServerSocketChannel.open();
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			SocketChannel phone = SocketChannel.open(server.getLocalAddress());
			final SocketChannel link = server.accept();
			server.close();
			phone.setOption(StandardSocketOptions.TCP_NODELAY, true);
			link.setOption(StandardSocketOptions.TCP_NODELAY, true);
			phoneEnds.add(phone);
			car = link;
			Thread reader = new Thread(null, new Runnable() {
				public void run() {
					read(link);
				}
			}, "head-unit", 16 << 20);
			reader.setDaemon(true);
			reader.start();
			Field fd = phone.getClass().getDeclaredField("fd");
			fd.setAccessible(true);
			return new ParcelFileDescriptor((FileDescriptor) fd.get(phone));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void read(SocketChannel link) {
		HeadUnitStream in = newStream(MAX_PAYLOAD);
		ByteBuffer buf = ByteBuffer.allocate(1 << 16);
		try {
			int n;
			while ((n = link.read(buf)) > 0) {
				in.parse_packet(buf.array(), n);
				buf.clear();
			}
		} catch (IOException e) {
			// link closed
		}
	}

	private HeadUnitStream newStream(int size) {
		return new HeadUnitStream(size) {
			protected void packet(int id, int code, Object... fields) {
				got(new Packet(id, code, fields));
			}
		};
	}

	private void got(Packet p) {
		synchronized (packets) {
			packets.add(p);
		}
		if (autoAckUsbConnect && p.id == CommandConst.ID_CMD && p.code == CommandConst.CMD_STATE_USB_CONNECT)
			ackUsbConnect();
	}

	private synchronized void closeLink(boolean reset) {
		SocketChannel link = car;
		car = null;
		if (link == null)
			return;
		try {
			if (reset)
				link.setOption(StandardSocketOptions.SO_LINGER, 0);
			link.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- received -------------------------------------------------------------------------

	/** Every packet kept so far, oldest first. */
	public List<Packet> packets() {
		synchronized (packets) {
			return new ArrayList<Packet>(packets);
		}
	}

	/** The packets kept so far that match. */
	public List<Packet> packets(Predicate<Packet> p) {
		List<Packet> l = new ArrayList<Packet>();
		for (Packet k : packets())
			if (p.test(k))
				l.add(k);
		return l;
	}

	/** Forgets the packets kept so far. */
	public void clear() {
		synchronized (packets) {
			packets.clear();
		}
	}

	/**
	 * Waits (real time, at most timeoutMs) until count kept packets match and returns them; on the
	 * main thread it keeps running the main looper's due tasks meanwhile (it does not move the
	 * clock: delayed messages need ShadowLooper.idleFor). Fails with the packets kept on timeout.
	 */
	public List<Packet> await(Predicate<Packet> p, int count, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idleMain();
			List<Packet> l = packets(p);
			if (l.size() >= count)
				return l;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("head unit: " + l.size() + " of " + count + " packets within " + timeoutMs + " ms; got " + packets());
			sleep(5);
		}
	}

	/** The first kept packet that matches, waiting as await(p, 1, timeoutMs) does. */
	public Packet await(Predicate<Packet> p, long timeoutMs) {
		return await(p, 1, timeoutMs).get(0);
	}

	/** Waits ms of real time, running the main looper's due tasks (for "nothing more came" checks). */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			idleMain();
			sleep(5);
		} while (System.currentTimeMillis() < end);
		idleMain();
	}

	private static void idleMain() {
		if (Looper.myLooper() == Looper.getMainLooper())
			Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- sent -----------------------------------------------------------------------------

	/** Writes one packet (or several back to back) to the phone. Needs a link. */
	public void send(byte[] bytes) {
		SocketChannel link = car;
		if (link == null)
			throw new IllegalStateException("head unit: the phone has not opened the accessory");
		try {
			synchronized (writeLock) {
				ByteBuffer b = ByteBuffer.wrap(bytes);
				while (b.hasRemaining())
					link.write(b);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** ConnectStream's builders (getSend*Byte), for packets without a method here. */
	public HeadUnitStream builder() {
		return out;
	}

	/** Ack 81 to the usb-connect command. */
	public void ackUsbConnect() {
		send(out.getSendAckUsbConnectByte());
	}

	/** Set-mirror-mode command (CommandConst.MIRROR_MODE_*). */
	public void setMirrorMode(int mode) {
		send(out.getSendCmdSetMirrorModeBytes(mode));
	}

	/** Get-app-tray command. */
	public void getAppTray() {
		send(out.getSendCmdGetAppTrayByte());
	}

	/** Start-app command for a package. */
	public void startApp(String packageName) {
		send(out.getSendCmdStartAppByte(packageName));
	}

	/** GPS data packet (lat, lng, alt). */
	public void gps(double lat, double lng, double alt) {
		send(out.getSendGPSDataByte(lat, lng, alt));
	}

	/** GPS data packet with speed, bearing and accuracy. */
	public void gps2(double lat, double lng, double alt, float speed, float bearing, float accuracy) {
		send(out.getSendGPSData2Byte(lat, lng, alt, speed, bearing, accuracy));
	}

	/** Ack 97 to the ask-remote-Bluetooth-MAC command, with the head unit's MAC ("" for none). */
	public void ackRemoteBtMac(String mac) {
		send(out.getSendAckAskRemoteBTMacByte(mac));
	}

	/** BT-connect command naming a device MAC. */
	public void btConnect(String mac) {
		send(out.getSendConnectBtByte(mac));
	}

	/** Touch packet with these touches (CommandConst.TS_ACTION_*). */
	public void touch(boolean multitouch, MyTouchEvent... events) {
		send(out.getSendCmdTouchByte(multitouch, Arrays.asList(events)));
	}

	/** Key packet. */
	public void key(int action, int keycode) {
		send(out.getSendCmdTKeyByte(action, keycode));
	}

	/** Touch-command packet (CommandConst.TCMD_*). */
	public void touchCommand(int cmd) {
		send(out.getSendTouchCommandByte(cmd));
	}

	/** MTouch-info command. */
	public void getMTouchInfo() {
		send(out.getSendCmdGetMTouchInfoByte());
	}

	/** Read-new-notification command. */
	public void readNotification() {
		send(out.getSendCmdPhoneReadNotificationByte());
	}

	/** Read-all-notifications command. */
	public void readAllNotifications() {
		send(out.getSendCmdPhoneReadAllNotificationsByte());
	}

	/** Check-keyboard command. */
	public void checkKeyboard() {
		send(out.getSendCmdPhoneCheckKeyboardByte());
	}

	/** Phone-back-main-page command. */
	public void phoneBackMainPage() {
		send(out.getSendCmdPhoneBackMainPageByte());
	}

	/** Start-send-image command. */
	public void startSendImage() {
		send(out.getSendCmdSendStartImageByte());
	}

	/** Stop-send-image command. */
	public void stopSendImage() {
		send(out.getSendCmdSendStopImageByte());
	}

	/** Google Analytics screen-name packet. */
	public void gaScreenName(String name) {
		send(out.getSendGoogleGAScreenNameByte(name));
	}

	/** Google Analytics event packet. */
	public void gaEvent(String category, String action) {
		send(out.getSendGoogleGAEventByte(category, action));
	}
}
