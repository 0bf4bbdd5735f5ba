/*
 * Parses framed messages from the device and builds requests to it. processMessage checks the 0x7e
 * tags, destuffs the frame, verifies its checksum and picks a handler by the fourth byte; the
 * handlers fill a ProtocolOutput or ProtocolSettings. Requests are built in the two reusable
 * packet objects made by init and appended to sendQueue, so init must run before any request
 * method. Three flags record whether settings, firmware version and serial number have arrived,
 * and init and requestSettings skip requests already answered.
 */
package com.brimedex.medisplay.protocol;

import android.util.Log;

public class EyeQADP extends ProtocolParser {

	private static final boolean OTP_ENABLED = true;
	/**
	 * Smallest frame accepted, both before and after destuffing, so the type byte at 3 and the
	 * checksum at length-2 stay in bounds.
	 */
	private static final int MIN_MSG_SIZE = 6;
	private static final int MSG_MAGIC = 0x00;
	private static final int MSG_START = 0x7e;
	/**
	 * Number of characters kept after "sn=" in a serial-number reply.
	 */
	private static final int SerialNumLength = 6;
	/**
	 * Offsets into a destuffed info reply: function code, status (only 0 is processed), and the
	 * channel id; the entry after the channel id is read as a factor.
	 */
	private static final int MESP_FUNCTION_POS = 5;
	private static final int MESP_STATUS_POS = 7;
	private static final int MESP_CHANNEL_ID_POS = 8;	
	private static final int MSG_END = 0x7e;	
	/**
	 * requestAllChannels asks for ids 0 to 13, the same range channel2output maps.
	 */
	private static final int NUM_CHANNELS = 14;
	private static final int MSG_TYPE_CHANNEL = 1;
	
	/**
	 * Cleared at the start of each request; getPacketData copies the bytes, so frames already
	 * queued are not changed by later reuse.
	 */
	private MESPPacket mespPacket;

	private MEUTPPacket meutpPacket;

	/**
	 * Set only when a settings reply parses for every channel.
	 */
	private boolean isSettingsGot = false;

	/**
	 * Set only when handleInAboutMsg copies at least one character.
	 */
	private boolean isFirmwareGot = false;
	
	private boolean isSNGot = false;
	
	/**
	 * The flags are not reset here, so a second call asks only for what is still missing.
	 */
	@Override
	protected void init() {
		mespPacket = new MESPPacket();

		meutpPacket = new MEUTPPacket();
		
		if (!isSettingsGot)
			requestAllSettings();
		
		if (!isFirmwareGot)
			requestBrainVersion();

		if(!isSNGot)
			requestSN();
		
	}
	
	protected int messageIdentifier() {
		return MSG_START;
	}

	protected int[] answer(int[] msg, ProtocolInput in)
	{
		return null;
	}

	/**
	 * Returned rather than queued. With channels 2 and 5 changed, the payload after the header is
	 * 2, 2, f2, v2, 5, f5, v5, where f is the factor and v the factored value.
	 */
	protected int[] sendSettingsMessage(ProtocolSettings settings)
	{
		mespPacket.clear();
		
		mespPacket.init(false, MEUTPPacket.PROTOCOL_OPTIONS.DATA, MESPPacket.MESP_ANDROID_APPID, MESPPacket.MESP_FUNC_WRITE_CURRENT_VALUE);

		// Number of changed settings
		mespPacket.addData(settings.getChangedCount());
		
		// For each setting
		for (int i = 0; i < ProtocolSettings.CHANNELS_COUNT; i++) {
		    if (settings.isChanged(i)) {
			mespPacket.addData(i);
			mespPacket.addData(settings.getFactor(i));
			// And add the data
			mespPacket.addData(settings.getFactored(i));
		    }
		}
		
		mespPacket.closeFrame();
		
		return mespPacket.getPacketData();
	}

	protected boolean processMessage(int[] msg, ProtocolOutput out, ProtocolSettings settings)
	{
		int msgtype;
		boolean handled = true;

		// Returning false lets another parser try the same bytes.
		if (msg.length < MIN_MSG_SIZE ||  msg[0] != MSG_START || msg[msg.length-1] != MSG_END )
		{
			// We are not the protocol we are looking for... continue checking if somebody else can handle it
			return false;
		}
		
		int[] destuffed_msg = bitDestuff(msg);

		// Destuffing can shorten the frame, so the length is checked again.
		if (destuffed_msg.length < MIN_MSG_SIZE)
		{
			return false;
		}

		// get message checksum
		int expectedChecksum = destuffed_msg[destuffed_msg.length-2];
		// calculate the checksum of the destuffed message
		int actualChecksum = Checksum.FCS_Calc(destuffed_msg, 1, destuffed_msg.length-2);
		// check if the message is correct
		if (actualChecksum != expectedChecksum)
		{
			return false;
		}

		// Types other than 0x00, MESP_MAGIC and 0x80 fall through and are still reported as
		// handled.
		msgtype = destuffed_msg[3];
		
		// Log the raw destuffed message
		String str = new String();
		for (int i = 0;i < destuffed_msg.length;i++){
			str = str+(char)destuffed_msg[i];
		}
		Log.v("SerialNum", str);
		
		switch (msgtype) {
		case MSG_MAGIC:
			/* Intel LV message */
			handleInChannel(destuffed_msg, out);
			break;
		// Byte 6 equal to 0x81 marks a serial-number reply. Other info replies are parsed only up
		// to 85 entries; longer ones, and frames with byte 4 equal to 0xab, are skipped but still
		// count as handled.
		case MESPPacket.MESP_MAGIC:
			/*  Intel info messages */
			if (destuffed_msg[4] != 0xab) {
			    if (destuffed_msg.length > 6 && destuffed_msg[6] == 0x81) {
				handleInSNMsg(destuffed_msg, out);
			    } else if (destuffed_msg.length <= 85) {
				handled = handleInMespMsg(destuffed_msg, settings);
			    }
			} 
			break;

		case 0x80:
			// About message
			handleInAboutMsg(destuffed_msg, out);
			break;
		}

		return handled;
	}
	
	/**
	 * Builds text from the low byte of each entry. The text after the first "sn=", up to any later
	 * "sn=", must hold six characters, and its first six become serialNumber; "sn=AB1234xy" gives
	 * "AB1234".
	 */
	private void handleInSNMsg(int []in, ProtocolOutput out){
		int i=0;
		while (i<in.length && in[i]!=29)
			i++;
		byte[] array = new byte[in.length]; 
		
		for(int j=0;j<in.length;j++){
			array[j] = (byte)(in[j]&0xff);
		}
		String s = new String(array);
		Log.i("VF_OUTPUT", "SN:\n" +s);
		
		String [] sm = s.split("sn=");
		if (sm.length > 1 && sm[1].length() >= SerialNumLength) {
			serialNumber = sm[1].substring(0,SerialNumLength);
			isSNGot=true;
		}
	}
	

	/**************************************************************
	 * 
	 * 
	 * Output messages
	 * 
	 * 
	 **************************************************************/

	private void sendAck() {

	}

	/**
	 * Plain framing without the MESP header: app id 0xad, then a 0 and channel ids 0 to 13.
	 * handleInMespMsg calls it right after a settings reply.
	 */
	private void requestAllChannels() {
		meutpPacket.clear();

		meutpPacket.init(false, MEUTPPacket.PROTOCOL_OPTIONS.DATA,
				0xad);

		meutpPacket.addData(0);

		for (int i = 0; i < NUM_CHANNELS; i++) {
			meutpPacket.addData(i);
		}

		meutpPacket.closeFrame();

		sendQueue.add(meutpPacket.getPacketData());
	}

	// Requests the software version
	public void requestBrainVersion() {
		Log.d("REQUEST", "requestBrainVersion()");
		mespPacket.clear();

		// Gives the frame 7e c0 05 5e 05 02 00 d5 7e: c0 + 05 + 5e + 05 + 02 + 00 sums to 12a, and
		// the low byte of its complement is d5.
		mespPacket.init(false, MEUTPPacket.PROTOCOL_OPTIONS.DATA,
				MESPPacket.MESP_FUNC_GET_ABOUT, 2);
		mespPacket.closeFrame();

		sendQueue.add(mespPacket.getPacketData());
			
	}

	// Raw prebuilt request for the file "OTP/SN.txt"
	public synchronized void requestSN() {
		Log.d("REQUEST", "requestSN()");
		mespPacket.clear();
		mespPacket.addData(MSG_START);//SOF
		mespPacket.addData(0x40);
		mespPacket.addData(0x3);
		mespPacket.addData(0x5e);
	    mespPacket.addData(0x3);
	    mespPacket.addData(0x2);
	    mespPacket.addData(0x1);
		mespPacket.addData('O');
		mespPacket.addData('T');
		mespPacket.addData('P');
		mespPacket.addData('/');
		mespPacket.addData('S');
		mespPacket.addData('N');
		mespPacket.addData('.');
		mespPacket.addData('t');
		mespPacket.addData('x');
		mespPacket.addData('t');
		mespPacket.addData(0);
		mespPacket.addData(0x7);
		mespPacket.addData(MSG_END);//EOF
		sendQueue.add(mespPacket.getPacketData());
	}
		
	
	/**
	 * Payload is a single 0; getAllSettings parses the reply.
	 */
	private synchronized void requestAllSettings() {
		Log.d("REQUEST", "RequestAllSettings()");
		mespPacket.clear();

		mespPacket.init(false, MEUTPPacket.PROTOCOL_OPTIONS.DATA, MESPPacket.MESP_ANDROID_APPID, MESPPacket.MESP_FUNC_GET_ALL_SETTINGS);

		mespPacket.addData(0);
		mespPacket.closeFrame();

		sendQueue.add(mespPacket.getPacketData());
	}
	
	/**
	 * forceRequestSettings sends the same request without this check.
	 */
	public void requestSettings()
	{
		if (!isSettingsGot)
			requestAllSettings();
	}

	//Force immideate request for settings from VISFIR
		public void forceRequestSettings (){
		Log.d("REQUEST", "Force request settings");
	 	requestAllSettings();
	}
	//Force request for FIRMWARE
		public void forceRequestBrainVersion(){
		Log.d("REQUEST", "Force requestfor requestBrainVersion()");
		requestBrainVersion();
	}
	//Force request for SerialNumber
		public void forceRequestSerialNumber(){
		Log.d("REQUEST", "Force request for requestSN()");
		requestSN();
	}
	/**************************************************************
	 * 
	 * 
	 * Incoming messages
	 * 
	 * 
	 **************************************************************/


	private void handleInAboutMsg(int[] in, ProtocolOutput out) {

		// Reads characters until the text ends with "AWS2", then checks one entry and appends the
		// next, until the checked entry is a newline. For " 1.2\n" after the marker this gives
		// "1.2\n": the entry right after the marker is skipped and the newline is kept. With no
		// marker, the first loop consumes the frame and brainVersion becomes empty.
		String brainVer = "";

		int i = 0;

		String str = "";

		// iterate until the begining of the version
		while (!(str.endsWith("AWS2")) && i < in.length) {
			str += (char) in[i];
			i++;
		}

		// iterate until end of the version + build time
		while (i + 1 < in.length && (char) in[i] != '\n') {
			i++;
			brainVer += (char) in[i];
			isFirmwareGot=true;
		}
		brainVersion = brainVer;
	}

	/**
	 * Reads groups of four (channel, data, two extra values) from index 5 and stops before the
	 * last two entries. A 15-entry frame gives groups at 5 and 9, since one at 13 would need
	 * entries up to 16.
	 */
	private void handleInChannel(int[] in, ProtocolOutput out) {
		
		if (in[4] == MSG_TYPE_CHANNEL) {
			for (int i = 5; i + 3 < in.length-2; i += 4) {
				int channel = in[i];
				int data = in[i + 1];
				int supp1 = in[i+2];
				int supp2 = in[i+3];

				channel2output(channel, data, supp1, supp2, out);
			}
		}

	}

	/**
	 * A nonzero status makes the reply unhandled, while a zero status with an unlisted function
	 * still counts as handled.
	 */
	private boolean handleInMespMsg(int[]msg, 
					ProtocolSettings settings) {
		boolean handled = true;
		if (msg.length <= MESP_CHANNEL_ID_POS + 1) {
		    return false;
		}
		int channelId = msg[MESP_CHANNEL_ID_POS];
		if (msg[MESP_STATUS_POS] == 0) {
		    int factor = msg[MESP_CHANNEL_ID_POS+1];
		    switch(msg[MESP_FUNCTION_POS]) {
		    case MESPPacket.MESP_FUNC_GET_CURRENT_VALUE:
			getCurrentValue(msg,channelId, settings);
			break;
		    case MESPPacket.MESP_FUNC_GET_TICKS:
			getTicksResponse(msg, channelId, factor, settings);
			break;
		    case MESPPacket.MESP_FUNC_GET_ALL_SETTINGS:
			getAllSettings(msg, settings);
			requestAllChannels();
			break;
		    case MESPPacket.MESP_FUNC_WRITE_CURRENT_VALUE:
			writeCurrentValue(msg, channelId, factor);
			break;
		    }
		} else {
		    handled = false;
		}
		
		return handled;
	}

	/**
	 * Record layout: channel id, factor, current value, tick count, then the ticks, each divided
	 * by the factor in float. At 8, the entries 3, 10, 25, 2, 50, 70 store ticks 5.0 and 7.0 for
	 * channel 3 and return 14. The result is -1 if the record runs past the frame.
	 */
	private int getSingleSetting(int index, int []msg, ProtocolSettings settings) {
	    if (index < 0 || index + 4 > msg.length) {
		return -1;
	    }
	    int channelId  = msg[index]; index++;
	    int valueFactor= msg[index]; index++;
	    int currentValue= msg[index]; index++;
	    int validTicks= msg[index]; index++;
	    if (validTicks < 0 || validTicks > msg.length - index) {
		return -1;
	    }
	    float ticks[] = new float[validTicks];
	    int i=0;
	    for(; i<validTicks; i++, index++) {
		ticks[i] = ((float) msg[index])/valueFactor;
	    }
	    settings.setTicks(channelId, ticks);
	    settings.setFromSystem(channelId, currentValue, valueFactor);

	    return index;
	}

	/**
	 * Records read before a failing one stay applied, but the flag is not set.
	 */
	private void getAllSettings(int[]msg, ProtocolSettings setting) {
	    Log.d("SETTINGS", "Got all settings");
	    int index = MESP_CHANNEL_ID_POS;
	    for (int i=0;i<ProtocolSettings.CHANNELS_COUNT;i++) {
		index = getSingleSetting(index, msg, setting);
		if (index < 0) {
		    return;
		}
	    }
	    isSettingsGot=true;
	}

	/**
	 * The value sits two past the channel id and is stored with factor 1.
	 */
	private void getCurrentValue(int[] msg, int channelId, ProtocolSettings settings) {
	    int index = MESP_CHANNEL_ID_POS + 2;
	    if (index >= msg.length) {
		return;
	    }
	    int currentValue = msg[index];
	    
	    settings.setFromSystem(channelId, currentValue, 1);
	}

	/**
	 * The count sits two past the channel id; the reply is dropped if the count is negative or
	 * larger than the entries left after it.
	 */
	private void getTicksResponse(int [] msg, int channelId, int factor, ProtocolSettings settings) {
	    int index = MESP_CHANNEL_ID_POS + 2;
	    if (index >= msg.length || msg[index] < 0 || msg[index] > msg.length - index - 1) {
		return;
	    }
	    
	    float []ticks = new float[msg[index]];
	    index++;
	    
	    for (int i=0; i<ticks.length; i++) {
		ticks[i] = ((float)msg[index+i])/factor;
	    }
	    settings.setTicks(channelId, ticks);
	}
	
	private void writeCurrentValue(int[] msg, int channelId, int factor) {
	}

	@Override
	protected int[] poolAck() {
		return null;
	}

	/**
	 * Returns false for unknown channels and for values channels 0 and 10 refuse.
	 */
	private boolean channel2output(int channel, int data, int supp, int supp2, ProtocolOutput out) {
		boolean result = false;

		switch (channel) {
		case 0: // Speed
			if (data != 0x0) {
				System.out.println("Uknown speed value: " + data);
			} else {
				result = true;
				out.speed = supp;
			}
			break;

		case 1:
			out.fla = data;
			result = true;
			break;

		case 2:
			out.ldw = data;
			result = true;
			break;
		case 3:
			out.hw = data;
			result = true;
			break;
		case 4://Car FCW
			out.fcw = data;
			result = true;
			break;
		case 5://Ped FCW
			out.ped_fcw = data;
			result = true;
			break;
		case 6://Ped DZ
			out.ped_dz = data;
			result =  true;
			break;
		case 7: // SLI primary, the value comes in the same message
			// When settings entry 4 is 0, the fields are zeroed but sli_primary_value keeps its
			// last value. Otherwise supp becomes the value only for data 2 or 3.
			if (settings.get(4) == 0){
				out.sli_primary_mode = 0;
				out.sli_primary = 0;
			}else{
				out.sli_primary = data;
				out.sli_primary_mode = supp2;
				/* 
				 * If the sign is speed-limit, insert the value of the sign to 
				 * sli_primary_value in ProtocolOutput
				 */
				if(data == 2 || data == 3){
					out.sli_primary_value = supp;
				}
			}
			result = true;
			break;
		case 8: // SLI secondary
			// Same as channel 7, but supp is taken as the value for data 1 or 2.
			if (settings.get(4) == 0){
				out.sli_secondry_mode = 0;
				out.sli_secondry = 0;
				
			} else {
				out.sli_secondry = data;
				out.sli_secondry_mode = supp2;
				if(data == 1 || data == 2){
					out.sli_secondry_value = supp;
				}
			}
			result = true;
			break;
		case 9: // SLI supplementary
			// The mode here comes from supp, not supp2.
			if (settings.get(4) == 0) {
				out.sli_supp_mode = 0;
				out.sli_supp = 0;
			}
			else {
				out.sli_supp = data;
				out.sli_supp_mode = supp;
			}
			result = true;
			break;

		case 10: // Headway measurement

			out.hw_measurement = data;


			// hw_measurement is already updated, so a zero supp2 leaves only headway unchanged.
			// Otherwise 30 and 10 give 3.0.
			if (supp2!=0) {
				out.headway = (float) supp / (float) supp2;

				result = true;
			} else {
				System.out.println("Uknown HW factor: " + supp2);
			}
			break;
		case 11:
			out.visibility= data;
			result = true;
			break;
		case 12:
			out.volume= data;
			result = true;
			break;
		case 13://VF error
			// Data 0 becomes -1, so a stored 0 only means no channel 13 group has arrived.
			if (data == 0) {
				out.error = -1; // No error from VF
			} else {
				out.error = data; // Error from VF
			}
			result = true;
			break;
		default:
			System.out.println("Uknown channel: " + channel);

		}
		

		return result;
	}
	
}
