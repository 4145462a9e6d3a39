package tv.pandora.kmpvr.network;

/**
 * Outcome of an ApiRequest, delivered on the main thread.
 */
public interface ResultCallback<T> {
    /**
     * requestId is the request url, as ApiRequest passes it.
     */
    void onSuccess(String requestId, T response);

    /**
     * errorCode is an HTTP status such as "500" or an exception's simple class name.
     */
    void onError(String requestId, String errorCode, String errorMessage);
}
