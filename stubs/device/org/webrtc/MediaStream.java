// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// the stream a legacy onAddStream hands over; this engine reports remote tracks through onAddTrack instead.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
