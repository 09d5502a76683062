/*
 * Converts strings to and from Base64 through Android's Base64 class, using UTF-8 for the text
 * bytes. Null input or an encoding failure gives an empty string.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Utils {
    private final static String CHARSET_NAME = "UTF-8";
    private final static String DEFAULT_PREFIX = "a";

    /**
     * base64解码
     * return {@link String}
     */
    public static String decodeBase64(String str){
        if (str == null){
            return "";
        }
        try {
            // The input is read as UTF-8 bytes and decoded with Base64.DEFAULT, and the decoded
            // bytes are read back as UTF-8 text.
            return new String(Base64.decode(str.getBytes(CHARSET_NAME),Base64.DEFAULT),CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * base64编码
     * @param str 原始字符
     *
     * return {@link String}
     */
    public static String encodeBase64(String str){
        if (str == null){
            return "";
        }
        try {
            // Base64.DEFAULT wraps long output and ends it with a line break, so callers comparing
            // or embedding the result may need to trim it.
            return Base64.encodeToString(str.getBytes(CHARSET_NAME),Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            return "";
        }

    }
}
