// Stand-in for CameraX's Recorder (a camera is a device these machines lack): prepares recordings into a file.
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
    private Recorder() {}

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(options.getFile());
    }

    public static final class Builder {
        public Builder setQualitySelector(QualitySelector qualitySelector) {
            return this;
        }

        public Recorder build() {
            return new Recorder();
        }
    }
}
