package com.brimedex.medisplay.protocol;

import android.util.Log;

import java.util.LinkedList;

public abstract class ProtocolParser {	
	
	private byte ackMessage[] = {(byte)0x7E,(byte)0x60,(byte)0xAD,(byte)0x00,(byte)0xF2,(byte)0x7E};
	private boolean inMsg=false;
	private int[] currentMsg;
	protected LinkedList<int[]> sendQueue;
	protected ProtocolSettings settings;
	private ProtocolOutput out;
	private ProtocolInput in;
	String brainVersion;
	String serialNumber;
	private Object lock = new Object();

	public synchronized Object getLockObj() {
		return lock;
	}
	
	public byte[] nextSend() {
		byte bmsg[];
		if (sendQueue.isEmpty()) {
			bmsg = null;
		}
		else{
			int imsg[] = sendQueue.poll();
			bmsg = new byte[imsg.length];
			for(int i=0;i<imsg.length;i++)
				bmsg[i] = int2byte(imsg[i]);
		}
		return bmsg;
	}
	
	public ProtocolParser() {
		brainVersion = new String();
		serialNumber = new String();
		sendQueue = new LinkedList<int[]>();
		clear();
	}
	
	public void clear() {
		out = new ProtocolOutput();
		in = new ProtocolInput();
		settings = new ProtocolSettings();
		
		init();
	}
	
	/**
	 * @return the ProtocolSettings instance holding the current setting values and their ticks
	 */
	public ProtocolSettings getProtocolSettings() {
		return settings;
	}
	
	/**
	 * @return brainVersion: the firmware version of the black box, or "Not Available"
	 */
	public String getBrainVersion() {
		try {
			if (brainVersion.equals(""))
				return "Not Available";
			else
				return brainVersion; 
		} catch (NullPointerException e) {
			System.err.println("firmware version is null");
			return "Not Available";
		}
	}
	
	/**
	 * @return the serial number of the black box, or "Not Available"
	 */
	public String getSN() {
		try {
			if (serialNumber.equals(""))
				return "Not Available";
			else
				return serialNumber; 
		} catch (NullPointerException e) {
			System.err.println("serial number is null");
			return "Not Available";
		}
	}
	
	public synchronized ProtocolOutput getProtocolOutput() {
		return out;
	}
	
	/**
	 * @return The ProtocolInput instance
	 */
	public synchronized ProtocolInput getProtocolInput() {
		return in;
	}
	
	/**
	 * Sorts through the contents of the buffer to extract messages delimited by the
	 * message identifier. Every completed message is handed to parseMessage.
	 * @param buffer
	 * @param size
	 * @return true if any message was processed successfully
	 */
	public boolean parse (byte buffer[], int size){
		boolean res = false;
		byte oldBuffer[] = buffer; 
		do{
			int tmpLength = oldBuffer.length;
			oldBuffer = processBuffer(oldBuffer, size);
			if (oldBuffer != null) {
				if (tmpLength > oldBuffer.length) {
					size = size - (tmpLength - oldBuffer.length);
				}
			}
			if (currentMsg != null && (inMsg != true)) {
				if (parseMessage(currentMsg)|| res){
					res=true;
				}
					else
						res=false;
				currentMsg = null;
			}
		} while(oldBuffer != null);
		return res;
	}
	
	public byte[] getAnswer() {
		return ackMessage;
	}
	
	public byte[] getPool() {
		return getPoolAck();
	}
	
	/**
	 * Creates a settings message from the current settings, adds it to the send queue
	 * and clears the changed flags.
	 */
	public void sendSettings() {
		int msg[] = sendSettingsMessage(settings);
		sendQueue.add(msg);
		settings.clearChanged();
		Log.d("SETTINGS", "settings message added to send queue");
	}		
	
	protected abstract void init();

	protected abstract boolean processMessage(int m[], ProtocolOutput out, ProtocolSettings settings);
	
	protected abstract int[] answer(int m[], ProtocolInput in);
	
//	MESSAGE CREATING
	protected abstract int[] sendSettingsMessage(ProtocolSettings settings);
	
//	MESSAGE IDENTIFIER
	protected abstract int messageIdentifier();
	
//	MESSAGE CREATING
	protected abstract int[] poolAck();
	
	private byte[] getPoolAck() {
		int imsg[] = poolAck();
		if (imsg != null) {
			byte bmsg[] = new byte[imsg.length];
			for(int i=0;i<imsg.length;i++)
				bmsg[i] = int2byte(imsg[i]);
			
			return bmsg;
		} else {
			return null;
		}
	}
	
	private boolean parseMessage(int m[]) {
		synchronized (lock) {
			return processMessage(m, out, settings);
		}
	}
	
	private byte[] processBuffer(byte buff[], int size) {
		int i;
		int value;
		byte newBuff[]=null;
		int firstOC=-1;
		int secondOC=-1;
		
		for (i=0;i<size;i++) {
			value = byte2int(buff[i]);
			if (value == messageIdentifier()) {
				if (firstOC == -1) {
					firstOC = i;
				} else  {
					if (secondOC == -1) {
						secondOC = i;
						break;
					}
				}
			}
		}

		
		if (inMsg) {
			if (firstOC == -1) {
				appendToMessage(buff, size, -1, -1);
			} else {
				appendToMessage(buff, size, -1, firstOC+1);
				inMsg=false;
				newBuff = sliceBuffer(buff, firstOC+1, size);
			}	
		} else {
			if (firstOC != -1) {
				if ((firstOC != -1) && (secondOC == -1)) {
					appendToMessage(buff, size, firstOC, -1);
					inMsg=true;
				} else {
					if ( secondOC - firstOC <= 2 ) {
						appendToMessage(buff, size, firstOC, secondOC);
						newBuff = sliceBuffer(buff, secondOC, size);
					}
					else {
						appendToMessage(buff, size, firstOC, secondOC+1);
						newBuff = sliceBuffer(buff, secondOC+1, size);
					}
				}	
			}
		}
		
		return newBuff;
	}
	
/**
 * Used to assemble the message based on the begin and end positions obtained from processBuffer	
 * @param buff
 * @param buffSize
 * @param firstIndex
 * @param lastIndex
 */
	private void appendToMessage(byte buff[], int buffSize, int firstIndex, int lastIndex) {
		int i;
		int offset=0;
		if(firstIndex == -1) firstIndex = 0;
		if(lastIndex == -1) lastIndex = buffSize;
        
		if (currentMsg!=null) {
			int[] curr = currentMsg;
			offset=curr.length;
			currentMsg = new int[curr.length+(lastIndex-firstIndex)];
			for(i=0;i<curr.length;i++) {
				currentMsg[i] = curr[i];
			}
		} else {
			currentMsg = new int[lastIndex-firstIndex];
		}
		
		for(i=firstIndex;i<lastIndex;i++) {
			if ((i < buff.length) && ((offset+i) < currentMsg.length)) {
				currentMsg[(i-firstIndex)+offset]=byte2int(buff[i]);
			}
			else {
				Log.e("Buffer overflow","NULL pointer exception in buffer");
				Log.e("Buffer overflow","size of current message:" + Integer.toString(currentMsg.length));
				Log.e("Buffer overflow","place in Current message:" + Integer.toString(offset+i));
				Log.e("Buffer overflow","size of buffer:" + Integer.toString(buff.length));
				Log.e("Buffer overflow","place in Buffer:" + Integer.toString(i));
				currentMsg[(i-firstIndex)+offset]=byte2int(buff[i]);
			}
		}
		
	}
	
	private byte[] sliceBuffer(byte buff[], int from, int buffSize) {
		byte newBuff[];
		if (from==buffSize) {
			newBuff=null;
		} else {
		newBuff = new byte[buff.length-from];
		for(int i=from;i<buff.length;i++) {
			newBuff[i-from]=buff[i];
		}
		}
		return newBuff;
	}

/**
 * Simply converts a byte to an integer by bitwise-ANDing it with 0xFF
 * @param b
 * @return
 */
	protected int byte2int(byte b) {
		return b&(0xFF);
	}
/**
 * Converts integer to byte by bitwise ANDing it with 0xFF and then simple type-casting to
 * remove the 3 most significant bytes
 * @param i
 * @return
 */
	private byte int2byte(int i) {
		return (byte)(i&(0xFF));
	}
	
/**
 * Detects bytes which are equal to the Escape Character 0x7D and removes it and it's
 * following byte XORing that following byte with 0x20. The newly created byte that is 
 * not prefixed by the Escape Character is added to the buffer
 * @param m
 * @return
 */
	protected int[] bitDestuff(int[] m) {
		int i,offset;
		int[] newBuff;
		int newSize=m.length;
		for(i=0;i<m.length;i++) {
			if(m[i]==0x7D)
				newSize--;
		}
		if (newSize != m.length) {
			offset=0;
			newBuff = new int[newSize];
			for(i=0;i<m.length;i++) {
				if(m[i]==0x7D) {
					newBuff[i-offset]=m[i+1]^0x20;
					offset++;
					i++;
				} else {
					newBuff[i-offset]=m[i];
				}
			}
			return newBuff;
		}
		return m;
	}

/**
 * For inner bytes equal to 0x7E or 0x7D, writes the Escape Character 0x7D followed by
 * that byte XORed with 0x20. The first and last bytes are copied unchanged.
 * @param m
 * @return
 */
	protected int[] bitStuff(int[] m) {
		int i,offset;
		int[] newBuff;
		int newSize=0;
		for(i=0;i<m.length;i++) {
			newSize++;
			if(((m[i]==0x7E) || (m[i]==0x7D)) && ((i > 0) && (i < m.length-1)))
				newSize++;
		}
		if (newSize != m.length) {
			offset=0;
			newBuff = new int[newSize];
			for(i=0;i<m.length;i++) {
				if( ((m[i]==0x7E) || (m[i]==0x7D)) && (i > 0) && (i< m.length-1)) {
					newBuff[i+offset+1]=(m[i]^0x20);
					newBuff[i+offset]=0x7D;
					offset++;
				} else {
					newBuff[i+offset]=m[i];
				}
			}
			return newBuff;
		}
		return m;	
	}
	
	public void clearQueue(){
		sendQueue.clear();
	}
	

}
