// Stand-in for CameraX's CameraControl (a camera is a device these machines lack): only setZoomRatio.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);
}
