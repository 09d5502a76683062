/*
 * Turns an HTTP answer into ResultCallback calls. A stream is read as UTF-8 text and parsed into
 * klass. File mode copies the body to a temp file and passes its path and handle. Read and save
 * errors are thrown as RuntimeException, while parse errors go straight to onFailure.
 */
package app.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.StreamUtils;
import app.util.JsonHelper;

/**
 * ResponseListener that turns the answer of HttpRequestImpl into ResultCallback calls:
 * a stream is read whole and parsed into the class (onFile(result, text, null)); file mode saves
 * the stream to a temp file (onFile(null, path, file)); errors go to onFailure.
 * A read failure is thrown on, so HttpRequestImpl reports it (onError) and RequestTask retries.
 */
public final class JsonHttpListener<M> implements ResponseListener {

    private final Class<M> klass;
    private final ResultCallback<M> callback;

    public JsonHttpListener(Class<M> klass, ResultCallback<M> callback) {
        this.klass = klass;
        this.callback = callback;
    }

    @Override
    public void onSuccess(InputStream inputStream, String method, byte[] body) {
        // 文件模式：保存到临时文件
        File file;
        try {
            // The temp file is created in the default temp directory. This class never deletes it,
            // so the callback owns the file.
            file = File.createTempFile("http_", ".tmp");
            try (OutputStream os = new FileOutputStream(file)) {
                os.write(StreamUtils.readBytesBuffer(inputStream));
            }
        } catch (IOException e) {
            // Wrapped unchecked, because onSuccess cannot declare IOException.
            throw new RuntimeException("save file failed: " + e.getMessage(), e);
        }
        callback.onFile(null, file.getAbsolutePath(), file);
    }

    @Override
    public void onStream(InputStream bufferStream, String method) {
        String text;
        try {
            text = new String(StreamUtils.readBytesBuffer(bufferStream), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("read failed: " + e.getMessage(), e);
        }
        M result;
        try {
            result = JsonHelper.fromJson(text, klass);
        } catch (RuntimeException e) {
            // 解析失败不重试
            onError(false, "parse failed: " + e.getMessage());
            return;
        }
        callback.onFile(result, text, null);
    }

    @Override
    public void onError(boolean isTransfinite, String errorMsg) {
        callback.onFailure(isTransfinite, errorMsg);
    }
}
