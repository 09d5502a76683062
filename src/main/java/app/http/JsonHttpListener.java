package app.http;

import com.aldevan.cantaloupe.utils.LogUtils2;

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

    private static final String TAG = "JsonHttpListener";

    private final Class<M> klass;
    private final ResultCallback<M> callback;

    public JsonHttpListener(Class<M> klass, ResultCallback<M> callback) {
        this.klass = klass;
        this.callback = callback;
    }

    @Override
    public void onSuccess(InputStream inputStream, String method, byte[] body) {
        // 文件模式：保存到临时文件
        File file = null;
        OutputStream os = null;
        try {
            file = File.createTempFile("http_", ".tmp");
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            closeQuietly(os);
            if (file != null) {
                file.delete();
            }
            throw new RuntimeException("save file failed: " + e.getMessage(), e);
        }
        closeQuietly(os);
        deliver(null, file.getAbsolutePath(), file);
    }

    @Override
    public void onStream(InputStream bufferStream, String resultStr) {
        String text;
        try {
            text = readText(bufferStream);
        } catch (IOException e) {
            throw new RuntimeException("read failed: " + e.getMessage(), e);
        }
        M result;
        try {
            result = parse(text);
        } catch (Exception e) {
            // 解析失败不重试
            onError(false, "parse failed: " + e.getMessage());
            return;
        }
        if (result == null && klass != null) {
            // Gson gives null for an empty body
            onError(false, "parse failed: empty response");
            return;
        }
        deliver(result, text, null);
    }

    @Override
    public void onError(boolean isTransfinite, String errorMsg) {
        if (callback == null) {
            return;
        }
        try {
            callback.onFailure(isTransfinite, errorMsg);
        } catch (RuntimeException e) {
            LogUtils2.e(TAG, "onFailure threw: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private M parse(String text) {
        if (klass == null) {
            return null;
        }
        if (klass == String.class) {
            return (M) text;
        }
        return JsonHelper.fromJson(text, klass);
    }

    /**
     * A throw from the callback is only logged, so a delivered answer is not turned into a retry.
     */
    private void deliver(M result, String text, File file) {
        if (callback == null) {
            return;
        }
        try {
            callback.onFile(result, text, file);
        } catch (RuntimeException e) {
            LogUtils2.e(TAG, "onFile threw: " + e);
        }
    }

    private static String readText(InputStream is) throws IOException {
        return new String(StreamUtils.readBytesBuffer(is), "UTF-8");
    }

    private static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
        }
    }
}
