package tv.pandora.kmpvr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, shared by the start and the tests: media store, permission, remote hosts, the start screen. */
public class AppTestSupport {

    /** Points the code's fixed remote hosts at the given local server, as an HTTP proxy. */
    public static void useRemote(MockWebServer server) {
        // The default proxy selector reads these properties, so plain http requests to any host go
        // to the server. They do not apply to https.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Starts a local server that answers 404 to everything, with the remote hosts pointed at it. */
    public static MockWebServer startEmptyRemote() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        useRemote(server);
        return server;
    }

    /**
     * Resets the app's process-wide state between tests: the database singleton (it keeps the first
     * context it was given), the start screen's static settings, the Firebase tree and the recorded
     * analytics events.
     */
    public static void resetAppState() throws Exception {
        // Clearing the field makes the next getInstance build a new instance with the current
        // test's context.
        Field instance = DbManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.setSortType(MainActivity.SortType.SORT_TYPE_DT);
        MainActivity.nativeAdFlag = 0;
        MainActivity.bannerAdFlag = 0;
        MainActivity.language = "en";
        // Setting the root to null empties the whole tree.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().clear();
    }

    /** Registers the media-store stand-in over the videos under dir, the external storage folder. */
    public static MediaStoreProvider mediaStore(File dir) {
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity, lets its intro finish and hand back its result, and waits for the folder tabs. */
    public static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intro is whatever MainActivity started for a result during setup, and its class is
        // taken by name from that intent.
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> introClass = (Class<? extends Activity>) Class.forName(intro.getComponent().getClassName());
        Activity introActivity = Robolectric.buildActivity(introClass, intro).setup().get();
        // 1500 ms is past IntroActivity's one-second delay, so its result code is set by the time
        // it is read.
        idleFor(1500);
        // Delivering the result by hand is what lets MainActivity go on past its intro.
        shadowOf(main).receiveResult(intro, shadowOf(introActivity).getResultCode(), null);
        final ViewPager pager = main.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        idleFor(500);
        return main;
    }

    /** Lets background work run, then runs what it posted to the main thread with the clock moved on by ms. */
    public static void idleFor(long ms) throws InterruptedException {
        // The real sleep gives other threads time to post. The looper idle then runs what they
        // posted.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main thread until the condition holds, for five seconds at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms is five seconds of clock. When time runs out it returns without
        // failing, and the caller's checks decide.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idleFor(20);
        }
    }

    /** The visible texts of a view and its children, joined by two spaces. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString().trim();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("  ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
