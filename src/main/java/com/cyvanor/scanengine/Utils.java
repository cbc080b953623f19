/*
 * Hex-formatting helpers used to log serial traffic in debug mode.
 */
package com.cyvanor.scanengine;

class Utils
{
    private Utils() {}

    /**
     * Each of the first size bytes becomes two uppercase hex digits plus a space; masking with
     * 0xff turns byte -1 into 255, so {0x0A, -1} gives "0A FF ".
     */
    protected static String bytesToHexString(byte[] bytes, int size)
    {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
        {
            sb.append(String.format("%02X ", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    protected static String bytesToHexString(byte[] bytes)
    {
        return bytesToHexString(bytes, bytes.length);
    }
}
