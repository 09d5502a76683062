/*
 * Reads a stream to its end in 4 KB chunks into one byte array. The caller keeps the stream and
 * must close it.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * 读取整个流（不关闭它），返回全部字节
     */
    public static byte[] readBytesBuffer(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // A return of -1 means end of stream. A return of 0 just loops again.
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
