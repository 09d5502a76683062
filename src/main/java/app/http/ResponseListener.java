/*
 * Callbacks from HttpRequestImpl: onSuccess for file mode, onStream otherwise, onError on failure.
 */
package app.http;

import java.io.InputStream;

public interface ResponseListener {

	public void onSuccess(InputStream inputStream, String method, byte[] body);
	public void onStream(InputStream bufferStream, String method);
	public void onError(boolean isTransfinite, String errorMsg);
}
