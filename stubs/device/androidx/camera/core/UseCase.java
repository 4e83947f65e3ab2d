// Stand-in for CameraX's UseCase (a camera is a device these machines lack). bindToCamera/unbindFromCamera are the
// stand-in ProcessCameraProvider's hooks (restricted API in the real library): ImageAnalysis feeds frames between them.
package androidx.camera.core;

public abstract class UseCase {
    public void bindToCamera(Camera camera) {}

    public void unbindFromCamera() {}
}
