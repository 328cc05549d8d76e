/*
 * Stand-in for the Agora RTC SDK's event handler: the callbacks the app overrides, all empty by
 * default. RtcEngine (the stand-in) calls onUserJoined, onUserOffline, onUserMuteAudio,
 * onUserMuteVideo and onLeaveChannel; the media callbacks are never called, as there is no media.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class RemoteVideoStats {
    }

    public static class RtcStats {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onConnectionInterrupted() {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    /** reason 0: the user left the channel. */
    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }
}
