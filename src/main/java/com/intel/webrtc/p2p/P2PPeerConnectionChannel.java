/*
 * Manages one WebRTC peer connection to a single remote client, identified by destId, on top of
 * the base PeerConnectionChannel. Remote signaling enters through dispatchMessage, and local
 * offers, answers and ICE candidates leave as "chat-signal" JSON through the signaling interface.
 * Publish and unpublish calls made before the connection reaches CONNECTED are queued, then
 * drained one at a time by checkWaitedList when signaling becomes stable or ICE connects. Offer
 * creation is serialized by inProgress and renegotiationNeeded under statLock, and only the caller
 * side creates offers. Connection, stream, data and stats events are reported to the owning
 * PeerClient.
 */
package com.intel.webrtc.p2p;

import android.os.HandlerThread;
import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

@SuppressWarnings("deprecation")
class P2PPeerConnectionChannel extends PeerConnectionChannel {
    static private final String TAG = "WooGeen-PeerConnectionChannel";
    
    /**
     * Milliseconds between an ICE DISCONNECTED event and asking the PeerClient to remove this
     * connection; it is static, so setConnectionTimeout changes it for every channel.
     */
    static private int CONNECTION_TIMEOUT = 15 * 1000;
    
    /**
     * Application-level lifecycle, kept apart from the WebRTC signaling and ICE states; entering
     * CONNECTED notifies the PeerClient.
     */
    private PeerConnectionState state;
    private SignalingChannelInterface signalingClient;
    private LocalStream currentLocalStream;
    private String destId;   
    private final Object lastDisconnectLock = new Object();
    /**
     * Streams unpublished while not CONNECTED, created on first use and drained oldest first by
     * checkWaitedList.
     */
    private Vector<LocalStream> removedStreamList;
    /**
     * Pending disconnect timer, started on ICE DISCONNECTED and cancelled on CHECKING, CONNECTED,
     * COMPLETED or close.
     */
    private Timer timeoutTimer = null;
    /**
     * Guards both waiting lists together with the CONNECTED check, so a stream cannot be queued
     * after the drain in checkWaitedList has already looked at the lists.
     */
    private final Object streamListLock = new Object();
    
    /**
     * Remote streams keyed by MediaStream label; filled by onAddStreams and emptied by
     * onRemoveStreams.
     */
    private Map<String, Stream> remoteStreams = new Hashtable<String, Stream>();
    /**
     * Non-null while a getStats request is outstanding, which makes a second request fail until
     * onPeerConnectionStatsReady clears it.
     */
    private ActionCallback<ConnectionStats> statsCallback = null;
    private Stream streamForStats = null;
    /**
     * Last signaling state reported by WebRTC; it stays null until the first change arrives.
     */
    private PeerConnection.SignalingState signalingState;
    /**
     * The caller creates offers itself, while a callee sends "chat-negotiation-needed" so the
     * remote side does.
     */
    private boolean isCaller = true;   
    /**
     * Set when an offer is wanted but cannot be created yet; checkWaitedList looks at it again
     * once the waiting lists are empty.
     */
    private boolean renegotiationNeeded;
    private boolean isDestFireFox = false;
    /**
     * True from the start of createOffer until signaling returns to STABLE, so at most one offer
     * round runs at a time.
     */
    private boolean inProgress = false; 

    private final Object statLock = new Object(); 
    private PeerClient peer;
    /**
     * Streams the application has published, including ones still waiting in addedStreamList; used
     * to reject duplicate publishes and unpublishes of unknown streams.
     */
    private Set<LocalStream> publishedStreams = new HashSet<LocalStream>();
    private Vector<LocalStream> addedStreamList = new Vector<LocalStream>();
  
    enum PeerConnectionState {
        READY, OFFERED, PENDING, MATCHED, CONNECTING, CONNECTED
    };

    /**
     * Starts in READY with no signaling state and no pending renegotiation; the handler thread is
     * only constructed here.
     */
    P2PPeerConnectionChannel(PeerClient peer, SignalingChannelInterface signalingClient,
            String peerId, boolean isCaller) {
        this.signalingClient = signalingClient;
        this.peer = peer;
        this.isCaller = isCaller;
        this.peerConnectionThread = new HandlerThread("peerConnectionThread");
        this.dataChannelObserver = new PeerConnectionChannel.DataChannelObserver();
        this.signalingState = null;
        this.destId = peerId;
        this.state = PeerConnectionState.READY;
        this.renegotiationNeeded = false;
    }

    PeerConnectionState getState() {
        return this.state;
    }

    /**
     * Creates an offer right away only when signaling is STABLE; otherwise the flag makes
     * checkWaitedList create it later. Unlike onRenegotiationNeededs, a null signaling state does
     * not count as stable here.
     */
    void dispatchRenegotiation() {
        this.renegotiationNeeded = true;
        if (this.signalingState == PeerConnection.SignalingState.STABLE) {
            createOffers();
        }
    }
    
    void setIsCaller(boolean caller) {
        this.isCaller = caller;
    }
    
    void setDestFireFox(boolean value) {
        this.isDestFireFox = value;
    }
    
    static void addIceServerInternal(PeerConnection.IceServer iceServer) {
        PeerConnectionChannel.addIceServer(iceServer);
    }

    static void setVideoCodecInternal(MediaCodec.VideoCodec videoCodec) {
        PeerConnectionChannel.setVideoCodec(videoCodec);
    }

    static void setAudioCodecInternal(MediaCodec.AudioCodec audioCodec) {
        PeerConnectionChannel.setAudioCodec(audioCodec);
    }
    
    static void setConnectionTimeout(int timeout) {
        CONNECTION_TIMEOUT = timeout;
    }

    /**
     * Returns early when the state is unchanged, so onChatStarted fires only on a transition into
     * CONNECTED and not on repeated CONNECTED reports.
     */
    void changeState(PeerConnectionState state) {
        if (this.state == state)
            return;
        this.state = state;
        Log.d(TAG, "Change state to " + state);
        if (this.state == PeerConnectionState.CONNECTED
                && peer != null) {
            peer.onChatStarted(destId);
        }
    }

    /**
     * Only MATCHED or PENDING advance to CONNECTING; the data channel is created only if none
     * exists yet, so repeated accepts do not add channels.
     */
    void onAccepted() {
        if (state == PeerConnectionState.MATCHED
                || state == PeerConnectionState.PENDING)
            changeState(PeerConnectionState.CONNECTING);
        if (localDataChannel == null) {
            super.createDataChannel();
        }
    }

    /**
     * Example: if an offer round is running, a second request only sets renegotiationNeeded; after
     * STABLE clears inProgress, checkWaitedList calls back here and starts the next round.
     */
    private void createOffers() {
        synchronized (statLock) {
            if (inProgress) {
                renegotiationNeeded = true;
            } else {
                inProgress = true;
                renegotiationNeeded = false;
                this.createOffer();
            }
        }
    }
    
    /**
     * Rejects a second stream toward a Firefox peer, counting queued ones, and rejects duplicates.
     * When not CONNECTED the stream is only queued, and the callback already reports success
     * before the stream reaches the peer connection.
     */
    synchronized void publish(LocalStream localStream, ActionCallback<Void> callback) {
        if (this.isDestFireFox && (publishedStreams.size() != 0 || addedStreamList.size() != 0)) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot publish multiple streams to a FireFox client."));
            }
            return;
        }
        if (publishedStreams.contains(localStream)) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Stream has been published already."));
            }
            return;
        }
        // Recorded before the state check, so a queued stream also counts for the duplicate and
        // Firefox checks.
        publishedStreams.add(localStream);
        synchronized (streamListLock) {
            if (this.state != PeerConnectionState.CONNECTED) {
                Log.d(TAG, "Add stream to localStreamList.");
                addedStreamList.add(localStream);
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
        }
        // Remembered so onSetSuccesss can apply the PeerClient bitrate limits to the stream most
        // recently handed to the peer connection.
        this.currentLocalStream = localStream;
        super.publish(localStream);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Mirrors publish: unpublish is refused entirely toward a Firefox peer, and an unknown stream
     * is rejected; before CONNECTED the removal is queued and reported as successful at once.
     */
    synchronized void unpublish(LocalStream localStream, ActionCallback<Void> callback) {
        if (this.isDestFireFox) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot unpublish when remote peer is a FireFox client."));
            }
            return;
        }
        if (!publishedStreams.contains(localStream)) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Stream hasn't been published yet or stream isn't for this peerclient."));
            }
            return;
        }
        synchronized (streamListLock) {
            if (this.state != PeerConnectionState.CONNECTED) {
                if (removedStreamList == null)
                    removedStreamList = new Vector<LocalStream>();
                Log.d(TAG, "add this stream to removedStreamList.");
                // The stream leaves publishedStreams immediately even though the peer connection
                // drops it only when checkWaitedList drains this list.
                removedStreamList.add(localStream);
                if (publishedStreams.contains(localStream)) {
                    publishedStreams.remove(localStream);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
        }
        super.unpublish(localStream);
        if (publishedStreams.contains(localStream)) {
            publishedStreams.remove(localStream);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Throws when no data channel exists yet; otherwise the text is encoded as UTF-8 and sent as a
     * non-binary buffer.
     */
    void sendData(String message) throws WoogeenException {
        if (localDataChannel == null)
            throw new WoogeenException("No data channel");
        ByteBuffer tmpByteBuffer = ByteBuffer.allocate(message.length());
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer b = ByteBuffer.wrap(message.getBytes(charset));
        DataChannel.Buffer buffer = new DataChannel.Buffer(b, false);
        Log.d(TAG, "SendData");
        this.localDataChannel.send(buffer);
    }

    /**
     * Handles one remote signaling payload. Candidates arriving before the remote description is
     * applied are queued and added later by onSetSuccesss; other message types are ignored, and
     * malformed JSON is logged and dropped.
     */
    void dispatchMessage(String msg) {     
        if (msg.equals("")) {
            return;
        }
        try {
            // The pattern matches a backslash followed by a slash, so an escaped "a\/b" becomes
            // "a/b" before parsing; the SDP text gets the same treatment below.
            JSONObject data = new JSONObject(msg.replaceAll("\\\\/", "/"));
            String type = data.getString("type");
            if (type.equals("candidates")) {
                IceCandidate candidate = new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate"));
                if (hasRemote) {
                    super.addCandidate(candidate);
                } else {
                    Log.d(TAG, "Add candidate to QueueRemoteCandidate list.");
                    if (queuedRemoteCandidates == null) {
                        queuedRemoteCandidates = new Vector<IceCandidate>();
                    }
                    queuedRemoteCandidates.add(candidate);
                }
            } else if (type.equals("offer") || type.equals("answer")) {
                String sdpString = data.getString("sdp");
                // The message type "offer" or "answer" is mapped to the matching SDP type through
                // its canonical form.
                SessionDescription mRemoteSDP = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpString.replaceAll("\\\\/", "/"));
                super.setRemoteDescription(mRemoteSDP);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public synchronized void close() {
        Log.d(TAG, "Dispose PeerConnectionChannel.");
        // The base channel is closed first; then the queued candidates, waiting stream lists and
        // disconnect timer are cleared so nothing queued survives the close.
        super.close();
        if (queuedRemoteCandidates != null) { 
            queuedRemoteCandidates.clear();
        }
        if (addedStreamList != null)
            addedStreamList.clear();
        if (removedStreamList != null)
            removedStreamList.clear();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Allows one request at a time: the callback and stream are stored until
     * onPeerConnectionStatsReady answers, and a call made meanwhile fails at once.
     */
    void getStats(Stream stream, ActionCallback<ConnectionStats> callback) {
        if (this.statsCallback == null) {
            this.statsCallback = callback;
            this.streamForStats = stream;
            super.getStats();
            return;
        }
        Log.d(TAG , "Last getStats() is still under going, please try it later");
        callback.onFailure(new WoogeenException("Last getStats() is still under going, please try it later"));
    }

    @Override
    public void onConnectionTypeChanged(
            NetworkMonitorAutoDetect.ConnectionType newConnectionType) {
    }

    /**
     * Decodes the incoming bytes as UTF-8 and passes the text to the PeerClient with the sender
     * id; a decoding error drops the message silently.
     */
    @Override
    public void onDataChannelMessage(DataChannel.Buffer data) {
        CharBuffer charBuffer;
        try {
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            charBuffer = decoder.decode(data.data.asReadOnlyBuffer());
            if (peer != null) {
                peer.onDataReceived(destId, charBuffer.toString());
            }
        } catch (Exception ex) {
            return;
        }
    }

    @Override
    public void onStateChanges() {
    }

    /**
     * Each local candidate is sent at once, wrapped in a "chat-signal" message whose data uses the
     * same field names dispatchMessage reads.
     */
    @Override
    public void onIceCandidates(IceCandidate candidate) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("type", "candidates");
            jso.put("candidate", candidate.sdp);
            jso.put("sdpMLineIndex", candidate.sdpMLineIndex);
            jso.put("sdpMid", candidate.sdpMid);
            Log.d(TAG , "Sending candidate to " + destId);
            JSONObject msg = new JSONObject();
            msg.put("type", "chat-signal");
            msg.put("data", jso);
            signalingClient.sendMessage(msg.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reaching STABLE ends the current offer round and drains at most one waiting publish or
     * unpublish, or starts a pending offer.
     */
    @Override
    public void onSignalingChanges(PeerConnection.SignalingState newState) {
        this.signalingState = newState;
        if (this.signalingState == PeerConnection.SignalingState.STABLE) {
            inProgress = false;
            checkWaitedList();
        }
    }

    /**
     * CONNECTED or COMPLETED marks the chat as started and drains the waiting lists; DISCONNECTED
     * starts a removal timer that CHECKING or a later connect cancels; FAILED removes the
     * connection only while still CONNECTING.
     */
    @Override
    public void onIceConnectionChanges(PeerConnection.IceConnectionState newState) {
        if (newState == PeerConnection.IceConnectionState.COMPLETED ||
                newState == PeerConnection.IceConnectionState.CONNECTED) {
            changeState(PeerConnectionState.CONNECTED);
            checkWaitedList();
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } else if (newState == PeerConnection.IceConnectionState.CHECKING) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            timeoutTimer = new Timer();
            // The task runs on the Timer's own background thread after CONNECTION_TIMEOUT
            // milliseconds; the PeerClient is then asked to remove this connection.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Check disconnect timeout.");
                    if (destId != null && peer != null) {
                        peer.removePeerConnection(destId);
                    }
                }
            }, CONNECTION_TIMEOUT);
        } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
            peer.onChatStopped(destId);
        } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            if (this.state == PeerConnectionState.CONNECTING && destId != null && peer != null)
                peer.removePeerConnection(destId);
        }
    }

    @Override
    public void onIceGatheringChanges(PeerConnection.IceGatheringState newState) {
    }
    
    /**
     * The stream type and attributes are looked up by the stream label in tables held by the
     * PeerClient; a label of unknown type is logged and dropped without notifying the application.
     */
    @Override
    public void onAddStreams(MediaStream mediaStream) {
        Log.d(TAG, "audio" + mediaStream.audioTracks.size() + "  video" + mediaStream.videoTracks.size());
        if (mediaStream.audioTracks.size() != 1 || mediaStream.videoTracks.size() != 1) {
            Log.e(TAG, "Weird-looking stream: " + mediaStream);
        }
        boolean hasVideo = !mediaStream.videoTracks.isEmpty();
        boolean hasAudio = !mediaStream.audioTracks.isEmpty();
        PeerClient.StreamType streamType = peer.streamTypeHashtable.get(mediaStream.label());
        JSONObject streamAttributes = peer.streamAttributesHashmap.get(mediaStream.label());
        RemoteStream remoteStream = null;
        if (PeerClient.StreamType.CAMERA == streamType) {
            remoteStream = new RemoteCameraStream(mediaStream.label(), destId, hasVideo, hasAudio);
        } else if (PeerClient.StreamType.SCREEN == streamType) {
            remoteStream = new RemoteScreenStream(mediaStream.label(), destId, hasVideo, hasAudio);
        } else {
            Log.w(TAG, "Received remote stream with unknown type, from " + destId);
            return;
        }
        if (peer != null) {
            remoteStreams.put(mediaStream.label(), remoteStream);
            remoteStream.setMediaStream(mediaStream);
            remoteStream.setAttributes(convertToStreamAttr(streamAttributes));
            peer.onStreamAdded(destId, remoteStream);
        }
    }
    
    /**
     * Returns null for null input; otherwise each key is copied with its value read as a string,
     * and a key whose value cannot be read that way is logged and skipped.
     */
    private HashMap<String, String> convertToStreamAttr(JSONObject streamAttributes) {
    	HashMap<String, String> attributes = null;
    	if (streamAttributes != null) {
    		attributes = new HashMap<String, String>();
    		Iterator<String> iter = streamAttributes.keys();
    		while (iter.hasNext()) {
    			try {
    				String attrKey = iter.next();
    				String attrValue = streamAttributes.getString(attrKey);
    				attributes.put(attrKey, attrValue);
    			} catch (JSONException ex) {
    				ex.printStackTrace();
    			}
    		}
    	}
    	return attributes;
    }

    /**
     * Only a stream recorded by onAddStreams is reported to the PeerClient, after its media stream
     * is detached; the label is removed either way.
     */
    @Override
    public void onRemoveStreams(MediaStream mediaStream) {
        if (peer != null && remoteStreams.containsKey(mediaStream.label())) {
            RemoteStream remoteStream = (RemoteStream) remoteStreams.get(mediaStream.label());
            remoteStream.setMediaStream(null);
            peer.onStreamRemoved(destId, remoteStream);
        }
        remoteStreams.remove(mediaStream.label());
    }

    /**
     * The first channel, created locally or by the remote side, becomes localDataChannel for
     * sending; later channels only get the observer so their messages still arrive.
     */
    @Override
    public void onDataChannels(DataChannel dataChannel) {
        if (localDataChannel == null) {
            localDataChannel = dataChannel;
            localDataChannel.registerObserver(dataChannelObserver);
        } else {
            dataChannel.registerObserver(dataChannelObserver);
        }
    }
    
    /**
     * A callee asks the remote side to renegotiate; a caller flags it and creates an offer now if
     * signaling is stable or has not reported any state yet.
     */
    @Override
    public void onRenegotiationNeededs() {   
        if (!isCaller) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "chat-negotiation-needed");
                signalingClient.sendMessage(msg.toString(), destId, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.renegotiationNeeded = true;
            if (this.signalingState == null || this.signalingState == PeerConnection.SignalingState.STABLE) {
                createOffers();
            }
        }
    }

    /**
     * The SDP is applied locally and the same text is sent to the remote client, typed "offer" or
     * "answer" by its canonical form.
     */
    @Override
    public void onCreateSuccesss(SessionDescription sdp) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("type", sdp.type.canonicalForm());
            jso.put("sdp", sdp.description);
            super.setLocalDescription(sdp);
            JSONObject msg = new JSONObject();
            msg.put("type", "chat-signal");
            msg.put("data", jso);
            signalingClient.sendMessage(msg.toString(), destId,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs after either a local or a remote description is applied, so each branch below keys off
     * the current signaling and application state.
     */
    @Override
    public void onSetSuccesss() {
        if (peerConnection == null) {
            // the peer connection was closed before it finished building
            Log.d(TAG,
                    "If it runs into here, it means that the peerconnection is closed before it finishes building.");
            return;
        }
        // Once a remote description exists, queued candidates are added and later ones go straight
        // to the peer connection.
        if (this.signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER || this.signalingState == PeerConnection.SignalingState.STABLE) {
            if (this.queuedRemoteCandidates != null
                    && this.queuedRemoteCandidates.size() > 0) {
                super.drainRemoteCandidate();
            }
            this.hasRemote = true;
            if (this.signalingState == PeerConnection.SignalingState.STABLE && this.state == PeerConnectionState.CONNECTED) {
                checkWaitedList();
            }
        }
        // A channel still CONNECTING with no local description has just applied the remote offer,
        // so it answers; returning skips the bitrate and renegotiation checks.
        if (this.state == PeerConnectionState.CONNECTING
                && peerConnection.getLocalDescription() == null) {    
            super.createAnswer();
            return;
        }
        // After a local offer is applied, the bitrate limits from the PeerClient are applied to
        // currentLocalStream, provided something has been published.
        if (this.signalingState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER &&
                publishedStreams.size() != 0) {
            setMaxBitrate(currentLocalStream, peer.getMaxVideoBw(), peer.getMaxAudioBw());
        }
        // A remote renegotiation offer on an established connection is answered here.
        if (this.state == PeerConnectionState.CONNECTED &&
                this.signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            super.createAnswer();
        }
    }

    /**
     * A failed offer or answer creation tells the remote client the chat is closed and resets the
     * state to READY.
     */
    @Override
    public void onCreateFailures() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "chat-closed");
            signalingClient.sendMessage(msg.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.changeState(PeerConnectionState.READY);
    }

    /**
     * Same handling as a creation failure: "chat-closed" is sent and the state returns to READY.
     */
    @Override
    public void onSetFailures() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "chat-closed");
            signalingClient.sendMessage(msg.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.changeState(PeerConnectionState.READY);
    }

    /**
     * Handles at most one queued item per call, adds before removals, then returns, so the rest
     * wait for a later STABLE or connect event. Only with both lists empty is a pending offer
     * created, and a callee holding the flag throws.
     */
    private void checkWaitedList() {
        synchronized (this.streamListLock) {
            if (addedStreamList != null && addedStreamList.size() > 0 ) {
                Log.d(TAG, "Drain localStream to peer connection.");
                currentLocalStream = addedStreamList.get(0);
                super.publish(addedStreamList.get(0));
                addedStreamList.remove(0);
                return;
            } else if (removedStreamList != null && removedStreamList.size() > 0) {
                Log.d(TAG, "Drain the stream from the peer connection.");
                super.unpublish(removedStreamList.get(0));
                removedStreamList.remove(0);
                return;
            }
        }
        if (renegotiationNeeded) {
            if (isCaller) {
                createOffers();
            } else {
                throw new RuntimeException("Wrong renegotiationNeeded state for a callee.");
            }
        }
    }

    /**
     * Answers the stored request, then clears it so a new one may start. With a stream given,
     * video and audio track entries are kept only if their id matches the stream's first track of
     * that kind.
     */
    @Override
    public void onPeerConnectionStatsReady(ConnectionStats connectionStats) {
        if (null == this.statsCallback) {
            Log.d(TAG, "There is no statsCallback to get StatsReport");
            return;
        }
        if (null == connectionStats) {
            statsCallback.onFailure(new WoogeenException("Failed to get statistic data."));
        } else {
            if (null != streamForStats && null != streamForStats.getMediaStream()) {
                boolean hasVideo = !streamForStats.getMediaStream().videoTracks.isEmpty();
                boolean hasAudio = !streamForStats.getMediaStream().audioTracks.isEmpty();
                // The index advances only when an entry is kept; after a removal the next entry
                // has shifted into position i. Example: entries video v1, video v2, audio a1 for a
                // stream with v1 and a1 keep v1 and a1.
                for (int i = 0; i < connectionStats.mediaTracksStatsList.size(); ) {
                    ConnectionStats.MediaTrackStats mediaTracksStats = connectionStats.mediaTracksStatsList.get(i);
                    if (mediaTracksStats instanceof ConnectionStats.VideoSenderMediaTrackStats || 
                            mediaTracksStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                        if (!hasVideo || 
                                !mediaTracksStats.trackId.equals(streamForStats.getMediaStream().videoTracks.get(0).id())) {
                            connectionStats.mediaTracksStatsList.remove(i);
                            continue;
                        }
                    } else if (mediaTracksStats instanceof ConnectionStats.AudioSenderMediaTrackStats || 
                            mediaTracksStats instanceof ConnectionStats.AudioReceiverMediaTrackStats) {
                        if (!hasAudio || 
                                !mediaTracksStats.trackId.equals(streamForStats.getMediaStream().audioTracks.get(0).id())) {
                            connectionStats.mediaTracksStatsList.remove(i);
                            continue;
                        }
                    }
                    i++;
                }
            }
            statsCallback.onSuccess(connectionStats);
        }
        statsCallback = null;
        streamForStats = null;
    }

    @Override
    public void onBufferedAmountChanges(long previousAmount) {
    }

    @Override
    public void onIceConnectionReceivingChanges(boolean receiving) {
    }
}
