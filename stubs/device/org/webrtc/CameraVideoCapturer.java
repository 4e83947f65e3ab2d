// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// a camera capturer that starts, stops and switches between the front and back camera; it captures no frames.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {}

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    private volatile boolean front;
    private volatile boolean capturing;

    CameraVideoCapturer(boolean front) {
        this.front = front;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {}

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void switchCamera(CameraSwitchHandler handler) {
        if (!capturing) {
            handler.onCameraSwitchError("Camera is not running.");
            return;
        }
        front = !front;
        handler.onCameraSwitchDone(front);
    }

    public void dispose() {
        capturing = false;
    }
}
