/*
 * A stream wrapper whose skip keeps calling the wrapped stream's skip until the full count is
 * skipped, since a single skip may move past fewer bytes.
 */
package z9.z9.z9.image.disk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SkippingInputStream extends FilterInputStream {

    public SkippingInputStream(InputStream in) {
        super(in);
    }

    // Keeps skipping until byteCount is reached or the stream skips nothing
    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = 0;
        long value;
        while (skipped < byteCount) {
            value = in.skip(byteCount - skipped);
            // A zero return means end of stream or no progress, so stopping here keeps the loop
            // from spinning forever.
            if (value == 0) {
                break;
            }
            skipped += value;
        }
        return skipped;
    }

}
