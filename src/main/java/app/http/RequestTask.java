/*
 * Wraps an HttpRequest as a Runnable for TaskExecutor and as a Delayed, so it can be ordered in a
 * delay queue. The constructor configures the request fully (URL, method, file mode, UTF-8 body,
 * listener), so run only calls execute. If execute throws, the task passes itself to
 * scheduleDelayed. The delay is measured against executeTime, which setDelayMillis sets.
 */
package app.http;

import app.util.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import z9.z9.z9.thread.TaskExecutor;

public final class RequestTask<T> implements Runnable, Delayed {

    private ResponseListener listener;
    private HttpRequest request;
    // 任务优先级
    private int priority;
    // 阻塞事件触发时间
    private long executeTime;
    // 任务重试次数
    private int retryCount;

    public RequestTask(T body, String method, boolean isFile, String url,
                       HttpRequest request, ResponseListener listener) {
        this.listener = listener;
        this.request = request;
        this.request.setUrl(url);
        this.request.setMethod(method);
        this.request.setFileMode(isFile);

        // POST bodies are serialized to JSON with JsonHelper; other methods use toString. A null
        // body clears any body on the request.
        if (body != null) {
            try {
                String bodyStr = "";
                if (method.equals(HttpClient.POST)) {
                    bodyStr = JsonHelper.toJson(body);
                } else {
                    bodyStr = body.toString();
                }
                // UTF-8 is always supported, so the catch is not expected to run; if it did, the
                // body would stay unset.
                this.request.setBody(bodyStr.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            this.request.setBody(null);
        }
        this.request.setListener(listener);
    }

    @Override
    public void run() {
        try {
            request.execute();
        } catch (Exception e) {
            // Any failure, including the RuntimeException HttpRequestImpl throws after onError,
            // hands this task back to the executor for delayed scheduling. retryCount is not
            // changed here.
            TaskExecutor.getInstance().scheduleDelayed(this);
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    /**
     * Stores an absolute time: setDelayMillis(3000) called at time t sets executeTime to t + 3000
     * ms. Until then executeTime is 0, so the task counts as already due.
     */
    public void setDelayMillis(long delayMillis) {
        this.executeTime = delayMillis + System.currentTimeMillis();
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Returns the time left until executeTime in the given unit, negative once due. In the example
     * above, getDelay(SECONDS) at t + 1000 returns 2.
     */
    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(getExecuteTime() - System.currentTimeMillis(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Orders tasks by remaining delay, earliest first; priority plays no part.
     */
    @Override
    public int compareTo(Delayed another) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), another.getDelay(TimeUnit.MILLISECONDS));
    }

}
