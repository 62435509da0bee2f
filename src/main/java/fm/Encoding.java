package fm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A character encoding.
 */
public class Encoding {
    private static final Encoding utf8 = new Encoding(StandardCharsets.UTF_8);
    private Charset charset;

    private Encoding(Charset charset) {
        this.charset = charset;
    }

    public static Encoding getUTF8() {
        return utf8;
    }

    public byte[] getBytes(String value) {
        return value.getBytes(charset);
    }

    public String getString(byte[] bytes, int index, int count) {
        return new String(bytes, index, count, charset);
    }
}
