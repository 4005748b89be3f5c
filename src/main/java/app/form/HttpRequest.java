package app.form;

/**
 * One queued HTTP request: url, body, listener and retry settings; the method defaults to GET.
 */
public final class HttpRequest {

    //HTTP POST/GET
    private String method;
    private byte[] reqBody;
    private ResponseListener screen; //通知对象
    String url;

    //other header options
    private String contentType = null;
    private String tag = ""; //网络请求判断标识

    //重试机制
    private int maxRetries = 5;
    private int retCode = 0;

    //支持Http1.1或Keep-Alive属性
    private boolean keepAlive = false;
    public long startTime = 0l;

    public int state = -1;

    public HttpRequest(String url, byte[] body, ResponseListener screen) {
        this.url = url;
        this.reqBody = body;
        this.screen = screen;
        this.method = "GET";
    }

    /**
     * Returns the HTTP method, not a callback.
     */
    public final String getCallback() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final ResponseListener getCallbackRef() {
        return screen;
    }

    /**
     * The body is copied on get and set, so callers never share the stored array.
     */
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

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the retry limit, 5 unless changed, not the attempts made.
     */
    public final int getRetryCount() {
        return maxRetries;
    }

    public final void setRetCode(int retCode) {
        this.retCode = retCode;
    }
}
