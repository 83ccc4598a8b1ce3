/*
 * Stand-in for the touch-input server, the separate program on the phone that UsbService reaches
 * through MyMTSocketStream at 127.0.0.1:23857 and that injects the head unit's touches and keys.
 * It listens on that address, takes one connection at a time (the next after the last closes) and
 * speaks ConnectStream's packet format (8-byte header: id, payload length; big-endian words): it
 * answers the get-touch-screen-info command (0x501) with an ack of type 65 (ACK_TOUCHSCREEN_INPUTEVENT)
 * holding its JSON ("version", "ABS": event/min/max, "KEY": event), and keeps every packet it
 * receives, decoded into the payload's 4-byte words (touch: multitouch flag, count, then id, x, y,
 * action per touch; key: action, keycode; touch command: the command). No input is injected.
 */
package com.teltario.stubs;

import android.os.Looper;

import com.teltario.aoausbconnect.CommandConst;

import org.robolectric.Shadows;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchServer {
	public static final int PORT = 23857;
	/** A touch screen with 10 slots, x 0..1079, y 0..1919, and home and back keys. */
	public static final String SCREEN_JSON = "{\"version\":1.0,\"ABS\":["
			+ "{\"event\":47,\"min\":0,\"max\":9},{\"event\":53,\"min\":0,\"max\":1079},{\"event\":54,\"min\":0,\"max\":1919}],"
			+ "\"KEY\":[{\"event\":102},{\"event\":158}]}";

	/** One received packet: its id (CommandConst.ID_*) and its payload as 4-byte words. */
	public static class Packet {
		public final int id;
		public final int[] words;

		Packet(int id, int[] words) {
			this.id = id;
			this.words = words;
		}

		@Override
		public String toString() {
			return Integer.toHexString(id) + Arrays.toString(words);
		}
	}

	private final String mJson;
	private final ServerSocket mServer;
	private final List<Packet> mPackets = new ArrayList<Packet>();
	private volatile Socket mPeer;
	private final Thread mThread;

	/** Starts listening on 127.0.0.1:PORT; json is what the get-touch-screen-info ack carries. */
	public TouchServer(String json) throws IOException {
		mJson = json;
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		mThread = new Thread("touch-server") {
			public void run() {
				serve();
			}
		};
		mThread.start();
	}

	private void serve() {
		while (!mServer.isClosed()) {
			try {
				mPeer = mServer.accept();
				DataInputStream in = new DataInputStream(mPeer.getInputStream());
				OutputStream out = mPeer.getOutputStream();
				while (true) {
					int id = in.readInt();
					int[] words = new int[in.readInt() / 4];
					for (int i = 0; i < words.length; i++)
						words[i] = in.readInt();
					synchronized (mPackets) {
						mPackets.add(new Packet(id, words));
						mPackets.notifyAll();
					}
					if (id == CommandConst.ID_CMD && words.length > 0 && words[0] == CommandConst.CMD_GET_TOUCHSCREEN_INPUTEVENT)
						out.write(ack());
				}
			} catch (IOException e) {
				// the phone closed the connection, or close() closed the server
			}
		}
	}

	private byte[] ack() {
		byte[] json = mJson.getBytes();
		byte[] packet = new byte[12 + json.length];
		System.arraycopy(CommandConst.intToByteArray(CommandConst.ID_ACK), 0, packet, 0, 4);
		System.arraycopy(CommandConst.intToByteArray(4 + json.length), 0, packet, 4, 4);
		System.arraycopy(CommandConst.intToByteArray(CommandConst.ACK_TOUCHSCREEN_INPUTEVENT), 0, packet, 8, 4);
		System.arraycopy(json, 0, packet, 12, json.length);
		return packet;
	}

	/**
	 * The first packet received with this id (CommandConst.ID_*), waiting up to millis of real time;
	 * on the main thread it keeps running the main looper's due tasks meanwhile. Fails on timeout.
	 */
	public Packet await(int id, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			if (Looper.myLooper() == Looper.getMainLooper())
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			synchronized (mPackets) {
				for (Packet packet : mPackets)
					if (packet.id == id)
						return packet;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("touch server: no packet " + Integer.toHexString(id) + " within " + millis + " ms; got " + mPackets);
				mPackets.wait(5);
			}
		}
	}

	/** Stops listening and drops the connection. */
	public void close() throws IOException, InterruptedException {
		mServer.close();
		Socket peer = mPeer;
		if (peer != null)
			peer.close();
		mThread.join(5000);
	}
}
