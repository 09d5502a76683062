/*
 * Receives either the result with its text and file, or a failure.
 */
package app.http;

import java.io.File;

public interface ResultCallback<M> {

	void onFile(M result, String resultString, File file);
	void onFailure(boolean isTransfinite, String msg);
}
