package com.teltario.mtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyTransferTest {

	/**
	 * Source 0..100 x 0..200 onto destination 1000..1400 x 500..700: each turned axis scales by 2.
	 * 90 turns clockwise (source top-left to destination top-right), 270 counter-clockwise.
	 */
	@Test
	public void mapsPointsAtEachRotation() {
		MyTransfer t = new MyTransfer();
		t.setSrcRect(0, 100, 0, 200);
		t.setDesRect(1000, 1400, 500, 700);
		// rotation; (0,0) to x, y; (25,50) to x, y
		int[][] rows = {
				{MyTransfer.ROTATION_0, 1000, 500, 1100, 550},
				{MyTransfer.ROTATION_90, 1400, 500, 1300, 550},
				{MyTransfer.ROTATION_180, 1400, 700, 1300, 650},
				{MyTransfer.ROTATION_270, 1000, 700, 1100, 650}};
		for (int[] w : rows) {
			t.setRotation(w[0]);
			MyTransfer.MyPos c = t.getSrcToDes(0, 0);
			MyTransfer.MyPos p = t.getSrcToDes(25, 50);
			assertArrayEquals("rotation " + w[0], new int[] {w[1], w[2], w[3], w[4]}, new int[] {c.x, c.y, p.x, p.y});
			if (w[0] == MyTransfer.ROTATION_0 || w[0] == MyTransfer.ROTATION_180) {
				assertEquals(w[3], t.getSrcToDesX(25));
				assertEquals(w[4], t.getSrcToDesY(50));
			}
		}
	}
}
