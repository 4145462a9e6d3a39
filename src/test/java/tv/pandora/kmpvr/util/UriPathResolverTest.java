/*
 * Runs UriPathResolver.resolvePath under Robolectric on file, http, media-store and provider uris,
 * using the resolve helper to go from string to string. Each test first sets up what the resolver
 * reads. That is the storage path in sdcardPath, a media store made over the temporary folder, or
 * a Provider registered under an authority. The Provider's file and name fields decide which bytes
 * are served and under which display name.
 */
package tv.pandora.kmpvr.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.TestVideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How a uri that another app hands over becomes something the player can open. */
@RunWith(RobolectricTestRunner.class)
public class UriPathResolverTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Robolectric's application, whose content resolver reaches the providers registered through
     * setupContentProvider.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileUnderSdcardIsMovedToTheExternalStorageFolderAndOtherUrisStay() {
        // Read from the resolver rather than written out, so the expected uri follows whatever
        // storage path it holds.
        String sdcard = UriPathResolver.sdcardPath;
        // Only the leading /sdcard is the storage folder; a folder named so further down stays.
        assertEquals("file://" + sdcard + "/Movies/sdcard/a.mp4", resolve("file:///sdcard/Movies/sdcard/a.mp4"));
        // A path already under the storage folder, a bare path without a scheme, and an http uri
        // all come back unchanged.
        assertEquals("file:///storage/emulated/0/a.mp4", resolve("file:///storage/emulated/0/a.mp4"));
        assertEquals("/sdcard/a.mp4", resolve("/sdcard/a.mp4"));
        assertEquals("http://example.com/a.mp4", resolve("http://example.com/a.mp4"));
        // A null uri gives null.
        assertNull(UriPathResolver.resolveContentUri(context, null));
    }

    @Test
    public void mediaStoreItemBecomesItsFile() throws Exception {
        // Written before the media store is made over the folder; as its only video, it is
        // expected under id 1.
        File video = TestVideos.write(tmp.newFile("a.mp4"), 1000, 0);
        AppTestSupport.mediaStore(tmp.getRoot());
        assertEquals(Uri.fromFile(video).toString(), resolve("content://media/external/video/media/1"));
        // An id the media store doesn't hold stays as it was.
        assertEquals("content://media/external/video/media/9", resolve("content://media/external/video/media/9"));
    }

    @Test
    public void mailAttachmentIsCopiedToDownload() throws Exception {
        // Attachment copies go to the Download folder under the storage path.
        File download = new File(UriPathResolver.sdcardPath, "Download");
        download.mkdirs(); // as on a device
        // Registered under the attachment authority, so the resolver's query and openFile calls
        // for these uris reach this Provider.
        Provider mail = Robolectric.setupContentProvider(Provider.class, "com.fsck.k9.attachmentprovider");
        // The served file is named sent.mp4 but its display name differs, which shows that the
        // copy takes DISPLAY_NAME rather than the uri's path segment.
        mail.file = Files.write(tmp.newFile("sent.mp4").toPath(), new byte[]{1, 2, 3}).toFile();
        mail.name = "holiday.mp4";
        File copy = new File(download, "holiday.mp4");
        assertEquals(Uri.fromFile(copy).toString(), resolve("content://com.fsck.k9.attachmentprovider/1/sent.mp4/RAW"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // Removed because the storage folder lies outside the temporary folder and would keep the
        // copy.
        copy.delete();

        // A name that leads out of Download is refused: the attachment stays where it is.
        mail.name = "../escaped.mp4";
        // Download plus "../escaped.mp4" would land in the storage folder itself, so the resolver
        // returns the uri unchanged.
        assertEquals("content://com.fsck.k9.attachmentprovider/1/sent.mp4/RAW", resolve("content://com.fsck.k9.attachmentprovider/1/sent.mp4/RAW"));
        // Confirms that nothing was written where the ../ would have led.
        assertFalse(new File(UriPathResolver.sdcardPath, "escaped.mp4").exists());
    }

    @Test
    public void otherProvidersFileIsOpenedAsDescriptor() throws Exception {
        // Any other authority is opened as a file descriptor instead of being copied.
        Robolectric.setupContentProvider(Provider.class, "com.example.files").file = tmp.newFile("clip.mp4");
        // The descriptor number varies between runs, so only its form is checked.
        assertTrue(resolve("content://com.example.files/clip.mp4").matches("fd://\\d+"));
        // No provider answers: the uri stays, as does a content uri without a provider name.
        assertEquals("content://com.example.none/clip.mp4", resolve("content://com.example.none/clip.mp4"));
        assertEquals("content:///clip.mp4", resolve("content:///clip.mp4"));
    }

    private String resolve(String uri) {
        return UriPathResolver.resolvePath(context, Uri.parse(uri));
    }

    /** Another app's provider, serving one file under the given name. */
    public static class Provider extends ContentProvider {
        /**
         * Served by openFile and named by query; each test sets these after setupContentProvider.
         */
        File file;
        String name;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever the uri and mode are; a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores projection and selection and always answers with one row holding only
            // DISPLAY_NAME.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // These return no type and change no rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
