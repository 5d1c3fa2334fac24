/*
 * Computes the MD5 hash of a string and returns it as 32 upper-case hex characters. digest resets
 * the four state words and the bit count, then feeds the string's bytes through update. It then
 * sends the padding and the encoded bit length through the same update path, and finally encodes
 * the state. update collects bytes in the 64-byte buffer and hands each full block to transform,
 * which runs the 64 round steps and adds the result back into state. state, count and buffer
 * belong to the instance and are reused by every call, so one instance works on one digest at a
 * time.
 */
package eric.soft.QQsender;

/**
 * 本类用文字内容生成MD5码Hash值，输出的十六进制字母均为大写。本类的使用方法：
 * 
 * <pre>
 * Md5Digest md5 = new Md5Digest();
 * System.out.println(md5.digest(&quot;Tiger&quot;));
 * </pre>
 */
public final class Md5Digest {

    /**
     * HEX用来十六进制显示
     */
    private static char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * PADDING是用来在转换前补空位的
     */
    private static byte[] PADDING = new byte[64];

    static {
        // -128 is the byte 0x80, one set bit followed by zeros; the other 63 entries keep Java's
        // default 0, so padding is a single 1 bit and then zero bytes.
        PADDING[0] = -128;
    }

    /**
     * 加密上下文：state为四个状态字，count为两个字的位计数，buffer为64字节的输入缓冲，
     * digestHexStr保存十六进制结果，digest用16位字节数组来保留原始的加密码
     */
    private long[] state; // state (ABCD)

    /**
     * update adds inputLen << 3 to count[0] and carries into count[1]; (count[0] >>> 3) & 0x3f is
     * the number of bytes waiting in buffer.
     */
    private long[] count; // number of bits, modulo 2^64 (lsb first)

    /**
     * Holds fewer than 64 pending bytes between update calls, because a buffer that fills is
     * transformed at once.
     */
    private byte[] buffer; // input buffer

    private String digestHexStr;

    /**
     * Raw 16-byte result of the latest call, state[0] to state[3] each written low byte first.
     */
    private byte[] digest;

    /**
     * 传入参数：一个字符串
     * 
     * @return 字符串的MD5十六进制值
     */
    public final String digest(String sourceString) {

        // Resetting first makes each call independent; without it the new string would be hashed
        // on top of the previous call's state and count.
        reset();

        // 开始处理
        byte[] sourceBytes = sourceString.getBytes();
        // getBytes uses the platform default charset, so non-ASCII text can hash differently on
        // devices with different defaults.
        update(sourceBytes, sourceBytes.length);

        // 结束处理，开始encode
        final int DigestSize = 16;

        final int DividedSize = 8;

        byte[] bits = new byte[DividedSize];
        // The length is encoded before padding because the update calls below also add to count;
        // encode writes the low 32 bits of count[0] and then of count[1], low byte first.
        encode(bits, count, DividedSize);

        // index is the number of bytes in the last partial block, and padding brings it to 56 so
        // the 8 length bytes end a block exactly. For "Tiger" index is 5 and padLen is 51; for
        // index 60 padLen is 60, which fills this block and 56 bytes of the next.
        int index = (int) (count[0] >>> 3) & 0x3f;
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);

        // These 8 bytes complete a 64-byte block, so update transforms it and leaves nothing
        // buffered.
        update(bits, DividedSize);

        digest = new byte[DigestSize];
        encode(digest, state, DigestSize);

        // 转换成String hex结果

        digestHexStr = "";

        for (int i = 0; i < DigestSize; i++) {
            // Each byte gives two characters, so the result is always 32 characters.
            digestHexStr += byteHEX(digest[i]);
        }

        // 返回encode之后的字符串
        return digestHexStr;

    }

    /**
     * 按照十六进制的方式显示一个字节
     * 
     * @param ib 需要显示的字节
     * @return 十六进制的字节表示
     */
    private static String byteHEX(byte ib) {

        /**
         * 分别取高四位和低四位查表得到两个十六进制字符
         */
        char[] Hex = new char[2];
        // ib widens to int with sign extension, so the mask is needed. For 0xA5 (-91), the widened
        // value is 0xFFFFFFA5, >>> 4 gives 0x0FFFFFFA, and & 0x0f leaves 10, giving 'A'; the low
        // nibble gives '5', so the result is "A5".
        Hex[0] = HEX[(ib >>> 4) & 0x0f];
        Hex[1] = HEX[ib & 0x0f];
        return new String(Hex);
    }

    public Md5Digest() {
        state = new long[4]; // state (ABCD)
        count = new long[2]; // number of bits, modulo 2^64 (lsb first)
        buffer = new byte[64]; // input buffer
        // The arrays must exist before reset writes into them.
        reset();
    }

    /**
     * 重新设置
     */
    private void reset() {
        /* clear the bit count */
        count[0] = 0;
        count[1] = 0;

        /* load the MD5 initial state */
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * MD5 first-round step: a = b + ((a + F(b,c,d) + x + t) <<< s), F = (b & c) | ((~b) & d),
     * rotation done on 32 bits
     */
    private long roundF(final long a, final long b, final long c, final long d, final long x, final long s,
            final long t) {
        // Only the low 32 bits of pResult matter: the int cast below drops the rest, including the
        // high bits that ~b sets on a long.
        long pResult = ((b & c) | ((~b) & d)) + a + x + t;

        // The two shifts on the int value rotate it left by s within 32 bits. Adding b widens the
        // result back to long; bits above 32 are dropped again by the casts in later steps and by
        // encode.
        return (((int) pResult << (int) s) | ((int) pResult >>> (int) (32 - s))) + b;
    }

    /**
     * MD5 second-round step: a = b + ((a + G(b,c,d) + x + t) <<< s), G = (b & d) | (c & (~d))
     */
    private long roundG(final long a, final long b, final long c, final long d, final long x, final long s,
            final long t) {

        long pResult = ((b & d) | (c & (~d))) + a + x + t;

        // Same 32-bit rotation as roundF; only the mixing function differs.
        return (((int) pResult << (int) s) | ((int) pResult >>> (int) (32 - s))) + b;

    }

    /**
     * MD5 third-round step: a = b + ((a + H(b,c,d) + x + t) <<< s), H = b ^ c ^ d
     */
    private long roundH(final long a, final long b, final long c, final long d, final long x, final long s,
            final long t) {
        long pResult = (b ^ c ^ d) + a + x + t;

        return (((int) pResult << (int) s) | ((int) pResult >>> (int) (32 - s))) + b;

    }

    /**
     * MD5 fourth-round step: a = b + ((a + I(b,c,d) + x + t) <<< s), I = c ^ (b | (~d))
     */
    private long roundI(final long a, final long b, final long c, final long d, final long x, final long s,
            final long t) {

        long pResult = (c ^ (b | (~d))) + a + x + t;
        return (((int) pResult << (int) s) | ((int) pResult >>> (int) (32 - s))) + b;
    }

    /**
     * 加密流转换子程序 Digest a byte array
     */
    private void update(byte[] input, int inputLen) {
        int i, index, partLen;
        byte[] block = new byte[64];
        /* current byte offset within the buffer */
        index = (int) (count[0] >>> 3) & 0x3F;
        /* update the bit count */
        if ((count[0] += (inputLen << 3)) < (inputLen << 3)) {
            // A wrap of the low word shows up as a sum smaller than the amount added, which
            // carries one into count[1].
            count[1]++;
        }
        // inputLen >>> 29 is the part of the bit count, inputLen * 8, that lies above 32 bits.
        count[1] += (inputLen >>> 29);

        // partLen is the free space left in buffer.
        partLen = 64 - index;

        /*
         * if the input fills the buffer, transform the buffer first and then every complete 64-byte block of the
         * input
         */
        if (inputLen >= partLen) {
            // Completing the buffer first keeps block boundaries aligned with earlier calls. With
            // 56 bytes buffered and 8 new ones, partLen is 8: the buffer fills and is transformed,
            // the loop runs zero times, and 0 bytes remain.
            copyBytes(buffer, input, index, 0, partLen);
            transform(buffer);
            // i + 63 < inputLen holds only when a whole 64-byte block starts at i.
            for (i = partLen; i + 63 < inputLen; i += 64) {
                copyBytes(block, input, 0, i, 64);
                transform(block);
            }
            // Leftover bytes then go to the start of the emptied buffer.
            index = 0;
        } else {
            // Input too short to fill the buffer is appended at index without any transform.
            i = 0;
        }

        /* keep the remaining bytes (less than 64) in the buffer */
        copyBytes(buffer, input, index, i, inputLen - i);
    }

    /**
     * 字节拷贝子程序，用来将一个字节流中的一部分拷贝到另一个字节流中
     */
    private static void copyBytes(byte[] dest, byte[] source, int dstIndex, int srcIndex, int size) {
        for (int i = 0; i < size; i++) {
            dest[i + dstIndex] = source[i + srcIndex];
        }
    }

    /**
     * conversion of a 64-byte fraction
     */
    private void transform(byte buf[]) {
        // Works on local copies so that the 64 steps can reassign a, b, c and d before the sums
        // are added back at the end.
        long a = state[0], b = state[1], c = state[2], d = state[3];

        long[] x = new long[16];

        // Each 4 bytes form one 32-bit word, lowest byte first, giving x[0] to x[15]; toUnsigned
        // keeps negative bytes from filling the upper bits with ones.
        for (int i = 0, j = 0; i < 64; i += 4, j++) {
            /* little-endian 32-bit words */
            x[j] = toUnsigned(buf[i]) | (toUnsigned(buf[i + 1]) << 8) | (toUnsigned(buf[i + 2]) << 16)
                    | (toUnsigned(buf[i + 3]) << 24);
        }

        /* four rounds of 16 steps each */
        /* first round */
        a = roundF(a, b, c, d, x[0], 7, 0xd76aa478L); /* 1 */
        d = roundF(d, a, b, c, x[1], 12, 0xe8c7b756L); /* 2 */
        c = roundF(c, d, a, b, x[2], 17, 0x242070dbL); /* 3 */
        b = roundF(b, c, d, a, x[3], 22, 0xc1bdceeeL); /* 4 */
        a = roundF(a, b, c, d, x[4], 7, 0xf57c0fafL); /* 5 */
        d = roundF(d, a, b, c, x[5], 12, 0x4787c62aL); /* 6 */
        c = roundF(c, d, a, b, x[6], 17, 0xa8304613L); /* 7 */
        b = roundF(b, c, d, a, x[7], 22, 0xfd469501L); /* 8 */
        a = roundF(a, b, c, d, x[8], 7, 0x698098d8L); /* 9 */
        d = roundF(d, a, b, c, x[9], 12, 0x8b44f7afL); /* 10 */
        c = roundF(c, d, a, b, x[10], 17, 0xffff5bb1L); /* 11 */
        b = roundF(b, c, d, a, x[11], 22, 0x895cd7beL); /* 12 */
        a = roundF(a, b, c, d, x[12], 7, 0x6b901122L); /* 13 */
        d = roundF(d, a, b, c, x[13], 12, 0xfd987193L); /* 14 */
        c = roundF(c, d, a, b, x[14], 17, 0xa679438eL); /* 15 */
        b = roundF(b, c, d, a, x[15], 22, 0x49b40821L);/* 16 */

        /* second round */
        a = roundG(a, b, c, d, x[1], 5, 0xf61e2562L); /* 17 */
        d = roundG(d, a, b, c, x[6], 9, 0xc040b340L); /* 18 */
        c = roundG(c, d, a, b, x[11], 14, 0x265e5a51L); /* 19 */
        b = roundG(b, c, d, a, x[0], 20, 0xe9b6c7aaL); /* 20 */
        a = roundG(a, b, c, d, x[5], 5, 0xd62f105dL); /* 21 */
        d = roundG(d, a, b, c, x[10], 9, 0x2441453L); /* 22 */
        c = roundG(c, d, a, b, x[15], 14, 0xd8a1e681L); /* 23 */
        b = roundG(b, c, d, a, x[4], 20, 0xe7d3fbc8L); /* 24 */
        a = roundG(a, b, c, d, x[9], 5, 0x21e1cde6L); /* 25 */
        d = roundG(d, a, b, c, x[14], 9, 0xc33707d6L); /* 26 */
        c = roundG(c, d, a, b, x[3], 14, 0xf4d50d87L); /* 27 */
        b = roundG(b, c, d, a, x[8], 20, 0x455a14edL); /* 28 */
        a = roundG(a, b, c, d, x[13], 5, 0xa9e3e905L); /* 29 */
        d = roundG(d, a, b, c, x[2], 9, 0xfcefa3f8L); /* 30 */
        c = roundG(c, d, a, b, x[7], 14, 0x676f02d9L); /* 31 */
        b = roundG(b, c, d, a, x[12], 20, 0x8d2a4c8aL); /* 32 */

        /* round 3 */
        a = roundH(a, b, c, d, x[5], 4, 0xfffa3942L); /* 33 */
        d = roundH(d, a, b, c, x[8], 11, 0x8771f681L); /* 34 */
        c = roundH(c, d, a, b, x[11], 16, 0x6d9d6122L); /* 35 */
        b = roundH(b, c, d, a, x[14], 23, 0xfde5380cL); /* 36 */
        a = roundH(a, b, c, d, x[1], 4, 0xa4beea44L); /* 37 */
        d = roundH(d, a, b, c, x[4], 11, 0x4bdecfa9L); /* 38 */
        c = roundH(c, d, a, b, x[7], 16, 0xf6bb4b60L); /* 39 */
        b = roundH(b, c, d, a, x[10], 23, 0xbebfbc70L); /* 40 */
        a = roundH(a, b, c, d, x[13], 4, 0x289b7ec6L); /* 41 */
        d = roundH(d, a, b, c, x[0], 11, 0xeaa127faL); /* 42 */
        c = roundH(c, d, a, b, x[3], 16, 0xd4ef3085L); /* 43 */
        b = roundH(b, c, d, a, x[6], 23, 0x4881d05L); /* 44 */
        a = roundH(a, b, c, d, x[9], 4, 0xd9d4d039L); /* 45 */
        d = roundH(d, a, b, c, x[12], 11, 0xe6db99e5L); /* 46 */
        c = roundH(c, d, a, b, x[15], 16, 0x1fa27cf8L); /* 47 */
        b = roundH(b, c, d, a, x[2], 23, 0xc4ac5665L); /* 48 */

        /* round 4 */
        a = roundI(a, b, c, d, x[0], 6, 0xf4292244L); /* 49 */
        d = roundI(d, a, b, c, x[7], 10, 0x432aff97L); /* 50 */
        c = roundI(c, d, a, b, x[14], 15, 0xab9423a7L); /* 51 */
        b = roundI(b, c, d, a, x[5], 21, 0xfc93a039L); /* 52 */
        a = roundI(a, b, c, d, x[12], 6, 0x655b59c3L); /* 53 */
        d = roundI(d, a, b, c, x[3], 10, 0x8f0ccc92L); /* 54 */
        c = roundI(c, d, a, b, x[10], 15, 0xffeff47dL); /* 55 */
        b = roundI(b, c, d, a, x[1], 21, 0x85845dd1L); /* 56 */
        a = roundI(a, b, c, d, x[8], 6, 0x6fa87e4fL); /* 57 */
        d = roundI(d, a, b, c, x[15], 10, 0xfe2ce6e0L); /* 58 */
        c = roundI(c, d, a, b, x[6], 15, 0xa3014314L); /* 59 */
        b = roundI(b, c, d, a, x[13], 21, 0x4e0811a1L); /* 60 */
        a = roundI(a, b, c, d, x[4], 6, 0xf7537e82L); /* 61 */
        d = roundI(d, a, b, c, x[11], 10, 0xbd3af235L); /* 62 */
        c = roundI(c, d, a, b, x[2], 15, 0x2ad7d2bbL); /* 63 */
        b = roundI(b, c, d, a, x[9], 21, 0xeb86d391L);/* 64 */

        // Adding this block's result to the previous state chains the blocks, so the final state
        // depends on every block in order.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;

    }

    /*
     * encode Operation:transfer from long to byte ( similar copyBytes)
     */
    private static void encode(byte[] dest, long[] source, int code_size) {
        int i, j;
        for (i = 0, j = 0; i < code_size; i += 4, j++) {
            // Only the low 32 bits of each long are written, low byte first: 4 bytes per source
            // entry, code_size / 4 entries in all.
            dest[i] = (byte) (source[j] & 0xff);
            dest[i + 1] = (byte) ((source[j] >>> 8) & 0xff);
            dest[i + 2] = (byte) ((source[j] >>> 16) & 0xff);
            dest[i + 3] = (byte) ((source[j] >>> 24) & 0xff);
        }
    }

    private static long toUnsigned(byte a) {

        // Negative bytes are mapped to 128..255 by the mask, so -1 gives 255 and -128 gives 128;
        // non-negative bytes pass through unchanged.
        if (a >= 0) {
            return a;
        } else {
            return (a & 255);
        }

    }
}
