/*
 * Performs one blocking request with HttpURLConnection, using the fields set beforehand. It opens
 * the connection, writes the body for POST, then reads the status and passes the response stream
 * or an error to the listener. Status 200 goes to onSuccess in file mode and to onStream
 * otherwise. 403 and 400 go to onError without throwing. Any other status or exception calls
 * onError and then throws RuntimeException, which lets RequestTask.run reschedule the task.
 */
package app.http;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpRequestImpl implements HttpRequest {

	private ResponseListener listener;
	/**
	 * Applied to HTTPS connections only when non-null.
	 */
	private SSLSocketFactory sslSocketFactory;
	private HttpURLConnection httpConnection;

	private String method;
	private boolean isFile;
	private byte[] requestBody;
	private String url;

	/**
	 * Error codes passed to onError; only TRANSFINITE_ERROR is sent with the true flag.
	 */
	private static final String TRANSFINITE_ERROR = "TRANSFINITE_ERROR";
	private static final String PARAM_ERROR = "PARAM_ERROR";

	@Override
	public void setBody(byte[] body) {
		this.requestBody = body;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public void setFileMode(boolean isFile) {
		this.isFile = isFile;
	}

	@Override
	public void execute(){

		InputStream inputStream = null;

		try {

			URL mURL = new URL(url);
			// The check is on the URL text, so only URLs starting with https get the HTTPS cast
			// and the optional socket factory.
			if(url.startsWith("https")) {
				httpConnection = (HttpsURLConnection) mURL.openConnection();
				if(sslSocketFactory != null) {
					((HttpsURLConnection)httpConnection).setSSLSocketFactory(sslSocketFactory);
				}
			} else {
				httpConnection = (HttpURLConnection) mURL.openConnection();
			}
			httpConnection.setRequestMethod(method);

			// 设置网络请求超时时间为10秒
			httpConnection.setConnectTimeout(10 * 1000);

			httpConnection.setUseCaches(false);
			httpConnection.setInstanceFollowRedirects(true);
			// 设置缓冲超时等待时间为6秒
			httpConnection.setReadTimeout(6 * 1000);
			httpConnection.setDoInput(true);

			if (method.equals(HttpClient.POST)) {
				httpConnection.setRequestProperty("SdkVer", "1.2.5");
				httpConnection.setDoOutput(true);
				// 设置请求内容类型
				httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

				httpConnection.setRequestProperty("Connection", "Keep-Alive");
				// A chunk length of 0 selects the default chunk size, so the body streams without
				// a Content-Length header.
				httpConnection.setChunkedStreamingMode(0);

				OutputStream outs = null;
				// getOutputStream already opens the connection, so for POST the later connect()
				// call has no further effect.
				outs = httpConnection.getOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(outs);

				if (this.requestBody != null) {
					bos.write(this.requestBody);
				}
				bos.flush();
				bos.close();
				outs.close();
			}

			// 发起真正的请求
			httpConnection.connect();

			// 响应成功！读取数据回来。
			int httpStatus = httpConnection.getResponseCode();
			// The stream is closed by disconnect in the finally block, so listeners must read it
			// fully before their callback returns.
			if (httpStatus == HttpURLConnection.HTTP_OK) {
				inputStream = httpConnection.getInputStream();

				if (isFile) {
					listener.onSuccess(inputStream, method, requestBody);
				} else {
					listener.onStream(inputStream, method);
				}
			} else if(httpStatus==HttpURLConnection.HTTP_FORBIDDEN){
				listener.onError(true, TRANSFINITE_ERROR);
			}else if(httpStatus==HttpURLConnection.HTTP_BAD_REQUEST){
				listener.onError(false, PARAM_ERROR);
			}
			 else {
				// This throw is caught just below, so the listener also receives onError.
				throw new RuntimeException("请求失败");
			}
		} catch (Exception e) {
			// Exceptions thrown inside the listener callbacks above land here too, and are
			// reported through onError.
			listener.onError(false, "请求失败" + e.toString());
			throw new RuntimeException("请求失败");
		} finally {
			httpConnection.disconnect();
		}
	}
}
