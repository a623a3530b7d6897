/*
 * Provides a GL view that asks for an OpenGL ES 2.0 context and draws through a VideoRender. The
 * renderer is built from the same context, the lifecycle callbacks and the Unity camera target
 * texture id.
 */
package com.zallebex.exoplayerforunity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Surface;

@SuppressLint("ViewConstructor")
class VideoSurfaceView extends GLSurfaceView {

    VideoRender mRenderer;

    private VideoSurfaceView.ILifecycleCallbacks mLifecycleCallbacks = null;

    public interface ILifecycleCallbacks {
        void onReadyToPrepareMediaSource();
        void onReadyForPlayback();
        void onSizeChanged(int width, int height);
        void onSurfaceCreated(Surface surface, int cameraTargetTexture);
    }


    public VideoSurfaceView(Context context, ILifecycleCallbacks c, int unityCameraTargetTexture) {
        super(context);
        // GLSurfaceView only accepts the client version before setRenderer, so this call has to
        // come first.
        setEGLContextClientVersion(2);

        mLifecycleCallbacks = c;

        mRenderer = new VideoRender(context, c, unityCameraTargetTexture);
        setRenderer(mRenderer);
    }
}
