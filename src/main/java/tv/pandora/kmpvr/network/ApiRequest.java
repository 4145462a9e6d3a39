/*
 * Subclasses supply the url, the JSON body and a parser. request() runs one POST on a new thread
 * with a fresh client using ten-second timeouts, then posts the outcome to the main looper. The
 * success value is cast to the caller's type without a check, so T must match what parseResponse
 * returns.
 */
package tv.pandora.kmpvr.network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends buildBody() to buildUrl() off the main thread and hands parseResponse's result, or the
 * error, to the callback on the main thread. The request id is the url.
 */
public abstract class ApiRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public abstract Object parseResponse(String response);

    public abstract String buildUrl();

    public abstract String buildBody();

    @SuppressWarnings("unchecked")
    public <T> void request(final ResultCallback<T> callback) {
        // The handler is created on the calling thread but bound to the main looper, so request()
        // may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = buildUrl();
                // A null code marks success. Each failure sets it, either to the HTTP status as
                // text, e.g. "404", or to the exception's simple class name.
                String code = null, message = null;
                Object result = null;
                try {
                    Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, buildBody())).build();
                    // try-with-resources closes the response, and a network or parse error lands
                    // in the catch below.
                    try (Response response = new HttpClientFactory().createClient(10L).newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            result = parseResponse(response.body().string());
                        } else {
                            code = String.valueOf(response.code());
                            message = response.message();
                        }
                    }
                } catch (Exception e) {
                    code = e.getClass().getSimpleName();
                    message = e.getMessage();
                }
                final String errorCode = code, errorMessage = message;
                final Object response = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback just discards the outcome after the request has already
                        // run.
                        if (callback == null) {
                            return;
                        }
                        if (errorCode == null) {
                            callback.onSuccess(url, (T) response);
                        } else {
                            callback.onError(url, errorCode, errorMessage);
                        }
                    }
                });
            }
        }).start();
    }
}
