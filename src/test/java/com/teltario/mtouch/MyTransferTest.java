package com.teltario.mtouch;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MyTransferTest {

	/**
	 * Source 0..100 x 0..200 onto destination 1000..1400 x 500..700: each turned axis scales by 2.
	 * 90 maps (x, y) to (y, H - x), as Android turns touches (source top-left to destination
	 * bottom-left); 270 the other way. getSrcToDesX/Y agree with getSrcToDes at every rotation (at 90
	 * and 270 X gives the destination y and Y the destination x).
	 */
	@Test
	public void mapsPointsAtEachRotation() {
		MyTransfer t = new MyTransfer();
		t.setSrcRect(0, 100, 0, 200);
		t.setDesRect(1000, 1400, 500, 700);
		// rotation; (0,0) to x, y; (25,50) to x, y
		int[][] rows = {
				{MyTransfer.ROTATION_0, 1000, 500, 1100, 550},
				{MyTransfer.ROTATION_90, 1000, 700, 1100, 650},
				{MyTransfer.ROTATION_180, 1400, 700, 1300, 650},
				{MyTransfer.ROTATION_270, 1400, 500, 1300, 550}};
		for (int[] w : rows) {
			t.setRotation(w[0]);
			MyTransfer.MyPos c = t.getSrcToDes(0, 0);
			MyTransfer.MyPos p = t.getSrcToDes(25, 50);
			assertArrayEquals("rotation " + w[0], new int[] {w[1], w[2], w[3], w[4]}, new int[] {c.x, c.y, p.x, p.y});
			boolean turned = w[0] == MyTransfer.ROTATION_90 || w[0] == MyTransfer.ROTATION_270;
			assertArrayEquals("rotation " + w[0], turned ? new int[] {c.y, c.x, p.y, p.x} : new int[] {c.x, c.y, p.x, p.y},
					new int[] {t.getSrcToDesX(0), t.getSrcToDesY(0), t.getSrcToDesX(25), t.getSrcToDesY(50)});
		}
	}
}
