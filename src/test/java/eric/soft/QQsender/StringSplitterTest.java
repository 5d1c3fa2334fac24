package eric.soft.QQsender;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringSplitterTest {
    /** Lists and messages keep their places: empty pieces stay, at the end too. */
    @Test
    public void splitKeepsEmptyPieces() {
        assertArrayEquals(new String[] { "a", "", "b" }, StringSplitter.split("a,,b", ","));
        assertArrayEquals(new String[] { "a", "" }, StringSplitter.split("a,", ","));
        assertArrayEquals(new String[] { "10001" }, StringSplitter.split("10001", ","));
        assertArrayEquals(new String[] { "x", "y" }, StringSplitter.split("x%2cy", "%2c"));
    }
}
