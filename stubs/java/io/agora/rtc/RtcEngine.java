/*
 * Stand-in for the Agora RTC SDK's engine (a video-call service and device): no camera,
 * microphone, encoder or network. Engines created in this process meet in local channels, named
 * by app id and channel name: an engine that joins is told (onUserJoined) of the users already in
 * the channel and they are told of it; leaving tells the others onUserOffline(uid, 0); a change of
 * the local audio/video mute is told to the others (onUserMuteAudio / onUserMuteVideo).
 * leaveChannel() ends with the engine's own onLeaveChannel. The other settings are only kept.
 * Callbacks run on the calling thread.
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final Logger logger = Logger.getLogger(RtcEngine.class);
    /** joinChannel() while already in a channel. */
    public static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    /** The local channels: "appId/channelName" -> the engines in it, in join order. */
    private static final Map<String, List<RtcEngine>> channels = new HashMap<String, List<RtcEngine>>();
    /** The engine of the last create(); destroy() releases it. */
    private static RtcEngine instance;

    private final String appId;
    private final IRtcEngineEventHandler handler;
    private boolean videoEnabled;
    private VideoEncoderConfiguration videoEncoderConfiguration;
    private String parameters;
    private boolean dualStreamMode;
    private String logFile;
    private VideoCanvas localVideo;
    private final Map<Integer, VideoCanvas> remoteVideos = new HashMap<Integer, VideoCanvas>();
    private final Map<Integer, Integer> remoteStreamTypes = new HashMap<Integer, Integer>();
    // guarded by channels
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private String channel;
    private int uid;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        instance = new RtcEngine(appId, handler);
        return instance;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** Releases the engine of the last create(); if it is still in a channel it leaves it. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.leave();
            instance = null;
        }
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        videoEncoderConfiguration = config;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public void enableDualStreamMode(boolean enabled) {
        dualStreamMode = enabled;
    }

    public void setLogFile(String filePath) {
        logFile = filePath;
    }

    public void setupLocalVideo(VideoCanvas canvas) {
        localVideo = canvas;
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        remoteVideos.put(canvas.uid, canvas);
    }

    /** streamType 0: high stream, 1: low stream. */
    public void setRemoteVideoStreamType(int uid, int streamType) {
        remoteStreamTypes.put(uid, streamType);
    }

    public void muteLocalAudioStream(boolean muted) {
        List<RtcEngine> others;
        int me;
        synchronized (channels) {
            if (localAudioMuted == muted)
                return;
            localAudioMuted = muted;
            others = others();
            me = uid;
        }
        for (RtcEngine other : others)
            other.handler.onUserMuteAudio(me, muted);
    }

    public void muteLocalVideoStream(boolean muted) {
        List<RtcEngine> others;
        int me;
        synchronized (channels) {
            if (localVideoMuted == muted)
                return;
            localVideoMuted = muted;
            others = others();
            me = uid;
        }
        for (RtcEngine other : others)
            other.handler.onUserMuteVideo(me, muted);
    }

    /** Returns 0, or ERR_JOIN_CHANNEL_REJECTED when this engine is already in a channel. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        List<RtcEngine> others;
        List<Integer> otherUids = new ArrayList<Integer>();
        synchronized (channels) {
            if (channel != null)
                return ERR_JOIN_CHANNEL_REJECTED;
            channel = appId + "/" + channelName;
            // A uid of 0 stays 0 here, and other members are told 0; the SDK instead assigns a uid
            // of its own.
            uid = optionalUid;
            List<RtcEngine> members = channels.get(channel);
            if (members == null) {
                members = new ArrayList<RtcEngine>();
                channels.put(channel, members);
            }
            others = new ArrayList<RtcEngine>(members);
            for (RtcEngine other : others)
                otherUids.add(other.uid);
            members.add(this);
        }
        logger.debug("uid " + optionalUid + " joined " + channelName + " with " + otherUids);
        // These callbacks run on the joining thread, whereas the SDK calls its handlers from a
        // thread of its own.
        for (int i = 0; i < others.size(); i++) {
            others.get(i).handler.onUserJoined(optionalUid, 0);
            handler.onUserJoined(otherUids.get(i), 0);
        }
        return 0;
    }

    /** Leaves the channel, if in one, and then calls onLeaveChannel. Returns 0. */
    public int leaveChannel() {
        if (leave())
            handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    private boolean leave() {
        List<RtcEngine> others;
        int me;
        synchronized (channels) {
            if (channel == null)
                return false;
            List<RtcEngine> members = channels.get(channel);
            members.remove(this);
            if (members.isEmpty())
                channels.remove(channel);
            others = new ArrayList<RtcEngine>(members);
            me = uid;
            channel = null;
        }
        logger.debug("uid " + me + " left");
        for (RtcEngine other : others)
            other.handler.onUserOffline(me, 0);
        return true;
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = new ArrayList<RtcEngine>();
        if (channel != null) {
            for (RtcEngine member : channels.get(channel)) {
                if (member != this)
                    others.add(member);
            }
        }
        return others;
    }
}
