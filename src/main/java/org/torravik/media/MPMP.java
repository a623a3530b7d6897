/*
 * Wraps either an Android MediaPlayer or an ExoPlayer SimpleExoPlayer behind one state machine,
 * and feeds decoded video into an OpenGL texture whose id comes from the native "MPMP" library.
 * The constructor fixes the backend and registers the instance with native code under a
 * per-instance id. Initialize must run next to build the SurfaceTexture and Surface and attach the
 * listeners; Load then parses the path, chooses a data source and starts preparing. Backend
 * callbacks (prepared, loading changed, completion, error, size and buffering) update the shared
 * _state, duration, buffer level and track maps under this object's monitor, and report changes to
 * native code as Events codes. Frames arrive through onFrameAvailable, which raises a flag that
 * Draw consumes to latch the texture and pass its transform matrix to NativeDraw.
 */
package org.torravik.media;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One object implements the listener interfaces of both backends, so either player calls back into
 * the same state fields. The ExoPlayer path also reuses the MediaPlayer handlers onCompletion and
 * onBufferingUpdate, passing null for the MediaPlayer argument.
 */
public class MPMP implements SurfaceTexture.OnFrameAvailableListener,
        android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnInfoListener,
        android.media.MediaPlayer.OnVideoSizeChangedListener,
        android.media.MediaPlayer.OnBufferingUpdateListener,
        TextureView.SurfaceTextureListener,
        ExoPlayer.EventListener,
        SimpleExoPlayer.VideoListener
{
    /**
     * The names follow MediaPlayer's lifecycle. isNotReady treats IDLE, INITIALIZED, ERROR and END
     * as unusable, and Load refuses to start while the state is PREPARING.
     */
    public enum State
    {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        PLAYBACKCOMPLETED,
        STOPPED,
        END,
        ERROR
    }

    /**
     * Load picks the value from the file name's extension, and _GetVideoSourceFromLoadType turns
     * it into the matching ExoPlayer media source.
     */
    public enum LoadType
    {
        DEFAULT,
        HLS,
        DASH,
        SS
    }

    /**
     * Each value is the integer passed to NativeManagedCallback, so the numbers form the contract
     * with native code. Renumbering or reordering them changes what the native side receives.
     */
    public enum Events
    {
        LOAD(0),
        LOADED(1),
        PLAY(2),
        PAUSE(3),
        STOP(4),
        DESTROY(5),
        ERROR(6),
        PLAYBACKCOMPLETED(7),
        AVF_PIXELBUFFER_ERROR(8),
        TEXTURE_CHANGED(9),
        BUFFERING(10);

        /**
         * The code is stored explicitly, so ordinal() is never relied on.
         */
        private final int value;

        Events(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /**
     * The counter is shared by all instances. GenerateId pre-increments it, so the first player
     * gets id 1 and id 0 is left to instances built with the no-argument constructor.
     */
    private static int _s_id = 0;
    private static Object lock = new Object();
    /**
     * Guarded by this object's monitor. onFrameAvailable and Stop set it, while Initialize and
     * Draw clear it.
     */
    private boolean _frameAvailable = false;
    /**
     * A 4x4 texture transform filled by SurfaceTexture.getTransformMatrix. When no new frame has
     * arrived, Draw passes the last matrix it filled again.
     */
    private float[] _mSTMatrix = new float[16];

    /**
     * Balance runs from negative (left) to positive (right). SetVolume derives the two channel
     * gains from it.
     */
    private float _audioBalance     = 0.f;
    private float _audioVolume      = 1.f;
    private float _balance_left     = 0.f;
    private float _balance_right    = 0.f;
    /**
     * Both are plain doubles. _duration holds milliseconds as reported by the backend, and
     * _currentPosition holds seconds, cached by GetCurrentPosition.
     */
    private double _currentPosition = 0.f;
    private double _duration        = 0;
    private boolean _isLooping      = false;
    /**
     * The placeholder text is replaced by the first Load. onError reloads from this value when the
     * media server dies.
     */
    private String _filePath        = "TEST";
    private int _videoWidth         = 0;
    private int _videoHeight        = 0;
    /**
     * Fraction from 0 to 1. Load resets it to 0, preparation sets it to 1, and buffering updates
     * set it in between.
     */
    private float _bufferLevel      = 0.f;
    private String _obbPath;
    private boolean initialized     = false;
    /**
     * True selects MediaPlayer and false selects ExoPlayer. It is fixed in the constructor, and
     * almost every method branches on it to choose which player to call.
     */
    private boolean MP              = false;

    private MediaPlayer _mediaPlayer      = null;
    private ExoPlayer _exoPlayer        = null;
    private SimpleExoPlayer _simpleExoPlayer = null;
    private Handler _exo_Handler = null;
    private MediaSource _exo_MediaSource = null;
    private Format _exo_VideoFormat = null;
    /**
     * A single meter feeds both the adaptive track selection and the data source factory, so
     * bandwidth measured while loading steers the choice of video quality.
     */
    private DefaultBandwidthMeter _exo_DefaultBandwidthMeter = new DefaultBandwidthMeter();
    private TrackSelector _exo_TrackSelector = null;
    private ExtractorsFactory _exo_ExtractorsFactory = new DefaultExtractorsFactory();
    private DataSource.Factory _exo_DataSourceFactory = null;
    private DefaultDataSource _exo_DefaultDataSource = null;
    private DefaultAllocator _exo_DefaultAllocator = null;
    /**
     * SimpleExoPlayer takes its LoadControl only when it is created. For that reason
     * Set_EXO_LoadControl builds a new player whenever it replaces this object.
     */
    private LoadControl _exo_LoadControl = new DefaultLoadControl();
    /**
     * These record the buffer thresholds in milliseconds that were last passed to
     * Set_EXO_LoadControl. The player sees them only through the LoadControl built there.
     */
    private int _exo_MinBufferMs = 15000;
    private int _exo_MaxBufferMs = 30000;
    private long _exo_bufferForPlaybackMs = 2500;
    private long _exo_bufferForPlaybackAfterRebufferMs = 5000;
    private SurfaceTexture _surfaceTexture  = null;
    private Surface _surface                = null;
    /**
     * GL texture name returned by NativeGetSurfaceTexture. The SurfaceTexture built from it is
     * where every decoded frame lands.
     */
    private int _surfaceTextureID           = 0;
    private Activity _unityActivity         = null;
    private State _state                    = State.IDLE;
    /**
     * When true, onPrepared and onLoadingChanged call Play as soon as preparation finishes.
     */
    private boolean _autoPlay               = true;
    /**
     * A logical index counted among audio tracks only. onPrepared translates it through
     * _audioTrackMap into the MediaPlayer track index.
     */
    private int _activeAudioTrack;
    private int _audioTrackCount            = 0;
    /**
     * Both maps go from a per-type index to a position in MediaPlayer.getTrackInfo. Example: track
     * types [video, audio, audio] give the audio map {0→1, 1→2} and the video map {0→0}.
     */
    private Map<Integer, Integer> _audioTrackMap = new HashMap<Integer, Integer>();
    private int _activeVideoTrack;
    private int _videoTrackCount            = 0;
    private Map<Integer, Integer> _videoTrackMap = new HashMap<Integer, Integer>();

    private int _id;

    /**
     * Leaves both players null, MP false and _id 0. As a result isNotReady stays true, and every
     * method guarded by it does nothing.
     */
    public MPMP()
    {
        Log.i("MPMP", "NEW.mpMediaPlayer");
    }

    public MPMP(Activity unityActivity, boolean useExoPlayer)
    {
        Log.i("MPMP", "NEW.mpMediaPlayer with Activity");

        // From here on, every MP branch assumes that only the matching player field is set.
        MP = !useExoPlayer;
        _unityActivity = unityActivity;
        _id = GenerateId();

        if (MP)
        {
            _mediaPlayer = new MediaPlayer();
        }
        else
        {
            // The Handler binds to the Looper of the constructing thread, and the ExoPlayer media
            // sources deliver their events through it.
            _exo_Handler = new android.os.Handler();

            AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(_exo_DefaultBandwidthMeter);
            _exo_TrackSelector = new DefaultTrackSelector(_exo_Handler, videoTrackSelectionFactory);
            // The player is built with no DRM session manager and with the LoadControl current at
            // this moment.
            _simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(_unityActivity, _exo_TrackSelector, _exo_LoadControl, null, false);

            // DefaultDataSourceFactory serves file, asset and network URIs. Its user agent is
            // built from the app's name plus "MPMP".
            _exo_DataSourceFactory = new DefaultDataSourceFactory(unityActivity, Util.getUserAgent(unityActivity, "MPMP"), _exo_DefaultBandwidthMeter);

            Log.i("MPMP",String.format("_simpleExoPlayer.RendererCount: %d",_simpleExoPlayer.getRendererCount()));
        }

        // Native code receives this object together with the id. Every later Native* call
        // identifies the player by that id alone.
        NativeNewMediaPlayer(_id, this);
    }

    /**
     * Returns the next process-wide id. Example: after two players exist, the third call returns
     * 3.
     */
    public static int GenerateId() { return ++_s_id; }

    public int GetId() { return _id; }

    public boolean IsInitialized() { return initialized; }

    //------------------------------------------------------------------------
    // Retrieves surface texture ID from native code and creates SurfaceTexture from it
    //------------------------------------------------------------------------
    public void Initialize()
    {
        // Guarded by the flag, so repeated calls do nothing. If any step below throws, the flag
        // stays false and a later call runs every step again.
        if (!initialized)
        {
            Log.i("MPMP", "Initialize");

            // The texture id is fetched only after the native GL setup call, and the
            // SurfaceTexture is bound to whatever id native code returns.
            NativeInitGLComponents(_id);

            _surfaceTextureID = NativeGetSurfaceTexture(_id);

            Log.i("MPMP", String.format("m_iSurfaceTextureID: %d", _surfaceTextureID));

            _surfaceTexture = new SurfaceTexture(_surfaceTextureID);
            // Frame callbacks only raise _frameAvailable. The GL work itself waits for Draw.
            _surfaceTexture.setOnFrameAvailableListener(this);

            synchronized (this)
            {
                // Starting with the flag down keeps Draw from calling updateTexImage before any
                // frame has been produced.
                _frameAvailable = false;
            }

            // Reset puts MediaPlayer back into its Idle state before the surface and listeners are
            // attached, and sets _state to IDLE.
            Reset();

            // Decoders render into this Surface, and through it into the GL texture.
            _surface = new Surface(_surfaceTexture);

            if(MP){
                // MediaPlayer accepts the stream type only before it is prepared, so the type is
                // set during setup.
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mediaPlayer.setSurface(_surface);
                _surface.release();

                _mediaPlayer.setOnPreparedListener(this);
                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnInfoListener(this);
                _mediaPlayer.setOnVideoSizeChangedListener(this);
                _mediaPlayer.setOnBufferingUpdateListener(this);
            }else
            {
                // ExoPlayer keeps the Surface for its video renderer, and both listener
                // registrations route its events back into this object.
                _simpleExoPlayer.setVideoSurface(_surface);

                _simpleExoPlayer.addListener(this);
                _simpleExoPlayer.setVideoListener(this);
            }
            initialized = true;
        }

    }

    public State getState() { return _state; }

    public String GetFilePath() { return _filePath; }

    public void SetOBBPath(String path) {
        Log.i("MPMP", "SetOBBPath: " + path);
        _obbPath = path;
    }

    public SimpleExoPlayer GetSimpleExoPlayer() { return _simpleExoPlayer; }

    /**
     * Destroy stops and releases the current backend and frees the Surface and SurfaceTexture.
     * Initialize then builds them again from a fresh native texture id and attaches them to the
     * given player.
     */
    public void SetSimpleExoPlayer(SimpleExoPlayer exo) {
        Destroy();
        _simpleExoPlayer = exo;
        // The new player needs its own surface and listeners, so Initialize runs again.
        initialized = false;
        Initialize();
    }

    public void UpdateTextureSize()
    {
        // Sends the decoded frame size to native code. With ExoPlayer nothing is sent until a
        // video format is known, because getVideoFormat returns null before then.
        if (!isNotReady())
        {
            if(MP){
                NativeSetVideoSize(_id,_mediaPlayer.getVideoWidth(),_mediaPlayer.getVideoHeight());
            }
            else
            {
                // This local shadows the field of the same name, so the stored _exo_VideoFormat is
                // left unchanged.
                Format _exo_VideoFormat = _simpleExoPlayer.getVideoFormat();
                if(_exo_VideoFormat != null) {
                    NativeSetVideoSize(_id, _exo_VideoFormat.width, _exo_VideoFormat.height);
                }
            }
        }
    }

    public void SetUnityActivity(Activity unityActivity)
    {
        Log.i("MPMP", "SetUnityActivity");
        _unityActivity = unityActivity;
    }

    //------------------------------------------------------------------------
    // Set the DataSource of the player
    // There are 3 types of input:
    //  1. full path name with a scheme: file... or http(s)...
    //  2. asset   : file name
    //  3. obb     : file name (ExoPlayer only)
    //------------------------------------------------------------------------
    public void Load(String filePath)
    {
        // Any failure ends with the ERROR state and an ERROR event, and returns without sending
        // LOAD. A success sends LOAD and then calls PrepareAsync.
        Log.i("MPMP", "Load: " + filePath);

        // The only busy check is for PREPARING. A player that is playing, paused or in error can
        // be reloaded straight away.
        if (IsLoading())
        {
            Log.i("MPMP", "Load.IsBusy!");
        }else
        {
            _filePath = filePath;
            Uri uri = Uri.parse(filePath);
            String scheme = uri.getScheme();
            // Takes the text after the last '/', or the whole string when there is none. Example:
            // a path ending in /live/index.m3u8 gives "index.m3u8" and therefore HLS. A query
            // string after the extension ("index.m3u8?x=1") falls through to DEFAULT.
            String fileName = filePath.substring(filePath.lastIndexOf('/')+1, filePath.length());

            LoadType loadType = null;
            if (fileName != null) {
                if (fileName.endsWith(".mpd")) {
                    Log.i("MPMP", "Load.DASH");
                    loadType = LoadType.DASH;
                }
                else if (fileName.endsWith(".m3u8")) {
                    Log.i("MPMP", "Load.HLS");
                    loadType = LoadType.HLS;
                }
                else if (fileName.endsWith(".ism") || fileName.endsWith(".isml")) {
                    Log.i("MPMP", "Load.SS");
                    loadType = LoadType.SS;
                } else {
                    Log.i("MPMP", "Load.DEFAULT");
                    loadType = LoadType.DEFAULT;
                }
            }

            Log.i("MPMP", "scheme: " + scheme);
            Log.i("MPMP", "isOBB:" + filePath.contains("/storage/emulated/0/Android/obb"));
            Log.i("MPMP", "fileName: " + fileName);

            // MediaPlayer accepts setDataSource only in its Idle state, so every branch below runs
            // after this Reset.
            Reset();

            try
            {
                if ("file".equals(scheme)) {
                    Log.i("MPMP", "file");
                    filePath = uri.getPath();
                    filePath = filePath.replace("/jar:file:","");
                    filePath = filePath.replace("file://","");

                    File file = new File(filePath);
                    // A missing file is reported at once instead of being left to fail later
                    // inside the player.
                    if (!file.exists()) {
                        Log.e("MPMP", "Error: file don't exists! : " + filePath);
                        _state = State.ERROR;
                        NativeManagedCallback(_id, Events.ERROR.getValue());
                        return;
                    }

                    if(MP){
                        // Load with FileDescriptor
                        FileInputStream fis = new FileInputStream(file);
                        FileDescriptor fd = fis.getFD();
                        // MediaPlayer may have its descriptor closed once setDataSource has
                        // returned, so the stream is closed right away, also when it throws.
                        try {
                            _mediaPlayer.setDataSource(fd);
                        } finally {
                            fis.close();
                        }
                    }else
                    {
                        Log.i("MPMP", "Load.EXO: " + filePath);
                        MediaSource videoSource = _GetVideoSourceFromLoadType(loadType,uri);
                        if(videoSource != null) {
                            // ExoPlayer starts loading as soon as prepare is called.
                            // onLoadingChanged or onPlayerStateChanged later moves the state out
                            // of PREPARING.
                            _state = State.PREPARING;
                            _simpleExoPlayer.prepare(videoSource);
                            _exo_MediaSource = videoSource;
                        }
                    }
                }
                else
                {
                    // The match is a plain substring test, so any path containing either fragment
                    // takes this branch, whatever its scheme.
                    if (filePath.contains("/Android/obb") || filePath.contains("/base.apk"))
                    {
                        Log.i("MPMP", "OBB");
                        // Runtime permissions exist only from API 23. Below that, the checks are
                        // skipped and loading goes straight on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            try
                            {
                                // The result of the READ check is only logged. Only a missing
                                // WRITE permission leads to a request.
                                if (_unityActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    Log.i("MPMP", "Manifest.permission.READ_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED");
                                } else {
                                    Log.i("MPMP", "Manifest.permission.READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED");
                                }

                                if (_unityActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    Log.i("MPMP", "Manifest.permission.WRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED");
                                } else {
                                    Log.i("MPMP", "Manifest.permission.WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED");

                                    // Headless fragment that asks the user for the permission and removes itself afterwards
                                    final android.app.FragmentManager fragmentManager = _unityActivity.getFragmentManager();
                                    Fragment fragment = new PermissionFragment();

                                    android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    // Container id 0 attaches the fragment to no view. The commit
                                    // runs asynchronously, and Load does not wait for the user's
                                    // answer before setting up the source below.
                                    fragmentTransaction.add(0, fragment);
                                    fragmentTransaction.commit();
                                }
                            }
                            catch (Exception error)
                            {
                                // Any exception thrown while checking or requesting permissions
                                // aborts the load with an ERROR event.
                                Log.w("[NoodlePermissionGranter]", String.format("Unable to request permission: %s", error.getMessage()));
                                _state = State.ERROR;
                                NativeManagedCallback(_id, Events.ERROR.getValue());
                                return;
                            }
                        }

                        try {

                            // Percent escapes in the name are undone. Example: "my%20clip.mp4"
                            // becomes "my clip.mp4".
                            fileName = Uri.decode(fileName);
                            Log.i("MPMP", "fileName: " + fileName);

                            if (MP) {
                                // MediaPlayer has no data source for this route, so the load ends
                                // with ERROR before LOAD and PrepareAsync.
                                Log.d("MPMP", "Not supported");
                                _state = State.ERROR;
                                NativeManagedCallback(_id, Events.ERROR.getValue());
                                return;
                            }else {
                                // Only the bare file name is kept, so the media is read from the
                                // app's assets under that name and any directories in the path are
                                // dropped.
                                String filePathAsset = "asset:///" + fileName;
                                Log.i("MPMP", "Load.EXO: "+filePathAsset);
                                Uri uriAsset = Uri.parse(filePathAsset);
                                MediaSource videoSource = _GetVideoSourceFromLoadType(loadType,uriAsset);
                                if(videoSource != null) {
                                    _state = State.PREPARING;
                                    _simpleExoPlayer.prepare(videoSource);
                                    _exo_MediaSource = videoSource;
                                }

                            }

                        } catch (Exception e) {
                            Log.e("MPMP", "ERROR: " + e.getMessage());

                            _state = State.ERROR;
                            NativeManagedCallback(_id, Events.ERROR.getValue());
                            return;
                        }

                    }
                    else
                    {

                        // Any other scheme, such as http or content, is handed to the backend as a
                        // URI.
                        if(scheme != null) {
                            Log.i("MPMP", "setDataSource with scheme!=null:"+scheme);
                            if(MP){
                                // MediaPlayer resolves the URI through the activity's context.
                                _mediaPlayer.setDataSource(_unityActivity, uri);
                            }else
                            {
                                Log.i("MPMP",  "Load.EXO: " + uri.getPath());
                                Log.i("MPMP",  "Load.EXO: " + uri.getLastPathSegment());
                                MediaSource videoSource = _GetVideoSourceFromLoadType(loadType,uri);
                                if(videoSource != null) {
                                    _state = State.PREPARING;
                                    _simpleExoPlayer.prepare(videoSource);
                                }
                            }

                        }
                        else {
                            // Load with assets               <= Play the provided file name

                            Log.i("MPMP", "setDataSource with NO scheme: " + filePath);

                            if(MP)
                            {
                                // openFd gives a descriptor into the APK plus an offset and
                                // length. For that reason the three-argument setDataSource is
                                // used, and the descriptor is closed in finally once it returns.
                                AssetFileDescriptor afd = _unityActivity.getAssets().openFd(filePath);
                                try {
                                    _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                } finally {
                                    afd.close();
                                }
                            }
                            else
                            {
                                // The ExoPlayer asset route uses only the last path segment, while
                                // the MediaPlayer route above opens the full relative path.
                                String filePathAsset = "asset:///" + fileName;
                                Log.i("MPMP",  "Load.EXO: "+filePathAsset);
                                Uri uriAsset = Uri.parse(filePathAsset);
                                _exo_MediaSource = _GetVideoSourceFromLoadType(loadType,uriAsset);
                                if(_exo_MediaSource != null) {
                                    _state = State.PREPARING;
                                    _simpleExoPlayer.prepare(_exo_MediaSource);
                                }
                            }
                        }
                    }
                }

            }
            catch (IOException e) {
                Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + filePath);
                e.printStackTrace();
                _state = State.ERROR;
                NativeManagedCallback(_id, Events.ERROR.getValue());
                return;
            }
            catch (Exception e) {
                Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + filePath);
                e.printStackTrace();
                _state = State.ERROR;
                NativeManagedCallback(_id, Events.ERROR.getValue());
                return;
            }

            // The level stays 0 until preparation finishes, because onBufferingUpdate ignores
            // updates while the state is PREPARING.
            _bufferLevel = 0.f;
            NativeManagedCallback(_id, Events.LOAD.getValue());

            PrepareAsync();
        }

    }

    public void PrepareAsync()
    {
        // For MediaPlayer this starts the asynchronous prepare, which ends in onPrepared. For
        // ExoPlayer, Load has already called prepare, so only the state is set.
        Log.i("MPMP", "PrepareAsync");
        _state = State.PREPARING;
        if(MP){
            _mediaPlayer.prepareAsync();
        }
    }

    public void Play()
    {
        Log.i("MPMP", "Play");

        // Play needs a prepared backend. From STOPPED, MediaPlayer is stopped and prepared again
        // synchronously, then sought to the start. From PLAYBACKCOMPLETED, the player seeks to 0
        // first. In every other state it simply resumes.
        if (!isNotReady())
        {
            try
            {
                if (_state == State.STOPPED)
                {
                    // Going from Stop to Play requires prepare!
                    Log.i("MPMP", "Play.Prepare");

                    if(MP)
                    {
                        _mediaPlayer.stop();
                        // This prepare blocks the calling thread until MediaPlayer is ready,
                        // unlike PrepareAsync.
                        _mediaPlayer.prepare();
                        _state = State.PREPARED;

                        // With normalized false, the 0 is read as seconds: 0 × 1000 clamped to [0,
                        // duration] gives 0 ms.
                        SeekTo(0.f, false);
                        _mediaPlayer.start();
                    }
                    else
                    {
                        _state = State.PREPARED;
                        // ExoPlayer has no stop to undo here. Pausing, seeking to 0 and resuming
                        // is enough.
                        _simpleExoPlayer.setPlayWhenReady(false);
                        SeekTo(0.f, false);
                        _simpleExoPlayer.setPlayWhenReady(true);
                    }
                }
                else if (_state == State.PLAYBACKCOMPLETED)
                {
                    // SeekTo also turns PLAYBACKCOMPLETED into PAUSED, and the assignment below
                    // then overwrites that with STARTED.
                    SeekTo(0.f, false);
                    if(MP){
                        _mediaPlayer.start();
                    }else
                    {
                        _simpleExoPlayer.setPlayWhenReady(true);
                    }
                }else{
                    if(MP){
                        _mediaPlayer.start();
                    }else{
                        _simpleExoPlayer.setPlayWhenReady(true);
                    }
                }
                // STARTED is reported as soon as the request is made. With ExoPlayer, frames begin
                // only once enough data is buffered.
                _state = State.STARTED;
                NativeManagedCallback(_id, Events.PLAY.getValue());
            }
            catch (IllegalStateException e) {
                Log.i("MPMP", "Play.ERROR." + e.getMessage());
                _state = State.ERROR;
                NativeManagedCallback(_id, Events.ERROR.getValue());
            }
            catch (IOException e) {

                Log.i("MPMP", "Play.ERROR." + e.getMessage());
                _state = State.ERROR;
                NativeManagedCallback(_id, Events.ERROR.getValue());
            }

            Log.i("MPMP", "Play.END");
        }
    }

    public void Pause()
    {
        Log.i("MPMP", "Pause");

        // Pausing ExoPlayer means clearing playWhenReady. The player keeps its buffer and
        // position.
        if (!isNotReady())
        {
            if(MP){
                _mediaPlayer.pause();
            }else{
                _simpleExoPlayer.setPlayWhenReady(false);
            }
            _state = State.PAUSED;
            NativeManagedCallback(_id, Events.PAUSE.getValue());
            Log.i("MPMP", "Pause.END");
        }
    }

    public void SetAutoPlay(boolean status) {
        Log.i("MPMP", "SetAutoPlay: " + status);

        // Only stored. Its effect shows when preparation completes.
        _autoPlay = status;
    }

    public void Reset()
    {
        // Only MediaPlayer has a reset here. The ExoPlayer instance keeps its media, and only the
        // cached state, duration and position are cleared. The buffer level and video size keep
        // their values.
        Log.i("MPMP", "Reset");
        if(MP){
            _mediaPlayer.reset();
        }
        _state = State.IDLE;
        _duration = 0;
        _currentPosition = 0;
    }

    public void Stop()
    {
        // The player is paused and sought to the start rather than stopped, so it stays prepared.
        // Play later handles the STOPPED state.
        Log.i("MPMP", "Stop");

        if (!isNotReady())
        {
            Log.i("MPMP", "Stop2");
            synchronized (this)
            {
                // Raising the flag makes the next Draw call updateTexImage and redraw from the
                // player's current output.
                _frameAvailable = true;
            }

            try {
                if(MP){
                    _mediaPlayer.pause();
                }else{
                    _simpleExoPlayer.setPlayWhenReady(false);
                }
                // Normalized 0 maps to 0 × duration = 0 ms.
                SeekTo(0.f, true);

                _state = State.STOPPED;
                NativeManagedCallback(_id, Events.STOP.getValue());
            }
            catch (IllegalStateException e)
            {
                // When pause or seek fails, the state is left as it was and no STOP event is sent.
                Log.i("MPMP", "Stop.ERROR." + e.getMessage());
            }
        }
    }

    public void SetVolume(float fVolume)
    {
        // The volume is stored even in ERROR, so the next successful call applies the last
        // requested value.
        _audioVolume = fVolume;

        if (_state != State.ERROR)
        {
            // Non-aggregated balance, but good for now
            _balance_left = Math.min(1, 1-_audioBalance);
            // Example: balance -0.5 gives left min(1, 1.5) = 1 and right min(1, 0.5) = 0.5. At
            // volume 0.8 the channel gains are 0.8 and 0.4.
            _balance_right = Math.min(1, 1+_audioBalance);

            if(MP){
                _mediaPlayer.setVolume(_audioVolume*_balance_left, _audioVolume*_balance_right);
            }else
            {
                // ExoPlayer receives the plain volume only, so balance has no effect on that
                // backend.
                _simpleExoPlayer.setVolume(_audioVolume);
            }

        }
    }

    public void SetBalance(float fBalance)
    {
        _audioBalance = fBalance;
        // Reapplies the stored volume so the new balance takes effect at once.
        SetVolume(_audioVolume);
    }

    public int GetVideoWidth()
    {
        // Sizes come from the size-changed callbacks. 0 is returned while the player is not ready.
        return isNotReady() ? 0 : _videoWidth;
    }
    public int GetVideoHeight()
    {
        return isNotReady() ? 0 : _videoHeight;
    }

    public double GetCurrentPosition()
    {
        // Returns seconds. When the player is not ready, it returns 0 and leaves the cached
        // position alone.
        double fCurrentPosition = 0;

        if (!isNotReady())
        {
            // A duration of 0 or less (unknown, or live on ExoPlayer) makes the position read as
            // 0.
            if (_duration <= 0) {
                fCurrentPosition = 0;
            }else {
                if(MP){
                    // Milliseconds to seconds. Example: 12500 ms becomes 12.5.
                    fCurrentPosition = _mediaPlayer.getCurrentPosition() / 1000.0;
                }else
                {
                    fCurrentPosition = _simpleExoPlayer.getCurrentPosition() / 1000.0;
                }
            }
            _currentPosition = fCurrentPosition;
            fCurrentPosition = _currentPosition;
        }

        return fCurrentPosition;
    }

    public double GetDuration()
    {
        // No readiness check is made. The stored milliseconds are converted directly, so 90500
        // becomes 90.5, and the result is 0 after Reset.
        return _duration / 1000.0;
    }

    public float GetCurrentVolume()
    {
        return isNotReady() ? 0.f : _audioVolume;
    }

    public void SeekTo(float seek, boolean normalized)
    {
        Log.i("MPMP", "SeekTo: " + seek);

        // The seek is skipped when the player is not ready. Normalized values are fractions of the
        // duration; other values are seconds.
        if (!isNotReady()) {
            if (normalized) {
                // [0,1]
                seek = Math.max(0, Math.min(1, seek));

                if(MP){
                    _mediaPlayer.seekTo((int) Math.floor(seek * ((float) _duration)));
                }else
                {
                    _simpleExoPlayer.seekTo((int) Math.floor(seek * ((float) _duration)));
                }
            }
            else {
                // [0,_duration]
                seek = Math.max(0, Math.min((float) _duration, seek*1000));

                if(MP){
                    _mediaPlayer.seekTo((int) Math.floor(seek));
                }else{
                    _simpleExoPlayer.seekTo((int) Math.floor(seek));
                }
            }

            // Leaving PLAYBACKCOMPLETED means a following Play resumes from the new position
            // instead of rewinding to 0.
            if (_state == State.PLAYBACKCOMPLETED) {
                _state = State.PAUSED;
            }
        }
    }

    public void SetLooping(boolean state)
    {
        // MediaPlayer loops on its own. ExoPlayer relies on this flag, which the STATE_ENDED
        // handling in onPlayerStateChanged checks.
        _isLooping = state;

        if(MP){
            _mediaPlayer.setLooping(state);
        }
    }

    public void SetPlaybackRate(float fRate)
    {
        Log.i("MPMP", "SetPlaybackRate");

        // PlaybackParams exists only from API 23. On older devices the rate request is dropped
        // without an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PlaybackParams myPlayBackParams = new PlaybackParams();
            myPlayBackParams.setSpeed(fRate);

            if(MP){
                _mediaPlayer.setPlaybackParams(myPlayBackParams);
            }
            else
            {
                _simpleExoPlayer.setPlaybackParams(myPlayBackParams);
            }
        }
    }

    public void SetAudioTrack(int trackIndex) {
        Log.i("MPMP", String.format("SetAudioTrack:%d",trackIndex));
        // Only stored. onPrepared selects it for MediaPlayer when the index exists, so it must be
        // set before Load to take effect.
        _activeAudioTrack = trackIndex;
    }

    public boolean HasAudioTrack(int trackIndex) {
        Log.i("MPMP", String.format("HasAudioTrack:%d",trackIndex));
        // The map is keyed by logical audio index. With ExoPlayer it is never filled, so the
        // result there is false.
        synchronized (this)
        {
            return _audioTrackMap.containsKey(trackIndex);
        }
    }

    public boolean IsPlaying()
    {
        return _state == State.STARTED;
    }

    public boolean IsPaused()
    {
        return _state == State.PAUSED;
    }

    public boolean IsLoading()
    {
        return _state == State.PREPARING;
    }

    public boolean IsStopped()
    {
        // Any state other than STARTED and PAUSED counts as stopped, including IDLE, PREPARING and
        // ERROR.
        return _state == State.STOPPED || (_state != State.STARTED && _state != State.PAUSED);
    }

    public float GetBufferLevel()
    {
        Log.i("MPMP", "GetBufferLevel");
        float percent = 0.f;
        synchronized (this)
        {
            // The read happens under the monitor that the buffering callbacks write under.
            percent = _bufferLevel;
        }
        return percent;
    }

    public void Release()
    {
        // Frees the active backend and moves to END, which isNotReady rejects. The player
        // reference is kept here and cleared only by Destroy.
        Log.i("MPMP", "Release");

        if(MP){
            if (_mediaPlayer != null)
            {
                _mediaPlayer.release();
            }
        }else
        {
            if(_simpleExoPlayer != null){
                _simpleExoPlayer.release();
            }
        }
        _state = State.END;
    }

    //---------------------------------------------------------------------
    // Updates the texture if a new frame is available and draws it
    //---------------------------------------------------------------------
    public boolean Draw()
    {
        // Returns true only when a new frame was latched. Otherwise the existing texture is drawn
        // again with the last matrix, and the result is false.
        boolean applied = false;

        if (!isNotReady())
        {
            // Holding the monitor keeps onFrameAvailable from changing the flag between the check
            // and its reset.
            synchronized (this) {
                if (!_frameAvailable) {
                    // no new frame, draw the current texture
                    NativeDraw(_id, _mSTMatrix);
                } else {
                    // new frame available before draw
                    GLES20.glGetError();
                    // updateTexImage must run on the thread whose GL context owns the texture. It
                    // latches the most recent decoded frame.
                    _surfaceTexture.updateTexImage();

                    // get texture matrix from surface
                    _surfaceTexture.getTransformMatrix(_mSTMatrix);
                    _frameAvailable = false;

                    // draw ogl texture id
                    NativeDraw(_id, _mSTMatrix);

                    applied = true;
                }
            }
        }

        return applied;
    }

    public void Destroy()
    {
        // The order matters: stop, detach listeners so no callback reaches a dead player, release,
        // then free Surface and SurfaceTexture. The initialized flag stays true, so reinitializing
        // needs it cleared first, as SetSimpleExoPlayer does.
        Log.i("MPMP", "Destroy");

        Log.i("MPMP", "Destroy.BEGIN");
        Stop();

        if(MP){
            if (_mediaPlayer != null) {
                // Delete the listeners
                _mediaPlayer.setOnPreparedListener(null);
                _mediaPlayer.setOnCompletionListener(null);
                _mediaPlayer.setOnErrorListener(null);
                _mediaPlayer.setOnInfoListener(null);
                _mediaPlayer.setOnVideoSizeChangedListener(null);
                _mediaPlayer.setOnBufferingUpdateListener(null);
            }
        }else
        {
            if(_simpleExoPlayer != null)
            {
                // The surface is detached before release, so the player no longer renders into a
                // Surface that is freed below.
                _simpleExoPlayer.setVideoSurface(null);
                _simpleExoPlayer.removeListener(this);
                _simpleExoPlayer.setVideoListener(null);
            }
        }
        Release();

        // Only the reference of the active backend is cleared, which matches how every other
        // method branches on MP.
        if(MP){
            _mediaPlayer = null;
        }else
        {
            _simpleExoPlayer = null;
        }

        if (_surface != null)
        {
            _surface.release();
            _surface = null;
        }

        if (_surfaceTexture != null)
        {
            _surfaceTexture.release();
            _surfaceTexture = null;
        }

        Log.i("MPMP", "Destroy.END");
    }

    //----------------------------------------------------------------------------------------------
    // android.media.MediaPlayer.OnPreparedListener
    //----------------------------------------------------------------------------------------------
    public void onPrepared(MediaPlayer mp)
    {
        // Under the monitor, this records the duration, reapplies looping, rebuilds the track maps
        // and selects the requested audio track. LOADED is then sent outside the lock, and
        // autoplay follows.
        Log.i("MPMP", "onPrepared:");

        synchronized (this)
        {
            _bufferLevel = 1.f;
            _duration = _mediaPlayer.getDuration();
            // Looping may have been requested before prepare, so it is applied again to the
            // prepared player.
            SetLooping(_isLooping);

            Log.i("MPMP", String.format("onPrepared.GetDuration:%f",_duration));

            // Maps are rebuilt on every prepare, so indices from an earlier file never survive a
            // reload.
            _audioTrackCount = 0;
            _audioTrackMap.clear();
            _videoTrackCount = 0;
            _videoTrackMap.clear();
            MediaPlayer.TrackInfo[] ti = _mediaPlayer.getTrackInfo();
            for (int i = 0; i < ti.length; i++)
            {
                if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                {
                    _audioTrackMap.put(_audioTrackCount, i);
                    _audioTrackCount++;
                }

                if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                {
                    _videoTrackMap.put(_videoTrackCount, i);
                    _videoTrackCount++;
                }
            }
            Log.i("MPMP",String.format("onPrepared.AudioTrackCount:%d", _audioTrackCount));

            if (_audioTrackMap.containsKey(_activeAudioTrack))
            {
                // The logical index is translated into the real track index that selectTrack
                // expects.
                _mediaPlayer.selectTrack(_audioTrackMap.get(_activeAudioTrack));
            }

            _state = State.PREPARED;
        }

        // LOADED always reaches native code before the PLAY event that autoplay sends.
        NativeManagedCallback(_id, Events.LOADED.getValue());

        if (_autoPlay)
        {
            Play();
        }
    }

    //android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp)
    {
        // Runs for MediaPlayer completion and for ExoPlayer STATE_ENDED, which passes null.
        // Repeats, errors and looping playback return without an event; otherwise the state
        // becomes PLAYBACKCOMPLETED and the event is sent once.
        Log.i("MPMP", "onCompletion:");

        synchronized (this)
        {
            if (_state == State.PLAYBACKCOMPLETED)
            {
                return;
            }
            else if (_state == State.ERROR)
            {
                return;
            }
            else if (_isLooping)
            {
                // With looping on, MediaPlayer restarts by itself, and for ExoPlayer the caller
                // seeks back after this returns.
                return;
            }
            else
            {
                _state = State.PLAYBACKCOMPLETED;

            }
        }
        NativeManagedCallback(_id, Events.PLAYBACKCOMPLETED.getValue());
        Log.i("MPMP", "onCompletion.END");
    }

    public boolean isNotReady(){
        // PREPARING and STOPPED count as ready. Controls therefore still reach the player while it
        // is preparing.
        boolean isNotReady =false;
        if (MP)
        {
            isNotReady =  (_mediaPlayer == null ||
                    _state == State.IDLE ||_state == State.INITIALIZED ||
                    _state == State.ERROR ||_state == State.END);
        }else
        {
            isNotReady = (_simpleExoPlayer == null ||
                    _state == State.IDLE ||_state == State.INITIALIZED ||
                    _state == State.ERROR ||_state == State.END);
        }
        return isNotReady;
    }

    //android.media.MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Apart from the reload path, the state always ends as ERROR and an ERROR event is sent.
        // Returning false makes MediaPlayer call onCompletion, which returns early because the
        // state is ERROR.
        Log.e("MPMP", "onError:" + what);
        Log.e("MPMP", "extra:" + extra);
        Log.e("MPMP", "ID:" + _id);

        synchronized (this)
        {
            switch (what)
            {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.d("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;

                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
                    // Only a server death during playback triggers a reload. Setting ERROR first
                    // keeps Load from treating the player as busy, and this path returns without
                    // sending an ERROR event. It returns true, so MediaPlayer does not go on to
                    // call onCompletion for the reloading player.
                    if (_state == State.STARTED)
                    {
                        _state = State.ERROR;
                        // Reload
                        Load(GetFilePath());
                        return true;
                    }
                    break;

                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;

                default:
                    _state = State.ERROR;
                    break;
            }

            // The extra code is only logged and never changes the outcome.
            switch (extra)
            {

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
                    break;

                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.d("Streaming Media", "MEDIA_ERROR_IO");
                    break;

                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
                    break;

                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
                    break;

                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;

                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;

                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
            }

            // ERROR is set whatever the what code was, so the cases above differ only in what they
            // log.
            _state = State.ERROR;
        }
        NativeManagedCallback(_id, Events.ERROR.getValue());
        return false;
    }

    //android.media.MediaPlayer.OnVideoSizeChangedListener
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        // TEXTURE_CHANGED is sent only when the size differs from the stored one. Example: the
        // first 1920x1080 report after 0x0 sends the event, and a repeat of 1920x1080 does not.
        Log.i("MPMP", "onVideoSizeChanged:" + width + ":" + height);
        synchronized (this)
        {
            if (_videoWidth == width && _videoHeight == height)
            {
                // Size unchanged, do not propagate to the native side
                _videoWidth = width;
                _videoHeight = height;
                return;
            }
            else{
                _videoWidth = width;
                _videoHeight = height;
                NativeManagedCallback(_id, Events.TEXTURE_CHANGED.getValue());
            }
        }

    }

    //android.media.MediaPlayer.OnInfoListener
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        // Acknowledge the listener
        return true;
    }

    //android.media.MediaPlayer.OnBufferingUpdateListener
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        // Used by both backends. The percent runs from 0 to 100 and becomes a fraction, so 45
        // gives 0.45. Updates are ignored while PREPARING, so the 0 set by Load holds until
        // preparation sets 1.
        synchronized (this)
        {
            if (_state != State.PREPARING)
            {
                _bufferLevel = percent/100.f;
                NativeManagedCallback(_id, Events.BUFFERING.getValue());
            }
        }

    }

    //android.graphics.SurfaceTexture.OnFrameAvailableListener
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // This may be called on a thread other than the one that runs Draw, so only the flag is
        // set here, under the monitor.
        synchronized (this)
        {
            _frameAvailable = true;
        }

    }

    //TextureView.SurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // These TextureView callbacks only log or return defaults. None of them changes player
        // state.
        Log.i("MPMP", "onSurfaceTextureAvailable");
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning false tells TextureView that the SurfaceTexture will not be released on its
        // behalf.
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        Log.i("MPMP", "onSurfaceTextureUpdated");
    }

    /**
     * Implemented in the "MPMP" library loaded below. Each call identifies its player by the id
     * from GenerateId.
     */
    public native void NativeNewMediaPlayer(int id, MPMP mediaPlayer);
    public native void NativeDestroyMediaPlayer(int id);
    public native int NativeGetSurfaceTexture(int id);
    public native void NativeInitGLComponents(int id);
    public native void NativeDraw(int id, float[] stMatrix);
    public native void NativeManagedCallback(int id, int eventCode);
    public native void NativeSetVideoSize(int id, int videoWidth, int videoHeight);

    /**
     * The library loads once, when the class is initialized. If it cannot be found, an
     * UnsatisfiedLinkError is thrown at that point.
     */
    static
    {
        // Load native library
        System.loadLibrary("MPMP");
    }

    //===============================
    // EXOPLAYER
    //===============================
    public void Set_EXO_LoadControl(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount,
                                    int _exo_MinBufferMs,
                                    int _exo_MaxBufferMs,
                                    int _exo_bufferForPlaybackMs,
                                    int _exo_bufferForPlaybackAfterRebufferMs) {

        Log.i("MPMP", "Set_EXO_LoadControl:");

        // The parameters shadow the fields, hence the this. assignments. The new allocator and
        // LoadControl reach ExoPlayer only through a new player.
        _exo_DefaultAllocator = new DefaultAllocator(trimOnReset, individualAllocationSize, initialAllocationCount);
        this._exo_MinBufferMs = _exo_MinBufferMs;
        this._exo_MaxBufferMs = _exo_MaxBufferMs;
        this._exo_bufferForPlaybackMs = _exo_bufferForPlaybackMs;
        this._exo_bufferForPlaybackAfterRebufferMs = _exo_bufferForPlaybackAfterRebufferMs;

        _exo_LoadControl = new DefaultLoadControl(_exo_DefaultAllocator,_exo_MinBufferMs,_exo_MaxBufferMs,_exo_bufferForPlaybackMs,_exo_bufferForPlaybackAfterRebufferMs);

        // The old player is stopped and released, which leaves the state at END. The new player
        // starts unprepared, so Load must run again before playback.
        if(_simpleExoPlayer != null){
            Stop();
            Release();
            // Detach the surface from the old player
            _simpleExoPlayer.setVideoSurface(null);
            _simpleExoPlayer.removeListener(this);
            _simpleExoPlayer.setVideoListener(null);
            _simpleExoPlayer = null;

        }
        _simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(_unityActivity, _exo_TrackSelector, _exo_LoadControl,
                null, false);

        // The new player reuses the current Surface and the same track selector, so Initialize
        // does not need to run again.
        _simpleExoPlayer.setVideoSurface(_surface);

        _simpleExoPlayer.addListener(this);
        _simpleExoPlayer.setVideoListener(this);

        Log.i("MPMP", "Set_EXO_LoadControl._exo_bufferForPlaybackMs:"+this._exo_bufferForPlaybackMs);
    }

    /**
     * Each type gets its own source class. All of them share the data source factory and the
     * Handler, and pass no event listener, so source-level load events are not observed here.
     */
    private MediaSource _GetVideoSourceFromLoadType(LoadType loadType,Uri uri) {
        MediaSource newMediaSource = null;
        switch (loadType){
            case HLS:
                newMediaSource = new HlsMediaSource(uri,_exo_DataSourceFactory, _exo_Handler,null);
                break;
            case DASH:
                newMediaSource = new DashMediaSource(uri,_exo_DataSourceFactory,new DefaultDashChunkSource.Factory(_exo_DataSourceFactory),_exo_Handler,null);
                break;
            case SS:
                newMediaSource = new SsMediaSource(uri, _exo_DataSourceFactory, new DefaultSsChunkSource.Factory(_exo_DataSourceFactory), _exo_Handler,null);
                break;
            default:
                // DEFAULT covers progressive files, and the extractors factory detects the
                // container from the data.
                newMediaSource = new ExtractorMediaSource(uri,_exo_DataSourceFactory,_exo_ExtractorsFactory,_exo_Handler,null);
                break;
        }
        return newMediaSource;
    }

    //------------------------------------------------------------------------
    // ExoPlayer.EventListener
    //------------------------------------------------------------------------

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest){}

    /**
     * The end of loading while PREPARING is treated as preparation finished: duration recorded,
     * track maps cleared, state PREPARED, LOADED sent, then autoplay.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.i("MPMP", "EXO.onLoadingChanged:" + isLoading);

        // The PREPARING check means only the first stop in loading counts. Later pauses in loading
        // during playback are ignored.
        if (!isLoading && _state == MPMP.State.PREPARING) //meaning i finished loading the video to memory buffer
        {
            Log.i("MPMP", "EXO.onLoadingChanged.WAS.PREPARING");

            synchronized (this)
            {
                _bufferLevel = 1.f;
                _duration = _simpleExoPlayer.getDuration();
                SetLooping(_isLooping);
                Log.i("MPMP", String.format("EXO.GetDuration:%f",_duration));

                // A negative duration is unknown or live, and GetCurrentPosition then reports 0.
                if( _duration < 0) {
                    Log.i("MPMP", "Error or LiveStream");
                }

                // ExoPlayer tracks are not enumerated, so the maps stay empty and HasAudioTrack
                // returns false.
                _audioTrackCount = 0;
                _audioTrackMap.clear();
                _videoTrackCount = 0;
                _videoTrackMap.clear();

                _state = State.PREPARED;
            }
            NativeManagedCallback(_id, Events.LOADED.getValue());

            if(_autoPlay)
            {
                Play();
            }
        }
    }

    /**
     * Java monitors are reentrant, so the nested synchronized calls into onBufferingUpdate,
     * onLoadingChanged and onCompletion do not deadlock.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.i("MPMP", String.format("EXO.onPlayerStateChanged: %b :  %d",playWhenReady,playbackState));

        synchronized (this)
        {
            switch (playbackState){
                case ExoPlayer.STATE_BUFFERING:
                    // The buffered percentage runs from 0 to 100, matching the MediaPlayer
                    // callback's scale.
                    onBufferingUpdate(null,_simpleExoPlayer.getBufferedPercentage());
                    break;
                case ExoPlayer.STATE_IDLE:
                break;
                case ExoPlayer.STATE_READY:
                    // Finishes preparation here if onLoadingChanged has not already done so.
                    if (_state == State.PREPARING)
                    {
                        onLoadingChanged(false);
                    }
                    // Only a duration that is still unknown (0 or negative) is read again on later
                    // READY transitions.
                    if (_duration > 0){
                        break;
                    }
                    _duration = _simpleExoPlayer.getDuration();
                    Log.i("MPMP", String.format("EXO.GetDuration:%f",_duration));
                    break;
                case ExoPlayer.STATE_ENDED:
                    onCompletion(null);
                    // Nothing sets a repeat mode on the ExoPlayer, so looping is done by seeking
                    // to 0 and resuming after onCompletion has returned early.
                    if (_isLooping) {
                        _simpleExoPlayer.seekTo(0);
                        _simpleExoPlayer.setPlayWhenReady(true);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // After an ERROR, Load may run again, because its busy check only looks for PREPARING.
        Log.e("MPMP", "EXO.onPlayerError:"+error.getMessage());

        synchronized (this)
        {
            _state = State.ERROR;
        }

        NativeManagedCallback(_id, Events.ERROR.getValue());
    }

    @Override
    public void onPositionDiscontinuity(){}

    @Override
    public void onVideoTracksDisabled(){}

    //------------------------------------------------------------------------
    // SimpleExoPlayer.VideoListener
    //------------------------------------------------------------------------


    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Same rule as the MediaPlayer callback. Rotation and pixel aspect ratio are ignored.
        Log.i("MPMP", "EXO.onVideoSizeChanged:" + width + ":" + height);
        synchronized (this)
        {
            if (_videoWidth == width && _videoHeight == height)
            {
                // Size unchanged, do not propagate to the native side
                _videoWidth = width;
                _videoHeight = height;
                return;
            }
            else{
                _videoWidth = width;
                _videoHeight = height;
                NativeManagedCallback(_id, Events.TEXTURE_CHANGED.getValue());
            }
        }
    }

    @Override
    public void onRenderedFirstFrame(){
        // Only logged. Frames are still signalled through onFrameAvailable.
        Log.i("MPMP", "EXO.onRenderedFirstFrame:");
    }

    // The permission fragment of Load's OBB branch. It is public and static because the fragment
    // manager refuses a fragment class that it could not recreate from its name.
    public static class PermissionFragment extends Fragment {
        @Override
        public void onStart() {
            // The request is made each time the fragment starts, with request code 0, which the
            // result handler below matches.
            super.onStart();
            Log.i("NoodlePermissionGranter", "fragment start");
            String[] permissionsToRequest = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            Log.i("NoodlePermissionGranter", "fragment start " + permissionsToRequest[0]);
            requestPermissions(permissionsToRequest, 0);
        }

        @Override
        public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

            Log.i("NoodlePermissionGranter", "onRequestPermissionsResult");

            // The fragment removes itself after any answer. The outcome is only logged, and a load
            // that already failed is not retried.
            if (requestCode == 0)
            {
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("NoodlePermissionGranter", "PERMISSION_GRANTED");
                }
                else
                {
                    Log.i("NoodlePermissionGranter", "PERMISSION_DENIED");
                }

                android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(this);
                fragmentTransaction.commit();
            }

        }
    }
}
