// Stand-in for the VR video library's pinch config (b.h): keeps the default, maximum and minimum scale.
package com.a.a.b;

public class h {
    private float defaultScale;
    private float max;
    private float min;

    public h b(float defaultScale) {
        this.defaultScale = defaultScale;
        return this;
    }

    public h a(float max) {
        this.max = max;
        return this;
    }

    public h c(float min) {
        this.min = min;
        return this;
    }
}
