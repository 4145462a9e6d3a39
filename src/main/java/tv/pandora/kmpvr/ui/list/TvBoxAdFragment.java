/*
 * Plays a video ad inside a fragment, with a dim overlay and buttons for play/pause, sound and
 * close. onCreateView inflates and wires the views. It then either hands the container to
 * AdManager (fullScreen) or builds a VlcVideoView sized to the screen, which starts once laid out.
 * The play button's tag records playing ("1") or paused ("2"). Resuming while an ad is pending
 * asks AdManager to show an ad first, and the video resumes after the ad loads, fails or is
 * dismissed. releaseResources tears everything down and removes the fragment.
 */
package tv.pandora.kmpvr.ui.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.ads.AdManager;
import tv.pandora.kmpvr.customview.VlcVideoView;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.FileUtils;

public class TvBoxAdFragment extends Fragment {

	protected View rootView;
	private FrameLayout adContainer;
	private VlcVideoView videoPlayerView;
	private ImageView playButton;
	private ImageView closeButton;
	private ImageView soundButton;
	private ImageView thumbnailView;
	private View dimLayout;
	private View controlsLayout;
	private Handler handler = new Handler();
	private final Object lock = new Object();
	private Activity activity;
	private String videoUrl;
	private String thumbnailUrl;
	private FragmentManager fragmentManager;
	/**
	 * Both runnables only toggle the dim overlay. They are posted on the handler created with the
	 * fragment, so cancelling them by reference in the scheduling methods works.
	 */
	Runnable showUiRunnable = new Runnable() {
		@Override
		public void run() {
			dimLayout.setVisibility(View.VISIBLE);
		}
	}, hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			dimLayout.setVisibility(View.GONE);
		}
	}, timeoutRunnable;
	private BroadcastReceiver receiver;
	private boolean fullScreen;
	private boolean adPending;
	com.facebook.ads.i adView;

	/**
	 * Tag "1" means sound on and "2" means off. The sound click listener reads this tag to pick
	 * the next state, so the icon and the tag must change together.
	 */
	private void updateSoundIcon(boolean enabledSound) {
		if (soundButton == null) return;
		if (enabledSound) {
			soundButton.setImageResource(R.drawable.btn_tvbox_sound_on);
			soundButton.setTag("1");
		}
		else {
			soundButton.setImageResource(R.drawable.btn_tvbox_sound_off);
			soundButton.setTag("2");
		}
	}

	/**
	 * Shows the overlay after 1 ms and hides it after 3000 ms. Cancelling both posts first
	 * restarts the full 3 s window on every call, so an earlier hide cannot cut a new one short.
	 */
	private synchronized void scheduleUiAutoHide() {
		handler.removeCallbacks(showUiRunnable);
		handler.removeCallbacks(hideUiRunnable);
		handler.postDelayed(showUiRunnable, 1);
		handler.postDelayed(hideUiRunnable, 3000);
	}

	/**
	 * Also cancels a pending show, so the overlay cannot reappear after this hide.
	 */
	private synchronized void hideUiNow() {
		handler.removeCallbacks(showUiRunnable);
		handler.removeCallbacks(hideUiRunnable);
		handler.postDelayed(hideUiRunnable, 1);
	}

	public Activity getHostActivity() {
		return activity;
	}

	/**
	 * Only the height is used for the layout; the width serves just the validity check, and the
	 * player always matches the parent's width.
	 */
	public void attachPlayer(int width, int height) {
		if (adContainer == null) return;
		videoPlayerView = new VlcVideoView(getHostActivity());
		videoPlayerView.setPlay(videoUrl);
		videoPlayerView.setCallback(new VlcVideoView.PlaybackListener() {
			boolean done = false;

			@Override
			public void onPlay() {
				releaseResources();
			}

			@Override
			public void onEnd() {
				releaseResources();
			}
		});
		FrameLayout.LayoutParams params;
		// Sizes outside 11..99998 fall back to two thirds of the screen width, computed with
		// integer division first. For example, 1080 / 3 * 2 = 720. A result of 10 or less falls
		// back again to 100 dp.
		if (width <= 10 || height <= 10 || width >= 99999 || height >= 99999) {
			int fallbackHeight = FileUtils.getScreenWidth(getHostActivity()) / 3 * 2;
			if (fallbackHeight <= 10) fallbackHeight = FileUtils.dpToPx(getHostActivity(), 100.0F);
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fallbackHeight);
		}
		else {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		}
		adContainer.addView(videoPlayerView, params);
		// Playback waits for the first layout so the view has a size. The done flag guards against
		// repeat calls on versions below Jelly Bean, where the listener cannot be removed.
		videoPlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean done = false;

			@Override
			public void onGlobalLayout() {
				if (!done) {
					done = true;
					// When embedded, playback is started with false and the button is set to its
					// paused state with the play icon. The controls then become visible and the
					// overlay timer starts.
					if (fullScreen) {
						videoPlayerView.play();
					}
					else {
						videoPlayerView.startPlayback(false);
						showPlayState();
					}
					controlsLayout.setVisibility(View.VISIBLE);
					scheduleUiAutoHide();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							videoPlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
					catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Replaces any pending timeout with one delay milliseconds from now. It does nothing while
	 * timeoutRunnable is null.
	 */
	public synchronized void scheduleTimeout(long delay) {
		try {
			if (handler == null || timeoutRunnable == null) return;
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, delay);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Each step has its own try so one failure, such as an unregistered receiver or a null adView,
	 * does not skip the later steps. Holding lock keeps two callers from running the teardown at
	 * the same time.
	 */
	public void releaseResources() {
		synchronized (lock) {
			try {
				getHostActivity().unregisterReceiver(receiver);
			}
			catch (Exception e) {
			}
			try {
				adView.a();
			}
			catch (Exception e) {
			}
			try {
				((ViewManager)adView.getParent()).removeView(adView);
			}
			catch (Exception e) {
			}
			try {
				adView = null;
			}
			catch (Exception e) {
			}
			try {
				hideUiNow();
			}
			catch (Exception e) {
			}
			try {
				AdManager.getInstance(getHostActivity()).destroy();
			}
			catch (Exception e) {
			}
			try {
				if (adContainer != null) {
					adContainer.removeAllViews();
				}
			}
			catch (Exception e) {
			}
			try {
				if (videoPlayerView != null) {
					videoPlayerView.releasePlayer();
				}
			}
			catch (Exception e) {
			}
			// commitAllowingStateLoss lets the removal go through even after the host has saved
			// its state, where commit() would throw.
			try {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(this);
				transaction.commitAllowingStateLoss();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Attaches only when the system configuration is portrait; otherwise nothing is attached.
	 */
	public void attachAdContainer() {
		if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) return;
		if (adContainer != null) {
			AdManager.getInstance(getHostActivity()).attachTo(adContainer);
		}
	}

	/**
	 * Tag "2" marks the video as paused. The thumbnail is shown only while no ad view is present,
	 * so it never covers an ad. The overlay timer restarts even if the views are null.
	 */
	public void showPlayState() {
		if (videoPlayerView != null && playButton != null) {
			playButton.setImageResource(R.drawable.btn_selector_play);
			playButton.setTag("2");
			if (thumbnailView != null && adView == null) {
				thumbnailView.setVisibility(View.VISIBLE);
			}
		}
		scheduleUiAutoHide();
	}

	/**
	 * Tag "1" marks the video as playing, and the thumbnail is hidden so it does not cover the
	 * video.
	 */
	public void showPauseState() {
		if (videoPlayerView != null && playButton != null) {
			playButton.setImageResource(R.drawable.btn_selector_stop);
			playButton.setTag("1");
			if (thumbnailView != null) {
				thumbnailView.setVisibility(View.GONE);
			}
		}
		scheduleUiAutoHide();
	}

	/**
	 * @return the system configuration's orientation, portrait if it cannot be read
	 */
	protected int getOrientation() {
		// Reads the system-wide configuration, not this fragment's own resources.
		try {
			return Resources.getSystem().getConfiguration().orientation;
		}
		catch (Exception e) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		fragmentManager = getFragmentManager();

		// The inflated view is kept across calls, so a recreated view reuses the same layout
		// instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tvbox_ads, container, false);
		}

		DebugLog.logDebug("fbads", "onCreateView Ad fragment : " + videoUrl);
		playButton = (ImageView)rootView.findViewById(R.id.btn_play);
		playButton.setTag("1");

		soundButton = (ImageView)rootView.findViewById(R.id.btn_sound);
		soundButton.setTag("2");

		closeButton = (ImageView)rootView.findViewById(R.id.btn_close);

		dimLayout = (View)rootView.findViewById(R.id.lay_dim);
		dimLayout.setVisibility(View.GONE);

		controlsLayout = (View)rootView.findViewById(R.id.lay_ui);
		controlsLayout.setVisibility(View.GONE);

		// Without a thumbnail URL, thumbnailView stays null and the null checks in the show
		// methods skip it.
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			thumbnailView = (ImageView)rootView.findViewById(R.id.iv_thumnail);
			thumbnailView.setVisibility(View.GONE);
			Glide.with(getActivity()).load(thumbnailUrl).into(thumbnailView);
		}

		adContainer = (FrameLayout)rootView.findViewById(R.id.lay_tvbox);

		// A tap on the controls hides a visible overlay at once, or shows it and restarts the 3 s
		// hide.
		controlsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (videoPlayerView == null) return;
				if (playButton == null) return;
				if (dimLayout.getVisibility() == View.VISIBLE) {
					hideUiNow();
				}
				else {
					scheduleUiAutoHide();
				}
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (playButton == null) return;
				// tag "1" means the video is playing, "2" means it is paused
				if ("1".equals(playButton.getTag())) {
					if (videoPlayerView != null) {
						videoPlayerView.pause();
						showPlayState();
					}
				}
				else {
					// Resumes directly in fullScreen or when no ad is pending. Otherwise it asks
					// AdManager for an ad sized to the player's measured size before resuming.
					if (fullScreen || !adPending) {
						if (videoPlayerView != null) {
							videoPlayerView.resume();
							showPauseState();
						}
					}
					else {
						if (!AdManager.showAd(getHostActivity(), videoPlayerView.getMeasuredWidth(), videoPlayerView.getMeasuredHeight(), new AdManager.AdLoadListener() {
							// Clears the manager's callback first, so later ad events no longer
							// reach this listener.
							private void resumeVideo() {
								AdManager.getInstance(getHostActivity()).setCallback(null);
								if (videoPlayerView != null) {
									videoPlayerView.resume();
									showPauseState();
								}
							}

							@Override
							public void onAdLoaded(com.facebook.ads.a_2 ad, com.facebook.ads.i loadedAdView) {
								// Only a loaded ad clears adPending. After a failure, the next
								// resume asks for an ad again.
								adPending = false;
								if (adContainer == null || loadedAdView == null) {
									resumeVideo();
									return;
								}
								if (controlsLayout != null) controlsLayout.setVisibility(View.GONE);
								if (thumbnailView != null) thumbnailView.setVisibility(View.GONE);

								adView = loadedAdView;
								adContainer.setVisibility(View.VISIBLE);
								adContainer.addView(loadedAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								loadedAdView.c();
							}

							@Override
							public void onAdFailed(com.facebook.ads.a_2 ad, com.facebook.ads.c error) {
								resumeVideo();
							}

							@Override
							public void onAdDismissed(com.facebook.ads.a_2 ad, int code, int extra) {
								// Restores the controls, detaches the ad view and clears adView so
								// showPlayState may show the thumbnail again.
								if (controlsLayout != null) controlsLayout.setVisibility(View.VISIBLE);
								try {
									((ViewManager)adView.getParent()).removeView(adView);
								}
								catch (Exception e) {
								}
								adView = null;
								resumeVideo();
							}
						})) {
							// A false result from showAd means no ad will be shown, so the video
							// resumes at once.
							if (videoPlayerView != null) {
								videoPlayerView.resume();
								showPauseState();
							}
						}
					}
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				releaseResources();
			}
		});

		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (videoPlayerView == null) return;
				if (soundButton == null) return;
				boolean enabledSound;
				// Tag "1" means sound is on, so a tap mutes; any other tag unmutes.
				// updateSoundIcon then flips the tag to match.
				if ("1".equals(soundButton.getTag())) {
					enabledSound = false;
					videoPlayerView.setVolume(false);
				}
				else {
					enabledSound = true;
					videoPlayerView.setVolume(true);
				}
				updateSoundIcon(enabledSound);
			}
		});

		// In fullScreen no player is created here, so the handlers above that need videoPlayerView
		// return early until one exists.
		if (fullScreen) {
			attachAdContainer();
		}
		else {
			attachPlayer(FileUtils.getScreenWidth(getActivity()), FileUtils.getScreenWidth(getActivity()) / 16 * 9);
		}

		return rootView;
	}

	/**
	 * Repeats part of releaseResources. It does not destroy AdManager or remove the fragment,
	 * which is already being destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getHostActivity().unregisterReceiver(receiver);
		}
		catch (Exception e) {
		}
		try {
			hideUiNow();
		}
		catch (Exception e) {
		}
		try {
			if (videoPlayerView != null) {
				videoPlayerView.releasePlayer();
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// In fullScreen, leaving the screen tears down everything, including the fragment. The
		// embedded player is only paused.
		if (videoPlayerView != null) {
			if (fullScreen) {
				releaseResources();
			}
			else {
				videoPlayerView.pause();
				showPlayState();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoPlayerView != null) {
			// Only a fullScreen player that has not been released resumes by itself. The embedded
			// one stays paused until the user taps play.
			if (!videoPlayerView.isReleased() && fullScreen) {
				videoPlayerView.resume();
				showPauseState();
			}
		}
	}
}
