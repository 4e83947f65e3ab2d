// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// a consumer of video frames (the renderers); no frames are produced here.
package org.webrtc;

public interface VideoSink {}
