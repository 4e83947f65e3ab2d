// Stand-in for CameraX's LifecycleCamera (a camera is a device these machines lack): the Camera that binding
// returns; its zoom takes ratios in a phone-like 1x-4x range and reports them through the zoom state.
package androidx.camera.lifecycle;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;

final class LifecycleCamera implements Camera, CameraInfo, CameraControl {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(zoomState(MIN_ZOOM));

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoom;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ResolvableFuture<Void> done = ResolvableFuture.create();
        if (ratio < MIN_ZOOM || ratio > MAX_ZOOM) {
            done.setException(new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range"));
        } else {
            zoom.postValue(zoomState(ratio));
            // The future completes at once here, while CameraX completes it only after the camera
            // applies the ratio. The zoom state changes later still, once the main looper delivers
            // postValue.
            done.set(null);
        }
        return done;
    }

    private static ZoomState zoomState(float ratio) {
        return new ZoomState() {
            @Override public float getZoomRatio() { return ratio; }
            @Override public float getMaxZoomRatio() { return MAX_ZOOM; }
            @Override public float getMinZoomRatio() { return MIN_ZOOM; }
        };
    }
}
