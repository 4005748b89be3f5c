/*
 * Holds the settings of one HTTP request: URL, method (GET unless set), body, the listener to
 * notify, a tag, an error message and progress fields. getBody and setBody both copy the array, so
 * callers cannot change the stored body through them, but the constructor keeps the array it is
 * given.
 */
package app.form;

public final class HttpRequest {

    //HTTP POST/GET
    private String method;
    private byte[] reqBody;
    private ResponseListener listener; //通知对象
    String url;

    //error text and message of a failed request
    private String errorMessage = null;
    private String tag = ""; //网络请求判断标识

    //重试机制
    private int maxRetries = 5;
    private int requestId = 0;

    //支持Http1.1或Keep-Alive属性
    private boolean keepAlive = false;
    /**
     * Public fields other code writes directly; state starts at -1 and bytesReceived at zero.
     */
    public long bytesReceived = 0l;

    public int state = -1;

    public HttpRequest(String url, byte[] body, ResponseListener listener) {
        this.url = url;
        this.reqBody = body;
        this.listener = listener;
        this.method = "GET";
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final ResponseListener getListener() {
        return listener;
    }

    public final byte[] getBody() {
        byte[] buf = null;
        if (reqBody != null) {
            buf = new byte[reqBody.length];
            System.arraycopy(reqBody, 0, buf, 0, buf.length);
        }
        return buf;
    }

    public final void setBody(byte[] body) {
        reqBody = null;
        if (body != null) {
            reqBody = new byte[body.length];
            System.arraycopy(body, 0, reqBody, 0, reqBody.length);
        }
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns maxRetries, which stays 5 since nothing in this class changes it.
     */
    public final int getRetryCount() {
        return maxRetries;
    }

    public final void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
