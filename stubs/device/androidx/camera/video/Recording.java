// Stand-in for CameraX's Recording (a camera is a device these machines lack). What the camera and microphone
// "record" is the video file named by the JVM system property ralvevan.camera.video: stop() copies it to the output
// file and then sends Finalize; without that file, Finalize carries ERROR_NO_VALID_DATA, as when nothing was recorded.
package androidx.camera.video;

import androidx.core.util.Consumer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Recording {
    private final File output;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final AtomicBoolean stopped = new AtomicBoolean();

    Recording(File output, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.output = output;
        this.executor = executor;
        this.listener = listener;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
    }

    public void stop() {
        if (stopped.getAndSet(true)) return;
        String source = System.getProperty("ralvevan.camera.video");
        int error = VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA;
        try {
            if (source != null) {
                Files.copy(new File(source).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                error = VideoRecordEvent.Finalize.ERROR_NONE;
            }
        } catch (IOException unreadable) {
            // Left as no valid data.
        }
        int result = error;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(result)));
    }
}
