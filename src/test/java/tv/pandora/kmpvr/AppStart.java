package tv.pandora.kmpvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockWebServer;
import tv.pandora.kmpvr.ui.MainActivity;

/**
 * Starts the app as its host would: `mvn -q test -Dtest=AppStart -Dkmpvr.videos=DIR`. The media store
 * lists the videos in DIR, the storage permission is granted, MainActivity runs through its intro,
 * and the start screen is printed and saved as target/start-screen.png. The remote config host is
 * pointed at a local server that has nothing to serve.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started first, so every request made during the start is answered 404 by this server.
        MockWebServer remote = AppTestSupport.startEmptyRemote();
        // Without the property, a "videos" folder under the working directory is used.
        AppTestSupport.mediaStore(new File(System.getProperty("kmpvr.videos", "videos")).getAbsoluteFile());
        AppTestSupport.grantStorage();
        MainActivity main = AppTestSupport.startMain();

        System.out.println("== Start screen");
        ViewPager pager = main.findViewById(R.id.pager);
        // Marks the tab the pager shows at start.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("tab: " + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? "  (shown)" : ""));
        }
        ViewGroup rows = main.findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row: " + AppTestSupport.texts(rows.getChildAt(i)));
        }

        View decor = main.getWindow().getDecorView();
        // The decor view was laid out by setup, so this is the screen size. A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        remote.shutdown();
    }
}
