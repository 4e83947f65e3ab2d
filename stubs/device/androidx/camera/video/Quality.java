// Stand-in for CameraX's video Quality (a camera is a device these machines lack): only SD, which the app asks for.
package androidx.camera.video;

public final class Quality {
    public static final Quality SD = new Quality();

    private Quality() {}
}
