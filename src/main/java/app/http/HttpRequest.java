/*
 * Contract for one HTTP call: set URL, method, body, mode and listener, then execute.
 */
package app.http;

public interface HttpRequest {

	public void setBody(byte[] body);
	public void setUrl(String url);
	public void setListener(ResponseListener listener);
	public void setMethod(String method);
	public void setFileMode(boolean isFile);
	public void execute();
}
