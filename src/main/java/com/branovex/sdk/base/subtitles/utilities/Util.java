package com.branovex.sdk.base.subtitles.utilities;

import java.nio.charset.StandardCharsets;

/**
 * Byte and string helpers shared by the subtitle parsers.
 */
public final class Util {

    private Util() {
    }

    /**
     * Packs a four character ASCII code, such as an MP4 box type, into a big-endian int.
     */
    public static int getIntegerCodeForString(String string) {
        // Only the first four chars are read, and a shorter string throws. For example, "vttc"
        // gives 0x76747463.
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result <<= 8;
            result |= string.charAt(i);
        }
        return result;
    }

    /**
     * Decodes length bytes of UTF-8 starting at offset.
     */
    public static String fromUtf8Bytes(byte[] bytes, int offset, int length) {
        // Malformed UTF-8 sequences become the replacement character instead of throwing.
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }
}
