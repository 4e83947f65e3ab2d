// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the sending side of one local track, as addTrack returns it.
package org.webrtc;

public class RtpSender {}
