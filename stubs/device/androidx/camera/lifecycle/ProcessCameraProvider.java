// Stand-in for CameraX's ProcessCameraProvider (a camera is a device these machines lack). The device's lenses are
// the JVM system property ralvevan.camera.lenses ("back,front" unless set; e.g. "back" for a phone with one camera).
// Binding hands each use case a LifecycleCamera until unbindAll or the owner's destruction.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;
    private final Context application;
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider(Context application) {
        this.application = application;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // One provider per process, that is per application (a Robolectric test makes a new one).
        if (instance == null || instance.application != context.getApplicationContext()) {
            if (instance != null) instance.unbindAll();
            instance = new ProcessCameraProvider(context.getApplicationContext());
        }
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(instance);
        return future;
    }

    public boolean hasCamera(CameraSelector selector) {
        String lens = selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT ? "front" : "back";
        return Arrays.asList(System.getProperty("ralvevan.camera.lenses", "back,front").split(",")).contains(lens);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        return bindToLifecycle(owner, selector, group.getUseCases().toArray(new UseCase[0]));
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        }
        Camera camera = new LifecycleCamera();
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            useCase.bindToCamera(camera);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbind(Arrays.asList(useCases));
        });
        return camera;
    }

    public void unbindAll() {
        unbind(new ArrayList<>(bound));
    }

    private void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) useCase.unbindFromCamera();
        }
    }
}
