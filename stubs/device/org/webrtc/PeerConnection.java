// Stand-in for WebRTC's native media engine (libjingle_peerconnection_so), which cannot load on a JVM:
// a peer connection that negotiates in SDP text but moves no media. Its work runs on one worker thread
// (WebRTC's signaling thread), which also calls the observers. A description lists the local tracks
// ("m=<kind>" and "a=msid:" lines); setting the remote one announces its tracks through onAddTrack.
// Setting the local one produces a loopback host candidate per track, and the ICE state goes
// CHECKING, then CONNECTED once both descriptions are set and there is a candidate on either side
// (a remote one added, or its own gathered): as in ICE, the side holding the other's candidates runs
// the checks, and the other learns its address from them.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    // No network is used here, so the servers are taken and not kept.
    public static class IceServer {
        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public int iceCandidatePoolSize;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final String sessionId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private SessionDescription local;
    private SessionDescription remote;
    private int iceGeneration;
    private boolean remoteCandidate;
    private boolean localCandidate;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        post(() -> tracks.add(track));
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("No remote offer to answer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            local = description;
            sdpObserver.onSetSuccess();
            for (int i = 0; i < tracks.size(); i++) {
                observer.onIceCandidate(new IceCandidate(String.valueOf(i), i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host generation " + iceGeneration));
                localCandidate = true;
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            remote = description;
            String kind = null;
            for (String line : description.description.split("\r\n")) {
                if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
                if (line.startsWith("a=msid:") && kind != null) {
                    String id = line.substring(line.lastIndexOf(' ') + 1);
                    if (remoteTrackIds.add(kind + ":" + id)) observer.onAddTrack(new RtpReceiver("video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id)), new MediaStream[0]);
                }
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public void addIceCandidate(IceCandidate candidate) {
        post(() -> {
            // As in WebRTC, a candidate needs the remote description first.
            if (remote == null) return;
            remoteCandidate = true;
            connectIfReady();
        });
    }

    // New ICE credentials go into the next offer, and the link waits for fresh candidates.
    public void restartIce() {
        post(() -> {
            iceGeneration++;
            remoteCandidate = false;
            localCandidate = false;
            connected = false;
        });
    }

    public synchronized void dispose() {
        signaling.shutdownNow();
    }

    private synchronized void post(Runnable task) {
        if (!signaling.isShutdown()) signaling.execute(task);
    }

    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + iceGeneration + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + sessionId.substring(0, 4) + iceGeneration + "\r\n");
        for (int i = 0; i < tracks.size(); i++) {
            MediaStreamTrack track = tracks.get(i);
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i).append("\r\na=msid:stream ").append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    private void connectIfReady() {
        if (connected || local == null || remote == null || !(remoteCandidate || localCandidate)) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
