// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// a video track; sinks are accepted, but no frames flow here.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {}
}
