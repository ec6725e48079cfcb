/*
 * Converts ints and longs to big-endian byte arrays, and converts four bytes back into an int.
 */
package unnamed;

public final class RecordCodec {
    /**
     * The most significant byte comes first, so 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int intValue) {
        byte[] result = new byte[4];
        result[0] = (byte)(intValue >> 24);
        result[1] = (byte)(intValue >>> 16);
        result[2] = (byte)(intValue >>> 8);
        result[3] = (byte)(intValue);
        return result;
    }

    public static byte[] longToBytes(long longValue) {
        byte[] result = new byte[8];
        result[0] = (byte)(longValue >>> 56);
        result[1] = (byte)(longValue >>> 48);
        result[2] = (byte)(longValue >>> 40);
        result[3] = (byte)(longValue >>> 32);
        result[4] = (byte)(longValue >>> 24);
        result[5] = (byte)(longValue >>> 16);
        result[6] = (byte)(longValue >>> 8);
        result[7] = (byte)(longValue);
        return result;
    }

    /**
     * Reads only the first four bytes. Masking with 0xFF stops negative bytes from sign-extending,
     * so {-1, -1, -1, -2} gives -2.
     */
    public static int bytesToInt(byte[] newData) {
        return ((newData[0] & 0xFF) << 24)|
               ((newData[1] & 0xFF) << 16)|
               ((newData[2] & 0xFF) << 8) |
               ((newData[3] & 0xFF));
    }
}
