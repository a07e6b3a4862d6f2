/*
 * Callback contract for a request: a start notice, integer progress, and either a string result on
 * success or an error string on failure.
 */
package app.http.callback;

public interface RequestCallback {
    void onProgress(int progress);

    void onSuccess(String result);

    void onFailure(String error);

    void onStart();
}
