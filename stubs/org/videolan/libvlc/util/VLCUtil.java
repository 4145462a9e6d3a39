// Stand-in for libVLC's VLCUtil: turns a location (a path or a URI) into a Uri.
package org.videolan.libvlc.util;

import android.net.Uri;

import java.io.File;

public class VLCUtil {
    public static Uri UriFromMrl(String mrl) {
        if (mrl != null && mrl.startsWith("/")) {
            return Uri.fromFile(new File(mrl));
        }
        return Uri.parse(mrl);
    }
}
