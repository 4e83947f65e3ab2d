// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// a plain SurfaceView that takes the calls a video renderer gets; it draws no frames.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    // The second argument is the renderer-events listener of the real API; none is used.
    public void init(EglBase.Context sharedContext, Object rendererEvents) {}

    public void setMirror(boolean mirror) {}

    public void release() {}
}
