package com.brimedex.medisplay.protocol;

import java.io.InputStream;

/**
 * Read cursor over up to 16384 byte values. add() returns false on a value above 0xff or a full
 * buffer; a negative value is taken as a signed byte and stored as 0 to 0xff.
 */
public class MEUTPData extends InputStream {

	private static final int TAG_MESP_MAGIC = 0x5e;
	private static final int MAX_DATA_SIZE = 8192*2;

	private int[] message;
	private int size;
	private int readPtr;
	private int markPtr;
	
	public MEUTPData() {
		clear();
	}

	/**
	 * Works only on an empty buffer. Otherwise it returns false and adds nothing.
	 */
	public boolean initMESP(int serviceID, int funcID, int callID) {
		boolean result = false;
		
		if (size > 0) {
			result = false;
		} else {
			add(TAG_MESP_MAGIC);
			add(serviceID);
			add(funcID);
			add(callID);
			result = true;
		}
		
		
		
		return result;
	}

	// Returns the number of byte placed in the message
	public int getSize() {
		return size;
	}

	// Returns the buffer to the message - note that the length of the message might be larger than
	// The sized message!
	public int[] get() {
		return message;
	}

	public int[] getSized() {
		int[] msg = new int[getSize()];

		for (int i = 0; i < getSize(); i++) {
			msg[i] = message[i];
		}

		return msg;
	}

	public byte[] getBytes() {
		byte[] msg = new byte[getSize()];

		for (int i = 0; i < getSize(); i++) {
			msg[i] = (byte)(message[i] & 0xff);
		}

		return msg;
	}

	// Clears the pointers to the data.
	public void clear() {
		// A new array each time, so arrays handed out earlier by get() keep their contents.
		message = new int[MAX_DATA_SIZE];
		size = 0;
		readPtr = 0;
		markPtr = 0;
	}

	public boolean isMESP() {
		return (size > 0) && (message[0] == TAG_MESP_MAGIC);
	}

	public int getServiceID() {
		int result = -1;

		if (isMESP() && size >= 2) {
			result = message[1];
		}

		return result;
	}

	public int getFunctionID() {
		int result = -1;

		if (isMESP() && size >= 3) {
			result = message[2];
		}

		return result;
	}

	/**
	 * Low six bits of byte 3. For example 0x85 gives call id 5, and isReply() is true.
	 */
	public int getCallID() {
		int result = -1;

		if (isMESP() && size >= 4) {
			// Bit 8 is a message status bit - can be either call or reply
			result = message[3] & 0x3f;
		}

		return result;
	}
	
	public boolean isRequest() {
		boolean result = false;
		
		if (isMESP() && size >= 4) {
			// Bit 8 is either 0 for call or 1 for replies
			result = ((message[3] & 0x80) == 0);
		}
		
		return result;
	}
	
	public boolean isReply() {
		boolean result = false;
		
		if (isMESP() && size >= 4) {
			// Bit 8 is either 0 for call or 1 for replies
			result = ((message[3] & 0x80) != 0);
		}
		
		return result;
	}
	
	public int tell() {
		return readPtr;
	}
	
	public boolean seek(int to) {
		boolean result = false;
		
		if (to >= size) {
			result = false;
		} else {
			readPtr = to;
			result = true;
		}
		
		return result;
	}
	
	public int read() {
		return (readPtr == size? -1 : message[readPtr++]);
	}
	
	public void mark(int readlimit) {
		markPtr = readPtr;
	}
	public void reset() {
		readPtr = markPtr;
	}
	public int available() {
		return size - readPtr;
	}
	public boolean markSupported() {
		return true;
	}
	/**
	 * Past the end it clamps to the end and returns the count actually skipped.
	 */
	public long skip(long n) {
		if (readPtr + n > size) {
			n = size - readPtr;
			readPtr = size;
		} else {
			readPtr += n;
		}
		
		return n;
	}
	
	public int skipMESPHeader() {
	    int result = 0;
	    
	    // Works only at position 0. It moves past up to four header entries and returns the new
	    // position, 4 for a full header; otherwise it returns 0.
	    if (isMESP() && (readPtr == 0)) {
		skip(1);
		skip(1);
		skip(1);
		skip(1);
		result = readPtr;
	    } 
	    
	    return result;
	}
	// Adding data (marshaling of data)
	public boolean add(int b) {
		boolean result = false;
		
		if (b <= 0xff && size != MAX_DATA_SIZE) {
				message[size++] = b & 0xff;
				result = true;
		}	

		return result;
	}
	
	public boolean add(long b) {
		return add((int) b);
	}
		
}
