/*
 * Stand-in for the device maker's ByteRoutines utility class, which cannot be had here. It holds
 * only the static members that OBPMessage calls, splitting and joining little-endian fields.
 */
package com.oceanoptics.ooiutils.routines;

public class ByteRoutines {

    public static byte getLowByte(short word) {
        return (byte)(word & 0xff);
    }

    public static byte getHighByte(short word) {
        return (byte)((word >> 8) & 0xff);
    }

    public static short getLowWord(int dword) {
        return (short)(dword & 0xffff);
    }

    public static short getHighWord(int dword) {
        return (short)((dword >> 16) & 0xffff);
    }

    public static short makeWord(byte high, byte low) {
        return (short)(((high & 0xff) << 8) | (low & 0xff));
    }

    public static int makeDWord(byte b3, byte b2, byte b1, byte b0) {
        return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
    }
}
