/*
 * Reads chunks from an input stream in the layout that Chunk.serialize writes: a two-byte
 * little-endian id, one type byte, a four-byte little-endian length, then the value bytes.
 * readChunk pulls each field through readFully, checks the length against the type, and then
 * rebuilds the value as a boxed object, a String or a byte array. The static bytesRemaining
 * counter is shared by all calls and is reduced by every read.
 */
package com.lanlatix.libchunk;

import java.io.IOException;
import java.io.InputStream;
import com.lanlatix.utils.MiscUtils;

public final class ChunkReader {
    // this class handles the reading of chunk data from an IO stream

    public static int bytesRemaining = 0;

    private ChunkReader() {
    }

    // read until the byte array is full or the stream ends
    private static int readFully(InputStream inputStream, byte buffer[]) throws IOException {
        int read;
        int offset;
        read = 0;
        offset = 0;
        do {
            read = inputStream.read(buffer, offset, buffer.length - offset);
            offset += read;
        } while (read >= 0 && offset < buffer.length);
        if (read < 0) {
            return read;
        } else {
            return buffer.length;
        }
    }

    /**
     * A null stream yields an empty Chunk (id 0, type 0, value null), not null. Null is returned
     * at end of stream, for a length that does not match a fixed-size type, for a length above the
     * cap, for an unknown type, and for any exception.
     */
    public static Chunk readChunk(InputStream inputStream) {// read a chunk from the given InputStream. returns null if no more chunks can be read.
        Chunk chunk;
        byte headerBytes[];
        byte dataBytes[];
        int i, j, k;
        chunk = new Chunk();
        if (inputStream == null) {
            return chunk;
        }

        try {
            headerBytes = new byte[2];
            i = readFully(inputStream, headerBytes);
            // Subtracting a -1 result would raise the counter, so the end-of-stream branch below
            // resets it to 0.
            bytesRemaining -= i;
            if (i == -1) {
                bytesRemaining = 0;
                return null;
            }
            // The bytes are masked with 255 because Java bytes are signed. For example, 0x34, 0x12
            // gives 0x1234 = 4660.
            chunk.chunkId = (headerBytes[0] & 255) | ((headerBytes[1] & 255) << 8);
            //
            dataBytes = new byte[1];
            j = readFully(inputStream, dataBytes);
            bytesRemaining -= j;
            ///
            chunk.type = dataBytes[0] & 255;
            //
            headerBytes = new byte[4];
            k = readFully(inputStream, headerBytes);
            bytesRemaining -= k;
            // value data length 
            chunk.dataLength = (headerBytes[0] & 255) | ((headerBytes[1] & 255) << 8) | ((headerBytes[2] & 255) << 16) | ((headerBytes[3] & 255) << 24);
            // Fixed-size types must carry exactly 1, 1, 2, 4 or 8 bytes. Other types are capped at
            // 0x080000 = 524288 bytes before the buffer is allocated. A negative length passes the
            // cap, but the allocation then throws, and the outer catch returns null.
            switch (chunk.type) {
                case 1: // bool
                    if (chunk.dataLength != 1) {
                        return null;
                    }
                    break;
                case 2: // byte
                    if (chunk.dataLength != 1) {
                        return null;
                    }
                    break;
                case 3: // short
                    if (chunk.dataLength != 2) {
                        return null;
                    }
                    break;
                case 4: // int
                    if (chunk.dataLength != 4) {
                        return null;
                    }
                    break;
                case 5: // long
                    if (chunk.dataLength != 8) {
                        return null;
                    }
                    break;
                default: // other
                    if (chunk.dataLength > 0x080000) // chunk data limit: 512 kB
                    {
                        return null;
                    }
                    break;
            }
            // Next, value data
            dataBytes = new byte[chunk.dataLength];
            i = readFully(inputStream, dataBytes);
            bytesRemaining -= i;
            // the stream ended inside the chunk
            if (j == -1 || k == -1 || i == -1) {
                bytesRemaining = 0;
                return null;
            }
            switch (chunk.type) {
                default: // unrecognized type
                    return null;
                case 1: // bool:
                    boolean flag;
                    // Any byte other than 1, including 2 or 0xFF, decodes as false.
                    flag = dataBytes[0] == 1;
                    chunk.value = new Boolean(flag);
                    return chunk;

                case 2: // byte
                    byte byteValue;
                    byteValue = dataBytes[0];
                    chunk.value = new Byte(byteValue);
                    return chunk;

                case 3: // short
                    short shortValue;
                    // The cast back to short restores the sign, so 0xFF, 0xFF becomes -1.
                    shortValue = (short) ((dataBytes[0] & 255) | ((dataBytes[1] & 255) << 8));
                    chunk.value = new Short(shortValue);
                    return chunk;

                case 4: // int:
                    int tInt;
                    tInt = (dataBytes[0] & 255) | ((dataBytes[1] & 255) << 8) | ((dataBytes[2] & 255) << 16) | ((dataBytes[3] & 255) << 24);
                    chunk.value = new Integer(tInt);
                    return chunk;

                case 5: // long
                    long tShift;
                    long tLong;
                    tLong = (dataBytes[0] & 255);
                    // Masking with 255L widens each byte to long before the shift, so shifts of up
                    // to 56 bits land correctly. For example, a last byte of 0x80 makes the value
                    // negative.
                    for (k = 1; k < 8; k++) {
                        tShift = 8L * k;
                        tLong |= (dataBytes[k] & 255L) << tShift;
                    }
                    chunk.value = new Long(tLong);
                    return chunk;

                case 6: // String
                    try {
                        chunk.value = MiscUtils.fromUtfBytes(dataBytes);
                        return chunk;
                    } catch (IOException IOE) { // not a recoverable fatal
                        System.out.println("Array->string" + IOE.toString());
                        IOE.printStackTrace();
                        // When decoding fails, the chunk is still returned, with a null value.
                        return chunk;
                    }

                case 7: // byte[]
                    // The freshly read array is handed to the caller without copying.
                    chunk.value = dataBytes;
                    return chunk;
            }
        } catch (Exception e) { // any exception while reading ends the chunk read
            return null;
        }
    }
}
