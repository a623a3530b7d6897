/*
 * Plays a video URL with ExoPlayer into an OpenGL external texture that Unity can sample. init and
 * __init release the previous session, build a SimpleExoPlayer, wrap a SurfaceTexture on the
 * texture in a Surface and start playback. All of this lives in static fields, so one session
 * replaces the last. After init, update must be called on the GL thread to latch each new frame.
 * __init instead makes its own texture from a bundled bitmap and starts a repeating binding timer.
 * width, height and inited are set by player callbacks, so a caller can poll for the video size
 * and the first frame.
 */
package com.zallebex.exoplayerforunity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ExoPlayerForUnity {
    /**
     * checkGlError logs under the short class name instead of this full name.
     */
    private static final String TAG = ExoPlayerForUnity.class.getName();

    /**
     * Texture the SurfaceTexture streams into; -1 until init copies texName here, or createTexOGL
     * stores a freshly generated name.
     */
    public static int textureId = -1;
    /**
     * Video size in pixels from onVideoSizeChanged, or the bitmap size after createTex; 0 before
     * either.
     */
    public static int width,height;
    public static SimpleExoPlayer player;
    /**
     * False from the start of each init until a frame reaches the surface; volatile so a poll on
     * another thread sees the write made in the player callback.
     */
    public static volatile boolean inited;
    static SurfaceTexture surfaceTexture;
    static Surface surface;
    static Random r = new Random();
    /**
     * The 100 ms timer that __init starts. The next init or __init stops it.
     */
    static Subscription timer;

    /**
     * Releases the timer, player, Surface and SurfaceTexture of the previous init or __init.
     */
    static void releasePrevious() {
        // Each null check lets the first call, with nothing to release yet, pass through.
        if (timer != null) timer.unsubscribe();
        if (player != null) player.release();
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
    }

    /**
     * The GL context that owns texName must be current on this thread, since the SurfaceTexture
     * streams into that texture and update later latches frames on the same thread.
     */
    public static void init(int texName, String url)
    {
        Log.v(TAG, "init on " + Thread.currentThread().getName());
        releasePrevious();
        textureId = texName;
        // Cleared so a caller waits for this video's first frame and not the previous one's.
        inited = false;

        Activity appContext = (Activity)Utils.getUnityContext();
        Uri videoURI = Uri.parse(url);

        // new Handler() binds to the calling thread's Looper, and throws if that thread has none;
        // source events are posted to it.
        Handler mainHandler = new Handler();

        // null means no listener for track selection events.
        TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector = new DefaultTrackSelector(mainHandler, null);
        LoadControl loadControl = new DefaultLoadControl();

        //Create the player using ExoPlayerFactory
        player = ExoPlayerFactory.newSimpleInstance(appContext, trackSelector, loadControl, null, false);

        // Measures bandwidth during playback. Can be null if not required.
        DefaultBandwidthMeter defBandwidthMeter = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(appContext, Util.getUserAgent(appContext, "yourApplicationName"), defBandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource(videoURI, dataSourceFactory, extractorsFactory, mainHandler, new ExtractorMediaSource.EventListener()
        {
            // Load errors are only printed to the log here.
            @Override
            public void onLoadError(IOException error) {
                error.printStackTrace();
            }
        });



        // Handle onSizeChanged
        player.setVideoListener(new SimpleExoPlayer.VideoListener() {
            // Stores the decoded video size; the rotation and pixel aspect ratio are not kept.
            @Override public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d(TAG,"onVideoSizeChanged");
                ExoPlayerForUnity.width = width;
                ExoPlayerForUnity.height = height;
            }
            // After this, an update call has a real picture to copy into the texture.
            @Override public void onRenderedFirstFrame() {
                Log.d(TAG,"onRenderedFirstFrame");
                inited =true;
            }
			@Override public void onVideoTracksDisabled() {}
        });


        // The texture must be an external OES texture, since update binds it to
        // GL_TEXTURE_EXTERNAL_OES.
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);

        // The Surface is set before prepare so the first decoded frame has a target.
        player.setVideoSurface(surface);
        // prepare starts loading the source, and setPlayWhenReady(true) plays as soon as enough is
        // buffered.
        player.prepare(videoSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Copies the newest video frame into the texture. It must run after init or __init has set
     * surfaceTexture, on the thread owning that texture's GL context. If no new frame arrived
     * since the last call, the texture keeps its old picture.
     */
    public static void update(int texName){
        // Logs on about one call in a thousand, since nextInt(1000) returns 0 with chance 1/1000;
        // at 60 calls a second that is about one line every 17 seconds.
        if( new Random().nextInt(1000)==0 ){
            Log.v(TAG,Thread.currentThread().getName() + "; buff: " +player.getBufferedPercentage() + "; surf valid =" + surface.isValid());
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texName);
        checkGlError("glBindTexture");
        surfaceTexture.updateTexImage();
        checkGlError("surfaceTexture.updateTexImage");
        // Unbinding leaves the external target clear for Unity's own GL state.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,0);
        checkGlError("glBindTexture 0");
    }


    ////// extra shit to play with
    static int rand(int m) { return r.nextInt(m);}
    /**
     * Alpha is fixed at 250 and each colour channel is drawn from 0 to 249.
     */
    static int randC() { return Color.argb(250, rand(250), rand(250), rand(250)); }

    /**
     * inMutable lets the returned bitmap be drawn on; BitmapFactory returns null when the resource
     * can't be decoded.
     */
    public static Bitmap getMutableBitmap(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeResource(res, id, options);
    }


    /**
     * Generates one texture name, stores it in the static textureId, replacing any value from
     * init, and uploads bmp as RGBA level 0 on unit 0. It sets linear filtering and edge clamping,
     * then unbinds. A GL context must be current on the calling thread.
     */
    static void createTexOGL(int target, Bitmap bmp) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLUtils.texImage2D(target, 0, GLES20.GL_RGBA, bmp, 0);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Builds a texture from the test drawable and returns {textureId, width, height}, also setting
     * the static width and height; a 256 by 128 bitmap gives {id, 256, 128}.
     */
    static int[] createTex(){
        Activity appContext = (Activity)Utils.getUnityContext();
        Bitmap bmp = getMutableBitmap(appContext.getResources(), R.drawable.test);
        Log.d(TAG, "Bitmap is: " + bmp);

        ByteBuffer dst = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(dst);

        createTexOGL(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,bmp);
        width = bmp.getWidth();
        height = bmp.getHeight();
        Log.d(TAG, "texture id returned: " + textureId);
        return new int[]{textureId,bmp.getWidth(),bmp.getHeight()};
    }

    static void randomChange(){
    }

    ///////// REACTIVE PART

    public static void __init(int texName, String url)
    {
        // Unlike init, texName is not read: the texture comes from createTex. Because every stage
        // below uses Schedulers.immediate, the whole chain, playback start included, runs before
        // this method returns.
        Log.v(TAG, "init on " + Thread.currentThread().getName());
        releasePrevious();
        inited = false;

        Activity appContext = (Activity)Utils.getUnityContext();
        Uri videoURI = Uri.parse(url);

        // player
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Events go to the main Looper here, so this method also works on a thread without a
        // Looper of its own.
        TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector = new DefaultTrackSelector(mainHandler, null);
        LoadControl loadControl = new DefaultLoadControl();
        //Create the player using ExoPlayerFactory
        player = ExoPlayerFactory.newSimpleInstance(appContext, trackSelector, loadControl, null, false);
        // Measures bandwidth during playback. Can be null if not required.
        DefaultBandwidthMeter defBandwidthMeter = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(appContext, Util.getUserAgent(appContext, "yourApplicationName"), defBandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        final MediaSource videoSource = new ExtractorMediaSource(videoURI, dataSourceFactory, extractorsFactory, mainHandler, new ExtractorMediaSource.EventListener()
        {
            @Override
            public void onLoadError(IOException error) {
                error.printStackTrace();
            }
        });
        // Handle onSizeChanged
        player.setVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d(TAG,"onVideoSizeChanged");
                ExoPlayerForUnity.width = width;
                ExoPlayerForUnity.height = height;
            }
            @Override public void onRenderedFirstFrame() {
                Log.d(TAG,"onRenderedFirstFrame");
                inited =true;
            }
			@Override public void onVideoTracksDisabled() {}
        });

        // The texture is made on the calling thread, which holds Unity's GL context.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                Log.v(TAG, "tex creation on " + Thread.currentThread().getName());
                // createTex sets textureId, width and height before onNext, so the subscriber
                // below sees the new textureId.
                createTex();
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.immediate())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        Log.v(TAG, "tex created. onNext called on " + Thread.currentThread().getName());
                        // onNext runs inline on the same thread, so the SurfaceTexture is made
                        // while that thread's GL context is still current.
                        surfaceTexture = new SurfaceTexture(textureId);
                        // The frame callback only posts a log line to the main thread; the frame
                        // reaches the texture only through updateTexImage.
                        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                            public void onFrameAvailable(SurfaceTexture sf) {

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "surfaceTexture.OnFrameAvailable");
                                    }
                                });
                            }
                        });

                        surface = new Surface(surfaceTexture);

                        player.setVideoSurface(surface);
                        player.prepare(videoSource);
                        player.setPlayWhenReady(true);


                        // Waits 1000 ms, then ticks every 100 ms on the Android main thread until
                        // releasePrevious unsubscribes it; the tick at 1.5 s is the sixth.
                        timer = Observable.interval(1000, 100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        Log.v(TAG, Thread.currentThread().getName() + "; buff: " +player.getBufferedPercentage() + "; surf valid =" + surface.isValid());
                                        // Each tick selects unit 0, binds textureId to the
                                        // external target and unbinds it again, checking for GL
                                        // errors after each step.
                                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                        checkGlError("glActiveTexture");
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                                        checkGlError("glBindTexture 0");
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                                        checkGlError("glBindTexture");
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                                        checkGlError("glBindTexture 0");
                                    }
                                });
                    }
                });
    }

    /**
     * glGetError returns one queued flag per call, so the loop drains every pending error and logs
     * each in hex until GL_NO_ERROR. For example, GL_INVALID_OPERATION is logged as glError 0x502.
     */
    private static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("ExoPlayerForUnity", op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
