package app.http.callback;

public interface RequestCallback {
    void onProgress(int i);

    void onSuccess(String str);

    void onFailure(String str);

    void onStart();
}
