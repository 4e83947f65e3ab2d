// Stand-in for CameraX's CameraInfo (a camera is a device these machines lack): only the zoom state.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}
