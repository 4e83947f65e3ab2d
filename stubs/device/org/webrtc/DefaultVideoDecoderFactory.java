// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the hardware/software video decoders; nothing is decoded here.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
