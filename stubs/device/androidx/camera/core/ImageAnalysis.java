// Stand-in for CameraX's ImageAnalysis (a camera is a device these machines lack). While bound, it hands the
// analyzer what the "camera sees": the image file named by the JVM system property ralvevan.camera.frame, read
// again for every frame, as a YUV frame of which only the Y (luminance) plane is given, one byte per pixel. As
// with STRATEGY_KEEP_ONLY_LATEST, the next frame comes only after the last one is closed (about 10 a second).
package androidx.camera.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import javax.imageio.ImageIO;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile Thread feeder;

    private ImageAnalysis() {}

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void bindToCamera(Camera camera) {
        feeder = new Thread(this::feed, "camera-frames");
        feeder.setDaemon(true);
        feeder.start();
    }

    @Override
    public void unbindFromCamera() {
        Thread thread = feeder;
        feeder = null;
        if (thread != null) thread.interrupt();
    }

    private void feed() {
        try {
            while (feeder == Thread.currentThread()) {
                Analyzer target = analyzer;
                Semaphore closed = new Semaphore(0);
                ImageProxy frame = target == null ? null : frame(closed);
                if (frame != null) {
                    executor.execute(() -> target.analyze(frame));
                    closed.acquire();
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException | RejectedExecutionException stopped) {
            // Unbound, or the app shut its analyzer executor down.
        }
    }

    private static ImageProxy frame(Semaphore closed) {
        String path = System.getProperty("ralvevan.camera.frame");
        BufferedImage image;
        try {
            image = path == null ? null : ImageIO.read(new File(path));
        } catch (Exception unreadable) {
            image = null;
        }
        if (image == null) return null;
        int width = image.getWidth(), height = image.getHeight();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                luma[y * width + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
            }
        }
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            private final ByteBuffer buffer = ByteBuffer.wrap(luma);
            @Override public int getRowStride() { return width; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
        return new ImageProxy() {
            @Override public void close() { closed.release(); }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
        };
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
