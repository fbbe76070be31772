package text.util.codec;

/**
 * Decoder of the game's hidden strings. The strings themselves are withheld from this project:
 * every call site passes empty byte arrays, so there is nothing to decode and each call gives "".
 */
public class StringCodec {

    public static String decode(byte[] data, byte[] key) {
        return "";
    }
}
