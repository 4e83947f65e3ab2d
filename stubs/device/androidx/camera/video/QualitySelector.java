// Stand-in for CameraX's QualitySelector (a camera is a device these machines lack): accepted, not applied.
package androidx.camera.video;

public final class QualitySelector {
    private QualitySelector() {}

    public static QualitySelector from(Quality quality) {
        return new QualitySelector();
    }
}
