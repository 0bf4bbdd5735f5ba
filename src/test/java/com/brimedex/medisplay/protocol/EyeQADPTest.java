/*
 * Unit tests of the protocol layer built from hand-written frames: EyeQADP parsing a channel frame
 * and checking its check byte, byte stuffing and destuffing, MEUTPPacket building and reading
 * escaped frames, MEUTPData as a byte queue, Checksum on an ack frame, and the configuration-file
 * read in ProtocolSettings ending when no reply comes. Each expected byte sequence is written out
 * in the test, so a change in framing shows up as a mismatch in a specific array.
 */
package com.brimedex.medisplay.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeQADPTest {

	/** Channel frame: speed 50 (channel 0) and volume 3 (channel 12); 0x50 checks C0 AD 00 01 ... */
	private static byte[] frame(int check) {
		int[] f = {0x7E, 0xC0, 0xAD, 0x00, 0x01, 0, 0, 50, 0, 12, 3, 0, 0, check, 0x7E};
		byte[] b = new byte[f.length];
		// The cast keeps the low 8 bits, e.g. 0xC0 becomes the signed byte −64.
		for (int i = 0; i < f.length; i++) b[i] = (byte) f[i];
		return b;
	}

	@Test
	public void frameWithRightCheckByteIsParsedIntoOutput() {
		EyeQADP parser = new EyeQADP();
		byte[] f = frame(0x50);
		assertTrue(parser.parse(f, f.length));
		// A frame that passes the check fills the parser's output with speed 50 and volume 3.
		assertEquals(50f, parser.getProtocolOutput().speed, 0f);
		assertEquals(3, parser.getProtocolOutput().volume);
	}

	@Test
	public void frameWithWrongCheckByteIsRejected() {
		EyeQADP parser = new EyeQADP();
		byte[] f = frame(0x51);
		assertFalse(parser.parse(f, f.length));
		// A rejected frame leaves the output at its default speed of 0.
		assertEquals(0f, parser.getProtocolOutput().speed, 0f);
	}

	@Test
	public void checksumMatchesTheAckFrameTheAppSends() {
		assertEquals(0xF2, Checksum.FCS_Calc(new int[] {0x7E, 0x60, 0xAD, 0x00, 0xF2, 0x7E}, 1, 4));
	}

	@Test
	public void stuffingEscapesEachInnerFlagOrEscapeByteAndDestuffingUndoesIt() {
		EyeQADP parser = new EyeQADP();
		int[] msg = {0x7E, 0x01, 0x7D, 0x02, 0x7E, 0x7E};
		// Each inner 0x7D becomes 7D 5D and each inner 0x7E becomes 7D 5E; the first and last 0x7E
		// stay as flags.
		int[] stuffed = {0x7E, 0x01, 0x7D, 0x5D, 0x02, 0x7D, 0x5E, 0x7E};
		assertArrayEquals(stuffed, parser.bitStuff(msg));
		assertArrayEquals(msg, parser.bitDestuff(stuffed));
	}

	@Test
	public void packetsEscapeTheirCheckByteAndUnescapeWhatTheyRead() {
		MEUTPPacket out = new MEUTPPacket();
		out.init(false, MEUTPPacket.PROTOCOL_OPTIONS.DATA, 0x40);
		out.addData(0x81); // c0 + 40 + 81 leaves a check byte of 7e
		out.closeFrame();
		// The 0x7E check byte is itself escaped as 7D 5E before the closing flag.
		assertArrayEquals(new int[] {0x7E, 0xC0, 0x40, 0x81, 0x7D, 0x5E, 0x7E}, out.getPacketData());

		MEUTPPacket in = new MEUTPPacket();
		// Bytes added one at a time are unescaped on the way in: 7D 5E reads as 7E and 7D 5D as
		// 7D.
		for (int b : new int[] {0x7E, 0x41, 0x7D, 0x5E, 0x7D, 0x5D, 0x42, 0x7E}) in.addData(b);
		assertArrayEquals(new int[] {0x7E, 0x41, 0x7E, 0x7D, 0x42, 0x7E}, in.getPacketData());

		MEUTPData data = new MEUTPData();
		data.add((byte) 0xC8); // a signed byte, widened
		data.add(0x05);
		assertEquals(0xC8, data.read());
		assertEquals(0x05, data.read());
		// An empty queue reads as −1.
		assertEquals(-1, data.read());
	}

	/** The unit's configuration file: the request is written, the unit then stays silent. */
	@Test(timeout = 60000)
	public void aSilentUnitEndsTheConfigurationReadAfterItsTimeout() throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Nothing is ever written to the pipe and it is never closed, so only the read's own
		// timeout can end the call; the test timeout stops a hang.
		PipedInputStream silent = new PipedInputStream(new PipedOutputStream());
		assertEquals(-1, ProtocolSettings.readFileFromBrimedexSystem(0, request, silent, false, null));
		// The request written before the wait begins with the 0x7E flag.
		assertEquals(0x7E, request.toByteArray()[0] & 0xFF);
	}
}
