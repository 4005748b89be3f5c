/*
 * Queues HTTP requests for one worker thread and runs each one over a MIDP HttpConnection,
 * reporting the result to the request's ResponseListener. enqueue adds requests to a shared Vector
 * under the lock array and wakes waiters, while stop and cancel empty it the same way. Static
 * accessors expose the running flag, lock, queue and priority count to other classes in the
 * package. performRequest runs a single request for a given CommThread and checks that thread's
 * cancelled flag while it works. The static useProxy flag is shared by every instance and changes
 * only after a request succeeds with the other proxy setting.
 */
package app.form;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator {
    /**
     * Last id handed out; it is incremented before use, so the first request gets 1, and stop and
     * cancel never reset it.
     */
    private int requestId = 0;
    /**
     * Pending requests, guarded by lock: the first priorityCount entries are priority requests in
     * arrival order, and normal requests follow them.
     */
    private Vector queue = new Vector();
    private CommThread worker;
    /**
     * Capacity, fixed at 20 by the constructor; enqueue refuses a request once the queue holds
     * this many.
     */
    private final int maxQueued;
    /**
     * Count of priority entries at the head of queue, which is also the insertion index for the
     * next one; it is reset to 0 whenever the queue is emptied.
     */
    private int priorityCount = 0;
    /**
     * Read by the body read loop in performRequest so that a stop from another thread ends a
     * download in progress.
     */
    private volatile boolean running = false;
    /**
     * Once set by stop it stays set: start then throws and enqueue returns -1.
     */
    private boolean stopped = false;
    /**
     * Shared by all instances: true means connect through the gateway. Each request starts from
     * this value.
     */
    protected static boolean useProxy;
    /**
     * Zero-length array that serves as the monitor for queue, priorityCount and notifyAll.
     */
    private int[] lock = new int[0];

    /**
     * Creates the worker thread bound to this instance but does not start it; start does that.
     */
    public HttpCommunicator(int priority) {
        this.maxQueued = 20;
        this.worker = new CommThread(this);
        this.worker.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Called by performRequest only after a request succeeded with the proxy setting it did not
     * start with.
     */
    private synchronized void setUseProxy(boolean flag) {
        useProxy = flag;
    }

    /**
     * Returns the new request id, starting at 1, and also writes it into the request through
     * setRequestId. Returns -1 after stop or when 20 requests are already waiting.
     */
    protected final int enqueue(HttpRequest request) {
        synchronized (this.lock) {
            if (!this.stopped && this.queue.size() < this.maxQueued) {
                request.setRequestId(++this.requestId);
                // A retry count of exactly 5 marks a priority request. It goes after earlier
                // priority requests and ahead of all normal ones. For example, with 2 priority and
                // 3 normal requests queued it lands at index 2 and priorityCount becomes 3.
                if (request.getRetryCount() == 5) {
                    this.queue.insertElementAt(request, this.priorityCount++);
                } else {
                    this.queue.addElement(request);
                }

                // Wakes any thread waiting on lock for work.
                this.lock.notifyAll();
                return this.requestId;
            } else {
                return -1;
            }
        }
    }

    protected final void start() {
        // Allowed once: a second call finds running true and a call after stop finds stopped true,
        // so both throw.
        if (!this.stopped && !this.running) {
            this.running = true;
            this.worker.start();
        } else {
            throw new IllegalStateException("HttpCommunicator already in using or disposed!");
        }
    }

    protected final void stop() {
        // The flags are set before taking the lock, so a body read in progress can see running
        // false and abort. The queue is then emptied and waiters are woken.
        this.stopped = true;
        this.running = false;
        synchronized (this.lock) {
            this.queue.removeAllElements();
            this.priorityCount = 0;
            this.lock.notifyAll();
        }
    }

    /**
     * Drops all pending requests but leaves the communicator running, so enqueue still accepts new
     * ones.
     */
    protected final void cancel() {
        synchronized (this.lock) {
            this.queue.removeAllElements();
            this.priorityCount = 0;
            this.lock.notifyAll();
        }

        // The request in progress never gets onSuccess. A cancel seen after the status read
        // returns without calling the listener. One seen during the body read raises an
        // IOException that reaches onError with no tag.
        this.worker.cancelled = true;
    }

    static boolean isRunning(HttpCommunicator communicator) {
        return communicator.running;
    }

    static int[] getLock(HttpCommunicator communicator) {
        return communicator.lock;
    }

    /**
     * enqueue, stop and cancel change queue and priorityCount only while holding the lock returned
     * by getLock.
     */
    static Vector getQueue(HttpCommunicator communicator) {
        return communicator.queue;
    }

    static int getPriorityCount(HttpCommunicator communicator) {
        return communicator.priorityCount;
    }

    /**
     * priorityCount must match the number of priority entries at the queue head, because enqueue
     * inserts at that index. A value above the queue size makes insertElementAt throw.
     */
    static void setPriorityCount(HttpCommunicator communicator, int newCount) {
        communicator.priorityCount = newCount;
    }

    /**
     * Runs one request and reports through its callback. onSuccess gets the body. onError gets a
     * fresh HttpRequest whose error message holds the error text and whose state holds the code.
     * Follows at most 16 redirects. On the first connection failure it retries once with the proxy
     * setting flipped.
     */
    static void performRequest(HttpCommunicator communicator, HttpRequest request, CommThread thread, boolean useWhereIs) {
        // A blank carrier for the listener, separate from the request. It holds the body on
        // success, or the error text, state code and an optional tag on failure.
        HttpRequest response = new HttpRequest(null, null, null);
        ResponseListener callback = request.getListener();
        boolean hasError = false;
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        OutputStream outStream = null;
        // Holds the HTTP status until an exception branch below replaces it with a fixed code.
        int stateCode = 0;
        String errorMessage = "";
        int redirectCount = 0;
        boolean proxyAttempted = useProxy;
        // Allows one proxy flip per request. A redirect also sets it, so after any redirect a
        // connect failure is thrown, not retried.
        boolean retried = false;

        try {
            // Each pass opens one connection, and the loop repeats only for the proxy retry and
            // for each followed redirect.
            while (true) {
                if (proxyAttempted) {
                    // go through the gateway and pass the real host in X-Online-Host
                    String hostName;
                    String path;
                    int slashIndex = "http://".length();
                    int pathIdx = request.url.indexOf('/', slashIndex);
                    if (pathIdx < 0) {
                        hostName = request.url.substring(slashIndex);
                        path = "";
                    } else {
                        hostName = request.url.substring(slashIndex, pathIdx);
                        path = request.url.substring(pathIdx);
                    }

                    // The original path is appended to the fixed gateway base, so the gateway
                    // receives the same path as the real host would.
                    connection = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80").append(path).toString());
                    connection.setRequestProperty("X-Online-Host", hostName);
                } else {
                    connection = (HttpConnection) Connector.open(request.url);
                }

                connection.setRequestMethod(request.getMethod());
                // Client headers carry the platform name, screen size text and three font size
                // values held by FormScreen.
                connection.setRequestProperty("Q-UA", FormScreen.platformName);
                connection.setRequestProperty("screen", FormScreen.screenSizeText);
                connection.setRequestProperty("bigchar", FormScreen.fontSizeLarge);
                connection.setRequestProperty("midchar", FormScreen.fontSizeMedium);
                connection.setRequestProperty("smlchar", FormScreen.fontSizeSmall);
                // Content-Length is set from the byte count before the output stream opens, and
                // the body is written whole. A null body throws here and is reported through the
                // generic Throwable branch.
                if (request.getMethod().equals("POST")) {
                    byte[] bodyBytes = request.getBody();
                    connection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                    outStream = connection.openOutputStream();
                    outStream.write(bodyBytes);
                }

                try {
                    // When the platform name contains wtk at an index above 0, it waits 3 seconds
                    // before reading the status.
                    if (FormScreen.platformName.indexOf("wtk") > 0) {
                        Thread.sleep(3000L);
                    }

                    // getResponseCode is where connect failures surface. A cancel noticed right
                    // after it returns without any callback, and the finally block still closes
                    // the streams.
                    stateCode = connection.getResponseCode();
                    if (thread.cancelled) {
                        return;
                    }
                } catch (Throwable connectError) {
                    // first failure: retry once with the other proxy setting
                    if (!retried) {
                        proxyAttempted = !proxyAttempted;
                        retried = true;

                        // Closes this attempt's stream and connection and pauses 80 ms before
                        // reconnecting; close errors are ignored.
                        try {
                            if (outStream != null) {
                                outStream.close();
                            }

                            connection.close();
                            Thread.sleep(80L);
                        } catch (Throwable closeError) {
                            ;
                        }

                        continue;
                    }

                    // A second failure propagates to the typed catch blocks below.
                    throw connectError;
                }

                // A status other than 301 or 302, or a redirect once 16 have been followed, ends
                // the loop here. For example, a 17th consecutive 302 arrives with redirectCount
                // 16, so it is reported as the error Response code: 302.
                if ((stateCode != 302 && stateCode != 301) || redirectCount >= 16) {
                    // Only 200 and 206 count as success. Any other code, including other 3xx
                    // codes, becomes an error carrying the server's message.
                    if (stateCode != 200 && stateCode != 206) {
                        hasError = true;
                        errorMessage = "Response code: " + stateCode + " " + connection.getResponseMessage();
                        break;
                    }

                    inputStream = connection.openDataInputStream();
                    boolean overLimit = false;
                    outputStream = new ByteArrayOutputStream();
                    // Reads 1 KB chunks until read returns 0 or -1.
                    byte[] dataBuffer = new byte[1024];

                    int bytesRead;
                    while ((bytesRead = inputStream.read(dataBuffer)) > 0) {
                        // bytesReceived is not reset here, so any value already in it counts toward the
                        // 409600-byte (400 × 1024) limit.
                        request.bytesReceived += bytesRead;
                        if (request.bytesReceived >= 409600L) {
                            // The chunk that reaches the limit is counted but not written, and
                            // reading stops.
                            overLimit = true;
                            break;
                        }

                        // Checked after the limit, so a stop or cancel becomes an IOException
                        // handled by the IOException branch.
                        if (!communicator.running || thread.cancelled) {
                            throw new IOException("HttpCommunicator closed or msg caceled!");
                        }

                        outputStream.write(dataBuffer, 0, bytesRead);
                    }

                    outputStream.flush();
                    byte[] responseData = outputStream.toByteArray();
                    // This error keeps the HTTP status as the state code and sets no tag, so
                    // FormScreen.onError shows its network message.
                    if (overLimit) {
                        hasError = true;
                        errorMessage = "the package is over max limit";
                        break;
                    }

                    response.setBody(responseData);
                    break;
                }

                String redirectUrl;
                // A 301 or 302 without a Location header is an IOException.
                if ((redirectUrl = connection.getHeaderField("Location")) == null) {
                    throw new IOException("Redirect failed!");
                }

                try {
                    if (outStream != null) {
                        outStream.close();
                    }

                    connection.close();
                    Thread.sleep(80L);
                } catch (Throwable closeError) {
                    ;
                }

                // The next pass fetches the Location value with GET whatever the original method,
                // so a POST body is not resent. request.url is overwritten, so the caller's
                // request keeps the last target.
                request.url = redirectUrl;
                request.setMethod("GET");
                retried = true;
                ++redirectCount;
            }
        } catch (IllegalArgumentException illegalArg) {
            hasError = true;
            stateCode = 16842754;
            errorMessage = "IllegalArgumentException: " + illegalArg.getMessage();
            response.setTag("网络连接遇到非法错误, 请检查你的网络设置再试!");
        } catch (ConnectionNotFoundException connErr) {
            hasError = true;
            stateCode = 16842753;
            errorMessage = "ConnectionNotFoundException: " + connErr.getMessage();
            response.setTag("无法找到指定网络连接, 请稍后再试!");
        } catch (IOException ioError) {
            hasError = true;
            stateCode = 16777216;
            errorMessage = "IOException: " + ioError.getMessage();
            // A cancelled request's IOException is reported with no tag.
            if (!thread.cancelled) {
                response.setTag("服务器繁忙, 无法读取数据!, 请稍后再试");
            }
        } catch (SecurityException securityError) {
            hasError = true;
            stateCode = 16842755;
            errorMessage = "SecurityException: " + securityError.getMessage();
            response.setTag("网关连接错误, 请确认后再试!");
        } catch (Throwable unknownError) {
            hasError = true;
            stateCode = 16777216;
            errorMessage = "Throwable: " + unknownError.getMessage();
            response.setTag("网关连接遇到未知错误, 请确认后再试!");
        } finally {
            // Closes whatever the last pass opened and ignores close errors; this also runs on the
            // early return after a cancel.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioEx) {
                    ;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioEx) {
                    ;
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioEx) {
                    ;
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioEx) {
                    ;
                }
            }
        }

        // The error callback runs even for a request cancelled mid-read. Exceptions from the
        // listener are printed and not passed to the caller.
        if (hasError) {
            try {
                response.setErrorMessage(errorMessage);
                response.state = stateCode;
                callback.onError(response);
            } catch (Throwable throwableError) {
                throwableError.printStackTrace();
            }

            return;
        }

        // remember the proxy setting that worked
        if (HttpCommunicator.useProxy != proxyAttempted) {
            // Only reached without error, so a failed request never changes the shared setting.
            communicator.setUseProxy(proxyAttempted);
        }

        try {
            // A cancel that arrives after the body was read gets no callback at all.
            if (!thread.cancelled) {
                callback.onSuccess(response);
            }
        } catch (Throwable callbackEx) {
            callbackEx.printStackTrace();
        }

    }
}
