// Stand-in for libVLC's MediaList: the sub items of a media. Playlists are not parsed, so it is empty.
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {
    private final List<Media> items = new ArrayList<>();

    public int getCount() {
        return items.size();
    }

    public Media getMediaAt(int index) {
        return items.get(index);
    }

    public void release() {
    }
}
