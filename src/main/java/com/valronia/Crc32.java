/*
 * Computes CRC-32 over byte ranges using a 256-entry table that is built on first use. updateCrc
 * folds a range of bytes into a running value. appendChecksum starts that value at all ones,
 * inverts the result and writes it big-endian right after the data.
 */
package com.valronia;

/**
 * Standard (reflected) CRC-32 using the 0xEDB88320 polynomial.
 */
public final class Crc32 {
    static long[] table = new long[256];
    static int tableReady = 0;

    /**
     * Populates the CRC lookup table.
     */
    static final void buildTable() {
        for (int entry = 0; entry < 256; ++entry) {
            long checksum = entry;
            for (int bit = 0; bit < 8; ++bit) {
                if ((checksum & 1L) != 0L) {
                    checksum = 3988292384L ^ checksum >> 1;
                } else {
                    checksum >>= 1;
                }
            }

            Crc32.table[entry] = checksum;
        }

        Crc32.tableReady = 1;
    }

    static final long updateCrc(long initial, byte[] data, int length, int offset) {
        long crc = initial;
        if (Crc32.tableReady == 0) {
            buildTable();
        }

        for (int i = 0; i < length; ++i) {
            // The data byte is sign-extended, but masking with 0xFF after the XOR keeps the table
            // index in 0..255. Because the running value stays below 2^32, the right shift of 8
            // brings in zeros.
            crc = Crc32.table[(int) (crc ^ data[i + offset]) & 0xFF] ^ crc >> 8;
        }

        return crc;
    }

    /**
     * Writes a 32-bit CRC checksum (big-endian) into the buffer.
     */
    static final boolean appendChecksum(byte[] buffer, int length, int offset) {
        // The buffer must hold four more bytes past offset + length, where the checksum is
        // written.
        long crc = updateCrc(4294967295L, buffer, length, offset) ^ 4294967295L;
        buffer[offset + length + 0] = (byte) (0xFFL & crc >> 24);
        buffer[offset + length + 1] = (byte) (0xFFL & crc >> 16);
        buffer[offset + length + 2] = (byte) (0xFFL & crc >> 8);
        buffer[offset + length + 3] = (byte) (0xFFL & crc >> 0);
        return true;
    }
}
