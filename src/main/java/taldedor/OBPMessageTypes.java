/*
 * Message type codes that OBPDevices passes to OBPMessage for version, serial number and
 * coefficient requests. Each set code is its get code plus 0x10, e.g. 0x180101 and 0x180111, and
 * names shared with OBPMessage.MessageTypes have equal values.
 */
package taldedor;

/**
 * Constant values for the types of OBP messages.
 *
 */
public class OBPMessageTypes {

    // OBP equivalent message types
    public static final int OBP_GET_HW_VERSION = 0x80;
    public static final int OBP_GET_FW_VERSION = 0x90;
    public static final int OBP_GET_FPGA_VERSION = 0x91;
    public static final int OBP_GET_SERIAL_NUMBER = 0x100;
    public static final int OBP_SET_SERIAL_NUMBER = 0x110;
    public static final int OBP_GET_WL_COEFF = 0x180101;
    public static final int OBP_SET_WL_COEFF = 0x180111;
    public static final int OBP_GET_NL_COEFF = 0x181101;
    public static final int OBP_SET_NL_COEFF = 0x181111;
    public static final int OBP_GET_STRAY_COEFF = 0x183101;
    public static final int OBP_SET_STRAY_COEFF = 0x183111;

}
