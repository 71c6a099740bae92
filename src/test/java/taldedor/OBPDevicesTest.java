/*
 * Tests OBPDevices against the simulated USB devices. Each test first points the uniusb.devices
 * property at its own copy of the data file. The main test opens the device the probe finds and
 * reads its identity and coefficient tables. It then writes new values and reopens the device to
 * see that they were kept, and a handle past every device covers the case that cannot be opened.
 */
package taldedor;

import static org.junit.jupiter.api.Assertions.*;

import com.oceanoptics.uniusb.USB;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OBPDevicesTest {

    @BeforeEach
    void freshDevices(@TempDir Path dir) throws IOException {
        // A fresh copy of the shipped data file gives devices that no other test has written to.
        Path copy = Files.copy(Paths.get("stubs/devices.txt"), dir.resolve("devices.txt"));
        // The simulator reads each path once and keeps its devices for the rest of the run, so a
        // new temporary path per test is what gives unwritten devices.
        System.setProperty("uniusb.devices", copy.toString());
    }

    @Test
    void opensReadsAndWritesOneDevice() throws IOException {
        // Vendor 0x2457 with product 0x4000 must match exactly one device in the data file.
        long[] ids = new USB().probeDevices(0x2457, 0x4000);
        assertEquals(1, ids.length);
        OBPDevices sts = new OBPDevices(new USB(), ids[0]);
        assertEquals("STS04512", sts.getSerialNumber());
        assertFalse(sts.isOpen());

        assertTrue(sts.open());
        assertEquals(2, sts.getHardwareRevision());
        assertEquals(0x105, sts.getHostInterfaceVersion());
        assertEquals(0x1a, sts.getFPGAVersion());
        // The coefficients come back as doubles widened from stored floats, so 339.2f arrives as
        // 339.20001220703125; casting back to float makes the comparison exact.
        assertEquals(339.2f, (float) sts.getWavelengthCoeffs()[0]);
        assertEquals(4.0E-34f, (float) sts.getLinearityCoeffs()[7]);
        // The expected array is built from float literals widened to double, so it matches
        // float-stored values bit for bit.
        assertArrayEquals(new double[]{0.0012f, -0.25f}, sts.getStrayLightCoeffs());

        sts.writeStrayLightCoeffs(new double[]{0.5, -0.75});
        sts.writeSerNo("A-LONGER-SERIAL-NUMBER");
        // A default message turns into a 64-byte stream, and the raw write is expected to report
        // all 64 bytes sent.
        assertEquals(64, sts.writeRawUSB((byte) 1, new OBPMessage().toByteStream(), 64));
        sts.close();
        assertFalse(sts.isOpen());

        assertTrue(sts.open());
        assertArrayEquals(new double[]{0.5, -0.75}, sts.getStrayLightCoeffs());
        assertEquals("A-LONGER-SERIAL-NUMBER", sts.getSerialNumber());
        sts.close();
    }

    @Test
    void deviceThatCannotBeOpened() {
        // Handle 1_000_000 lies past every simulated device, so opening must fail and the serial
        // number falls back to "(Unknown)".
        OBPDevices missing = new OBPDevices(new USB(), 1_000_000);
        assertEquals("(Unknown)", missing.getSerialNumber());
        assertFalse(missing.open());
        assertFalse(missing.isOpen());
    }
}
