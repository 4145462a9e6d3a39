// Stand-in for libVLC's LibVLC instance: holds the Context (for content URIs) and the options.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    /** Nothing native to free. */
    public void release() {
    }
}
