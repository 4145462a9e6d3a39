package tv.pandora.kmpvr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import tv.pandora.kmpvr.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: `mvn -q test -Dtest=AppStart -Dkmpvr.videos=DIR`. The media store
 * lists the videos in DIR, the storage permission is granted, MainActivity runs through its intro,
 * and the start screen is printed and saved as target/start-screen.png. Remote hosts are pointed
 * at a local server that has nothing to serve.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File videos = new File(System.getProperty("kmpvr.videos", "videos")).getAbsoluteFile();
        MockWebServer remote = new MockWebServer();
        remote.enqueue(new MockResponse().setResponseCode(404));
        remote.start();
        System.setProperty("http.proxyHost", remote.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(remote.getPort()));

        ShadowEnvironment.setExternalStorageDirectory(videos.toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity introActivity = Robolectric.buildActivity(introClass(intro), intro).setup().get();
        idleFor(1500);
        shadowOf(main).receiveResult(intro, shadowOf(introActivity).getResultCode(), null);
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
            idleFor(50);
        }
        idleFor(500);

        System.out.println("== Start screen");
        for (int i = 0; pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
            System.out.println("tab: " + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? "  (shown)" : ""));
        }
        View list = main.findViewById(R.id.list);
        if (list instanceof ViewGroup) {
            ViewGroup rows = (ViewGroup) list;
            for (int i = 0; i < rows.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(rows.getChildAt(i), row);
                System.out.println("row: " + row.toString().trim());
            }
        }

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        remote.shutdown();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> introClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void texts(View view, StringBuilder out) {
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

    /** Lets background loads finish and runs what they post to the main thread, with the clock moved on. */
    static void idleFor(long ms) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
