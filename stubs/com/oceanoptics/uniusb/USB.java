/*
 * Stand-in for the device maker's USB driver library and for the spectrometers behind it, which
 * cannot be had here. It simulates OBP spectrometers in memory: the devices are read from the data
 * file named by the system property uniusb.devices (default stubs/devices.txt), each file once, on
 * first use, and what is written to a device lasts until the program ends. A request written to
 * the device is decoded here with ByteBuffer, and its reply waits to be read in parts.
 */
package com.oceanoptics.uniusb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USB {

    private static final int VENDOR_ID = 0x2457;
    private static final int RESPONSE = 1, ACK = 2, ACK_REQUESTED = 4, NACK = 8;

    /** One simulated spectrometer; its handle is its place in ALL. */
    private static class Device {
        int productId;
        String serial;
        int hardwareRevision, firmwareVersion, fpgaVersion;
        /** Wavelength, linearity and stray-light coefficients, in that order. */
        float[][] coeffs = new float[3][];
    }

    private static final List<Device> ALL = new ArrayList<>();
    /** Handles of each data file's devices, by the path it was named with. */
    private static final Map<String, List<Integer>> FILES = new HashMap<>();

    private Device device;
    private byte[] reply;
    private int replyRead;

    public USB() {
    }

    public long[] probeDevices(int vendorId, int productId) {
        List<Integer> handles = fileDevices(System.getProperty("uniusb.devices", "stubs/devices.txt"));
        return handles.stream()
                .filter(h -> vendorId == VENDOR_ID && ALL.get(h).productId == productId)
                .mapToLong(Integer::longValue).toArray();
    }

    private static synchronized List<Integer> fileDevices(String path) {
        List<Integer> handles = FILES.get(path);
        if (null != handles) {
            return handles;
        }
        handles = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                int comment = line.indexOf('#');
                line = (comment < 0 ? line : line.substring(0, comment)).trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] f = line.split(";", -1);
                Device d = new Device();
                d.productId = Integer.parseInt(f[0].trim(), 16);
                d.serial = f[1].trim();
                d.hardwareRevision = Integer.parseInt(f[2].trim());
                d.firmwareVersion = Integer.parseInt(f[3].trim(), 16);
                d.fpgaVersion = Integer.parseInt(f[4].trim(), 16);
                for (int t = 0; t < 3; t++) {
                    String[] values = f[5 + t].split(",");
                    d.coeffs[t] = new float[values.length];
                    for (int i = 0; i < values.length; i++) {
                        d.coeffs[t][i] = Float.parseFloat(values[i].trim());
                    }
                }
                handles.add(ALL.size());
                ALL.add(d);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read simulated devices from " + path, ex);
        }
        FILES.put(path, handles);
        return handles;
    }

    public void open(long handle) throws IOException {
        synchronized (USB.class) {
            if (handle < 0 || handle >= ALL.size()) {
                throw new IOException("No device with handle " + handle);
            }
            device = ALL.get((int) handle);
        }
        reply = null;
    }

    public boolean isOpen() {
        return null != device;
    }

    public void close() {
        device = null;
        reply = null;
    }

    public int write(byte endpoint, byte[] buffer, int length) throws IOException {
        if (!isOpen()) {
            throw new IOException("Device is not open");
        }
        reply = null;
        if (length >= 44 && buffer[0] == (byte) 0xC1 && buffer[1] == (byte) 0xC0) {
            ByteBuffer request = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            int bytesRemaining = request.getInt(40);
            byte[] data = bytesRemaining > 20
                    ? Arrays.copyOfRange(buffer, 44, 24 + bytesRemaining)
                    : Arrays.copyOfRange(buffer, 24, 24 + buffer[23]);
            int flags = request.getShort(4);
            int type = request.getInt(8);
            reply = respond(type, flags, answer(type, data));
            replyRead = 0;
        }
        return length;
    }

    public int read(byte endpoint, byte[] buffer, int length) throws IOException {
        if (!isOpen() || null == reply || replyRead >= reply.length) {
            throw new IOException("No reply pending");
        }
        int count = Math.min(length, reply.length - replyRead);
        System.arraycopy(reply, replyRead, buffer, 0, count);
        replyRead += count;
        return count;
    }

    /** The data of the device's answer to one request, or null when it refuses it. */
    private byte[] answer(int type, byte[] data) {
        ByteBuffer out = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case 0x80:
                return new byte[]{(byte) device.hardwareRevision};
            case 0x90:
                return Arrays.copyOf(out.putShort((short) device.firmwareVersion).array(), 2);
            case 0x91:
                return Arrays.copyOf(out.putShort((short) device.fpgaVersion).array(), 2);
            case 0x100:
                return device.serial.getBytes(StandardCharsets.US_ASCII);
            case 0x110:
                device.serial = new String(data, StandardCharsets.US_ASCII);
                return new byte[0];
            default:
                break;
        }
        int table = type == 0x180101 || type == 0x180111 ? 0
                : type == 0x181101 || type == 0x181111 ? 1
                : type == 0x183101 || type == 0x183111 ? 2 : -1;
        if (table < 0 || data.length < 1 || data[0] < 0 || data[0] >= device.coeffs[table].length) {
            return null;
        }
        if ((type & 0xf0) == 0x10) {
            if (data.length < 5) {
                return null;
            }
            device.coeffs[table][data[0]] =
                    ByteBuffer.wrap(data, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            return new byte[0];
        }
        return out.putFloat(device.coeffs[table][data[0]]).array();
    }

    private static byte[] respond(int type, int requestFlags, byte[] data) {
        int flags = RESPONSE;
        if (null == data) {
            flags |= NACK;
            data = new byte[0];
        } else if ((requestFlags & ACK_REQUESTED) != 0) {
            flags |= ACK;
        }
        int payload = data.length > 16 ? data.length : 0;
        ByteBuffer out = ByteBuffer.allocate(64 + payload).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0xC1).put((byte) 0xC0);
        out.putShort(4, (short) flags).putInt(8, type);
        if (0 == payload) {
            out.put(23, (byte) data.length).put(24, data);
        } else {
            out.put(44, data);
        }
        out.putInt(40, payload + 20);
        out.put(60 + payload, new byte[]{(byte) 0xC5, (byte) 0xC4, (byte) 0xC3, (byte) 0xC2});
        return out.array();
    }
}
