/*
 * Models one OBP message and converts it to and from the byte layout shown in the class comment.
 * Requests are built by setting fields and calling toByteStream, which always yields 64 bytes plus
 * any payload. Replies are decoded by parseHeaderFromByteStream, which reads the fixed 44-byte
 * header only, or by parseByteStream, which also splits off payload and checksum and verifies the
 * footer. Data rides either in the 16-byte immediate area or in a separate payload, and
 * setImmediateData and setPayload clear each other so that only one of them is active. setPayload
 * keeps bytesRemaining at the payload length plus 20, for the 16-byte checksum and the 4-byte
 * footer.
 */
package taldedor;

import com.oceanoptics.ooiutils.routines.ByteRoutines;

/**
 * The header structure is as follows:<br>
 * <table cellSpacing=0 cellPadding=0 border=0>
 *  <TR><TH>Bytes </TH> <TH>0 </TH> <TH>1 </TH> <TH>2 </TH> <TH>3 </TH></TR>
 *  <TR><TD></TD> <TD>00 </TD> <TD>01 </TD> <TD>02 </TD> <TD>03 </TD></TR>
 *  <TR><TD>0 </TD> <TD colspan="2" align="center">Header </TD> <TD colspan="2" align = "center" > Protocol Version </TD> </TR>
 *  <TR><TD>4 </TD> <TD colspan="2" align="center">Flags </TD> <TD colspan="2" align = "center">Error Number </TD> </TR>
 *  <TR><TD>8 </TD> <TD colspan="4" align="center">Message Type </TD> </TR>
 *  <TR><TD>12 </TD> <TD colspan="4" align="center">Regarding </TD> </TR>
 *  <TR><TD>16 </TD> <TD colspan="4" align="center">Unused </TD> </TR>
 *  <TR><TD>20 </TD> <TD colspan="2" align="center">Unused </TD> <TD>Checksum Type </TD> <TD>Data Size </TD></TR>
 *  <TR><TD>24 </TD> <TD colspan="4" align="center" >Immediate Data </TD></TR>
 *  <TR><TD>28 </TD> <TD colspan="4" align="center" >Immediate Data Continued... </TD></TR>
 *  <TR><TD>32 </TD> <TD colspan="4" align="center" >Immediate Data Continued... </TD></TR>
 *  <TR><TD>36 </TD> <TD colspan="4" align="center" >Immediate Data Continued... </TD></TR>
 *  <TR><TD>40 </TD> <TD colspan="4" align="center" >Bytes Remaining </TD></TR>
 *  <TR><TD>44 </TD> <TD colspan="4" align="center" >Data </TD></TR>
 *  <TR><TD>n </TD> <TD colspan="4" align="center" >... </TD></TR>
 *  <TR><TD>x </TD> <TD colspan="4" align="center" >Checksum </TD></TR>
 *  <TR><TD>x + 4 </TD> <TD colspan="4" align="center" >Checksum Continued... <br>(Zero filled if unused.)</TD></TR>
 *  <TR><TD>x + 16 </TD> <TD colspan="4" align="center" >Footer </TD></TR>
 *</table>
 * <p>
 *
 */
public class OBPMessage {

    /**
     * Start marker written first by toByteStream and required at offsets 0 and 1 of every parsed
     * message.
     */
    protected static final byte[] header = {(byte)0xC1, (byte)0xC0};
    protected short protocolVersion;
    protected short flags;
    protected short errorNumber;
    protected int messageType;
    protected int regarding;
    protected byte checksumType;
    /**
     * Number of valid bytes in immediateData; setImmediateData caps it at 16.
     */
    protected byte immediateDataLength;
    protected byte[] immediateData;
    /**
     * Payload length plus 20 for checksum and footer, so a message with no payload carries 20.
     */
    protected int bytesRemaining;
    protected byte[] payload = null;
    /**
     * Its length of 16 is the checksum size used in every length calculation. toByteStream writes
     * zeros here, and parsing stores the received bytes without checking them.
     */
    protected byte[] checksum = new byte[16];
    /**
     * End marker written last by toByteStream and checked by parseByteStream.
     */
    protected static final byte[] footer = {(byte)0xC5, (byte)0xC4, (byte)0xC3, (byte)0xC2};

    // flag option constants
    public static final int RESPONSE_FLAG   = 1;
    /**
     * Each flag is one bit within the 16-bit flags field. OBPDevices sets ACK_REQUESTED on its
     * commands and treats NACK in a reply as failure.
     */
    public static final int ACK_FLAG        = 2;
    public static final int ACK_REQUESTED_FLAG = 4;
    public static final int NACK_FLAG       = 8;
    public static final int EXCEPTION_FLAG  = 16;

    /**
     * Command codes grouped by function. In each get/set pair the set code is the get code plus
     * 0x10, e.g. 0x0180101 and 0x0180111. Names also present in OBPMessageTypes carry the same
     * values there.
     */
    public static class MessageTypes {

//***************************************************************************************
//* Firmware Version
//***************************************************************************************
     /** Request the firmware version. **/
      public static final int              OBP_GET_FW_VERSION   =  0x0000090;
//***************************************************************************************
//* Serial Number
//***************************************************************************************
     /** Request the device serial number. **/
     public static final int              OBP_GET_SERIAL_NUMBER   =  0x0000100;
     /** Set the device serial number **/
     public static final int              OBP_SET_SERIAL_NUMBER   =  0x0000110;

//***************************************************************************************
//* LED Control.
//***************************************************************************************
    /** Set the LED pattern. */
    public static final int              OBP_SET_LED_PATTERN  =  0x0001010;


//***************************************************************************************
//* Command Related to Spectra
//***************************************************************************************

     /** Get the current spectrum. */
  public static final int              OBP_GET_SPECTRUM_NOW  =  0x0101000;

  /** Get the current raw spectrum. */
    public static final int              OBP_GET_RAW_SPECTRUM_NOW  =  0x0101100;

//***************************************************************************************
//* Integration Control Commands
//***************************************************************************************
    /** Set integration time in microseconds. */
    public static final int              OBP_SET_ITIME_USEC  =  0x0110010;

  /** Set the trigger mode. */
    public static final int              OBP_SET_TRIG_MODE  =  0x0110110;

  /** Enable/Disable the Lamp. */
  public static final int              OBP_SET_LAMP_ENABLE  =  0x0110410;

//** Trigger control
    public static final int              OBP_SET_TRIG_DELAY_USEC    =  0x0110510;

 /** Control the hardware shutter. */
  public static final int              OBP_SET_SHUTTER     =  0x0110610;


//***************************************************************************************
//* Calibration Data
//***************************************************************************************
    // Wavelength coefficient commands

  /** Get the Wavelength Coefficient. */
  public static final int              OBP_GET_WL_COEFF     =  0x0180101;

  /** Set the Wavelength Coefficient. */
  public static final int              OBP_SET_WL_COEFF     =  0x0180111;



  /** Get the Non-Linearity Coefficients. */
  public static final int              OBP_GET_NL_COEFF     =  0x0181101;

  /** Set the Non-Linearity Coefficients. */
  public static final int              OBP_SET_NL_COEFF     =  0x0181111;


  /** Get both the Irradiance Calibration Factor and the Coll. Area. */
  public static final int OBP_GET_IRRAD_CAL_ALL = 0x0182001;
    public static final int OBP_GET_IRRAD_CAL_COLL_AREA = 0x0182003;


  /** Set both the Irradiance Calibration Factor and the Coll. Area. */
  public static final int OBP_SET_IRRAD_CAL_ALL = 0x0182011;
  public static final int OBP_SET_IRRAD_CAL_COLL_AREA = 0x0182013;

    /** Get the Stray Light Coefficients. */
  public static final int              OBP_GET_STRAY_COEFF  =  0x0183101;

  /** Set the Stray Light Coefficients. */
  public static final int              OBP_SET_STRAY_COEFF  =  0x0183111;




  /** Get the Hot Pixel Indices. */
  public static final int              OBP_GET_HOT_PIXEL_INDICES  =  0x0186000;

  /** Set the Hot Pixel Indices. */
  public static final int              OBP_SET_HOT_PIXEL_INDICES  =  0x0186010;



//*** System Constants
  public static final int OBP_GET_BENCH_ID = 0x01B0000;

  public static final int OBP_SET_BENCH_ID = 0x01B0010;

    public static final int OBP_GET_BENCH_SERIAL_NUMBER = 0x01B0100;

  public static final int OBP_SET_BENCH_SERIAL_NUMBER = 0x01B0110;

    public static final int OBP_GET_SLIT_WIDTH_MICRONS = 0x01B0200;

  public static final int OBP_SET_SLIT_WIDTH_MICRONS = 0x01B0210;

    public static final int OBP_GET_FIBER_DIAMETER_MICRONS = 0x01B0300;

    public static final int OBP_SET_FIBER_DIAMETER_MICRONS = 0x01B0310;

    public static final int OBP_GET_GRATING = 0x01B0400;

  public static final int OBP_SET_GRATING = 0x01B0410;

    public static final int OBP_GET_FILTER = 0x01B0500;

  public static final int OBP_SET_FILTER = 0x01B0510;

    public static final int OBP_GET_COATING = 0x01B0600;

  public static final int OBP_SET_COATING = 0x01B0610;

//***************************************************************************************
//*
//* Commands related to GPIO Signals.
//*
//***************************************************************************************
  public static final int OBP_GET_GPIO_OUTPUT_ENABLE = 0x0200100;
  public static final int OBP_SET_GPIO_OUTPUT_ENABLE = 0x0200110;

    public static final int OBP_GET_GPIO_VALUE = 0x0200300;
  public static final int OBP_SET_GPIO_VALUE = 0x0200310;

//***************************************************************************************
//*
//* Strobe Input.
//*
//***************************************************************************************
  public static final int OBP_SET_SINGLE_STROBE_DELAY  = 0x0300010;
  /**
   * The single strobe delay, width and enable settings take consecutive codes, 0x0300010 to
   * 0x0300012.
   */
  public static final int OBP_SET_SINGLE_STROBE_WIDTH  = 0x0300011;
  public static final int OBP_SET_SINGLE_STROBE_ENABLE = 0x0300012;

  // Continuous Strobe Commands

  public static final int OBP_SET_CONT_STROBE_PERIOD  = 0x0310010;
  public static final int OBP_SET_CONT_STROBE_ENABLE = 0x0310011;

//***************************************************************************************
//*
//* Miscellaneous Commands.
//*
//***************************************************************************************
    public static final int OBP_GET_TEMPERATURE = 0x0400001;

   }

    /**
     * Perform default initialization
     */
    public OBPMessage() {
        // Starts with no payload and no immediate data, leaving bytesRemaining at 20 and
        // immediateDataLength at 0; neither null call triggers the other setter.
        setPayload(null);
        setImmediateData(null);
    }

    /**
     * Convert the values of the fields in this class into a byte stream.
     * @return A byte array suitable for passing to a USB interface.
     */
    public byte[] toByteStream() {
        int offset = 0;

        // 64 bytes is the fixed part (44 of header, 16 of checksum and 4 of footer), and the
        // payload is added on top: 8 payload bytes give 72.
        int length = 64;
        if ( null != payload) {
            length += payload.length;
        }

        byte[] retval = new byte[length];

        for ( int i = 0; i < header.length; i++) {
            retval[offset++] = header[i];
        }
        // Fields sit at fixed offsets: version at 2-3, flags at 4-5, error number at 6-7, message
        // type at 8-11 and regarding at 12-15, each written in the order given by ByteRoutines'
        // low and high helpers.
        retval[offset++] = ByteRoutines.getLowByte(protocolVersion);
        retval[offset++] = ByteRoutines.getHighByte(protocolVersion);
        retval[offset++] = ByteRoutines.getLowByte(flags);
        retval[offset++] = ByteRoutines.getHighByte(flags);
        retval[offset++] = ByteRoutines.getLowByte(errorNumber);
        retval[offset++] = ByteRoutines.getHighByte(errorNumber);
        retval[offset++] = ByteRoutines.getLowByte(ByteRoutines.getLowWord(messageType));
        retval[offset++] = ByteRoutines.getHighByte(ByteRoutines.getLowWord(messageType));
        retval[offset++] = ByteRoutines.getLowByte(ByteRoutines.getHighWord(messageType));
        retval[offset++] = ByteRoutines.getHighByte(ByteRoutines.getHighWord(messageType));
        retval[offset++] = ByteRoutines.getLowByte(ByteRoutines.getLowWord(regarding));
        retval[offset++] = ByteRoutines.getHighByte(ByteRoutines.getLowWord(regarding));
        retval[offset++] = ByteRoutines.getLowByte(ByteRoutines.getHighWord(regarding));
        retval[offset++] = ByteRoutines.getHighByte(ByteRoutines.getHighWord(regarding));

        // bytes 16-21 are "reserved"
        for ( int i = 0; i < 6; i++) retval[offset++] = 0;

        // The checksum type, data size, and immediate data come here (bytes 22-39)
        retval[offset++] = checksumType;
        // The length byte sits at offset 23, just before the data it describes.
        retval[offset++] = immediateDataLength;

        // Copies at most 16 immediate bytes and zero-fills the rest, so this block always spans
        // offsets 24 to 39 whatever immediateData holds; 5 bytes of data leave 11 zeros.
        int immediateCopied = 0;
        if ( null != immediateData) {
            for ( int i = 0; i < 16 && i < immediateData.length; i++) {
                retval[offset++] = immediateData[i];
                immediateCopied++;
            }
        }
        for ( int i = immediateCopied; i < 16; i++) {
            retval[offset++] = 0;
        }

        // Occupies offsets 40 to 43; any payload starts right after, at 44.
        retval[offset++] = ByteRoutines.getLowByte(ByteRoutines.getLowWord(bytesRemaining));
        retval[offset++] = ByteRoutines.getHighByte(ByteRoutines.getLowWord(bytesRemaining));
        retval[offset++] = ByteRoutines.getLowByte(ByteRoutines.getHighWord(bytesRemaining));
        retval[offset++] = ByteRoutines.getHighByte(ByteRoutines.getHighWord(bytesRemaining));

        if ( null != payload) {
            for (int i = 0; i < payload.length; i++) {
                retval[offset++] = payload[i];
            }
        }

        // append the checksum data (all zeros for NULL checksum)
        for ( int i = 0; i < checksum.length; i++) {
            retval[offset++] = 0;
        }

        // After the footer the offset equals the array length, since 44 + payload + 16 + 4 = 64 +
        // payload.
        for ( int i = 0; i < footer.length; i++) {
            retval[offset++] = footer[i];
        }

        return retval;
    }

    /**
     * Parses only the header fields of a raw message.
     * @param message The raw message.
     * @return An object with the header fields filled in.
     */
    public static OBPMessage parseHeaderFromByteStream(byte[] message) {
        // message must hold at least 44 bytes and start with the header marker, otherwise this
        // throws. The result carries the header fields and immediate data, but its payload stays
        // null from the constructor.
        OBPMessage retval = new OBPMessage();

        if ( ( header[0] != message[0] ) ||
                ( header[1] != message[1] ) )
            throw new IllegalArgumentException("Could not find message header");

        // For each field, the byte that toByteStream writes with getHighByte is passed to makeWord
        // or makeDWord first, so parsing mirrors serialization.
        retval.protocolVersion = ByteRoutines.makeWord(message[3], message[2]);
        retval.flags = ByteRoutines.makeWord(message[5], message[4]);
        retval.errorNumber = ByteRoutines.makeWord(message[7], message[6]);
        retval.messageType = ByteRoutines.makeDWord(message[11], message[10], message[9], message[8]);
        retval.regarding = ByteRoutines.makeDWord(message[15], message[14], message[13], message[12]);


        retval.checksumType = message[22];
        retval.immediateDataLength = message[23];
        // The length byte at offset 23 sizes the copy that starts at offset 24, so a length of 4
        // copies bytes 24 to 27.
        retval.immediateData = new byte[retval.immediateDataLength];

        for ( int i = 0; i < retval.immediateData.length; i++) {
            retval.immediateData[i] = message[i + 24];
        }
        retval.bytesRemaining = ByteRoutines.makeDWord(message[43], message[42], message[41], message[40]);

        // Any valid message counts at least the 20 checksum and footer bytes, so a smaller value
        // is rejected here; this also keeps the payload size derived in parseByteStream
        // non-negative.
        if ( retval.bytesRemaining < ( retval.checksum.length + footer.length ) )
            throw new IllegalArgumentException("Invalid bytes remaining field (" + retval.bytesRemaining + ")");

        return retval;

    }

    /**
     * Converts a raw byte stream (presumably procured by a USB port)
     * into this class's format for easier access.
     * @param message The raw message from a USB port.
     * @return A fully filled object of this class.
     */
    public static OBPMessage parseByteStream(byte[] message) {

        // Header checks, including the bytesRemaining minimum, run before any payload is read.
        OBPMessage retval = parseHeaderFromByteStream(message);

        // The payload size is bytesRemaining minus 20: a value of 24 gives 4 payload bytes at
        // offsets 44 to 47, the checksum at 48 to 63 and the footer at 64 to 67. The array must
        // therefore hold at least 64 bytes plus the payload.
        retval.payload = new byte[retval.bytesRemaining - retval.checksum.length - footer.length];
        
        int offset = 44;
        for ( int i = 0; i < retval.payload.length; i++) {
            retval.payload[i] = message[offset++];
        }

        // parse out the checksum
        for ( int i = 0; i < retval.checksum.length; i++) {
            // The checksum bytes are kept but not compared with anything.
            retval.checksum[i] = message[offset++];
        }

        // now, verify the footer is correct
        for  ( int i = 0; i < footer.length; i++) {
            // A reply whose bytesRemaining does not point at the real footer fails here.
            if ( footer[i] != message[offset++] ) {
                throw new IllegalArgumentException("Could not find message footer");
            }
        }

        return retval;
    }

    /**
     * Useful for retrieving only the data contents, whether immediate or not,
     * from the message.
     * @return the data contents of the message.
     */
    public byte[] getData() {
        // Immediate data wins whenever its length byte is non-zero. Otherwise the payload is
        // returned only when bytesRemaining exceeds 20, meaning it is non-empty. With neither, an
        // empty array is returned, so the result is never null.
        if ( (null != immediateData) &&
                (0 != immediateDataLength) )
            return immediateData;
        else if ( (null != payload) &&
                ((checksum.length + footer.length) < bytesRemaining) )
            return payload;
        else
            return new byte[0];
    }

    /**
     * Returns the total number of bytes to be requested or received for the data
     * payload, plus 20 for the checksum and footer.
     * @return The number of bytes remaining.
     */
    public int getBytesRemaining() {

        return bytesRemaining;
    }

    /**
     * Returns the checksum type field.
     * @return Checksum type.
     */
    public byte getChecksumType() {

        return checksumType;
    }

    /**
     * Returns the errno for the message.
     * @return Error number field.
     */
    public short getErrno() {
        return errorNumber;
    }

    /**
     * Returns the flags field in the header.
     * @return Flags.
     */
    public short getFlags() {
        return flags;
    }

    /**
     * Returns the immediate data Field.
     * @return Immediate data.
     */
    public byte[] getImmediateData() {
        // For a parsed message this array's length equals the length byte that was received.
        return immediateData;
    }

    public byte getImmediateDataLength() {
        return immediateDataLength;
    }

    /**
     * Returns the message type field.
     * @return Message type.
     */
    public int getMessageType() {

        return messageType;
    }

    /**
     * Returns the payload field.
     * @return Payload.
     */
    public byte[] getPayload() {

        // Null for messages built without a payload and for those decoded only by
        // parseHeaderFromByteStream.
        return payload;
    }

    /**
     * Returns the protocol version field in the header.
     * @return Protocol version.
     */
    public short getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the RegardingField.
     * @return Regarding.
     */
    public int getRegarding() {
        return regarding;
    }

    /**
     * Sets the total remaining data to be received or requested.  The user
     * is never responsible for entering this field directly, Since calls
     * to {@link #setPayload(byte[]) setPayload} will fill in an appropriate
     * value here.
     * <p>
     * In the event of a discrepancy between the value entered here and the
     * fields in {@link #setPayload(byte[]) setPayload}, the value entered here
     * <b>will</b> be filled in during the {@link #toByteStream() toByteStream}
     * operation.
     * @param bytesRemaining total bytes remaining to be handled.
     */
    public void setBytesRemaining(int bytesRemaining) {
        this.bytesRemaining = bytesRemaining;
    }

    /**
     * Sets the checksum type field.
     * <p>
     * No checksum is computed by this class (the checksum bytes are zero filled),
     * so non-zero values should <b>not</b> be used.
     * @param checksumType Code for the type of checksum.
     */
    public void setChecksumType(byte checksumType) {
        this.checksumType = checksumType;
    }

    /**
     * The error number field would normally be set by the receiving party.
     * <p>
     * Setting this field has no effect on expected return value.
     * @param errorNumber Error returned from spectrometer.
     */
    public void setErrorNumber(short errorNumber) {
        this.errorNumber = errorNumber;
    }

    /**
     * Sets the flags field in the header.
     * @param flags Protocol flags.
     */

    public void setFlags(short flags) {
        this.flags = flags;
    }

    /**
     * The ACK_REQUESTED_FLAG bit in the flags field must be set to indicate
     * an Ack response is expected.  This function is supplied to add the flag's
     * value to the flags field without losing other flags
     */
    public void setAckRequestedFlag() {
        // The OR keeps any other bits set, so flags of 1 become 5.
        flags |= ACK_REQUESTED_FLAG;
    }

    /**
     * Returns true if NACK flag is set.
     * @return True if NACK flag is set.
     */
    public boolean isNackFlagSet() {
        // Tests only the NACK bit: flags of 9, RESPONSE plus NACK, give true.
        return ( flags & NACK_FLAG ) != 0;
    }

    /**
     * Returns true if ACK flag is set.
     * @return True if ACK flag is set..
     */
    public boolean isAckFlagSet() {
        return ( flags & ACK_FLAG ) != 0;
    }

    /**
     * <p>
     * These may be populated with up to 16 bytes of immediate data that is associated
     * with the request.  If it has no bytes associated with it then immediateData may
     * be set to NULL and immediateDataLength should be set to 0.
     * <p>
     * Whenever immediateData is set, immediateDataLength is adjusted accordingly.
     * </p>
     * @param immediateData A byte array up to 16 bytes long containing immediate data for the associated command.
     */
    public void setImmediateData(byte[] immediateData) {
        // Only the first 16 bytes are ever serialized, because both this setter and toByteStream
        // stop at 16.
        this.immediateData = immediateData;
        if( null != immediateData ) {
            if ( immediateData.length <= 16) {
                immediateDataLength = (byte)immediateData.length;
            }
            else {
                // A 20-byte array records a length of 16, and only its first 16 bytes reach the
                // byte stream.
                immediateDataLength = 16;
            }
            // Immediate data and payload are mutually exclusive.
            setPayload(null);
        }
        else {
            // A null argument leaves the payload untouched, so clearing immediate data never calls
            // back into setPayload.
            immediateDataLength = 0;
        }
    }

    /**
     * Normally set by {@link #setImmediateData(byte[]) setImmediateData}.
     * @param immediateDataLength Length of immediate data.
     */
    public void setImmediateDataLength(byte immediateDataLength) {
        // toByteStream writes whatever value is stored here at offset 23, independently of how
        // many data bytes it copies.
        this.immediateDataLength = immediateDataLength;
    }


    /**
     * For command codes, see {@link MessageTypes} and {@link OBPMessageTypes}.
     * @param messageType The message type.
     */
    public void setMessageType(int messageType) {
        // toByteStream writes this at offsets 8 to 11, and OBPDevices compares reply types against
        // it.
        this.messageType = messageType;
    }

    /**
     * Sets the payload and adjusts the <code>bytesRemaining</code> field to the
     * payload size plus 20 bytes for the checksum and footer.
     * <p>
     * A non-empty payload clears any immediate data.  If payload is set to NULL
     * or to a zero-length byte array then any data contained in immediate data
     * will be sent instead.
     * </P>
     * @param payload Any contents of the instruction to be sent to the spectrometer.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
        if ( null != payload) {
            // A 30-byte payload gives 50.
            bytesRemaining = payload.length + checksum.length + footer.length;
            if ( payload.length > 0) {
                // setImmediateData(null) does not call setPayload again, so the mutual clearing
                // between the two setters cannot loop.
                setImmediateData(null);
            }
        }
        else {
            // With no payload only the checksum and footer count, giving 20.
            bytesRemaining = checksum.length + footer.length;
        }
    }

    /**
     * Sets the protocol version field.
     * @param protocolVersion Protocol version number.
     */
    public void setProtocolVersion(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Sets the regarding field.
     * @param regarding Classification or command type to which this applies.
     */
    public void setRegarding(int regarding) {
        // toByteStream writes this at offsets 12 to 15.
        this.regarding = regarding;
    }
}
