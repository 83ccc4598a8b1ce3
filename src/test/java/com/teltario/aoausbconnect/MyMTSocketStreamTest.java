/*
 * Checks MyMTSocketStream against a loopback ServerSocket playing the touch server. It covers the
 * connect callback, the 12-byte touch-screen-info command the stream writes, acks arriving as
 * SockGetAck calls, and a reconnect after the server end closes. Callbacks become strings on a
 * blocking queue and are compared in arrival order. After stop the test expects one disconnect and
 * nothing more.
 */
package com.teltario.aoausbconnect;

import static org.junit.Assert.*;


import java.io.*;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch-input link: MyMTSocketStream against a local server standing in for the touch server. */
@RunWith(RobolectricTestRunner.class)
public class MyMTSocketStreamTest {

	final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

	String next() throws InterruptedException {
		String v = got.poll(5, TimeUnit.SECONDS);
		// A timeout yields this text instead of null, so a failing assertEquals prints that
		// nothing came.
		return v == null ? "nothing within 5 s" : v;
	}

	@Test
	public void connectsPassesAcksAndReconnectsAfterThePeerCloses() throws Exception {
		// Port 0 takes any free loopback port. The 5 s accept timeout makes a stream that never
		// connects fail the test instead of hanging it.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		MyMTSocketStream stream = new MyMTSocketStream("127.0.0.1", server.getLocalPort(), 50, 512);
		stream.setCallback(new MyMTSocketStream.ISocketCallback() {
			public void SockConnectOk() { got.add("connect"); }
			public void SockDisconnect() { got.add("disconnect"); }
			// deepToString prints the byte array's contents, so the expected and actual acks
			// compare by value.
			public void SockGetAck(int status, byte[] data, int len) { got.add(Arrays.deepToString(new Object[] {status, data, len})); }
		});
		byte[] json = "{\"version\":1.0,\"ABS\":[]}".getBytes();
		// One ack frame is ID_ACK, then a length counting the ack-code int plus the payload, then
		// the ack code, then the JSON. The 24-byte JSON gives a length field of 28.
		byte[] events = USBConnectTest.cat(CommandConst.intToByteArray(CommandConst.ID_ACK),
				CommandConst.intToByteArray(4 + json.length),
				CommandConst.intToByteArray(CommandConst.ACK_TOUCHSCREEN_INPUTEVENT), json);
		// The callback is expected to get the ack code, the bare JSON and its length, with the
		// header stripped.
		String eventsAck = Arrays.deepToString(new Object[] {CommandConst.ACK_TOUCHSCREEN_INPUTEVENT, json, json.length});
		stream.start();
		try {
			Socket peer = server.accept();
			assertEquals("connect", next());

			assertTrue(stream.sendCmdGetTouchScreenInfo());
			byte[] sent = new byte[12];
			peer.setSoTimeout(5000);
			new DataInputStream(peer.getInputStream()).readFully(sent);
			assertArrayEquals(stream.getSendCmdGetTouchScreenInfoByte(), sent);

			OutputStream out = peer.getOutputStream();
			// Both frames go out in one write, so the stream must split them. The usb-connect ack
			// has no payload and arrives as null data with length 0.
			out.write(USBConnectTest.cat(events, stream.getSendAckUsbConnectByte()));
			assertEquals(eventsAck, next());
			assertEquals(Arrays.deepToString(new Object[] {CommandConst.ACK_STATE_USB_CONNECT, null, 0}), next());

			// Closing the server end must give a disconnect, then a fresh connection accepted on
			// the same server socket.
			peer.close();
			assertEquals("disconnect", next());
			Socket again = server.accept();
			assertEquals("connect", next());
			again.getOutputStream().write(events);
			assertEquals(eventsAck, next());
			stream.stop();
			assertEquals("disconnect", next());
			// After stop no reconnect happens: nothing more may arrive within 500 ms.
			assertNull(got.poll(500, TimeUnit.MILLISECONDS));
			again.close();
		} finally {
			stream.stop();
			server.close();
		}
	}
}
