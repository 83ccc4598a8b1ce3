/*
 * Stand-in for the CReader text-to-speech engine's player (com.cyberon.utility.CReaderPlayer).
 * No speech is made. play() works through the queued text items on its own thread: for each item
 * it reports the text through onCReaderPlayText and then takes ITEM_MILLIS "speaking" it, during
 * which pause, resume and stop act; after the last item it reports status 3 (played). stop()
 * ends the playback with status 1 (stopped) instead. played lists every text reported, for tests.
 */
package com.cyberon.utility;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CReaderPlayer {
	/** Time each item takes, in real milliseconds. */
	static final long ITEM_MILLIS = 50;

	/** Every text reported through onCReaderPlayText, by any player, in order (for tests). */
	public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	private final List<String> mItems = new ArrayList<String>();
	/** The playback in progress, or null. */
	private Playback mPlayback;
	private boolean mPaused;

	/** Returns 0 (success). */
	public int init(Context context, short nType, String strLibPath, String strDataDirPath, String strLangCode) {
		return 0;
	}

	public void setSpeed(int nSpeed) {
	}

	public void setVolume(int nVolume) {
	}

	public void setPitch(int nPitch) {
	}

	public synchronized void clearItems() {
		mItems.clear();
	}

	public synchronized void addTTSAudioItem(String strText) {
		mItems.add(strText);
	}

	/** Plays the items queued now; a playback still in progress is stopped first. Returns 0. */
	public synchronized int play(ICReaderListener listener) {
		stop();
		mPlayback = new Playback(new ArrayList<String>(mItems), listener);
		mPlayback.start();
		return 0;
	}

	public synchronized void pause() {
		if (mPlayback != null) {
			mPaused = true;
		}
	}

	public synchronized void resume() {
		mPaused = false;
		notifyAll();
	}

	public synchronized void stop() {
		if (mPlayback != null) {
			mPlayback.stopped = true;
			mPlayback = null;
			mPaused = false;
			notifyAll();
		}
	}

	public synchronized void release() {
		stop();
		mItems.clear();
	}

	public synchronized boolean IsPlaying() {
		return mPlayback != null && !mPaused;
	}

	public synchronized boolean IsPaused() {
		return mPlayback != null && mPaused;
	}

	/** Waits out one item; false when the playback is stopped meanwhile. */
	private synchronized boolean speak(Playback playback) {
		long left = ITEM_MILLIS;
		try {
			while (!playback.stopped && (left > 0 || mPaused)) {
				if (mPaused) {
					wait();
				} else {
					long start = System.currentTimeMillis();
					wait(left);
					left -= System.currentTimeMillis() - start;
				}
			}
		} catch (InterruptedException e) {
			playback.stopped = true;
		}
		return !playback.stopped;
	}

	private class Playback extends Thread {
		final List<String> texts;
		final ICReaderListener listener;
		/** Guarded by the player. */
		boolean stopped;

		Playback(List<String> texts, ICReaderListener listener) {
			super("CReaderPlayer");
			this.texts = texts;
			this.listener = listener;
		}

		@Override
		public void run() {
			for (String text : texts) {
				synchronized (CReaderPlayer.this) {
					if (stopped) {
						break;
					}
				}
				played.add(text);
				listener.onCReaderPlayText(text);
				if (!speak(this)) {
					break;
				}
			}
			int status;
			synchronized (CReaderPlayer.this) {
				status = stopped ? 1 : 3;
				if (mPlayback == this) {
					mPlayback = null;
					mPaused = false;
				}
			}
			listener.onCReaderStatusChanged(status);
		}
	}
}
