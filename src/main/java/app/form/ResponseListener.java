/*
 * Receives request results from performRequest: body on success, error details otherwise.
 */
package app.form;

public interface ResponseListener {
    void onSuccess(HttpRequest request);

    void onError(HttpRequest request);
}
