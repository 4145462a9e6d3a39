package tv.pandora.kmpvr.network.sites;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.network.HttpClientFactory;

/**
 * Follows a link's redirects and gives the address where they end as the stream url.
 */
public class RedirectResolver {

    private String url;

    public RedirectResolver(String url) {
        this.url = url;
    }

    /**
     * Returns null when the final answer is not a success; the body is not read.
     */
    public MediaMeta resolve() throws IOException {
        OkHttpClient client = new HttpClientFactory().createClient(10L);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            // request() of the final response is the last request made, after any redirects the
            // client followed, so its url is where they end.
            return new MediaMeta(response.request().url().toString());
        }
    }
}
