package com.brimedex.medisplay.protocol;

/**
 * Frame check sequence of the unit's protocol.
 */
public class Checksum {

	/**
	 * Calculates the check byte of a de-stuffed frame: the one's complement of the sum of
	 * msg[start] up to msg[end-1], low 8 bits.
	 * @param msg the de-stuffed frame
	 * @param start first index to sum
	 * @param end index after the last one to sum
	 * @return the check byte
	 */
	public static int FCS_Calc(int[] msg, int start, int end) {
		int fcs = 0;
		for (int i = start; i < end; i++) {
			fcs += msg[i];
		}
		return ~fcs & 0xFF;
	}
}
