package com.brimedex.medisplay.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeQADPTest {

	/** Channel frame: speed 50 (channel 0) and volume 3 (channel 12); 0x50 checks C0 AD 00 01 ... */
	private static byte[] frame(int check) {
		int[] f = {0x7E, 0xC0, 0xAD, 0x00, 0x01, 0, 0, 50, 0, 12, 3, 0, 0, check, 0x7E};
		byte[] b = new byte[f.length];
		for (int i = 0; i < f.length; i++) b[i] = (byte) f[i];
		return b;
	}

	@Test
	public void frameWithRightCheckByteIsParsedIntoOutput() {
		EyeQADP parser = new EyeQADP();
		byte[] f = frame(0x50);
		assertTrue(parser.parse(f, f.length));
		assertEquals(50f, parser.getProtocolOutput().speed, 0f);
		assertEquals(3, parser.getProtocolOutput().volume);
	}

	@Test
	public void frameWithWrongCheckByteIsRejected() {
		EyeQADP parser = new EyeQADP();
		byte[] f = frame(0x51);
		assertFalse(parser.parse(f, f.length));
		assertEquals(0f, parser.getProtocolOutput().speed, 0f);
	}

	@Test
	public void checksumMatchesTheAckFrameTheAppSends() {
		assertEquals(0xF2, Checksum.FCS_Calc(new int[] {0x7E, 0x60, 0xAD, 0x00, 0xF2, 0x7E}, 1, 4));
	}
}
