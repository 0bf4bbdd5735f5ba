package com.brimedex.medisplay.protocol;

/**
 * Adds the MESP magic, function and status bytes to a UTP frame.
 */
public class MESPPacket extends MEUTPPacket {

    public static final int MESP_MAGIC = 0x5e;
    public static final int MESP_ANDROID_APPID = 64;
    public static final int MESP_FUNC_GET_CURRENT_VALUE = 0x1;
    public static final int MESP_FUNC_GET_TICKS = 0x2;
    public static final int MESP_FUNC_WRITE_CURRENT_VALUE = 0x3;
    public static final int MESP_FUNC_GET_ALL_SETTINGS = 0x4;
    public static final int MESP_FUNC_GET_ABOUT = 0x5;

    private static final long serialVersionUID = 1L;


    /**
     * Init MESP packet (add the 5e & app id)
     * @param isSlave passed on to the UTP packet init
     * @param protocol_opt protocol options
     * @param AppID Application ID
     * @param functionID function ID
     */

    public void init(boolean isSlave, PROTOCOL_OPTIONS protocol_opt, int AppID, int functionID)
    {
	// The header becomes 7e c0 AppID 5e AppID functionID 00, seven entries. The magic is stored
	// directly and AppID appears twice.
	super.init(isSlave, protocol_opt, AppID);

	_packetData[_actualPacketSize] = MESP_MAGIC;
	_actualPacketSize++;

	addData(AppID);

	addData(functionID);

	// Status.
	addData(0x00);
    }
}
