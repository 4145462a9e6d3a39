/*
 * Round-trips a fully filled MediaItem through a Parcel and through toMap/fromMap. Each copy is
 * compared with the original through toMap equality, so every mapped field is checked at once. The
 * native ad and download controller set on the original are expected to come back null after the
 * parcel.
 */
package tv.pandora.kmpvr.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import tv.pandora.kmpvr.download.DownloadController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A MediaItem sent in a Parcel (as the player's "ids" extra) comes back whole, without its ad and controller. */
@RunWith(RobolectricTestRunner.class)
public class MediaItemParcelTest {

    @Test
    public void parcelRoundTripKeepsEveryFieldButTheAdAndController() {
        MediaItem item = new MediaItem("key-7");
        // These fields are set through fromMap, not setters. The values mix Strings, an Integer
        // and a Long.
        HashMap<String, Object> values = new HashMap<>();
        values.put("conId", "c9");
        values.put("detail", "a detail");
        values.put("color", "#ff0000");
        values.put("isVr", 1);
        values.put("count", 12L);
        item.fromMap(values);
        item.setId(42);
        item.setPath("/sdcard/Movies/clip.mp4");
        item.setTitle("Clip");
        item.setThumbnail("/cache/clip.jpg");
        item.setType(3);
        item.setDate(1700000000000L);
        item.setDuration(120000);
        item.setPosition(45000);
        item.setSelected(true);
        item.setHttp(false);
        item.setModeVr(true);
        item.setMode360(false); // neighbours differ, so two flags read in each other's place show
        item.setRotation(90);
        item.setNativeAd(new AdData(null));
        item.setController(new DownloadController(RuntimeEnvironment.getApplication()));

        // The item is written at flags 0. The position must be rewound to 0 before reading, or the
        // read would start after the written data.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        // MediaItem's class loader lets the Parcel find the item's creator.
        MediaItem copy = parcel.readParcelable(MediaItem.class.getClassLoader());
        parcel.recycle();

        // An exact class match catches a copy created as another type.
        assertEquals(MediaItem.class, copy.getClass());
        assertEquals("key-7", copy.getKey());
        // Comparing the maps shows any field the parcel drops, or reads into the wrong place, as a
        // mismatch.
        assertEquals(item.toMap(), copy.toMap());
        assertNull(copy.getNativeAd());
        assertNull(copy.getController());
    }

    @Test
    public void mapRoundTripKeepsTheFlags() {
        // Only three flags are set; the rest keep their defaults. The map round trip must carry
        // both the set flags and the defaults.
        MediaItem item = new MediaItem("key-8");
        item.setSelected(true);
        item.setHttp(true);
        item.setModeVr(true);

        MediaItem copy = new MediaItem("key-8");
        copy.fromMap(item.toMap());
        assertEquals(item.toMap(), copy.toMap());
    }
}
