/*
 * Renders video for VideoSurfaceView through an external OES texture. On surface creation it makes
 * that texture, wraps it in a SurfaceTexture and Surface, and hands the surface with Unity's
 * target texture to the callbacks before signalling that the media source can be prepared.
 * onFrameAvailable only sets a flag under the object's lock. onDrawFrame, on the GL thread, clears
 * that flag and latches the frame, and the first latched frame triggers onReadyForPlayback once.
 */
package com.zallebex.exoplayerforunity;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of VideoSurfaceView: makes the external texture that the video is decoded into and
 * reports each step of its GL lifecycle through the callbacks.
 */
class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private final VideoSurfaceView.ILifecycleCallbacks mLifecycleCallbacks;
    private final int mUnityCameraTargetTexture;

    private SurfaceTexture mSurfaceTexture;
    private boolean mFrameAvailable;
    private boolean mReadyForPlayback;

    VideoRender(Context context, VideoSurfaceView.ILifecycleCallbacks c, int unityCameraTargetTexture) {
        mLifecycleCallbacks = c;
        mUnityCameraTargetTexture = unityCameraTargetTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        // A SurfaceTexture needs a texture of the external OES target, so the new name is bound
        // there rather than to GL_TEXTURE_2D.
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Created on the GL thread, whose context owns the texture; updateTexImage must later run
        // in that same context.
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(mSurfaceTexture);

        // The surface goes out first, so the callback can attach it before it is told to prepare
        // the media source.
        mLifecycleCallbacks.onSurfaceCreated(surface, mUnityCameraTargetTexture);
        mLifecycleCallbacks.onReadyToPrepareMediaSource();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mLifecycleCallbacks.onSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Shared with onFrameAvailable, which can run on another thread; clearing the flag here
        // lets one new frame trigger one update.
        synchronized (this) {
            if (!mFrameAvailable) {
                return;
            }
            mFrameAvailable = false;
        }
        // Called outside the lock, so a frame that arrives meanwhile sets the flag again for the
        // next draw.
        mSurfaceTexture.updateTexImage();
        // The first frame latched into the texture means the video can be shown.
        if (!mReadyForPlayback) {
            mReadyForPlayback = true;
            mLifecycleCallbacks.onReadyForPlayback();
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }
}
