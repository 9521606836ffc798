package com.intel.webrtc.p2p;

import com.intel.webrtc.base.ClientConfiguration;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * PeerClientConfiguration contains all configurations of a PeerClient instance.
 */
public class PeerClientConfiguration extends ClientConfiguration{
    
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.OPUS;
    /**
     * 15 * 1000 = 15000 ms, i.e. 15 seconds.
     */
    private int connectionTimeout = 15 * 1000;
    
    /** 
     * Set a video codec that will be preferred to negotiate when making connection.
     * Default value is VP8
     */
    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) throws WoogeenIllegalArgumentException {
        // Rejecting null keeps getVideoCodec from ever returning null.
        if (videoCodec == null) {
            throw new WoogeenIllegalArgumentException("Video codec cannot be null.");
        }
        this.videoCodec = videoCodec;
    }

    /** 
     * Set an audio codec that will be preferred to negotiate when making connection.
     * Default value is OPUS.
     */
    public void setAudioCodec(MediaCodec.AudioCodec audioCodec) throws WoogeenIllegalArgumentException {
        // Rejecting null keeps getAudioCodec from ever returning null.
        if (audioCodec == null) {
            throw new WoogeenIllegalArgumentException("Audio codec cannot be null.");
        }
        this.audioCodec = audioCodec;
    }
    
    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }
    
    public MediaCodec.AudioCodec getAudioCodec() {
        return audioCodec;
    }
    
    @Override
    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws WoogeenIllegalArgumentException{
        super.setIceServers(iceServers);
    }
    
    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        return super.getIceServers();
    }
    
    /**
     * Set the timeout of waiting for re-connect to the same remote client, in milliseconds.
     * Negative values are ignored.
     */
    public void setConnectionTimeout(int timeout) {
        // Zero is accepted; negative values leave the previous value in place.
        if (timeout >= 0) {
            connectionTimeout = timeout;
        }
    }
    /**
     * Get the timeout of waiting for reconnect, in milliseconds.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
