/*
 * Turns a Firebase Realtime Database snapshot, whose children are maps of field values, into
 * MediaItems. Each item is keyed by its child key and filled through MediaItem.fromMap.
 */
package tv.pandora.kmpvr.model.mapper;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.kmpvr.model.MediaItem;

public class MediaItemMapper {
    public static ArrayList<MediaItem> toMediaItemList(DataSnapshot dataSnapshot) {
        // A null snapshot or empty value returns null rather than an empty list, so callers must
        // check for both.
        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
            ArrayList<MediaItem> items = new ArrayList<>();
            // The list follows the HashMap's key iteration order, which is not the order of the
            // children in the database.
            HashMap<String, HashMap<String, Object>> childMaps = (HashMap<String, HashMap<String, Object>>) dataSnapshot.getValue(true);
            if (childMaps != null) {
                MediaItem item;
                for (String key : childMaps.keySet()) {
                    item = createMediaItem(key, childMaps.get(key));
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            return items;
        }
        return null;
    }

    public static MediaItem createMediaItem(String key, HashMap<String, Object> map) {
        // A null map or an empty key yields null, which toMediaItemList skips.
        if (map != null && !TextUtils.isEmpty(key)) {
            MediaItem item = new MediaItem(key);
            item.fromMap(map);
            return item;
        } else {
            return null;
        }
    }
}
