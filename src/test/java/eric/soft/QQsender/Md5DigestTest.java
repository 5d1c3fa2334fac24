/*
 * Checks that Md5Digest.digest matches the JDK's MD5, written as upper-case hex, on growing ASCII
 * strings.
 */
package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class Md5DigestTest {
    /** The login's PS: upper-case hex MD5, right on both sides of the 56- and 64-byte padding bounds. */
    @Test
    public void digestMatchesMessageDigestAroundPaddingBounds() throws Exception {
        Md5Digest md5 = new Md5Digest();
        StringBuilder text = new StringBuilder();
        for (int length = 0; length <= 130; length++) {
            // Only lengths 0, 54 to 66 and 118 to 130 are compared, around where MD5's padding
            // needs another 64-byte block. The text still gains one letter every round, so it
            // always holds exactly length characters, cycling a to z.
            if (length == 0 || length >= 54 && length <= 66 || length >= 118) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes())) {
                    hex.append(String.format("%02X", b));
                }
                assertEquals("length " + length, hex.toString(), md5.digest(text.toString()));
            }
            text.append((char) ('a' + length % 26));
        }
    }
}
