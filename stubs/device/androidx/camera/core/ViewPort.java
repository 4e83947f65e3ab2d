// Stand-in for CameraX's ViewPort (a camera is a device these machines lack): built and handed to UseCaseGroup only.
package androidx.camera.core;

import android.util.Rational;

public final class ViewPort {
    public static final int FILL_CENTER = 1;

    private ViewPort() {}

    public static final class Builder {
        public Builder(Rational aspectRatio, int rotation) {}

        public Builder setScaleType(int scaleType) {
            return this;
        }

        public ViewPort build() {
            return new ViewPort();
        }
    }
}
