/*
 * Checks that a press shorter than one tic still counts in that tic.
 */
package com.lanvino.games.wiimote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WiiMoteTest {
	@Test
	public void hitShorterThanATickCountsInThatTickOnly() {
		WiiMote wiiMote = new WiiMote();
		// E5 = ~0x40 puts button 15 down and the next report releases it; ticTac still reports 1,
		// then 0 on the following tic.
		wiiMote.leeReporte(new byte[]{(byte) 0xA1, 0x32, 0, 0, 0, 0, 0, 0, -1, (byte) ~0x40, 0, 0}, 0, 12);
		wiiMote.leeReporte(new byte[]{(byte) 0xA1, 0x32, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0}, 0, 12);
		wiiMote.ticTac();
		assertEquals(1, wiiMote.getButton(15));
		wiiMote.ticTac();
		assertEquals(0, wiiMote.getButton(15));
	}
}
