/*
 * Stand-in for the CReader text-to-speech engine's listener interface
 * (com.cyberon.utility.ICReaderListener), as CReaderPlayer reports to it.
 */
package com.cyberon.utility;

public interface ICReaderListener {
	/** 1: stopped; 3: every queued item has been played. */
	void onCReaderStatusChanged(int nStatus);

	/** The text of the item now being played. */
	void onCReaderPlayText(String strText);

	/** Synthesized data (0: text as UTF-16LE, 1: wave, 2: done); the stand-in never sends any. */
	void onCReaderSynthesizeData(byte[] btData, int nDataType);
}
