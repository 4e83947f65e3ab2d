// Stand-in for CameraX's Camera (a camera is a device these machines lack): what bindToLifecycle returns;
// only the two accessors the app's pinch zoom uses.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
