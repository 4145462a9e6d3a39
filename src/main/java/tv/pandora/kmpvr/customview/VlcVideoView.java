/*
 * Plays a single media path in a SurfaceView through LibVLC. setPlay creates a LibVLC instance and
 * a MediaPlayer for the path, then registers a surface callback that attaches the video output
 * once the surface exists. play or startPlayback starts the player muted and sizes its window to
 * the view. pause and resume share savedPosition and volumeOn, so that resume seeks back and
 * restores the last volume. Player events come in through onEvent, and end or error reaches the
 * listener as onEnd.
 */
package tv.pandora.kmpvr.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;
import org.videolan.libvlc.util.VLCUtil;

import tv.pandora.kmpvr.util.DebugLog;

/**
 * A SurfaceView that plays one media path through LibVLC and reports end and error events to a
 * PlaybackListener. setPlay must run before play, startPlayback or resume do anything, and
 * releasePlayer returns the view to that unset state.
 */
public class VlcVideoView extends SurfaceView implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    private String tag = "fbad";
    private Context context;
    private MediaPlayer player;
    private LibVLC libVLC;
    private SurfaceHolder.Callback surfaceCallback;
    private PlaybackListener callback;
    /**
     * Last value given to setVolume while a player existed; resume reapplies it as volume 100 or
     * 0.
     */
    private boolean volumeOn = false;
    /**
     * Last non-zero video size reported by onNewVideoLayout.
     */
    int videoWidth, videoHeight;
    private String mediaPath;
    /**
     * Float position from player.getPosition, saved by pause and restored by resume; it stays 0
     * until the first pause, so a resume before any pause seeks to position 0.
     */
    private float savedPosition = 0;

    public VlcVideoView(Context context) {
        this(context, null);
        this.context = context;
    }

    public VlcVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * Every constructor ends here; the context is kept so setPlay can build a LibVLC instance from
     * it.
     */
    public VlcVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void pause() {
        // Only a playing player is sampled, so a second pause while already paused keeps the
        // position saved by the first.
        if ( player != null && player.isPlaying()) {
            savedPosition = player.getPosition();
            player.pause();
        }
    }
    public void handleEvent(MediaPlayer.Event event) {
        DebugLog.logDebug("munxx","event : "+event.type);
        // Any other event type is only logged.
        switch ( event.type ) {
            case MediaPlayer.Event.EndReached:
                DebugLog.logDebug("munxx","EndReached");
                if ( callback != null )
                    callback.onEnd();
                break;
            // An error ends playback, so it is reported through onEnd.
            case MediaPlayer.Event.EncounteredError:
                if ( callback != null )
                    callback.onEnd();
                break;
        }
    }

    public void startPlayback(boolean startPlaying) {
        // Playback always starts muted, and volumeOn becomes false, so a later resume also stays
        // muted until setVolume(true) is called.
        setVolume(false);
        if( startPlaying) {
            player.play();
        }
        // Uses the view's current size, which is 0 by 0 if the view has not been laid out yet.
        player.getVLCVout().setWindowSize(getWidth(), getHeight());
        DebugLog.logDebug(tag, "" + getWidth() + " , " + getHeight());
    }
    public void resume() {
        if ( player != null ) {
            // Seeks before playing so the saved position is applied, then reapplies the volume
            // chosen by the last setVolume.
            player.setPosition(savedPosition);
            player.play();
            int ret;
            if ( volumeOn ) ret = player.setVolume(100);
            else ret = player.setVolume(0);
            DebugLog.logDebug("fbad","onResume vol = " + ret + " / " + volumeOn);
        }
    }
    public boolean isReleased() {
        return player == null;
    }
    public void releasePlayer() {
        if (player != null) {
            // Leaves volumeOn true after release.
            setVolume(true);
            try {
                // Any exception from releasing the media is ignored, so the player and LibVLC are
                // still released.
                player.getMedia().release();
            } catch (Exception err) {}
            player.release();
            libVLC.release();
        }
        // Set even when there was no player, so isReleased reports true after every call.
        player = null;
    }

    public void play() {
        startPlayback(true);
    }
    @Override
    public void onEvent(VLCEvent event) {
        // The listener is registered only on a MediaPlayer in setPlay, so every event here can be
        // cast to MediaPlayer.Event.
        handleEvent((MediaPlayer.Event)event);
    }
    @Override public void
    onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        DebugLog.logDebug(tag, "" + width + " ,,, " + height);
        // A zero width or height, for example 1920 by 0, gives a product of 0, and the last valid
        // size is kept.
        if (width * height == 0)
            return;
        videoWidth = width;
        videoHeight = height ;
    }
    @Override public void
    onSurfacesCreated(IVLCVout vlcVout) {
        DebugLog.logDebug(tag,  "onSurfacesCreated IVLCVout");
    }
    @Override public void
    onSurfacesDestroyed(IVLCVout vlcVout) {
        DebugLog.logDebug(tag, "onSurfacesDestroyed IVLCVout");
    }
    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }
    public void setPlay(String mediaPath) {
        this.mediaPath = mediaPath;
        ArrayList<String> options = new ArrayList<>();
        // Each call releases the previous player and its LibVLC instance, then builds new ones with
        // no options. The path is turned into a URI by VLCUtil.UriFromMrl.
        releasePlayer();
        player = new MediaPlayer(new Media(libVLC = new LibVLC(context, options), VLCUtil.UriFromMrl(mediaPath)));
        player.setVolume(100);
        player.setEventListener(this);
        SurfaceHolder holder = getHolder();

        // The holder callback of an earlier setPlay call is replaced. The video output is attached
        // only once the surface exists, and it is detached when the surface goes away.
        holder.removeCallback(surfaceCallback);
        holder.addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                DebugLog.logDebug(tag, "surfaceChanged");
            }
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                DebugLog.logDebug(tag, "surfaceCreated");
                try {
                    // Reads the field player when the surface appears, so it attaches whichever
                    // player the latest setPlay built; any exception is ignored.
                    player.getVLCVout().setVideoSurface(holder.getSurface(), holder);
                    player.getVLCVout().addCallback(VlcVideoView.this);
                    player.getVLCVout().attachViews(VlcVideoView.this);
                } catch ( Exception e ) {}
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                DebugLog.logDebug(tag, "surfaceDestroyed");
                try {
                    player.getVLCVout().detachViews();
                } catch ( Exception e ) {}
            }
        });
    }
    public void setVolume(boolean on) {
        if (player != null) {
            // With no player the call changes nothing, not even volumeOn.
            volumeOn = on;
            int ret;
            if ( on ) ret = player.setVolume(100);
            else ret = player.setVolume(0);
            DebugLog.logDebug("fbad","set vol = " + ret + " / " + volumeOn);
        }
    }

    /**
     * This view calls only onEnd, for both end of media and error; onPlay is never called here.
     */
    public interface PlaybackListener {
        public void onEnd();
        public void onPlay();
    }
}
