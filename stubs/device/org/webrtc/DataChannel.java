// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// a data channel; the app opens none, so none is ever announced.
package org.webrtc;

public class DataChannel {}
