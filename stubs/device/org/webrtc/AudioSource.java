// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the microphone source of an audio track.
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
