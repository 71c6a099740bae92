/*
 * Talks to one spectrometer over USB by framing OBP requests with OBPMessage, writing them to an
 * out endpoint and reading replies from an in endpoint. The constructor opens the connection just
 * long enough to fetch the serial number and then closes it. open() reopens it and caches the
 * hardware, firmware and FPGA versions and the three coefficient tables, which the getters return
 * without further device traffic. Reads go through queryDevice, which parses the reply and returns
 * its data bytes. Writes go through sendCommandToDevice, which asks for an acknowledgement and
 * succeeds only when a matching, non-NACK header comes back. Coefficients travel as four-byte
 * little-endian floats prefixed by their index byte.
 */
package taldedor;

import com.oceanoptics.uniusb.USB;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Supports the Ocean Optics Binary Protocol (OBP) for a USB connected device.
 * The communications interface and the device index are supplied to the
 * constructor.
 */
public class OBPDevices   {

    /**
     * Device number handed to usb.open each time the raw connection is opened.
     */
    private long index;
    private USB usb;
    private String serialNumber;
    /**
     * Null until open() reaches the coefficient reads; afterwards the three arrays hold 4, 8 and 2
     * values, with a whole array zeroed if any of its reads failed.
     */
    private double[] wavelengthCoeffs;
    private double[] linearityCoeffs;
    private double[] strayCoeffs;
    private int hostInterfaceVersion;
    private int fpgaVersion;
    private int hardwareRevision;
    /**
     * Set only when every step of open() finished, and cleared by close(). isOpen() reports the
     * USB connection state rather than this flag, so calling openRawUSB alone makes isOpen() true
     * while this stays false.
     */
    private boolean opened = false;
    /**
     * Every request is written to ENDPOINT_OUT and every reply is read from ENDPOINT_IN.
     */
    private static final byte ENDPOINT_OUT = 1;
    private static final byte ENDPOINT_IN = (byte)0x81;

    public OBPDevices(USB usbInterface, long id) {
        index = id;
        usb = usbInterface;


        // Records whether the connection got opened, so a failure inside openRawUSB itself does
        // not lead to close().
        boolean didOpen = false;
        try {
            openRawUSB();
            didOpen = true;
            serialNumber = readSerialNumber();
            // The connection is closed again once the serial number is read, so open() must be
            // called before any further device traffic.
            usb.close();
        }
        catch   (IOException ioe) {
            if ( didOpen ) {
                close();
            }
            // Any I/O failure leaves the object usable with a placeholder serial number instead of
            // throwing from the constructor.
            serialNumber = "(Unknown)";
        }
    }

    /**
     * Open the device. Must be called before any other methods are called.
     * @return Flag indicating if the device was successfully open.
     */
    public boolean open() {

        try {
            // Keeps an already open connection; openRawUSB returns early in that case.
            openRawUSB();

            // Read again here, replacing the constructor's value or placeholder.
            serialNumber = readSerialNumber();
            hardwareRevision = readHardwareRevision();
            hostInterfaceVersion = readHostInterfaceVersion();
            fpgaVersion = readFPGAVersion();

            // The coefficient readers catch their own errors and return zeroed arrays, so only the
            // serial and version reads can reach the catch below.
            wavelengthCoeffs = readWavelengthCoeffs();
            linearityCoeffs = readNonlinearityCoeffs();
            strayCoeffs = readStrayLightCoeffs();

            opened = true;
        }
        catch   (IOException ioe) {
            // On an I/O failure the connection is closed and opened stays false, but fields
            // already read keep their new values.
            close();
        }

        return opened;
    }

    public final boolean isOpen() { return usb.isOpen(); }

    /**
     * Opens the underlying USB connection unless it is already open.
     * @throws java.io.IOException If the device cannot be opened.
     */
    public final void openRawUSB() throws IOException {
        // Makes repeated opens harmless: a connection that is already open is left as is.
        if (usb.isOpen()) { return; }
        usb.open(index);
    }

    public final void close() {
        opened = false;
        usb.close();
    }



    public int getHardwareRevision() { return hardwareRevision; }

    public int getHostInterfaceVersion() { return hostInterfaceVersion; }

    public int getFPGAVersion() { return fpgaVersion; }

    public double[] getLinearityCoeffs() { return linearityCoeffs; }

    public String getSerialNumber() { return serialNumber; }

    public double[] getStrayLightCoeffs() { return strayCoeffs; }

    public double[] getWavelengthCoeffs() { return wavelengthCoeffs; }

    /**
     * Sends up to four coefficients, one command each; extra entries are ignored and each value is
     * narrowed to float. The payload is the index byte followed by the float bytes, e.g.
     * coefficient 1 with value 1.0 becomes 01 00 00 80 3F, five bytes, so it travels as immediate
     * data. The first unacknowledged write throws, and coefficients written before it stay stored
     * on the device.
     */
    public void writeWavelengthCoeffs(double[] coeffs) throws IOException {
        // A null array sends nothing and returns normally.
        if ( null == coeffs ) return;

        for ( int i = 0; i < coeffs.length && i < 4; i++ ) {
            byte[] rawCoeffs = floatToByteArray((float)coeffs[i]);

            byte[] payload = new byte[ rawCoeffs.length + 1];

            payload[0] = (byte)i;
            System.arraycopy(rawCoeffs,0, payload, 1, rawCoeffs.length);

            // The third argument is the payload length; sendCommandToDevice writes and reads the
            // same endpoints whatever its value.
            boolean flag = sendCommandToDevice(OBPMessageTypes.OBP_SET_WL_COEFF, payload, payload.length);
            if ( false == flag ) {
                throw new IOException("Failed to store wavelength coefficient.");
            }
        }
    }

    /**
     * Write the given serial number to the device.
     * @param sn
     */
    public void writeSerNo(String sn) throws IOException {
        try {

            // A string of 16 or fewer bytes goes out as immediate data and a longer one as a
            // separate payload.
            byte[] payload = sn.getBytes("US-ASCII");
            boolean flag = sendCommandToDevice(OBPMessageTypes.OBP_SET_SERIAL_NUMBER, payload, payload.length);
            if ( false == flag ) {
                throw new IOException("Failed to store serial number.");
            }
            // The cached serial number changes only after the device acknowledges the write.
            serialNumber = sn;
        }
        catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException("Could not convert string to valid ASCII: [" + sn + "]");
        }
    }

    /**
     * Same framing as writeWavelengthCoeffs, but with up to eight coefficients.
     */
    public void writeLinearityCoeffs(double[] coeffs) throws IOException {
        if ( null == coeffs ) return;

        for ( int i = 0; i < coeffs.length && i < 8; i++ ) {
            byte[] rawCoeffs = floatToByteArray((float)coeffs[i]);

            byte[] payload = new byte[ rawCoeffs.length + 1];

            payload[0] = (byte)i;
            System.arraycopy(rawCoeffs,0, payload, 1, rawCoeffs.length);

            boolean flag = sendCommandToDevice(OBPMessageTypes.OBP_SET_NL_COEFF, payload, payload.length);
            if ( false == flag ) {
                throw new IOException("Failed to store linearity coefficient.");
            }
        }
    }

    /**
     * Same framing again, limited to two coefficients.
     */
    public void writeStrayLightCoeffs(double[] coeffs) throws IOException {
        if ( null == coeffs ) return;

        for ( int i = 0; i < coeffs.length && i < 2; i++ ) {
            byte[] rawCoeffs = floatToByteArray((float)coeffs[i]);

            byte[] payload = new byte[ rawCoeffs.length + 1];

            payload[0] = (byte)i;
            System.arraycopy(rawCoeffs,0, payload, 1, rawCoeffs.length);

            boolean flag = sendCommandToDevice(OBPMessageTypes.OBP_SET_STRAY_COEFF, payload, payload.length);
            if ( false == flag ) {
                throw new IOException("Failed to store stray light coefficient.");
            }
        }
    }

    /**
     * Passes bytes straight to the USB layer with no OBP framing and returns whatever usb.write
     * returns.
     */
    public int writeRawUSB(byte endpoint, byte[] buffer, int length) throws IOException {
        return usb.write(endpoint, buffer, length);
    }


    // **************** Functions for communicating with the device *****************
    // These functions are private; users call higher level functions like 'open'.

    private String readSerialNumber() throws IOException  {
        // A null reply from a mismatched or NACKed response becomes an empty string in
        // byteArrayToString.
        byte[] reply = queryDevice(OBPMessageTypes.OBP_GET_SERIAL_NUMBER, null);
        return byteArrayToString(reply);
    }

    private int readHardwareRevision() throws IOException  {
        byte[] reply = queryDevice(OBPMessageTypes.OBP_GET_HW_VERSION, null);
        if ((null != reply) && (reply.length >= 1) ) {
            // The first reply byte is read as unsigned, so 0xFF gives 255; a null or empty reply
            // yields 0.
            return (reply[0] & 0xff);
        }
        return 0;
    }

    private int readHostInterfaceVersion() throws IOException  {
        byte[] reply = queryDevice(OBPMessageTypes.OBP_GET_FW_VERSION, null);
        if ((null != reply) && (reply.length >= 2) ) {
            // Two bytes, low byte first: a reply of {0x05, 0x01} gives 0x0105 = 261. Fewer than
            // two bytes gives 0.
            return (reply[0] & 0xff) | ((reply[1] & 0xff) << 8 );
        }
        return 0;
    }

    private int readFPGAVersion() throws IOException  {
        byte[] reply = queryDevice(OBPMessageTypes.OBP_GET_FPGA_VERSION, null);
        if ((null != reply) && (reply.length >= 2) ) {
            // Decoded the same way as the firmware version.
            return (reply[0] & 0xff) | ((reply[1] & 0xff) << 8 );
        }
        return 0;
    }

    /**
     * Queries coefficients 0 to 3 one at a time, sending each index as a single byte of immediate
     * data.
     */
    private double[] readWavelengthCoeffs( ) {
        double[] retval = new double[4];

        try {
            for (int i = 0; i < retval.length; i++ ) {
                byte[] raw = queryDevice(OBPMessageTypes.OBP_GET_WL_COEFF, new byte[]{(byte)i});
                // A null or short reply makes byteArrayToFloat throw, and the catch then zeroes
                // the whole table.
                retval[i] = byteArrayToFloat(raw);
            }
        }
        catch (Exception ex) {
            // clear all entries to indicate an error
            for (int i = 0; i < retval.length; i++ ) {
                retval[i] = 0;
            }
        }
        return retval;
    }

    private double[] readNonlinearityCoeffs( ) {
        double[] retval = new double[8];

        try {
            for (int i = 0; i < retval.length; i++ ) {
                // Same scheme as the wavelength reader, but over eight indices.
                byte[] raw = queryDevice(OBPMessageTypes.OBP_GET_NL_COEFF, new byte[]{(byte)i});
                retval[i] = byteArrayToFloat(raw);
            }
        }
        catch (Exception ex) {
            // clear all entries to indicate an error
            for (int i = 0; i < retval.length; i++ ) {
                retval[i] = 0;
            }
        }
        return retval;
    }


    private double[] readStrayLightCoeffs( ) {
        double[] retval = new double[2];

        try {
            for (int i = 0; i < retval.length; i++ ) {
                // Same scheme over two indices.
                byte[] raw = queryDevice(OBPMessageTypes.OBP_GET_STRAY_COEFF, new byte[]{(byte)i});
                retval[i] = byteArrayToFloat(raw);
            }
        }
        catch (Exception ex) {
            // clear all entries to indicate an error
            for (int i = 0; i < retval.length; i++ ) {
                retval[i] = 0;
            }
        }
        return retval;
    }

    private float byteArrayToFloat(byte[] bytes) throws IllegalArgumentException {
        if ( ( null == bytes ) || ( bytes.length < 4 ) ) {
            throw new IllegalArgumentException("Invalid byte array cannot convert to float");
        }
        else {
            // Builds an int from the first four bytes, lowest first, and reinterprets its bits: 00
            // 00 80 3F gives 0x3F800000, which is 1.0f. Bytes after the fourth are ignored.
            int raw =   (bytes[0] & 0xff) |
                        ( (bytes[1] & 0xff) <<  8) |
                        ( (bytes[2] & 0xff) <<  16) |
                        ( (bytes[3] & 0xff) << 24);
            return Float.intBitsToFloat(raw);
        }
    }

    private String byteArrayToString(byte[] bytes) {
        if ( null == bytes ) {
            bytes = new byte[0];
        }
        // Stops at the first zero byte or at the array end, casting each byte straight to a char;
        // a byte above 0x7F sign-extends, so 0x80 becomes U+FF80.
        String retval = new String();
        for ( int i = 0; i < bytes.length && bytes[i] != 0; i++) {
            retval = retval + (char)bytes[i];
        }
        return retval;
    }

    private byte[] floatToByteArray(float f) {
        int raw = Float.floatToIntBits(f);
        byte[] retval = new byte [4];
        for ( int i = 0; i < retval.length; i++ ) {
            // Emits the lowest byte first, the inverse of byteArrayToFloat, so 1.0f gives 00 00 80
            // 3F.
            retval[i] = (byte)((raw >> (i*8)) & 0xff);
        }
        return retval;
    }

    /**
     * Sends one request and returns the reply's data bytes, or null when the reply header names
     * another message type or carries the NACK flag.
     */
    private byte[] queryDevice(int messageType, byte[] payload) throws IOException {
        OBPMessage request = new OBPMessage();
        request.setMessageType(messageType);
        if ( null != payload) {
            // Up to 16 bytes fit in the header's immediate-data area; longer data becomes a
            // trailing payload.
            if ( payload.length <= 16) {
                request.setImmediateData(payload);
            }
            else {
                request.setPayload(payload);
            }
        }
        byte[] stream = request.toByteStream();
        OBPMessage response = null;

        usb.write(ENDPOINT_OUT, stream, stream.length);

        // Every message is at least 64 bytes (44 of header plus 20 of checksum and footer), so
        // this first read always covers a whole header.
        byte[] headerBuffer = new byte[64];
        byte[] fullBuffer = null;

        // A reply that does not begin with the header marker makes parseHeaderFromByteStream throw
        // IllegalArgumentException, which is not an IOException.
        usb.read(ENDPOINT_IN, headerBuffer, headerBuffer.length);
        response = OBPMessage.parseHeaderFromByteStream(headerBuffer);

        if ( ( null != response )  &&
                ( response.getMessageType() == messageType ) &&
                ( false == response.isNackFlagSet() ) ) {
            // bytesRemaining counts the payload plus 20, and the first 64 bytes already held those
            // 20, so only the payload is still unread. For a 4-byte payload bytesRemaining is 24,
            // four more bytes are read and fullBuffer is 68 bytes long.
            int bytesToRead = response.getBytesRemaining() - 20;
            if ( bytesToRead > 0 ) {
                fullBuffer = new byte[ bytesToRead + headerBuffer.length];
                System.arraycopy(headerBuffer, 0, fullBuffer, 0, headerBuffer.length);
                byte[] extended = new byte[bytesToRead];
                usb.read(ENDPOINT_IN, extended, extended.length);
                System.arraycopy(extended, 0, fullBuffer, headerBuffer.length, extended.length);
            }
            else {
                // Without a payload the 64-byte buffer already is the complete message.
                fullBuffer = headerBuffer;
            }
        }
        else {
            return null;
        }
        // The full parse checks the footer; getData then prefers immediate data over the payload.
        response = OBPMessage.parseByteStream(fullBuffer);
        if ( null != response ) {
            return response.getData();
        }
        else {
            return null;
        }
    }

    /**
     * Works like queryDevice, but sets ACK_REQUESTED, reads only one 64-byte reply, and returns
     * whether that reply's header matches the type without NACK.
     */
    private boolean sendCommandToDevice(int messageType, byte[] payload, int endPointNumber) throws IOException {

        byte[] rawResponse = new byte[64];
        OBPMessage request = new OBPMessage();
        request.setMessageType(messageType);
        request.setAckRequestedFlag();
        if ( null != payload) {
            if ( payload.length <= 16) {
                request.setImmediateData(payload);
            }
            else {
                request.setPayload(payload);
            }
        }
        byte[] stream = request.toByteStream();

        // Both branches write to ENDPOINT_OUT and read from ENDPOINT_IN, so the argument's value
        // does not change the exchange.
        switch ( endPointNumber ) {
            case 2:
                usb.write(ENDPOINT_OUT, stream, stream.length);
                usb.read(ENDPOINT_IN, rawResponse, rawResponse.length);
                break;
            default:

                usb.write(ENDPOINT_OUT, stream, stream.length);
                usb.read(ENDPOINT_IN, rawResponse, rawResponse.length);
                break;
        }
        OBPMessage response = OBPMessage.parseHeaderFromByteStream(rawResponse);
        if ( ( null != response )   &&
                ( response.getMessageType() == messageType ) &&
                ( !response.isNackFlagSet() ) ) {
            return true;
        }
        else {
            return false;
        }

    }
}
