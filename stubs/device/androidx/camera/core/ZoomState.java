// Stand-in for CameraX's ZoomState (a camera is a device these machines lack): the current ratio and its range.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMaxZoomRatio();

    float getMinZoomRatio();
}
