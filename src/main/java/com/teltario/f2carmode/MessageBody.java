/*
 * Holds one message's text and timestamp, plus a read flag that starts false.
 */
package com.teltario.f2carmode;

public class MessageBody {
	public boolean isRead = false;

	MessageBody(String body, long time) {
		this.text = body;
		this.time = time;
	}

	String text;
	long time;
}
