/*
 * Retrofit interface with one GET call: the full URL is supplied on each call, and the response
 * body is streamed rather than buffered.
 */
package app.http.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface UpdateApi {
    @GET
    @Streaming
    Call<ResponseBody> getUpdateInfo(@Url String url);
}
