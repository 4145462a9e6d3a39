/*
 * A full-screen video player screen: it builds a playlist from the intent's "ids" extra or its
 * data URI, loads the current item through LoadVideoTask, and swaps in a new VideoFragment for
 * each item. Button state is kept in view tags ("0" or "1" for play, VR and 360, and "0", "1" or
 * "2" for repeat), which the click handler, onVideoCompleted and the load task read back. The
 * overlay is shown by showOverlayRunnable and hidden three seconds later by hideOverlayRunnable,
 * both posted on one Handler. On create it broadcasts a finish action carrying its task uid, so
 * any other open player closes.
 */
package tv.pandora.kmpvr.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.analytics.AnalyticsLogger;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.network.sites.StreamResolver;
import tv.pandora.kmpvr.ui.list.VideoFragment;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.ThumbnailHelper;
import tv.pandora.kmpvr.util.ViewAnimations;

public class ExoActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Items to play, with currentIndex pointing into it; stays null until onCreate fills it from
     * the intent.
     */
    ArrayList<MediaItem> playlist;
    /**
     * Fragment for the item now playing; each load replaces it, and a back press sets it to null.
     */
    VideoFragment playerFragment;
    protected SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton repeatButton;
    private SeekListener seekListener;
    private ImageButton vrButton;
    private ImageButton rotate360Button;
    private SeekBar vrSeekBar;
    /**
     * Wrapped by playNext and playPrevious so that stepping past either end continues from the
     * other end.
     */
    private int currentIndex = 0;
    /**
     * Time of the last accepted tap on the debounced buttons. Play, next, previous, VR and 360
     * share it, so a tap on one also blocks the others for 700 ms.
     */
    private long lastClickTime;
    /**
     * Built during field initialisation on the thread that creates the activity, so the runnables
     * posted to it run on that thread's looper.
     */
    private Handler handler = new Handler();
    private ImageView favoriteButton;
    private View decorView;
    /**
     * Immersive flags computed in onCreate and applied again each time the window regains focus.
     */
    private int systemUiFlags;
    /**
     * 다른 플레이어 화면이 열리면 현재 화면을 종료하는 리시버
     */
    BroadcastReceiver playerFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes unless the broadcast carries this activity's own uid, so its own broadcast
            // from onCreate leaves it open. A broadcast from another instance, or one with no uid,
            // closes it.
            if (intent == null || intent.getStringExtra("uid") == null || !taskUid.equals(intent.getStringExtra("uid"))) {
                finish();
            }
        }
    };

    /**
     * Returns null when the activity was started without a data URI; onCreate uses this only when
     * there is no "ids" playlist.
     */
    protected Uri getDataUri(){
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            return intent.getData();
        }
        return null;
    }

    /**
     * Replaces whatever is in the fragment container, so the previous item's fragment is removed
     * when a new item loads.
     */
    private void showFragment(Fragment fragment) {
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Tag "1" marks 360 mode as on; toggleRotate360 and the load task read it back, and the
     * fragment's fullscreen flag follows it.
     */
    private void setRotate360Mode(boolean is360Mode) {
        if (!is360Mode) {
            rotate360Button.setTag("0");
            rotate360Button.setBackgroundResource(R.drawable.btn_view_360);
            if (playerFragment != null) {
                playerFragment.setFullscreen(false);
            }
        } else {
            rotate360Button.setTag("1");
            rotate360Button.setBackgroundResource(R.drawable.btn_view_360_p);
            if (playerFragment != null) {
                playerFragment.setFullscreen(true);
            }
        }
        // Reveals the overlay so the changed button is visible, and restarts the hide timer.
        if(handler != null) {
            handler.post(showOverlayRunnable);
        }
    }

    /**
     * Tag "1" marks VR mode as on; the fragment's screen mode follows it, and the VR seek bar is
     * visible only while VR is on.
     */
    private void setVrMode(boolean isVrMode) {
        if (!isVrMode) {
            vrButton.setTag("0");
            vrButton.setBackgroundResource(R.drawable.btn_view_vr);
            if (playerFragment != null) {
                playerFragment.setScreenMode(false);
            }
            if (vrSeekBar != null) {
                vrSeekBar.setVisibility(View.GONE);
            }
        } else {
            vrButton.setTag("1");
            vrButton.setBackgroundResource(R.drawable.btn_view_vr_pre);
            if (playerFragment != null) {
                playerFragment.setScreenMode(true);
            }
            if (vrSeekBar != null) {
                vrSeekBar.setVisibility(View.VISIBLE);
            }
        }
        if(handler != null) {
            handler.post(showOverlayRunnable);
        }
    }

    /**
     * Slides the title and progress overlays in if they are hidden, then restarts the three-second
     * hide timer, so each call extends how long they stay visible.
     */
    private Runnable showOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (findViewById(R.id.title_overlay).getVisibility() != View.VISIBLE) {
                    ViewAnimations.slideInFromTop(findViewById(R.id.title_overlay), true);
                    ViewAnimations.slideInFromRight(findViewById(R.id.progress_overlay), true);
                }
                if (handler != null) {
                    // Removing the pending hide first keeps only one hide queued; without this, an
                    // earlier timer could hide the overlay too soon.
                    handler.removeCallbacks(hideOverlayRunnable);
                    handler.postDelayed(hideOverlayRunnable, 3000);
                }
            }catch (Exception e){

            }
        }
    };

    /**
     * Formats with "mm:ss", or "HH:mm:ss" from an hour on, in UTC so the epoch offset does not
     * shift the value: 3,725,000 ms (1 h 2 min 5 s) shows as "01:02:05".
     */
    private void formatTime(TextView tv, long ms) {
        try {
            // HH counts hours within a day, so a 25-hour value (90,000,000 ms) shows as
            // "01:00:00".
            SimpleDateFormat formatter = new SimpleDateFormat(ms >= 3600000 ? "HH:mm:ss" : "mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = formatter.format(new Date(ms));
            tv.setText(time);
        }catch (Exception e){

        }

    }

    /**
     * When no title is given, falls back to the file name from the path: a null title with path
     * "/sdcard/Movies/a.mp4" shows "a.mp4". An empty title and an empty path show an empty title.
     */
    public void showTitle(String filename, String filepath) {
        if (TextUtils.isEmpty(filename)) {
            try {
                if (!TextUtils.isEmpty(filepath)) {
                    File fileInfo = new File(filepath);
                    filename = fileInfo.getName();
                }else{
                    filename = "";
                }
            } catch (Exception e) {
                filename = "";
            }
        }
        ((TextView) findViewById(R.id.tv_title_exo)).setText(filename);
    }

    /**
     * Sets the seek bar's maximum to the duration, which formatTime treats as milliseconds, so the
     * bar's progress and seekTo use the same unit; also prints the duration in the length label.
     */
    public void setDuration(int duration) {
        if (seekBar != null) {
            seekBar.setMax(duration);
        }

        try {
            TextView timeview = ((TextView) findViewById(R.id.player_overlay_length));
            formatTime(timeview, duration);
        } catch (Exception e) {

        }
    }

    /**
     * Maps the repeat tag to its icon: "0" off, "1" repeat the current item, "2" go on through the
     * list. Any other tag leaves the icon unchanged.
     */
    private void updateRepeatIcon() {
        if (repeatButton != null && repeatButton.getTag() != null) {
            if (repeatButton.getTag().equals("0")) {
                repeatButton.setBackgroundResource(R.drawable.btn_replay);
            } else if (repeatButton.getTag().equals("1")) {
                repeatButton.setBackgroundResource(R.drawable.btn_replay_once);
            } else if (repeatButton.getTag().equals("2")) {
                repeatButton.setBackgroundResource(R.drawable.btn_replay_all);
            }
        }
    }

    /**
     * Changes only the tag and the icon; it neither starts nor pauses the player.
     */
    public void setPlayingState(boolean isPlaying) {
        playButton.setTag(isPlaying ? "1" : "0");
        updatePlayIcon();
    }

    private void updatePlayIcon() {
        // Tag "1" means playing, so the button offers stop; a null or any other tag shows play.
        if (this.playButton.getTag() != null && this.playButton.getTag().equals("1")) {
            playButton.setBackgroundResource(R.drawable.btn_selector_stop);
        } else {
            playButton.setBackgroundResource(R.drawable.btn_selector_play);
        }
        if(handler != null) {
            handler.post(showOverlayRunnable);
        }
    }

    /**
     * Moves the bar and the elapsed-time label to a position in the same unit as setDuration.
     */
    public void setPosition(int position) {
        if (seekBar != null) {
            seekBar.setProgress(position);
        }

        try {
            TextView timeview = ((TextView) findViewById(R.id.player_overlay_time));
            formatTime(timeview, position);
        } catch (Exception e) {
        }
    }

    /**
     * With repeat "1" reloads the same item; with "2" advances, wrapping from the last item to the
     * first; with "0" playback just stops. In every case the overlay is shown.
     */
    public void onVideoCompleted() {
        if (repeatButton != null && repeatButton.getTag() != null && !repeatButton.getTag().equals("0") ) {
            if (repeatButton.getTag().equals("1")) {
                playCurrent();
            } else if (repeatButton.getTag().equals("2")) {
                playNext();
            }
        }
        if(handler != null) {
            handler.post(showOverlayRunnable);
        }
    }

    /**
     * Starts a new load task, which builds a new fragment rather than rewinding the old one; does
     * nothing if there is no playlist or the index is past its end.
     */
    private void playCurrent() {
        if (playlist != null && playlist.size() > currentIndex) {
            new LoadVideoTask(playlist.get(currentIndex)).execute(playlist.get(currentIndex));
        }
    }

    /**
     * With three items, index 2 becomes 3, wraps to 0, and item 0 loads.
     */
    private void playNext() {
        currentIndex++;
        if (playlist != null && currentIndex >= playlist.size()) {
            currentIndex = 0;
        }
        if (playlist != null && playlist.size() > currentIndex) {
            new LoadVideoTask(playlist.get(currentIndex)).execute(playlist.get(currentIndex));
        }
    }

    /**
     * Index 0 becomes -1 and wraps to size minus 1. With an empty playlist it stays at -1, and the
     * range check skips the load.
     */
    private void playPrevious() {
        currentIndex--;
        if (currentIndex < 0 && playlist != null) {
            currentIndex = playlist.size() - 1;
        }
        if (playlist != null && currentIndex >= 0 && playlist.size() > currentIndex) {
            new LoadVideoTask(playlist.get(currentIndex)).execute(playlist.get(currentIndex));
        }
    }

    private void toggleRotate360() {
        // Any tag other than "1" counts as off; a null tag becomes "null" here, so the toggle
        // turns 360 on.
        boolean is360 = !("1".equals(rotate360Button.getTag() + ""));
        setRotate360Mode(is360);
        // Saving the new mode lets onCreate restore it on the next launch.
        Prefs.AppSettings.set360Mode(this, is360);
        AnalyticsLogger.logClick360(activity, is360);
    }

    /**
     * Flips VR mode from its tag, saves it for the next launch and logs the click, in the same way
     * as toggleRotate360.
     */
    private void toggleVrMode() {
        boolean isVr = !("1".equals(vrButton.getTag() + ""));
        setVrMode(isVr);
        Prefs.AppSettings.setGlassMode(this, isVr);
        AnalyticsLogger.logClickGlass(activity, isVr);
    }

    /**
     * Uses the title overlay's visibility as the overlay state and posts the opposite action.
     */
    public void toggleOverlay() {
        if (findViewById(R.id.title_overlay).getVisibility() == View.VISIBLE) {
            if(handler == null){
                return;
            }
            handler.post(hideOverlayRunnable);
        } else {
            if(handler == null){
                return;
            }
            handler.post(showOverlayRunnable);
        }
    }

    /**
     * Pauses the fragment if there is one, but always sets the button to the paused state.
     */
    public void pausePlayback() {
        if (playerFragment != null) {
            playerFragment.pause();
        }
        setPlayingState(false);
    }

    /**
     * Resumes the existing fragment while its isNotEnded() returns true; otherwise reloads the
     * current item from the start through playCurrent.
     */
    public void startPlayback() {
        setPlayingState(true);
        if (playerFragment != null && playerFragment.isNotEnded()) {
            playerFragment.play();
        } else {
            playCurrent();
        }
    }

    /**
     * Slides both overlays out only if the title overlay is visible, so a late timer on an already
     * hidden overlay does nothing.
     */
    private Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (findViewById(R.id.title_overlay).getVisibility() == View.VISIBLE) {
                    ViewAnimations.slideOutToTop(findViewById(R.id.title_overlay), true);
                    ViewAnimations.slideOutToRight(findViewById(R.id.progress_overlay), true);
                }
            }catch (Exception e){

            }
        }
    };

    /**
     * Releases the player and calls the fragment's onDestroy before finishing, each in its own
     * guard so that a failure in one still lets the other and finish() run.
     */
    @Override
    public void onBackPressed() {
        try {
            if (playerFragment != null) {
                try {
                    playerFragment.releasePlayer();
                } catch (Throwable e) {
                }
                try {
                    playerFragment.onDestroy();
                } catch (Throwable e) {
                }
                playerFragment = null;
            }
        } catch (Throwable e) {

        }
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_background:
                toggleOverlay();
                break;
            case R.id.player_overlay_play_btn:

                // Drops taps within 700 ms of the last accepted one: with the last tap accepted at
                // 1000 ms, a tap at 1700 is ignored and one at 1701 is accepted.
                if (lastClickTime < System.currentTimeMillis() - 700) {
                    lastClickTime = System.currentTimeMillis();
                    if (playButton.getTag() != null && playButton.getTag().equals("1")) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
                break;
            case R.id.repeat_overlay_button:
                if (repeatButton != null && repeatButton.getTag() != null) {
                    // Cycles the mode from 0 to 1 to 2 and back to 0, saving each step so onCreate
                    // restores it.
                    if (repeatButton.getTag().equals("0")) {
                        repeatButton.setBackgroundResource(R.drawable.btn_replay_once);
                        repeatButton.setTag("1");
                        Prefs.AppSettings.setRepeatMode(this, 1);
                    } else if (repeatButton.getTag().equals("1")) {
                        repeatButton.setBackgroundResource(R.drawable.btn_replay_all);
                        repeatButton.setTag("2");
                        Prefs.AppSettings.setRepeatMode(this, 2);
                    } else if (repeatButton.getTag().equals("2")) {
                        repeatButton.setBackgroundResource(R.drawable.btn_replay);
                        repeatButton.setTag("0");
                        Prefs.AppSettings.setRepeatMode(this, 0);
                    }
                }
                if(handler != null) {
                    handler.post(showOverlayRunnable);
                }
                break;
            case R.id.player_overlay_file_forward:
                if (lastClickTime < System.currentTimeMillis() - 700) {
                    lastClickTime = System.currentTimeMillis();
                    playNext();
                }
                break;
            case R.id.player_overlay_file_backward:
                if (lastClickTime < System.currentTimeMillis() - 700) {
                    lastClickTime = System.currentTimeMillis();
                    playPrevious();
                }
                break;

            case R.id.iv_vrmode:
                if (lastClickTime < System.currentTimeMillis() - 700) {
                    lastClickTime = System.currentTimeMillis();
                    toggleVrMode();
                }
                break;
            case R.id.iv_360mode:
                if (lastClickTime < System.currentTimeMillis() - 700) {
                    lastClickTime = System.currentTimeMillis();
                    toggleRotate360();
                }
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_favorite:
                // Prefers title and thumbnail from the playing stream's metadata over the item's
                // own values. The favorite is keyed by path.
                MediaItem info = playlist.get(currentIndex);

                String title = info.getTitle();
                String thumbnail = info.getThumbnail();

                if (playerFragment != null) {
                    MediaMeta meta = playerFragment.getCurrentMeta();
                    if (meta != null && meta.getTitle() != null) {
                        title = meta.getTitle();
                    }

                    if (meta != null && meta.getThumbnail() != null) {
                        thumbnail = meta.getThumbnail();
                    }
                }

                // Any stored favorite with this path counts as already saved, so the tap removes
                // it; otherwise it stores a new one.
                ArrayList<MediaItem> items = DbManager.getInstance(activity).getFavoritesByPath(info.getPath());

                if (items != null && items.size() > 0) {
                    // A change the database does not take leaves the button and shows no toast.
                    if (!DbManager.getInstance(activity).deleteFavorite(info.getPath())) break;
                    favoriteButton.setImageResource(R.drawable.btn_view_like);
                    Toast.makeText(activity, R.string.url_remove_favorite, Toast.LENGTH_SHORT).show();
                    AnalyticsLogger.logFavoriteRemove(activity,1);
                } else {
                    if (!DbManager.getInstance(activity).storeFavorite(info.getPath(), title, thumbnail)) break;
                    favoriteButton.setImageResource(R.drawable.btn_view_like_pre);
                    Toast.makeText(activity, R.string.url_add_favorite, Toast.LENGTH_SHORT).show();
                    AnalyticsLogger.logFavoriteAdd(activity,1);
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        // Registered before the broadcast below is sent; the uid check in the receiver keeps this
        // instance open when it receives its own message.
        intentFilter.addAction("kmpvr.Player.finish.action");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerFinishReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerFinishReceiver, intentFilter);
        }

        // Tells any other open player to finish, so only one player screen stays open.
        Intent intent = new Intent("kmpvr.Player.finish.action");
        intent.putExtra("uid", this.taskUid);
        sendBroadcast(intent);


        try {
            decorView = getWindow().getDecorView();
            // Starts from the current flags and adds hide-navigation, fullscreen and
            // sticky-immersive as the API level allows; they are applied only in
            // onWindowFocusChanged.
            systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }catch (Exception e){
        }

        setContentView(R.layout.activity_exo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        favoriteButton = (ImageView) findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekListener = new SeekListener();
        seekBar.setOnSeekBarChangeListener(seekListener);

        playButton = (ImageButton) findViewById(R.id.player_overlay_play_btn);
        playButton.setOnClickListener(this);
        // Starts in the paused state; the icon changes only when setPlayingState(true) is called.
        setPlayingState(false);

        repeatButton = (ImageButton) findViewById(R.id.repeat_overlay_button);
        repeatButton.setOnClickListener(this);
        // Stores the saved repeat mode as a string tag, the form that the click handler and
        // onVideoCompleted compare against.
        repeatButton.setTag(Prefs.AppSettings.getRepeatMode(this) + "");
        updateRepeatIcon();

        vrButton = (ImageButton) findViewById(R.id.iv_vrmode);
        rotate360Button = (ImageButton) findViewById(R.id.iv_360mode);
        // Must run after both buttons are found, since these calls write the buttons' tags and
        // backgrounds.
        setVrMode(Prefs.AppSettings.isGlassMode(this));
        setRotate360Mode(Prefs.AppSettings.is360Mode(this));
        vrButton.setOnClickListener(this);
        rotate360Button.setOnClickListener(this);



        findViewById(R.id.player_overlay_file_backward).setOnClickListener(this);
        findViewById(R.id.player_overlay_file_forward).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_background).setOnClickListener(this);

        if (getIntent() != null) {
            Uri uri = getDataUri();

            // The "ids" extra takes precedence over the data URI.
            playlist = getIntent().getParcelableArrayListExtra("ids");

            if(playlist != null && playlist.size()>0){
                // A position past the end falls back to the first item, so 5 in a three-item list
                // plays item 0. A negative position throws in get, and the catch finishes the
                // activity.
                currentIndex = getIntent().getIntExtra("position", 0);
                try {
                    if (playlist.size() > currentIndex) {
                        new LoadVideoTask(playlist.get(currentIndex)).execute(playlist.get(currentIndex));
                    } else if (playlist.size() > 0) {
                        currentIndex = 0;
                        new LoadVideoTask(playlist.get(currentIndex)).execute(playlist.get(currentIndex));
                    } else {
                        finish();
                    }
                }catch (Exception e){
                    finish();
                }
            } else if (uri != null) {
                // A bare URI becomes a one-item playlist, so next, previous and repeat still have
                // a list to work on.
                playlist = new ArrayList<>();

                String url = uri.toString();
                MediaItem mediaItem = new MediaItem();
                mediaItem.setPath(url);

                playlist.add(mediaItem);

                new LoadVideoTask(mediaItem).execute(mediaItem);
            }else{
                DebugLog.logDebug("hana", "sibal");
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Guarded because unregistering a receiver that is not registered throws.
            unregisterReceiver(playerFinishReceiver);
        }catch (Exception e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applies the immersive flags again each time the window regains focus.
        if(hasFocus) {
            try {
                decorView.setSystemUiVisibility(systemUiFlags);
            }catch (Exception e){

            }
        }
    }

    /**
     * Reads the item's duration off the UI thread, then on the UI thread copies the current VR and
     * 360 modes into the item, sets the controls for a stream URL or a local file, and shows a new
     * VideoFragment for it.
     */
    private class LoadVideoTask extends AsyncTask<MediaItem, Integer, MediaItem> {

        /**
         * The same item is passed to execute; only onPreExecute reads this field, to set the
         * controls before the background work begins.
         */
        MediaItem video = null;

        public LoadVideoTask(MediaItem video) {
            this.video = video;
        }

        protected MediaItem loadVideo(MediaItem... params) {
            MediaItem item = null;
            try {
                item = params[0];
            } catch (Exception e) {
            }

            if (item != null) {
                // Runs on the background thread, so reading the duration does not block the UI.
                ThumbnailHelper.readDuration(activity, item);
            }

            return item;
        }

        @Override
        protected MediaItem doInBackground(MediaItem... params) {
            return loadVideo(params);
        }

        @Override
        protected void onPostExecute(MediaItem result) {
            onVideoLoaded(result);
        }


        protected void onVideoLoaded(MediaItem video) {
            super.onPostExecute(video);

            if (video != null) {
                DebugLog.logDebug("hana","StartVideoAsyncTask : " +  video.getPath());

                // Copies the button states into the item so the new fragment starts in the modes
                // the buttons show.
                if ("1".equals(rotate360Button.getTag() + "")) {
                    video.setMode360(true);
                } else {
                    video.setMode360(false);
                }

                if ("1".equals(vrButton.getTag() + "")) {
                    video.setModeVr(true);
                } else {
                    video.setModeVr(false);
                }

                showTitle(video.getTitle(), video.getPath());
                // URLs that the resolver supports are treated as streams: they get no repeat or
                // previous/next controls, a favorite icon that matches the database, and no
                // last-played record. Any other path is saved as the last played video.
                if (video.getPath() != null && StreamResolver.isSupportedUrl(video.getPath())) {
                    repeatButton.setVisibility(View.GONE);
                    findViewById(R.id.player_overlay_file_backward).setVisibility(View.GONE);
                    findViewById(R.id.player_overlay_file_forward).setVisibility(View.GONE);
                    if (favoriteButton != null) {
                        favoriteButton.setVisibility(View.VISIBLE);
                        ArrayList<MediaItem> items = DbManager.getInstance(activity).getFavoritesByPath(video.getPath());
                        if (items != null && items.size() > 0) {
                            favoriteButton.setImageResource(R.drawable.btn_view_like_pre);
                        } else {
                            favoriteButton.setImageResource(R.drawable.btn_view_like);
                        }
                    }

                    AnalyticsLogger.logUrlVideoLoad(activity);
                } else {
                    repeatButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.player_overlay_file_backward).setVisibility(View.VISIBLE);
                    findViewById(R.id.player_overlay_file_forward).setVisibility(View.VISIBLE);
                    Prefs.AppSettings.setLastPlayVideo(ExoActivity.this, video.getPath());
                    AnalyticsLogger.logLocalVideoLoad(activity);
                }

                // Each load makes a new fragment; showFragment's replace removes the previous one.
                playerFragment = new VideoFragment();
                playerFragment.setCurrentItem(video);

                showFragment(playerFragment);

                if(handler != null) {
                    handler.post(showOverlayRunnable);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Applies the same control visibility as onVideoLoaded before the background work
                // starts, so the buttons already fit the item while it loads.
                if (video != null && video.getPath() != null && StreamResolver.isSupportedUrl(video.getPath())) {
                    repeatButton.setVisibility(View.GONE);
                    findViewById(R.id.player_overlay_file_backward).setVisibility(View.GONE);
                    findViewById(R.id.player_overlay_file_forward).setVisibility(View.GONE);
                } else {
                    repeatButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.player_overlay_file_backward).setVisibility(View.VISIBLE);
                    findViewById(R.id.player_overlay_file_forward).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * While the user drags, it cancels any pending hide so the overlay stays up. On release it
     * seeks the player to the bar's position and restarts the three-second hide timer.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            try {
                if (fromUser && handler != null && hideOverlayRunnable != null) {
                    handler.removeCallbacks(hideOverlayRunnable);
                }
            }catch (Exception e){
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {


        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            try {
                DebugLog.logDebug("hana","SeekBarListener :: " +  seekBar.getProgress());
                if (playerFragment != null) {
                    // The bar's maximum comes from setDuration, so its progress is a position in
                    // the same unit that the player is given.
                    playerFragment.seekTo(seekBar.getProgress());
                }
                if (handler != null && hideOverlayRunnable != null) {
                    handler.postDelayed(hideOverlayRunnable, 3000);
                }
            }catch (Exception e){

            }
        }
    }

}
