/*
 * Wraps an OkHttpClient with 60-second connect, write and read timeouts and sends asynchronous
 * requests. enqueueUrl and enqueueRange build a GET request and pass it to enqueue. The public
 * constructor lets extra instances exist, each with its own client.
 */
package app.net.http;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient {
    private static volatile HttpClient instance;
    private OkHttpClient client;

    public HttpClient() {
        client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * okhttp发起请求
     */
    public void enqueue(Request request, Callback callback) {
        // Returns at once; OkHttp calls the callback later on its own dispatcher thread.
        client.newCall(request).enqueue(callback);
    }

    public void enqueueUrl(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        enqueue(request, callback);
    }

    public void enqueueRange(String url, long rangeStart, long rangeEnd, Callback callback) {
        // Both ends are inclusive, so start 0 and end 1023 sends "bytes=0-1023", the first 1024
        // bytes; HTTP header names ignore case.
        Request request = new Request.Builder().header("RANGE", "bytes=" + rangeStart + "-" + rangeEnd).url(url)
                .build();
        enqueue(request, callback);
    }
}
