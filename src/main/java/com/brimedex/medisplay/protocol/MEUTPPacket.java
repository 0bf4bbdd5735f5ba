package com.brimedex.medisplay.protocol;

import java.io.Serializable;

/**
 * This class will create and parse a bulk UTP/1 packet.
 */
public class MEUTPPacket implements Serializable  {

    /**
     * Maximum length of the packet
     */
    private static final int MAX_PACKET_SIZE = 64;
    private static final long serialVersionUID = 1L;

    public final int OPEN_CLOSE_TAG = 0x7e; // {OPEN, CLOSE}
    public final int STUFFED_FLAG = 0x7d;

    // Protocol options
    public enum PROTOCOL_OPTIONS {
        LINK_CONTROL,
        DATA,
        DATAGRAM,
        ACK
    }

    // Internal variables
    protected int[] _packetData;
    protected int _actualPacketSize;
    protected boolean _isIncomingMsg;
    protected boolean _isClosedFrame;
    protected boolean _isEscaped; // an incoming 0x7d was read: the next byte is xored with 0x20

    /**
     * Constructor
     */
    public MEUTPPacket() {
        // Every frame, stuffing included, must fit in 64 entries. addData() and closeFrame() do
        // not check the size, so a longer frame makes the array store throw.
        _packetData = new int[MAX_PACKET_SIZE];

        _actualPacketSize = 0;

        _isIncomingMsg = true;

        _isClosedFrame = false;
    }

    /**
     * Constructor
     *
     * @param isSlave   If this is the slave of not (Not Used)
     * @param protocol_opt protocol options (Not Used)
     * @param AppID Application ID (Not Used)
     */
    public MEUTPPacket(boolean isSlave, PROTOCOL_OPTIONS protocol_opt,
        int AppID) {
        _packetData = new int[MAX_PACKET_SIZE];

        _actualPacketSize = 0;

        _isIncomingMsg = true;

        _isClosedFrame = false;
    }

    /**
     * Init of a new packet (add the 7e & app id)
     *
     * @param isSlave   If this is the slave of not (Not Used)
     * @param protocol_opt protocol options (Not Used)
     * @param AppID Application ID
     */

    public void init(boolean isSlave, PROTOCOL_OPTIONS protocol_opt,
        int AppID) {
        // Switches to outgoing mode, so later addData() calls escape 0x7e and 0x7d. clear()
        // switches back.
        _isIncomingMsg = false;

        int long1ACKoptions = 0xC0;

        // We always need a message start...
        _packetData[_actualPacketSize] = OPEN_CLOSE_TAG;
        ++_actualPacketSize;

        addData(long1ACKoptions);

        addData(AppID);
    }


    /**
     * Clears all data
     */
    public void clear() {
        // The array is not wiped; init() and addData() overwrite from index 0.
        _isClosedFrame = false;

        _isIncomingMsg = true;

        _actualPacketSize = 0;

        _isEscaped = false;
    }


    /**
     * Terminates a frame and appends a checksum
     */
    public void closeFrame() {
        int crc = 0;

        // Sums every entry after the opening tag as stored, stuffing included, then keeps the low
        // byte of the complement. For example c0 plus 05 gives c5, checksum 3a. The checksum is
        // escaped like the data, so a checksum of 7e does not end the frame.
        for (int i = 1; i < _actualPacketSize; ++i) {
            crc = crc + _packetData[i];
        }

        crc = ~crc & 0xff;

        addData(crc);

        // We always need a message closure
        _packetData[_actualPacketSize] = OPEN_CLOSE_TAG;
        ++_actualPacketSize;
    }

    /**
     * Adds a byte, applying byte stuffing where needed
     *
     * @param data the input data
     */
    public void addData(int data) {
        // Now, we have to go through the packet stuffing business
        if (OPEN_CLOSE_TAG == data && _isIncomingMsg) {
            // Incoming mode keeps 0x7e as is. A 0x7e after the first entry marks the frame closed.
            _packetData[_actualPacketSize] = data;
            if (_actualPacketSize > 0) {
                _isClosedFrame = true;
            }
            ++_actualPacketSize;
        } else if (OPEN_CLOSE_TAG == data || (STUFFED_FLAG == data
                    && (!_isIncomingMsg))) {
            // Outgoing escape: 0x7e becomes 7d 5e and 0x7d becomes 7d 5d.
            _packetData[_actualPacketSize] = STUFFED_FLAG;
            ++_actualPacketSize;
            _packetData[_actualPacketSize] = (data ^ 0x20);
            ++_actualPacketSize;
        } else if (_isIncomingMsg && _isEscaped) {
            // Incoming 7d 5e becomes 7e: the flag is dropped and the byte unescaped.
            _packetData[_actualPacketSize] = (data ^ 0x20);
            ++_actualPacketSize;
            _isEscaped = false;
        } else if (_isIncomingMsg && STUFFED_FLAG == data) {
            _isEscaped = true;
        } else {
            _packetData[_actualPacketSize] = data;
            ++_actualPacketSize;
        }
    }

    /**
     * Gets the actual data
     *
     * @return  the data.
     */
    public int[] getPacketData() {
        int[] data = new int[_actualPacketSize];

        for (int i = 0; i < _actualPacketSize; ++i) {
            data[i] = _packetData[i];
        }

        return data;
    }
}
