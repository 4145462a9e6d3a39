// Stand-in for the VR video library's camera director (a_2): keeps the angle it is built with.
package com.a.a;

public class a_2 {
    private final float angle;

    private a_2(float angle) {
        this.angle = angle;
    }

    public static Builder p() {
        return new Builder();
    }

    public static class Builder {
        private float angle;

        public Builder a(float angle) {
            this.angle = angle;
            return this;
        }

        public a_2 a() {
            return new a_2(angle);
        }
    }
}
