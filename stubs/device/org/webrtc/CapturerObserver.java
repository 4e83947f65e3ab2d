// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the video source's entry for captured frames; no frames are captured here.
package org.webrtc;

public interface CapturerObserver {}
