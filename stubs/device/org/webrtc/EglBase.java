// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the shared OpenGL context the renderers and codecs are given; nothing is drawn here.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {}
}
