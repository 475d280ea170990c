/*
 * A growable byte buffer: append adds bytes one at a time, enlarging the array as needed, and
 * toByteArray copies out only the used prefix.
 */
package com.cyreno.advertising;

public class MWByteArrayBuffer {
    byte[] buffer;
    int length;

    public MWByteArrayBuffer(int initialSize) {
        buffer = new byte[initialSize];
        length = 0;
    }

    public MWByteArrayBuffer(byte[] initialBuffer) {
        buffer = initialBuffer;
        length = buffer.length;
    }

    public void append(byte b) {
        // Grows once one free slot or fewer remain, to length + 512 bytes; for example,
        // initialSize 0 gives a 512-byte array on the first append.
        if ((length + 1) >= buffer.length) {
            byte[] tmp = new byte[length + 512];
            System.arraycopy(buffer, 0, tmp, 0, length);
            buffer = tmp;
        }
        buffer[length] = b;
        length++;
    }

    public byte[] toByteArray() {
        byte[] n = new byte[length];
        if (length > 0)
            System.arraycopy(buffer, 0, n, 0, length);
        return n;
    }
}
