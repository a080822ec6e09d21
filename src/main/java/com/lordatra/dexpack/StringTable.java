package com.lordatra.dexpack;

import java.nio.ByteBuffer;

final class StringTable {
    private static char[] encodedChars;
    private static long xorKey;
    private static int seedA;
    private static int seedB;

    static {
        seedB = 1;
        StringTable.loadEncodedChars();
        stringsA = new String[]{StringTable.decode(0, 23, '\u074b').intern(), StringTable.decode(23, 29, '\ub865').intern(), StringTable.decode(52, 20, '\u0000').intern(), StringTable.decode(72, 26, '\uda6a').intern(), StringTable.decode(98, 24, '\ub496').intern(), StringTable.decode(122, 15, '\u0000').intern(), StringTable.decode(137, 20, '\u56b3').intern()};
        stringsB = new String[]{StringTable.decode(157, 27, '\u3a64').intern(), StringTable.decode(184, 35, '\u0000').intern(), StringTable.decode(219, 27, '\u0000').intern(), StringTable.decode(246, 22, '\u5dfb').intern(), StringTable.decode(268, 26, '\u0000').intern(), StringTable.decode(294, 29, '\ua2e5').intern(), StringTable.decode(323, 52, '\ud523').intern(), StringTable.decode(375, 24, '\u8f30').intern()};
        // Decoded but never published
        String[] unpublished = new String[]{StringTable.decode(399, 24, '\u0000').intern(), StringTable.decode(423, 28, '\ucf7f').intern(), StringTable.decode(451, 32, '\uf2e3').intern(), StringTable.decode(483, 20, '\u05cb').intern(), StringTable.decode(503, 30, '\u0000').intern(), StringTable.decode(533, 23, '\u9754').intern(), StringTable.decode(556, 29, '\u494e').intern(), StringTable.decode(585, 27, '\u8862').intern(), StringTable.decode(612, 20, '\ucbcd').intern()};
        stringsC = new String[]{StringTable.decode(632, 12, '\u0000').intern(), StringTable.decode(644, 16, '\u1f05').intern(), StringTable.decode(660, 17, '\u7d48').intern(), StringTable.decode(677, 6, '\u15a7').intern(), StringTable.decode(683, 8, '\u0000').intern(), StringTable.decode(691, 12, '\u855c').intern(), StringTable.decode(703, 17, '\u0000').intern(), StringTable.decode(720, 21, '\ue8eb').intern(), StringTable.decode(741, 16, '\u0000').intern(), StringTable.decode(757, 25, '\uc2e6').intern(), StringTable.decode(782, 13, '\u0000').intern(), StringTable.decode(795, 6, '\u0000').intern(), StringTable.decode(801, 5, '\u28f0').intern(), StringTable.decode(806, 4, '\u67cc').intern()};
        stringsD = new String[]{StringTable.decode(810, 7, '\u0000').intern(), StringTable.decode(817, 11, '\u85cf').intern(), StringTable.decode(828, 12, '\u0000').intern(), StringTable.decode(840, 12, '\ueb33').intern(), StringTable.decode(852, 11, '\u0cf2').intern(), StringTable.decode(863, 5, '\udd36').intern(), StringTable.decode(868, 4, '\u0000').intern()};
        int next = seedA + 49;
        seedB = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    // XORs a slice of the encoded table with the position-scaled key and the per-string char
    private static String decode(int start, int length, char flag) {
        int zero = 2 % 2;
        int step = seedB + 59;
        seedA = step % 128;
        int parity = step % 2;
        char[] chars = new char[length];
        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(int)(StringTable.encodedChars[start + i] ^ (long)i * StringTable.xorKey ^ (long)flag);
        }
        String result = new String(chars);
        int after = seedA + 85;
        seedB = after % 128;
        if (after % 2 == 0) {
            int trap = 83 / 0;
        }
        return result;
    }

    static void loadEncodedChars() {
        try {
            StringTable.xorKey = -7285968751732843064L;
            char[] chars = new char[872];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 872);
            StringTable.encodedChars = chars;
        }
        catch (Throwable t) {
            throw StringTable.sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static final String[] stringsA;
    public static final String[] stringsB;
    public static final String[] stringsC;
    public static final String[] stringsD;
}
