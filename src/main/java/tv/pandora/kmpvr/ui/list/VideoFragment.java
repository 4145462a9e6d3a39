/*
 * Plays one media item with LibVLC inside a fragment and draws the video through the helper built
 * by createGestureHelper, which renders into the GL view. onCreateView creates the player with
 * initPlayer and then the helper with initGesture. When the helper hands over a Surface, the
 * fragment attaches the VLC output and posts playItem. playItem runs a StreamResolver, and each of
 * its callbacks gives a Media to playMedia. The shared eventListener turns player events into
 * progress, duration and play-state updates for an ExoActivity host, stored seek positions,
 * Firebase play counts, and a delayed retry dialog for remote streams that never start. onPause,
 * onResume and onDestroy detach, reattach and release the player around the same mediaPlayer,
 * libVlc and currentItem state.
 */
package tv.pandora.kmpvr.ui.list;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.k;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.analytics.AnalyticsLogger;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.dialog.ConfirmDialog;
import tv.pandora.kmpvr.database.DatabaseRoot;
import tv.pandora.kmpvr.network.sites.StreamResolver;
import tv.pandora.kmpvr.ui.ExoActivity;
import tv.pandora.kmpvr.ui.MainActivity;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.UriPathResolver;

/**
 * Listens for clicks so a tap on the background view can toggle the host's overlay. It takes VLC
 * output callbacks so that each new video size re-runs the layout.
 */
public class VideoFragment extends Fragment implements View.OnClickListener, IVLCVout.Callback,
        IVLCVout.OnNewVideoLayoutListener {
    private static VideoFragment instance;
    protected Activity activity;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. It carries the delayed retry dialog and the deferred playItem call from the
     * surface callback.
     */
    protected Handler handler = new Handler();
    protected View rootView;
    /**
     * Makes onCreateView inflate rootView only once, so later view creations reuse the same view
     * tree.
     */
    protected boolean viewCreated = false;
    /**
     * Created in createGestureHelper and passed into the helper's builder chain. It is rebuilt
     * whenever the helper is rebuilt.
     */
    com.a.a.b.a_2 playerConfig;
    /**
     * The item being played, set through setCurrentItem. Its position and duration are in
     * milliseconds, and the event listener and seekTo keep updating both.
     */
    private tv.pandora.kmpvr.model.MediaItem currentItem;
    private k gestureHelper;
    private GLSurfaceView glView;
    private SurfaceView subtitleView;
    private FrameLayout subtitleLayout;
    private LibVLC libVlc;
    /**
     * Kept from the helper's surface callback so onResume can hand the same surface back to VLC
     * after onPause detached the views.
     */
    private Surface videoSurface;
    /**
     * The last video size reported by onNewVideoLayout, read by applyVideoLayout. releasePlayer
     * resets it to 0, so a new player does not start with an old size.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Keeps the latest resolver so onDestroy can cancel a lookup that is still running. Each
     * playItem call replaces it.
     */
    private StreamResolver resolver;

    {
        // Shown when a remote stream could not start; either choice leaves the player
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // isRemote is read when the runnable fires, not when it was posted. If the
                    // item became local in the meantime, no dialog is shown.
                    if (isRemote) {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity(), false, R.string.url_play_title, R.string.url_play_msg, new ConfirmDialog.DialogListener() {
                            @Override
                            public void onConfirm() {
                                try {
                                    // Confirm and cancel act the same way. An ExoActivity host
                                    // handles leaving through onBackPressed. Any other host gets
                                    // an explicit release and destroy before finish, each in its
                                    // own try, so a failing release still lets the activity
                                    // finish.
                                    if (getActivity() instanceof ExoActivity) {
                                        ((ExoActivity) getActivity()).onBackPressed();
                                    } else {
                                        try {
                                            releasePlayer();
                                        } catch (Throwable ignore) {
                                        }
                                        try {
                                            onDestroy();
                                        } catch (Throwable ignore) {
                                        }
                                        getActivity().finish();
                                    }
                                } catch (Exception ignore) {
                                }
                            }

                            @Override
                            public void onCancel() {
                                try {
                                    if (getActivity() instanceof ExoActivity) {
                                        ((ExoActivity) getActivity()).onBackPressed();
                                    } else {
                                        try {
                                            releasePlayer();
                                        } catch (Throwable ignore) {
                                        }
                                        try {
                                            onDestroy();
                                        } catch (Throwable ignore) {
                                        }
                                        getActivity().finish();
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        });
                        dialog.show();
                    }
                } catch (Exception ignore) {
                }
            }
        };
    }

    private MediaPlayer mediaPlayer = null;
    /**
     * Playback position as a fraction from 0 to 1, not milliseconds. onPause saves it from the
     * player (0.25 means a quarter of the way) and onResume gives it back to setPosition.
     */
    private float savedPosition = 0f;

    /**
     * Title, thumbnail and URL of the stream now playing. playItem's callbacks replace it and
     * carry the old title and thumbnail over when the new values are empty. findLastSubItem fills
     * it from sub items.
     */
    private tv.pandora.kmpvr.model.MediaMeta currentMeta;
    /**
     * Set by onPlaybackEnded. While true, onPause does not store a seek position, and isNotEnded
     * returns false.
     */
    private boolean ended = false;
    /**
     * Derived in setCurrentItem from StreamResolver.isSupportedUrl. It alone decides whether the
     * retry dialog, play counts, history, favorites and sub-item chaining apply.
     */
    private boolean isRemote = false;

    /**
     * One listener instance is given to every player that initPlayer creates. Its firstRun flag
     * therefore lives as long as the fragment, and later media changes, such as playing a sub
     * item, do not seek again.
     */
    MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        boolean firstRun = true;
        String tag = "dbg";

        // Runs its body once per listener instance, on the first MediaChanged: it takes the real
        // length when the player knows it, publishes the duration, then restores the stored
        // position. seekTo divides by the duration, so it seeks only once the duration is known.
        private synchronized void initOnce() {
            if (firstRun) {
                if (mediaPlayer.getLength() > 0) currentItem.setDuration(mediaPlayer.getLength());
                notifyDuration((int) currentItem.getDuration());
                seekTo(currentItem.getPosition());
                updateProgress((int) currentItem.getPosition());
                firstRun = false;
            }
        }

        // Called on almost every event, so any sign of life within retryDelay cancels a pending
        // retry dialog. Stopped and ESDeleted are the events that leave it pending.
        private void removeRetry() {
            try {
                if (handler != null && retryRunnable != null)
                    handler.removeCallbacks(retryRunnable);
            } catch (Exception ignore) {
            }

        }
        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // A remote URL can open as a container whose sub items hold the real stream. If
                // findLastSubItem gives a path, that item is played and the return skips the
                // end-of-playback handling. Otherwise the stored seek for the finished item is
                // cleared, so the next open starts at 0.
                case MediaPlayer.Event.EndReached:
                    DebugLog.logError(tag, "onEvent: EndReached " + mediaPlayer.getLength());
                    removeRetry();
                    tv.pandora.kmpvr.model.MediaItem nextItem = findLastSubItem();
                    if (isRemote && nextItem != null && !TextUtils.isEmpty(nextItem.getPath())) {
                        playItem(nextItem);
                        return;
                    } else {
                        try {
                            if (currentItem != null && !TextUtils.isEmpty(currentItem.getPath())) {
                                currentItem.setPosition(0);
                                DbManager.getInstance(getActivity()).deleteSeek(currentItem.getPath());
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    onPlaybackEnded();
                    // A remote stream that ends with a length of 0 or less never really played.
                    // The retry dialog is then scheduled retryDelay (3000 ms) later, unless a
                    // later event cancels it through removeRetry.
                    if (isRemote && mediaPlayer.getLength() <= 0 && handler != null && retryRunnable != null)
                        handler.postDelayed(retryRunnable, retryDelay);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    DebugLog.logError(tag, "onEvent: EncounteredError " + mediaPlayer.getLength());
                    removeRetry();
                    // Errors schedule the same delayed dialog under the same remote and
                    // zero-length conditions as EndReached, but without touching the stored seek.
                    if (isRemote && mediaPlayer.getLength() <= 0 && handler != null && retryRunnable != null)
                        handler.postDelayed(retryRunnable, retryDelay);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    DebugLog.logError(tag, "onEvent: TimeChanged");
                    removeRetry();
                    break;
                case MediaPlayer.Event.PositionChanged:
                    DebugLog.logError(tag, "onEvent: PositionChanged" + event.getPositionChanged() + "/" + currentItem.getDuration());
                    removeRetry();
                    hideProgress();
                    try {
                        // The event gives a fraction, which is scaled by the duration in
                        // milliseconds: 0.5 of 120000 is 60000. Reaching 1.0 counts as finished
                        // and deletes the stored seek, as EndReached does.
                        updateProgress((int) (event.getPositionChanged() * currentItem.getDuration()));
                        if (event.getPositionChanged() >= 1.0f && currentItem != null && !TextUtils.isEmpty(currentItem.getPath())) {
                            currentItem.setPosition(0);
                            DbManager.getInstance(getActivity()).deleteSeek(currentItem.getPath());
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                case MediaPlayer.Event.Playing:
                    DebugLog.logError(tag, "onEvent: Playing" + mediaPlayer.getLength());
                    removeRetry();
                    hideProgress();
                    applyVideoLayout();
                    // The player's length is preferred over whatever duration the item already
                    // had. A live or unknown stream reports 0 or less, so the stored duration is
                    // kept.
                    if (mediaPlayer.getLength() > 0) {
                        currentItem.setDuration(mediaPlayer.getLength());
                    }
                    setExoPlaying(true);
                    notifyDuration((int) currentItem.getDuration());
                    mediaPlayer.getLength();
                    try {
                        // Play counts are synced only for remote streams with a known length and
                        // metadata. History and analytics below need only remote and metadata, so
                        // they also run for streams of unknown length.
                        if (isRemote && currentMeta != null && mediaPlayer.getLength() > 0) {
                            syncPlaybackCount(currentMeta, currentItem.getPath());
                        }
                    } catch (Exception ignore) {
                    }
                    if (isRemote && currentMeta != null) {
                        DbManager.getInstance(getActivity()).storeHistory(currentItem.getPath(), currentMeta.getTitle(), currentMeta.getThumbnail());
                        AnalyticsLogger.logUrlHistory(getActivity(), false);
                    }

                    break;
                case MediaPlayer.Event.Paused:
                    DebugLog.logError(tag, "onEvent: Paused");
                    removeRetry();
                    break;
                case MediaPlayer.Event.Stopped:
                    DebugLog.logError(tag, "onEvent: Stopped " + mediaPlayer.getLength());
                    // Stopped hides the spinner and reports not playing, but it leaves any pending
                    // retry in place.
                    hideProgress();
                    setExoPlaying(false);
                    break;
                case MediaPlayer.Event.Vout:
                    DebugLog.logError(tag, "onEvent: Vout");
                    removeRetry();
                    hideProgress();
                    break;
                case MediaPlayer.Event.ESAdded:
                    DebugLog.logError(tag, "onEvent: ESAdded");
                    removeRetry();
                    break;
                case MediaPlayer.Event.ESDeleted:
                    DebugLog.logError(tag, "onEvent: ESDeleted");
                    break;
                case MediaPlayer.Event.PausableChanged:
                    DebugLog.logError(tag, "onEvent: PausableChanged");
                    removeRetry();
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    DebugLog.logError(tag, "onEvent: SeekableChanged " + mediaPlayer.getLength());
                    removeRetry();
                    try {
                        // The favorite refresh waits for seekability and a known length, so
                        // metadata found while opening, such as sub-item titles, can be written to
                        // an existing favorite.
                        if (isRemote && currentMeta != null && mediaPlayer.getLength() > 0) {
                            updateFavorite(currentMeta, currentItem.getPath());
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                case MediaPlayer.Event.Opening:
                    DebugLog.logError(tag, "onEvent: Opening " + mediaPlayer.getLength());
                    removeRetry();
                    break;
                case MediaPlayer.Event.Buffering:
                    DebugLog.logError(tag, "onEvent: Buffering");
                    removeRetry();
                    // Buffering shows the spinner. PositionChanged, Playing, Stopped and Vout hide
                    // it.
                    showProgress();
                    break;
                case MediaPlayer.Event.MediaChanged:
                    DebugLog.logError(tag, "onEvent: MediaChanged " + mediaPlayer.getLength());
                    removeRetry();
                    showProgress();
                    // MediaChanged also happens when playItem loads a next sub item, but initOnce
                    // acts only on the listener's first MediaChanged.
                    initOnce();
                    break;
                default:
                    removeRetry();
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent event) {
            // The listener is registered only on MediaPlayer instances in initPlayer, which is
            // what makes this cast hold.
            handleEvent((MediaPlayer.Event) event);
        }
    };

    /**
     * Sends the duration only to an ExoActivity host. Other hosts, or a detached fragment, are
     * skipped silently.
     */
    private void notifyDuration(int duration) {
        try {
            if (getActivity() instanceof ExoActivity) {
                ((ExoActivity) getActivity()).setDuration(duration);
            }
        } catch (Exception ignore) {
        }
    }

    private void updateVideoLayout(int newWidth, int newHeight) {
        videoWidth = newWidth;
        videoHeight = newHeight;
        // A product of 1 or less covers 0x0 and 1x1 sizes, which are treated as unknown. The size
        // is still stored, so a later call can lay out once the real size arrives.
        if (videoWidth * videoHeight <= 1 || glView == null)
            return;

        int width;
        int height;
        int dw = getActivity().getWindow().getDecorView().getWidth();
        int dh = getActivity().getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
        // The decor view can still have the old orientation's dimensions, so width and height are
        // swapped to agree with the configured orientation. For example, a 1080x1920 decor while
        // in landscape becomes 1920x1080.
        if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
            width = dh;
            height = dw;
        } else {
            width = dw;
            height = dh;
        }

        float videoAR = (float) videoWidth / (float) videoHeight;
        float screenAR = (float) width / (float) height;

        // Fits the video inside the screen while keeping its aspect ratio. On 1920x1080 (1.78), a
        // 1440x1080 video (1.33) gets width 1080×1.33 = 1440. A 2.35 video instead keeps width
        // 1920 and gets height 1920/2.35 ≈ 817.
        if (screenAR < videoAR)
            height = (int) ((float) width / videoAR);
        else
            width = (int) ((float) height * videoAR);

        ViewGroup.LayoutParams lp = glView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        glView.setLayoutParams(lp);
        glView.invalidate();
        if (subtitleView != null)
            subtitleView.invalidate();

    }

    /**
     * Each event of the new Media runs checkSubItems before the media is set on the shared player
     * and started.
     */
    private void playMedia(final tv.pandora.kmpvr.model.MediaItem item, Media media, final boolean remote) {
        DebugLog.logDebug("dbgxx", "Play : " + media.getUri().toString());
        media.setEventListener(new Media.EventListener() {
            public void handleEvent(Media.Event event) {
                checkSubItems();
            }

            @Override
            public void onEvent(VLCEvent event) {
                handleEvent((Media.Event) event);
            }
        });
        mediaPlayer.setMedia(media);
        mediaPlayer.play();
    }

    /**
     * Only rewrites a local favorite that already exists for this URL, and only when the metadata
     * has a title or a thumbnail. It never creates a favorite.
     */
    private void updateFavorite(tv.pandora.kmpvr.model.MediaMeta meta, String videoUrl) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(meta.getTitle())) {
            data.put("name", meta.getTitle());
        }
        if (!TextUtils.isEmpty(meta.getThumbnail())) {
            data.put("thumbnail", meta.getThumbnail());
        }
        data.put("data", videoUrl);
        data.put("count", 0);
        data.put("date", System.currentTimeMillis());

        if (!TextUtils.isEmpty(meta.getThumbnail()) || !TextUtils.isEmpty(meta.getTitle())) {
            try {
                ArrayList<tv.pandora.kmpvr.model.MediaItem> favorites = DbManager.getInstance(getActivity()).getFavoritesByPath(videoUrl);
                if (favorites != null && favorites.size() > 0) {
                    tv.pandora.kmpvr.db.DbManager.getInstance(getActivity()).storeFavorite(videoUrl, meta.getTitle(), meta.getThumbnail());
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Takes milliseconds and writes them both to the item and to an ExoActivity host. initOnce,
     * seekTo and PositionChanged all report through here.
     */
    private void updateProgress(int position) {
        if (currentItem != null) {
            currentItem.setPosition(position);
        }
        try {
            if (getActivity() instanceof ExoActivity) {
                ((ExoActivity) getActivity()).setPosition(position);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Refreshes an existing local favorite as updateFavorite does, then looks up server records
     * for the current language whose data field equals the URL. Matching records get their name
     * and thumbnail overwritten and their count raised by a transaction. With no match, or if the
     * query is cancelled, the prepared map is pushed as a new record with count 0 and the current
     * time.
     */
    private void syncPlaybackCount(final tv.pandora.kmpvr.model.MediaMeta meta, final String videoUrl) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(meta.getTitle())) {
            data.put("name", meta.getTitle());
        }
        if (!TextUtils.isEmpty(meta.getThumbnail())) {
            data.put("thumbnail", meta.getThumbnail());
        }
        data.put("data", videoUrl);
        data.put("count", 0);
        data.put("date", System.currentTimeMillis());

        if (!TextUtils.isEmpty(meta.getThumbnail()) || !TextUtils.isEmpty(meta.getTitle())) {
            try {
                ArrayList<tv.pandora.kmpvr.model.MediaItem> favorites = DbManager.getInstance(getActivity()).getFavoritesByPath(videoUrl);
                if (favorites != null && favorites.size() > 0) {
                    tv.pandora.kmpvr.db.DbManager.getInstance(getActivity()).storeFavorite(videoUrl, meta.getTitle(), meta.getThumbnail());
                }
            } catch (Exception ignore) {
            }
        }

        DatabaseRoot.getYearRef().child("server").child(MainActivity.language).orderByChild("data").equalTo(videoUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.getValue() != null) {
                    try {
                        HashMap<String, Object> result = (HashMap<String, Object>) snapshot.getValue(true);
                        if (result != null) {
                            // The query can match several records with the same URL. Each one is
                            // updated and incremented on its own.
                            for (Map.Entry<String, Object> entry : result.entrySet()) {
                                String key = entry.getKey();
                                DebugLog.logDebug("dbg", "" + entry.getKey() + " | " + entry.getValue());
                                HashMap<String, Object> childData = (HashMap<String, Object>) entry.getValue();
                                try {
                                    ((Long) childData.get("count")).longValue();
                                } catch (Exception ignore) {
                                }
                                if (!TextUtils.isEmpty(meta.getTitle())) {
                                    DatabaseRoot.getYearRef().child("server").child(MainActivity.language).child(key).child("name").setValue(meta.getTitle());
                                }
                                if (!TextUtils.isEmpty(meta.getThumbnail())) {
                                    DatabaseRoot.getYearRef().child("server").child(MainActivity.language).child(key).child("thumbnail").setValue(meta.getThumbnail());
                                }
                                // Increments the play count in a transaction
                                DatabaseRoot.getYearRef().child("server").child(MainActivity.language).child(key).child("count").runTransaction(new Transaction.Handler() {
                                    @Override
                                    public Transaction.Result doTransaction(MutableData mutableData) {
                                        Number value;
                                        // Firebase may call doTransaction again when the count
                                        // changes on the server meanwhile, so the body reads only
                                        // mutableData. A missing or negative count becomes 0, and
                                        // a count of 4 becomes 5.
                                        if (mutableData.getValue() == null) {
                                            value = 0;
                                            DebugLog.logDebug("dbg", "vvvvvv => null");
                                        } else {
                                            long count = (Long) mutableData.getValue();
                                            DebugLog.logDebug("dbg", "vvvvvv => " + count);

                                            if (count >= 0) {
                                                value = count + 1;
                                            } else {
                                                value = 0;
                                            }
                                        }
                                        mutableData.setValue(value);

                                        return Transaction.success(mutableData);
                                    }

                                    @Override
                                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                                    }
                                });
                            }
                        }
                    } catch (Exception ignore) {
                    }
                } else {
                    // No record for this URL exists yet, so push() adds one under a generated key
                    // with the map built above.
                    DatabaseRoot.getYearRef().child("server").child(MainActivity.language).push().setValue(data);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                DatabaseRoot.getYearRef().child("server").child(MainActivity.language).push().setValue(data);
            }
        });
    }

    private void setExoPlaying(boolean playing) {
        try {
            if (getActivity() instanceof ExoActivity) {
                ((ExoActivity) getActivity()).setPlayingState(playing);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Only local items tell the host that playback completed. Remote items go on through the
     * sub-item chaining or the retry dialog in the EndReached branch.
     */
    private void onPlaybackEnded() {
        ended = true;
        setExoPlaying(false);
        try {
            if (!isRemote) {
                if (getActivity() instanceof ExoActivity) {
                    ((ExoActivity) getActivity()).onVideoCompleted();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Delay in milliseconds before the retry dialog shows. Any event that calls removeRetry within
     * these 3 seconds cancels it.
     */
    private final int retryDelay = 3 * 1000;
    private Runnable retryRunnable;

    /**
     * Right after the helper is built, the stored duration and resume position are sent to the
     * host, so its controls show them before the player reports anything.
     */
    private void initGesture() {
        gestureHelper = createGestureHelper();
        if (currentItem != null) {
            notifyDuration((int) currentItem.getDuration());
            updateProgress((int) currentItem.getPosition());
        }
    }

    /**
     * The helper's mode arguments depend on currentItem at build time: 102 for a VR item or 101
     * otherwise, and 209 for a non-360 item or 201 otherwise. Set the item before the view is
     * created, or the defaults apply. applyVideoLayout, setFullscreen and setScreenMode use these
     * same numbers.
     */
    private k createGestureHelper() {
        playerConfig = new com.a.a.b.a_2()
                .a(true)
                .a(0.87f);
        return k.d(getActivity())
                .a(currentItem != null && currentItem.isModeVr() ? 102 : 101)
                .b(5)
                .b(true)
                .a(new k.e() {
                    @Override
                    public void a(MotionEvent event) {
                        try {
                            if (getActivity() instanceof ExoActivity) {
                                ((ExoActivity) getActivity()).toggleOverlay();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                })
                .c(currentItem != null && !currentItem.isMode360() ? 209 : 201)
                .a(new k.g() {
                    @Override
                    public void a(Surface surface) {
                        // This callback is what starts playback. It keeps the surface for
                        // onResume, points VLC output and subtitles at it and registers the layout
                        // callbacks, and only then posts playItem. If mediaPlayer is null here,
                        // the exception is swallowed and nothing plays.
                        videoSurface = surface;

                        try {
                            IVLCVout vlcVout = mediaPlayer.getVLCVout();
                            vlcVout.setVideoSurface(surface, null);
                            if (subtitleView != null) vlcVout.setSubtitlesView(subtitleView);
                            vlcVout.addCallback(VideoFragment.this);
                            vlcVout.attachViews(VideoFragment.this);

                            // Posting runs playItem after this callback has returned and the
                            // surface is attached, so the first frames have a target.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentItem != null) {
                                        try {
                                            playItem(currentItem);
                                        } catch (Exception ignore) {
                                        }

                                    }

                                }


                            });

                        } catch (Exception ignore) {
                        }


                    }
                })
                .a(new k.f() {
                    @Override
                    public void a(int sensor) {
                        String msg;
                        // Sensor code 1 is labelled MOTION in the toast. Any other code is shown
                        // as its number.
                        if (sensor == 1) {
                            msg = "onNotSupport:" + "MOTION";
                        } else {
                            msg = "onNotSupport:" + String.valueOf(sensor);
                        }
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .a(new com.a.a.b.h()
                        .b(1.0f)
                        .a(8.0f)
                        .c(0.1f))
                .a(true)
                .a(new com.a.a.b_2() {
                    @Override
                    public com.a.a.a_2 a(int displayMode) {
                        return com.a.a.a_2.p()
                                .a(270.0f)
                                .a();
                    }
                })
                .a(playerConfig)
                .a((View) rootView.findViewById(R.id.gl_view));
    }

    private void initPlayer() {
        // Releasing first means a second call does not leave an earlier LibVLC instance alive. The
        // event listener is the same object each time.
        releasePlayer();
        try {
            ArrayList<String> args = new ArrayList<>();
            // The options set a 60000 ms network cache, choose the video output, and turn on
            // verbose logging. If construction throws, mediaPlayer can stay null, and the null
            // checks in pause, play and onPause cover that.
            args.add("--network-caching=60000");
            args.add("--vout=android_display,none");
            args.add("-vvv");

            libVlc = new LibVLC(getActivity(), args);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setVolume(100);
            mediaPlayer.setEventListener(eventListener);
        } catch (Exception ignore) {
        }
    }

    /**
     * Lets the GL view fill its parent. applyVideoLayout uses this for every mode except the
     * aspect-fitted one.
     */
    private void resetLayout() {
        ViewGroup.LayoutParams lp = glView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        glView.setLayoutParams(lp);
        glView.invalidate();
        if (subtitleView != null) subtitleView.invalidate();
    }

    /**
     * With mode 102, the subtitle view takes half the measured width of its container, and full
     * size otherwise. It is left alone until the container has been measured (width > 0). Only 101
     * together with 209 gets the aspect-ratio fit; every other pair fills the parent.
     */
    private void applyVideoLayout() {
        try {
            if (getGestureHelper() != null) {
                try {
                    if (subtitleLayout != null && subtitleView != null) {
                        int subtitleWidth = subtitleLayout.getMeasuredWidth();
                        if (subtitleWidth > 0) {
                            if (getGestureHelper().e() == 102) {
                                subtitleView.setLayoutParams(new FrameLayout.LayoutParams(subtitleWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT));

                            } else {
                                subtitleView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            }
                        }
                    }
                } catch (Exception ignore) {
                }

                if (getGestureHelper().e() == 101) {
                    if (getGestureHelper().f() == 209) {
                        updateVideoLayout(videoWidth, videoHeight);
                    } else {
                        resetLayout();
                    }
                } else {
                    resetLayout();
                }
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Used at EndReached to find what a remote container points to. It returns null for local
     * items, for a missing media, for a sub-item list that cannot be read, or when every sub item
     * fails to parse. Each parsed sub item with a title or thumbnail also overwrites currentMeta.
     */
    private tv.pandora.kmpvr.model.MediaItem findLastSubItem() {
        tv.pandora.kmpvr.model.MediaItem obj = null;
        if (isRemote && mediaPlayer != null) {
            Media media = mediaPlayer.getMedia();
            if (media != null) {
                MediaList mediaList;
                int count;
                try {
                    mediaList = media.subItems();
                    media.release();
                    DebugLog.logDebug("dbgxx", "lololo : " + mediaList.getCount());
                    count = mediaList.getCount();
                } catch (Exception ignore) {
                    return obj;
                }

                // Walks the sub items from last to first; the item left is the one at index 0
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        Media lastMedia;
                        try {
                            lastMedia = mediaList.getMediaAt(i);
                            lastMedia.parse();
                        } catch (Exception ignore) {
                            continue;
                        }
                        try {
                            obj = new tv.pandora.kmpvr.model.MediaItem();
                            obj.setPath(lastMedia.getUri().toString());
                            // Meta index 0 is stored as the title and index 15 as the thumbnail,
                            // matching what checkSubItems reads.
                            obj.setTitle(lastMedia.getMeta(0));
                            obj.setThumbnail(lastMedia.getMeta(15));
                            DebugLog.logDebug("dbgxx", "lololo : " + obj.getPath());
                            DebugLog.logDebug("dbgxx", "lololo : " + lastMedia.getMeta(10));
                            DebugLog.logDebug("dbgxx", "lololo : " + obj.getTitle());
                            DebugLog.logDebug("dbgxx", "lololo : " + obj.getThumbnail());
                            if (currentMeta != null && !TextUtils.isEmpty(obj.getTitle()))
                                currentMeta.setTitle(obj.getTitle());
                            if (currentMeta != null && !TextUtils.isEmpty(obj.getThumbnail()))
                                currentMeta.setThumbnail(obj.getThumbnail());
                        } catch (Exception ignore) {
                        }
                        try {
                            lastMedia.release();
                        } catch (Exception ignore) {
                        }
                    }
                }
                try {
                    mediaList.release();
                } catch (Exception ignore) {
                }
            }
        }
        return obj;
    }

    /**
     * Runs on every event of the current Media and logs what its sub items hold. It builds items
     * in the same last-to-first order as findLastSubItem, so the value returned comes from index
     * 0, or is null when there are no sub items.
     */
    private tv.pandora.kmpvr.model.MediaItem checkSubItems() {
        if (mediaPlayer == null) return null;
        Media media = mediaPlayer.getMedia();
        tv.pandora.kmpvr.model.MediaItem result = null;
        if (media != null) {
            MediaList mediaList = null;
            try {
                mediaList = media.subItems();
                media.release();

                DebugLog.logDebug("dbgxx", "lololo check : " + mediaList.getCount());
                if (mediaList.getCount() > 0) {
                    for (int i = mediaList.getCount() - 1; i >= 0; i--) {
                        try {
                            Media lastMedia = mediaList.getMediaAt(i);
                            lastMedia.parse();
                            DebugLog.logDebug("dbgxx", "lololo check : " + lastMedia.getUri().toString());
                            DebugLog.logDebug("dbgxx", "lololo check : " + lastMedia.getMeta(10));
                            DebugLog.logDebug("dbgxx", "lololo check : " + lastMedia.getMeta(0));
                            DebugLog.logDebug("dbgxx", "lololo check : " + lastMedia.getMeta(15));

                            tv.pandora.kmpvr.model.MediaItem obj = new tv.pandora.kmpvr.model.MediaItem();
                            result = obj;
                            obj.setPath(lastMedia.getUri().toString());
                            obj.setTitle(lastMedia.getMeta(0));
                            obj.setThumbnail(lastMedia.getMeta(15));

                            DebugLog.logDebug("dbgxx", "lololo check c: " + mediaPlayer.getChapter());
                            DebugLog.logDebug("dbgxx", "lololo check c: " + mediaPlayer.getVideoTrack());
                            DebugLog.logDebug("dbgxx", "lololo check c: " + lastMedia.getState());
                            DebugLog.logDebug("dbgxx", "lololo check c: " + lastMedia.getTrackCount());
                            DebugLog.logDebug("dbgxx", "lololo check c: " + lastMedia.getSlaves());
                            lastMedia.release();
                        } catch (Exception ignore) {
                        }
                    }
                }
                mediaList.release();
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public tv.pandora.kmpvr.model.MediaMeta getCurrentMeta() {
        return currentMeta;
    }

    public void seekTo(float pos) {
        // The position is in milliseconds, while the player takes a fraction: 30000 of a 120000
        // duration becomes 0.25. Without a duration there is no fraction, so the player is left
        // where it is.
        currentItem.setPosition((int) pos);
        // The position is stored in milliseconds even when it cannot be applied, so a later
        // initOnce or onPause still sees the requested point.
        if (mediaPlayer != null && currentItem.getDuration() > 0)
            mediaPlayer.setPosition(pos / currentItem.getDuration());
    }

    /**
     * A non-empty title wins. Otherwise the last part of the path is used, so
     * "/sdcard/movies/a.mp4" shows "a.mp4". The host still receives the original arguments, even
     * an empty title.
     */
    protected void updateTitle(String vtitle, String path) {
        String title = "";
        if (!TextUtils.isEmpty(vtitle)) {
            title = vtitle;
        } else {
            if (!TextUtils.isEmpty(path)) {
                try {
                    title = new File(path).getName();
                } catch (Exception ignore) {
                }
            }
        }
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(title);

        try {
            if (getActivity() instanceof ExoActivity) {
                ((ExoActivity) getActivity()).showTitle(vtitle, path);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The item must not be null, because its path is read at once. Call this before the view is
     * created, so that createGestureHelper and initGesture see the item.
     */
    public void setCurrentItem(tv.pandora.kmpvr.model.MediaItem currentItem) {
        this.currentItem = currentItem;
        this.isRemote = StreamResolver.isSupportedUrl(currentItem.getPath());
    }

    /**
     * Fullscreen passes 201 and windowed passes 209, the same second mode number applyVideoLayout
     * checks, so windowed flat playback ends up aspect-fitted. The layout is re-applied even
     * without a helper.
     */
    public void setFullscreen(boolean fullscreen) {
        try {
            if (getGestureHelper() != null) {
                getGestureHelper().b();
                getGestureHelper().a();
                getGestureHelper().c();
                if (fullscreen) {
                    getGestureHelper().b(getActivity(), 201);
                    getGestureHelper().b();
                } else {
                    getGestureHelper().b(getActivity(), 209);
                    getGestureHelper().b();
                }
                getGestureHelper().c(true);
            }
            applyVideoLayout();
        } catch (Exception ignore) {

        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Null items and empty paths are ignored. The title is shown from the item first, and then the
     * resolver decides how the URL reaches VLC. When libVlc is null, every callback does nothing,
     * so nothing plays.
     */
    protected void playItem(final tv.pandora.kmpvr.model.MediaItem item) {
        if (item != null) {
            if (!TextUtils.isEmpty(item.getPath())) {
                updateTitle(item.getTitle(), item.getPath());
                String videoPath = item.getPath();
                resolver = new StreamResolver(videoPath, new StreamResolver.ResolveCallback() {
                    @Override
                    public void onUnsupported(String url, boolean ad, boolean live) {
                        if (libVlc != null) {
                            try {
                                String path = UriPathResolver.resolvePath(getActivity(), Uri.parse(url));
                                Media media;
                                if (path.startsWith("content://") || path.startsWith("file://") || path.startsWith("fd://")) {
                                    DebugLog.logDebug("dbg", "get intent path : " + path);
                                    media = new Media(libVlc, Uri.parse(path));
                                } else {
                                    media = new Media(libVlc, path);
                                }
                                playMedia(item, media, ad);
                                String oldTitle = null, oldThumbnail = null;
                                if (currentMeta != null) {
                                    oldTitle = currentMeta.getTitle();
                                    oldThumbnail = currentMeta.getThumbnail();
                                }
                                // Unsupported and failed URLs get fresh metadata from the URL,
                                // which keeps any non-empty title and thumbnail from the previous
                                // metadata, for example those set from a sub item.
                                currentMeta = new tv.pandora.kmpvr.model.MediaMeta(url);
                                if (!TextUtils.isEmpty(oldTitle))
                                    currentMeta.setTitle(oldTitle);
                                if (!TextUtils.isEmpty(oldThumbnail))
                                    currentMeta.setThumbnail(oldThumbnail);

                            } catch (Exception ignore) {
                            }
                        }
                    }

                    @Override
                    public void onResolved(tv.pandora.kmpvr.model.MediaMeta mediaMeta, boolean ad, boolean live) {
                        if (libVlc != null) {
                            try {
                                playMedia(item, new Media(libVlc, Uri.parse(mediaMeta.getUrl())), ad);
                                String oldTitle = null, oldThumbnail = null;
                                if (currentMeta != null) {
                                    oldTitle = currentMeta.getTitle();
                                    oldThumbnail = currentMeta.getThumbnail();
                                }
                                // Resolved metadata keeps its own values, and the previous title
                                // or thumbnail is used only where it is empty. Unlike the other
                                // two callbacks, this one also refreshes the title bar.
                                currentMeta = mediaMeta;
                                if (TextUtils.isEmpty(currentMeta.getTitle()) && !TextUtils.isEmpty(oldTitle))
                                    currentMeta.setTitle(oldTitle);
                                if (TextUtils.isEmpty(currentMeta.getThumbnail()) && !TextUtils.isEmpty(oldThumbnail))
                                    currentMeta.setThumbnail(oldThumbnail);

                                updateTitle("" + currentMeta.getTitle(), currentMeta.getUrl());
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    @Override
                    public void onFailed(String url, boolean ad, boolean live) {
                        if (libVlc != null) {
                            try {
                                playMedia(item, new Media(libVlc, Uri.parse(url)), ad);
                                String oldTitle = null, oldThumbnail = null;
                                if (currentMeta != null) {
                                    oldTitle = currentMeta.getTitle();
                                    oldThumbnail = currentMeta.getThumbnail();
                                }
                                currentMeta = new tv.pandora.kmpvr.model.MediaMeta(url);
                                if (!TextUtils.isEmpty(oldTitle))
                                    currentMeta.setTitle(oldTitle);
                                if (!TextUtils.isEmpty(oldThumbnail))
                                    currentMeta.setThumbnail(oldThumbnail);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });
                resolver.resolve();

            }
        }
    }

    /**
     * true passes 102 and false passes 101, the same choice createGestureHelper makes from
     * isModeVr. The layout is re-applied afterwards, since applyVideoLayout branches on that
     * number.
     */
    public void setScreenMode(boolean screenMode) {
        try {
            if (getGestureHelper() != null) {
                int mode = screenMode ? 102 : 101;
                if (gestureHelper != null) {
                    getGestureHelper().b();
                    getGestureHelper().a();
                    getGestureHelper().c();

                    getGestureHelper().a(getActivity(), mode);
                    getGestureHelper().a(screenMode);
                }
            }
            applyVideoLayout();
        } catch (Exception ignore) {
        }
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
    }

    public boolean isNotEnded() {
        return !ended;
    }

    /**
     * Visibility is checked before setting it, to avoid needless updates. A null rootView, before
     * the view exists, is caught and ignored; showProgress does the same.
     */
    public void hideProgress() {
        try {
            if (rootView.findViewById(R.id.progress).getVisibility() != View.GONE)
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        } catch (Exception ignore) {
        }

    }

    public void showProgress() {
        try {
            if (rootView.findViewById(R.id.progress).getVisibility() != View.VISIBLE)
                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ignore) {
        }
    }

    public k getGestureHelper() {
        return gestureHelper;
    }

    /**
     * synchronized, and a null libVlc means the player is already released, so a second call
     * returns at once. The steps run in a fixed order: stop, remove the callback and detach the
     * views, release LibVLC, release the player. Each has its own try, so one failure does not
     * skip the rest.
     */
    public synchronized void releasePlayer() {
        if (libVlc == null)
            return;
        try {
            mediaPlayer.stop();
        } catch (Exception ignore) {
        }
        try {
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
        } catch (Exception ignore) {
        }
        try {
            libVlc.release();
            libVlc = null;
        } catch (Exception ignore) {
        }
        try {
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception ignore) {
        }

        // Cleared so the next video is not laid out with this one's size before onNewVideoLayout
        // reports the new size.
        videoWidth = 0;
        videoHeight = 0;

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.v_background) {
            try {
                if (getActivity() instanceof ExoActivity) {
                    ((ExoActivity) getActivity()).toggleOverlay();
                }
            } catch (Exception ignore) {
            }

        }
    }

    /**
     * The helper is told about the new configuration, then the layout is recomputed.
     * updateVideoLayout swaps the decor dimensions if they still describe the old orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gestureHelper != null)
            gestureHelper.a(getActivity());
        applyVideoLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view tree is inflated once and kept. Each call still looks up the views again and
        // rebuilds the player and helper.
        if (!viewCreated) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_videoview, container, false);
            }
            activity = getActivity();
            viewCreated = true;
        }
        rootView.findViewById(R.id.exo_view).setVisibility(View.GONE);
        glView = (GLSurfaceView) rootView.findViewById(R.id.gl_view);
        subtitleLayout = (FrameLayout) rootView.findViewById(R.id.lay_subtitle);
        rootView.findViewById(R.id.v_background).setOnClickListener(this);

        // The order matters: the player must exist before the helper, because the helper's surface
        // callback reaches into mediaPlayer.
        initPlayer();
        initGesture();
        return rootView;
    }


    @Override
    public void onDestroy() {
        try {
            // The pending resolve is cancelled first, then the helper is told to finish, and the
            // player is released last before calling the superclass.
            if (resolver != null) resolver.cancel();
        } catch (Exception ignore) {
        }

        try {
            if (gestureHelper != null) gestureHelper.d();
        } catch (Exception ignore) {
        }


        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero-sized layout is ignored, so the last known size is kept rather than replaced by
        // 0.
        if (width * height == 0)
            return;
        videoWidth = width;
        videoHeight = height;
        applyVideoLayout();

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Only unfinished local items with a known duration store a seek point, in
            // milliseconds from currentItem. Remote streams never save one.
            if (!ended && currentItem != null && !TextUtils.isEmpty(currentItem.getPath()) && currentItem.getDuration() > 0 && !isRemote) {
                DbManager.getInstance(getActivity()).storeSeek(currentItem.getPath(), currentItem.getDuration(), currentItem.getPosition());
            }
        } catch (Exception ignore) {
        }
        if (mediaPlayer != null) {
            // The fraction is saved before pausing. The views are detached so VLC stops drawing to
            // a surface that may go away while the fragment is paused.
            savedPosition = mediaPlayer.getPosition();
            mediaPlayer.pause();
            mediaPlayer.getVLCVout().detachViews();
        }
        if (gestureHelper != null)
            gestureHelper.c(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaPlayer != null) {
            // With no media loaded, as right after onCreateView, nothing happens here; the surface
            // callback starts playback instead. Otherwise the output is reattached in the same
            // order as in the surface callback, then the saved fraction is restored and play
            // resumes.
            if (mediaPlayer.getMedia() != null) {
                mediaPlayer.getVLCVout().addCallback(this);
                if (videoSurface != null)
                    mediaPlayer.getVLCVout().setVideoSurface(videoSurface, null);
                if (subtitleView != null)
                    mediaPlayer.getVLCVout().setSubtitlesView(subtitleView);
                mediaPlayer.getVLCVout().attachViews(this);
                mediaPlayer.setPosition(savedPosition);
                mediaPlayer.play();
            }
        }
        if (gestureHelper != null)
            gestureHelper.b(getActivity());
    }

    /**
     * Required by IVLCVout.Callback. Surfaces are tracked through the helper callback, onPause and
     * onResume instead.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }
}
