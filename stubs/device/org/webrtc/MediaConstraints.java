// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the app passes no constraints, so this holds none.
package org.webrtc;

public class MediaConstraints {}
