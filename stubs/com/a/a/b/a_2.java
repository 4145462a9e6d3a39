// Stand-in for the VR video library's distortion config (b.a_2): keeps the on/off choice and scale.
package com.a.a.b;

public class a_2 {
    private boolean enabled;
    private float scale;

    public a_2 a(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public a_2 a(float scale) {
        this.scale = scale;
        return this;
    }
}
