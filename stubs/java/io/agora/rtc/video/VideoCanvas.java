/*
 * Stand-in for the Agora RTC SDK's VideoCanvas: the view a user's video is bound to, its render
 * mode and the user id. The stand-in engine keeps it; nothing is drawn into the view.
 */
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public SurfaceView view;
    public int renderMode;
    public int uid;

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
