/*
 * Each call builds a new client that uses one timeout value for connect, read and write. Each
 * client also gets its own cookie list, which lives only as long as that client.
 */
package tv.pandora.kmpvr.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds OkHttp clients whose cookie jar keeps every cookie a response sets and hands all of them
 * back for any url, a null one included.
 */
public class HttpClientFactory {

    public OkHttpClient createClient(long seconds) {
        return new OkHttpClient.Builder()
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    private final List<Cookie> cookies = new ArrayList<>();

                    @Override
                    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
                        for (Cookie cookie : received) {
                            for (int i = cookies.size() - 1; i >= 0; i--) {
                                if (cookies.get(i).name().equals(cookie.name())) {
                                    cookies.remove(i);
                                }
                            }
                            cookies.add(cookie);
                        }
                    }

                    @Override
                    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                        // A copy is returned, so the caller's list does not change when later
                        // responses save cookies; both methods lock on the jar.
                        return new ArrayList<>(cookies);
                    }
                })
                .build();
    }
}
