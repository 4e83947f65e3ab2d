// Stand-in for CameraX's PendingRecording (a camera is a device these machines lack): start() begins a Recording.
package androidx.camera.video;

import androidx.core.util.Consumer;
import java.io.File;
import java.util.concurrent.Executor;

public final class PendingRecording {
    private final File output;

    PendingRecording(File output) {
        this.output = output;
    }

    public PendingRecording withAudioEnabled() {
        return this;
    }

    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        return new Recording(output, executor, listener);
    }
}
