/*
 * Static entry points that wrap a fresh HttpRequestImpl and a JsonHttpListener for the expected
 * result class in a RequestTask, then enqueue the task on TaskExecutor. post sends object as a
 * JSON body. get flattens the object's non-null fields into the query string. getRaw issues a GET
 * in file mode, so a successful response reaches the listener's onSuccess instead of onStream. All
 * of them return at once and report only through callback.
 */
package app.http;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import z9.z9.z9.thread.TaskExecutor;

public final class HttpClient {

	public static final String POST = "POST";
	public static final String GET = "GET";

	public static <T, M> void post(String url, T object,
			Class<M> returnKlass, int retryCount, ResultCallback<M> callback) {
		HttpRequestImpl httpRequest = new HttpRequestImpl();
		JsonHttpListener<M> httpListener = new JsonHttpListener<M>(
				returnKlass, callback);

		RequestTask<T> request = new RequestTask<T>(object,
				"POST", false, url, httpRequest, httpListener);
		request.setRetryCount(retryCount);
		TaskExecutor.getInstance().enqueue(request);
	}

	public static <T, M> void get(String url, T object,
			Class<M> returnKlass, int retryCount, ResultCallback<M> callback) {

		JsonHttpListener<M> httpListener = new JsonHttpListener<M>(
				returnKlass, callback);
		HttpRequestImpl httpRequest = new HttpRequestImpl();
		RequestTask<T> request;
		// Without an object the URL is sent unchanged.
		if (object == null) {
			request = new RequestTask<T>(object, "GET", false,
					url, httpRequest, httpListener);
		} else {
			HashMap<String, String> map = BeanUtils.objectToStringMap(object);
			// The object is still passed as the task body, but HttpRequestImpl writes a body only
			// for POST.
			url = buildQueryUrl(url, map);
			request = new RequestTask<T>(object, "GET", false,
					url, httpRequest, httpListener);
		}

		request.setRetryCount(retryCount);
		TaskExecutor.getInstance().enqueue(request);
	}

	private static String buildQueryUrl(String url, HashMap<String, String> map) {
		StringBuilder builder = new StringBuilder();
		builder.append(url).append("?");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();
			builder.append(key).append("=").append(Uri.encode(val)).append("&");
		}

		String tempUrl = builder.substring(0, builder.length() - 1);
		return tempUrl.replaceAll(" ", "%20");
	}

	/**
	 * Unlike get, object is not added to the URL; its toString bytes are handed to the listener's
	 * onSuccess instead.
	 */
	public static <T, M> void getRaw(String url, T object,
			Class<M> returnKlass, int retryCount, ResultCallback<M> callback) {
		JsonHttpListener<M> httpListener = new JsonHttpListener<M>(
				returnKlass, callback);
		HttpRequestImpl httpRequest = new HttpRequestImpl();
		RequestTask<T> request = new RequestTask<T>(object,
				"GET", true, url, httpRequest, httpListener);
		request.setRetryCount(retryCount);
		TaskExecutor.getInstance().enqueue(request);
	}
}
