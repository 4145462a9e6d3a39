// Stand-in for libVLC's VLCEvent: the base of player and media events, with their type.
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
