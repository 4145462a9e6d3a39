// Stand-in for the VR video library's director factory (b_2): makes the camera director for a
// display mode.
package com.a.a;

public abstract class b_2 {
    public abstract a_2 a(int displayMode);
}
