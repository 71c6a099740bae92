/*
 * Checks OBPMessage's byte layout and parsing by building a request, comparing the stream at fixed
 * offsets and parsing it back. Short data sits in the immediate area at offset 24, with its length
 * at 23. Longer data goes into a payload after the 44-byte header, which lengthens the stream. A
 * broken start marker, footer or bytes-remaining count must raise IllegalArgumentException.
 */
package taldedor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class OBPMessageTest {

    @Test
    void immediateDataRoundTrip() {
        OBPMessage request = new OBPMessage();
        request.setMessageType(OBPMessageTypes.OBP_GET_WL_COEFF);
        request.setAckRequestedFlag();
        request.setImmediateData(new byte[]{2});
        byte[] stream = request.toByteStream();

        assertEquals(64, stream.length);
        assertArrayEquals(new byte[]{(byte) 0xC1, (byte) 0xC0}, Arrays.copyOfRange(stream, 0, 2));
        // The message type 0x180101 is stored little-endian from offset 8, so its low byte comes
        // first.
        assertArrayEquals(new byte[]{1, 1, 0x18, 0}, Arrays.copyOfRange(stream, 8, 12));
        assertEquals(1, stream[23]);
        assertEquals(2, stream[24]);
        // With no payload, bytes remaining is 20: the bytes from offset 44 to the end of the
        // 64-byte stream, footer included.
        assertArrayEquals(new byte[]{20, 0, 0, 0}, Arrays.copyOfRange(stream, 40, 44));
        assertArrayEquals(new byte[]{(byte) 0xC5, (byte) 0xC4, (byte) 0xC3, (byte) 0xC2},
                Arrays.copyOfRange(stream, 60, 64));

        OBPMessage parsed = OBPMessage.parseByteStream(stream);
        // OBP_GET_WL_COEFF is expected to be 0x180101, and the ack flag must survive the round
        // trip.
        assertEquals(0x180101, parsed.getMessageType());
        assertEquals(OBPMessage.ACK_REQUESTED_FLAG, parsed.getFlags());
        assertArrayEquals(new byte[]{2}, parsed.getData());
    }

    @Test
    void payloadRoundTrip() {
        byte[] payload = new byte[30];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (0x80 + i);
        OBPMessage request = new OBPMessage();
        request.setMessageType(OBPMessageTypes.OBP_SET_SERIAL_NUMBER);
        request.setPayload(payload);
        byte[] stream = request.toByteStream();

        // 64 header-and-footer bytes plus a 30-byte payload give 94, and bytes remaining is 30 +
        // 20 = 50.
        assertEquals(94, stream.length);
        // The immediate length stays 0 because the 30 bytes went into the payload instead.
        assertEquals(0, stream[23]);
        assertEquals(50, stream[40]);
        OBPMessage header = OBPMessage.parseHeaderFromByteStream(stream);
        assertEquals(50, header.getBytesRemaining());
        assertArrayEquals(payload, OBPMessage.parseByteStream(stream).getData());
    }

    @Test
    void malformedStreamsAreRefused() {
        OBPMessage request = new OBPMessage();
        request.setMessageType(OBPMessageTypes.OBP_GET_SERIAL_NUMBER);

        byte[] noHeader = request.toByteStream();
        noHeader[1] = 0;
        assertThrows(IllegalArgumentException.class, () -> OBPMessage.parseHeaderFromByteStream(noHeader));

        byte[] badFooter = request.toByteStream();
        badFooter[63] = 0;
        // Parsing the header alone accepts a damaged footer; only the full parse checks the footer
        // bytes.
        OBPMessage.parseHeaderFromByteStream(badFooter);
        assertThrows(IllegalArgumentException.class, () -> OBPMessage.parseByteStream(badFooter));

        // A count of 19 is below the 20 bytes that always follow offset 44, so the full parse must
        // refuse it.
        request.setBytesRemaining(19);
        byte[] shortRemaining = request.toByteStream();
        assertThrows(IllegalArgumentException.class, () -> OBPMessage.parseByteStream(shortRemaining));
    }
}
