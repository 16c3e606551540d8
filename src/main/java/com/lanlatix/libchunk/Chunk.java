package com.lanlatix.libchunk;

import com.lanlatix.utils.MiscUtils;

/**
 * Holds one typed value with its id. serialize writes a 7-byte little-endian header (id 2 bytes,
 * type 1, length 4) followed by the value bytes.
 */
public final class Chunk {
    // a struct class for the Chunks

    public int chunkId;
    /*
     * chunkId is the ID number of this chunk; it is serialized as 16 bits,
     * so valid chunkId values run from 0 to 65535 inclusive.
     */
    public int type;
    /*
     * type describes chunk format and has the following values:
     * 
     *      1 = bool        serializes as single-byte (value 0=false, 1=true)
     *      2 = byte        serializes as single-byte
     *      3 = short       serializes as two-byte little-endian
     *      4 = int         serializes as four-byte little-endian
     *      5 = long        serializes as eight-byte little-endian
     *      6 = String      serializes via MiscUtils.toUtfBytes
     *      7 = byte array  serializes raw
     */
    public int dataLength;
    /*
     * dataLength indicates the number of bytes serialized data requires
     */
    public Object value;
    /*
     * value is a reference to the value of the data stored in the chunk.
     * This is implemented as an Object so that the value can be any
     * de-referenceable type. That means, value can reference any of the
     * following:
     *
     *      java.lang.Boolean
     *      java.lang.Byte
     *      java.lang.Short
     *      java.lang.Integer
     *      java.lang.Long
     *      java.lang.String
     *      byte[]
     *
     */

    public Chunk() {
    }

    public Chunk(int chunkId, int type, int dataLength, Object value) {
        set(chunkId, type, dataLength, value);
    }

    /**
     * The dataLength passed here is stored but not used by serialize, which takes the length from
     * the serialized value.
     */
    public final void set(int chunkId, int type, int dataLength, Object value) {
        this.chunkId = chunkId;
        this.type = type;
        this.dataLength = dataLength;
        this.value = value;
    }

    public final byte[] serialize() {
        // 1. Serialize value (if it is a known type) so we know how many bytes we will need for the chunk array
        // 2. Construct final chunk array using chunk metadata and serialized data
        byte buffer[], tValue[];
        int tDataLength, tIndex, tInt;
        long tLong;
        buffer = tValue = null;
        // The value is cast according to type, so a value of another class throws
        // ClassCastException.
        switch (type) {
            default:
                // unknown types are not serialized
                break;
            case 1: // bool
                if (((Boolean) (value)).booleanValue()) {
                    tValue = new byte[1];
                    tValue[0] = 1;
                } else {
                    tValue = new byte[1];
                    tValue[0] = 0;
                }
                break;
            case 2: // byte
                tValue = new byte[1];
                tValue[0] = ((Byte) (value)).byteValue();
                break;
            case 3: // short
                tValue = new byte[2];
                tInt = ((Short) (value)).shortValue();
                tValue[0] = (byte) (tInt & 255);
                tValue[1] = (byte) ((tInt & 0x00ff00) >>> 8);
                break;
            case 4: // int
                tValue = new byte[4];
                tInt = ((Integer) (value)).intValue();
                tValue[0] = (byte) (tInt & 0x000000ff);
                tValue[1] = (byte) ((tInt & 0x0000ff00) >>> 8);
                tValue[2] = (byte) ((tInt & 0x00ff0000) >>> 16);
                tValue[3] = (byte) ((tInt & 0xff000000) >>> 24);
                break;
            case 5: // long
                tValue = new byte[8];
                tLong = ((Long) (value)).longValue();
                // The remainder and the arithmetic shift keep the sign. A negative remainder still
                // casts to the right low byte, e.g. -257 gives FF and then FE.
                for (tIndex = 0; tIndex < 7; tIndex++) {
                    tValue[tIndex] = (byte) (tLong % 256L);
                    tLong = tLong >> 8;
                }
                // The eighth byte holds the top 8 bits left after seven shifts.
                tValue[tIndex] = (byte) (tLong);
                break;
            case 6: // String
                try {
                    tValue = MiscUtils.toUtfBytes((String) (value));
                } catch (Exception ExS) {
                    System.out.println("String->bytes:" + ExS.toString());
                    ExS.printStackTrace();
                    tValue = null;
                }
                break;
            case 7: // byte[]
                tValue = (byte[]) value;
                break;
        }
        //
        if (tValue != null) {
            tDataLength = tValue.length;
            buffer = new byte[7 + tDataLength]; // "chunk ID" and serialized value
            // First, Chunk ID
            buffer[0] = (byte) (chunkId);
            buffer[1] = (byte) (chunkId >>> 8);
            // Next, Type
            buffer[2] = (byte) (type);
            // Next, Data Length
            buffer[3] = (byte) (tDataLength & 0x000000ff);
            buffer[4] = (byte) ((tDataLength & 0x0000ff00) >>> 8);
            buffer[5] = (byte) ((tDataLength & 0x00ff0000) >>> 16);
            buffer[6] = (byte) ((tDataLength & 0xff000000) >>> 24);
            // Append the serialized Value
            for (tIndex = 0; tIndex < tDataLength; tIndex++) {
                buffer[7 + tIndex] = tValue[tIndex];
            }
        }
    return buffer;
    }
}
