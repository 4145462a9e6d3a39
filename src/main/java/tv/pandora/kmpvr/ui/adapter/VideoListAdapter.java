/*
 * Drives a RecyclerView from a list of MediaItem rows, where each item's type code picks one of
 * five row kinds: 777, 778, 775 and 779 get the native ad, small ad, house ad and end logo
 * layouts, and every other code gets a video row. getItemViewType passes those codes on as view
 * types, onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches on the
 * holder's class to one bind method per kind. Video rows show title, thumbnail, saved playback
 * progress, duration, size and date, and a tap starts ExoActivity with the playable rows. Ad rows
 * keep their request state on the MediaItem itself, as AdData or a DownloadController. That lets
 * late callbacks find their row again with indexOf and ask for a rebind through notifyItemChanged
 * or notifyDataSetChanged.
 */
package tv.pandora.kmpvr.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.AdChoicesView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.model.AdData;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.download.DownloadController;
import tv.pandora.kmpvr.ui.ExoActivity;
import tv.pandora.kmpvr.ui.HttpListActivity;
import tv.pandora.kmpvr.ui.MainActivity;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.FileUtils;
import tv.pandora.kmpvr.util.RotateTransformation;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String listType = "prgid";
    private ColorDrawable[] placeholderColors = new ColorDrawable[]{
            new ColorDrawable(Color.parseColor("#9ACCCD")),
            new ColorDrawable(Color.parseColor("#8FD8A0")),
            new ColorDrawable(Color.parseColor("#CBD890")),
            new ColorDrawable(Color.parseColor("#DACC8F")),
            new ColorDrawable(Color.parseColor("#D9A790")),
            new ColorDrawable(Color.parseColor("#D18FD9")),
            new ColorDrawable(Color.parseColor("#FF6772")),
            new ColorDrawable(Color.parseColor("#DDFB5C"))
    };
    /**
     * The caller's list is stored as the same reference, not copied. Edits the caller makes, and
     * the ad or download state set on its entries here, show on the next bind or notify.
     */
    List<MediaItem> items;
    RecyclerView.LayoutManager layoutManager;
    Activity activity;
    ItemSelectListener itemSelectListener;
    Handler handler = new Handler();
    private RecyclerView recyclerView;

    /**
     * Only stores its arguments, and nothing is loaded until the RecyclerView asks for views.
     * recyclerView is kept for its Context, which bindFacebookAd hands to DownloadController and
     * AdmobHolder writes to a debug log.
     */
    public VideoListAdapter(final Activity activity, String listType, List<MediaItem> items, RecyclerView.LayoutManager layoutManager,
                            RecyclerView recyclerView) {
        this.listType = listType;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.items = items;
        this.layoutManager = layoutManager;
    }

    /**
     * Example: a value of 0 shows as 1970.01.01, because the pattern is applied in UTC whatever
     * the device's zone.
     */
    private void setDateText(TextView textView, long timeMillis) {
        String date = "";
        try {
            // The value is treated as epoch milliseconds and formatted
            // as a UTC date. On failure the text is empty.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.format(new Date(timeMillis));
        } catch (Exception e) {}
        textView.setText(date);
    }

    /**
     * "0 MB" stays as the text whenever the size lookup throws. For instance, a null path makes
     * new File throw NullPointerException before FileUtils.formatSize runs.
     */
    private void setSizeText(TextView textView, String path) {
        String size = "0 MB";
        try {
            size = FileUtils.formatSize(new File(path));
        } catch (Exception e) {
        }
        textView.setText(size);
    }

    /**
     * The bounds check guards against a position past the end of the list. The ad state lives on
     * the item rather than the holder, so a recycled holder picks up whatever state its new item
     * carries.
     */
    private void bindAdmobItem(final AdmobHolder holder, final int position) {

        if (items == null || items.size() <= position) {
            return;
        }
        final MediaItem item = items.get(position);

        // The ad view is hidden first so a recycled holder does not show the ad of the row it last
        // held until this item's ad is bound.
        holder.adView.setVisibility(View.GONE);

        // There are three states here: loaded and shown; never requested (null), which starts a
        // request; or requested and still waiting or failed, which binds nothing.
        if (AdData.isAdReady(item.getNativeAd())) {//로딩이 완료된 된 경우
            // The holder passes itself as the holder argument, so bindAd fills this row's own
            // NativeAppInstallAdView.
            holder.bindAd(holder, item.getNativeAd().getAppInstallAd());
        } else if (item.getNativeAd() == null) {
            //로딩이 된적이 없는 경우
            DebugLog.logDebug("mun", "load go");
            AdLoader adLoader = AdData.buildLoader(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                    DebugLog.logDebug("mun", "onAppInstallAdLoaded");
                    // The callback can arrive after the row has scrolled away or been recycled to
                    // another row, so the position of the requesting item is looked up again
                    // rather than taken from the bound position; -1 means it left the list.
                    if (items.indexOf(item) != -1) {
                        int position = items.indexOf(item);
                        DebugLog.logDebug("mun", "replce position " + position);
                        // The loaded ad is stored only while the item is still of type 777.
                        // Otherwise the callback drops it and no row is notified.
                        if (items.get(position).getType() == 777) {
                            // The ad goes into the AdData attached after the loader was built, so
                            // the next bind of this item can find it there.
                            items.get(position).getNativeAd().setAppInstallAd(nativeAppInstallAd);
                            try {
                                int index = 0;
                                // Every row of view type 777 is passed to notifyItemChanged(index), not just the
                                // one that asked, so all AdMob rows are rebound once an ad is
                                // stored. Any exception from the loop is swallowed so a late
                                // callback cannot crash the list.
                                for (MediaItem mediaItem : items) {
                                    if (mediaItem.getType() == 777) {
                                        notifyItemChanged(index);
                                    }
                                    index += 1;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        DebugLog.logDebug("mun", "onAppInstallAdLoaded none position");
                    }
                }
            }, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    DebugLog.logDebug("mun", "onAdFailedToLoad " + errorCode);
                    if (items.indexOf(item) != -1) {
                        int position = items.indexOf(item);
                        DebugLog.logDebug("mun", "replce err position " + position);
                        MediaItem data = items.get(position);
                        // On failure the ad data is kept without an ad, so the next bind of this
                        // row binds nothing and builds no new loader.
                        if (data.getType() == 777) {
                            try {
                                // Each of these steps has its own try. A throw in one, such as
                                // destroy with no ad stored, then does not skip clearing the
                                // reference or the rebinds.
                                data.getNativeAd().getAppInstallAd().destroy();
                            } catch (Exception e) {
                            }
                            try {
                                data.getNativeAd().setAppInstallAd(null);
                            } catch (Exception e) {
                            }
                            try {
                                int index = 0;
                                for (MediaItem mediaItem : items) {
                                    if (mediaItem.getType() == 777) {
                                        notifyItemChanged(index);
                                    }
                                    index += 1;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        DebugLog.logDebug("mun", "onAdFailedToLoad none position");
                    }
                }
            });
            // Attaching AdData marks the item as requested. Later binds of this row then fail the
            // null check and start no second request while the first is pending.
            item.setNativeAd(new AdData(adLoader));
        }
    }

    /**
     * Binds nothing; the end logo row shows only what its layout inflates.
     */
    private void bindEndLogoItem(final EndLogoHolder holder, final int position) {

    }

    /**
     * Rows of type 778 bind through a DownloadController kept on the item. It is created on the
     * first bind and reused on every later rebind of the same item, so a scroll does not start it
     * over.
     */
    private void bindFacebookAd(final FacebookAdHolder holder, final int position) {
        if (items == null || items.size() <= position) {
            return;
        }
        final MediaItem item = items.get(position);
        DownloadController controller;
        if (item.getController() == null) {
            controller = new DownloadController(recyclerView.getContext());
            item.setController(controller);
            controller.setListener(new DownloadController.DownloadListener() {
                @Override
                public void onDownloadChanged() {
                    // notifyDataSetChanged rebinds every visible row, not just this one, because
                    // the row's position may have moved since the bind.
                    notifyDataSetChanged();
                }

                @Override
                public void onDownloadFailed() {
                    // Retyping the item to 777 makes getItemViewType return 777 for it. After
                    // notifyDataSetChanged the row is recreated as an AdmobHolder, and
                    // bindAdmobItem requests an ad if the item has no AdData yet.
                    item.setType(777);
                    try {
                        item.getController().cancel();
                    } catch (Exception e) {
                    }
                    // Clearing the controller means a later bind of this item as type 778 would
                    // create a new one instead of reusing the cancelled one.
                    item.setController(null);
                    notifyDataSetChanged();
                }
            });
        } else {
            controller = item.getController();
        }
        DownloadController.bind(recyclerView.getContext(), controller, holder, position);
    }

    /**
     * Both click listeners are set again on every bind, which replaces the ones a recycled holder
     * carried from its previous row.
     */
    private void bindHouseAd(final HouseAdHolder holder, final int position) {
        holder.titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title button hides this row at once and saves the setting off. From then on
                // every house ad bind takes the hidden branch below, and the broadcast action goes
                // to any receiver registered for it.
                if (holder.adContainer != null)
                    holder.adContainer.setVisibility(View.GONE);
                if (activity != null) {
                    Prefs.AppSettings.setAdHouseEnabled(activity, false);
                }

                activity.sendBroadcast(new Intent("BROADCAST_INTENT_FOLDERLIST_REPLACE"));
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = "";
                // Nothing happens on a tap when sharedState is null or has no ad URL. Any
                // exception in the branches below is caught, so a bad link never escapes the
                // click.
                if (MainActivity.sharedState != null && !TextUtils.isEmpty(MainActivity.sharedState.getAdUrl())) {
                    try {
                        link = MainActivity.sharedState.getAdUrl();
                        if (link != null && link.startsWith("intent://")) {
                            try {
                                Intent intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                                if (activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                                    activity.startActivity(intent);
                                } else {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                    marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                                    activity.startActivity(marketIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (link != null && link.startsWith("market://")) {
                            try {
                                Intent intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    activity.startActivity(intent);
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other link is opened with ACTION_VIEW. If no app can handle it,
                            // the outer catch swallows the failure.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The row shows only when house ads are enabled and sharedState exists. An empty title
        // sets blank text so a recycled row does not keep an older title.
        if (Prefs.AppSettings.isAdHouseEnabled(activity) && MainActivity.sharedState != null) {
            if (holder.adContainer != null)
                holder.adContainer.setVisibility(View.VISIBLE);
            String title = "";
            if (!TextUtils.isEmpty(MainActivity.sharedState.getAdTitle())) {
                title = MainActivity.sharedState.getAdTitle();
                holder.titleView.setText(title);
            } else {
                holder.titleView.setText("");
            }
        } else {
            if (holder.adContainer != null)
                holder.adContainer.setVisibility(View.GONE);
        }
    }

    private void bindVideoItem(final VideoHolder holder, final int position) {
        if (items == null || items.size() <= position) {
            return;
        }
        // The first row gets the full top padding and the last row the full bottom, and the sides
        // between rows get half each. With a padding of 16, adjacent rows are 8 + 8 = 16 apart and
        // the list ends are also 16. A single-item list takes the first branch, so its bottom gets
        // only 8.
        int defaultPadding = (int) activity.getResources().getDimension(R.dimen.media_list_item_padding);
        if (position == 0) {
            holder.rootLayout.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding / 2);
        } else if (items.size() - 1 == position) {
            holder.rootLayout.setPadding(defaultPadding, defaultPadding / 2, defaultPadding, defaultPadding);
        } else {
            holder.rootLayout.setPadding(defaultPadding, defaultPadding / 2, defaultPadding, defaultPadding / 2);
        }

        final MediaItem item = items.get(position);
        if (item == null) {
            return;
        }
        holder.titleView.setText(item.getTitle());

        // The title of the path saved as the last played video is drawn bold in the focus color.
        // Every other row is reset to normal so a recycled holder loses the highlight.
        if (isCurrentVideo(item.getPath())) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.color_select_focus_txt_title));
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.color_select_txt_title));
        }

        holder.thumbView.setImageResource(R.drawable.img_main_defaultthum);
        // Path-hashed jpg files in the app's external files directory are checked only when the
        // duration is unknown or the URL is empty. When such a file exists, its path is stored as
        // the thumbnail path. The image is still loaded from getPath() in every branch.
        if (item != null && !TextUtils.isEmpty(item.getPath()) && (item.getDuration() <= 0 || TextUtils.isEmpty(item.getPath()))) {
            // The cache file name is the hash code of the path plus ".jpg". For example, a path
            // whose hashCode is -12345 maps to "-12345.jpg" in the app's external files directory.
            File file = new File(activity.getExternalFilesDir(null), String.valueOf(item.getPath().hashCode()) + ".jpg");

            if (item != null && file.exists() && item.getDuration() > 0) {
                item.setThumbnail(file.getAbsolutePath());
                Glide.with(activity)
                        .load(item.getPath())
                        .placeholder(null)
                        .transform(new RotateTransformation(activity, item.getRotation()))
                        .into(holder.thumbView);
            } else if (item != null && file.exists()) {
                item.setThumbnail(file.getAbsolutePath());
                Glide.with(activity)
                        .load(item.getPath())
                        .placeholder(null)
                        .transform(new RotateTransformation(activity, item.getRotation()))
                        .into(holder.thumbView);
            } else {
                Glide.with(activity)
                        .load(item.getPath())
                        .placeholder(null)
                        .transform(new RotateTransformation(activity, item.getRotation()))
                        .into(holder.thumbView);
            }
        } else {
            Glide.with(activity)
                    .load(item.getPath())
                    .placeholder(null)
                    .transform(new RotateTransformation(activity, item.getRotation()))
                    .into(holder.thumbView);
        }

        // The listener captures this bind's position and item. A rebind at a new position replaces
        // the listener, so a stale position is not used.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos starts as the adapter position and is replaced by the item's index among
                // playable rows. For example, with items [video A, type 777 ad, video B], tapping
                // B at position 2 gives playItems [A, B] and pos 1. Hidden items and all four
                // special types are left out, and the match is by object identity.
                int pos = position;
                ArrayList<MediaItem> playItems = new ArrayList<>();
                int index = 0;
                for (MediaItem mediaItem : items) {
                    if (!mediaItem.isHidden() && mediaItem.getType() != 777 && mediaItem.getType() != 778 && mediaItem.getType() != 775 && mediaItem.getType() != 779) {
                        playItems.add(mediaItem);
                        if (mediaItem == item) {
                            pos = index;
                        }
                        index += 1;
                    }
                }
                // An empty play list starts nothing and skips the listener. The listener gets the
                // adapter position, not the index in the play list.
                if (playItems.size() > 0) {
                    Intent intent = new Intent(activity, ExoActivity.class);
                    intent.putParcelableArrayListExtra("ids", playItems);
                    intent.putExtra("position", pos);
                    // The result comes back to the activity's onActivityResult under
                    // HttpListActivity.REQUEST_PLAY.
                    activity.startActivityForResult(intent, HttpListActivity.REQUEST_PLAY);
                    if (itemSelectListener != null)
                        itemSelectListener.onItemSelected(position);
                }
            }
        });

        // The SD card icon is set or cleared on each bind so a recycled holder does not keep the
        // previous row's state.
        if (FileUtils.isSdCardFile(item.getPath())) {
            holder.sdIcon.setVisibility(View.VISIBLE);
        } else {
            holder.sdIcon.setVisibility(View.GONE);
        }

        //Progress
        updateProgress(holder, item);
        //Duration
        setDurationText(holder.durationView, item.getDuration());
        //Capacity
        setSizeText(holder.capacityView, item.getPath());
        //Date
        setDateText(holder.dateView, item.getDate());
    }

    /**
     * The stored position is replaced by the first seek entry DbManager returns for the path, or
     * by 0 when there is none. The item keeps its own value only if that lookup throws. The result
     * is written back to the item, and the percent uses integer division.
     */
    private void updateProgress(VideoHolder holder, MediaItem videoInfo) {
        try {

            ProgressBar progressBar = holder.progressBar;
            View progressContainer = holder.progressContainer;
            long position = videoInfo.getPosition();
            if (videoInfo != null && !TextUtils.isEmpty(videoInfo.getPath())) {
                try {
                    ArrayList<MediaItem> seeks = DbManager.getInstance(activity).getSeeks(videoInfo.getPath());
                    if (seeks != null && seeks.size() > 0)
                        position = seeks.get(0).getPosition();
                    else position = 0;
                } catch (Exception e) {
                }
            }
            videoInfo.setPosition(position);
            long duration = videoInfo.getDuration();

            int progress = 0;

            // Both values must be positive, which also rules out division by zero. Example: 90000
            // of 3600000 ms gives 2, but 30000 of 3600000 gives 0 after truncation, so the
            // progress bar stays hidden.
            if (0 < duration && 0 < position) {
                try {
                    progress = (int) ((position * 100) / duration);
                } catch (Exception e) {
                }
            }
            if (progress > 0) {
                progressContainer.setVisibility(View.VISIBLE);
            } else {
                progressContainer.setVisibility(View.GONE);
            }
            progressBar.setProgress(progress);
        } catch (Exception e) {
        }
    }

    /**
     * An empty or missing saved path never matches, and any exception from the preference read
     * counts as not current.
     */
    private boolean isCurrentVideo(String path) {
        try {
            String lastPlayVideo = Prefs.AppSettings.getLastPlayVideo(activity);
            if (!TextUtils.isEmpty(lastPlayVideo) && lastPlayVideo.equals(path))
                return true;

        } catch (Exception e) {

        }
        return false;
    }

    private void setDurationText(TextView textView, long duration) {
        try {
            // Formatted in UTC with "mm:ss", or "HH:mm:ss" from an hour on. For example, 3723000
            // ms shows as 01:02:03.
            SimpleDateFormat sdf = new SimpleDateFormat(duration >= 3600000 ? "HH:mm:ss" : "mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            textView.setText(sdf.format(new Date(duration)));
        } catch (Exception e) {
        }
    }

    /**
     * A null list reports zero rows, so getItemViewType and the bind methods are never called with
     * it.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The four special codes pass through unchanged as view types, and every other type maps to 1.
     * All video rows therefore share one pool of recycled holders.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getType() == 777)
            return 777;
        else if (items.get(position).getType() == 778)
            return 778;
        else if (items.get(position).getType() == 775)
            return 775;
        else if (items.get(position).getType() == 779) {
            return 779;
        } else
            return 1;
    }

    /**
     * The view types here must match getItemViewType's codes. Anything not listed, including 1,
     * inflates the video row layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 777) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_admob_native, parent, false);
            return new AdmobHolder(view, viewType);
        } else if (viewType == 778) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_facebook_ad_small, parent, false);
            return new FacebookAdHolder(view, viewType);
        } else if (viewType == 775) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_house_ad, parent, false);
            return new HouseAdHolder(view, viewType);
        } else if (viewType == 779) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_end_logo, parent, false);
            return new EndLogoHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_video_list, parent, false);
            return new VideoHolder(view, viewType);
        }
    }

    /**
     * Dispatch goes by holder class rather than view type, relying on onCreateViewHolder having
     * built the class that matches each code. Anything not matched is cast to VideoHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdmobHolder) {
            bindAdmobItem((AdmobHolder) holder, position);
        } else if (holder instanceof FacebookAdHolder) {
            bindFacebookAd((FacebookAdHolder) holder, position);
        } else if (holder instanceof HouseAdHolder) {
            bindHouseAd((HouseAdHolder) holder, position);
        } else if (holder instanceof EndLogoHolder) {
            bindEndLogoItem((EndLogoHolder) holder, position);
        } else {
            bindVideoItem((VideoHolder) holder, position);
        }
    }

    /**
     * A null listener is allowed; the click handler in bindVideoItem checks for it before calling.
     */
    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }


    /**
     * Called with the tapped adapter position, only after the play activity has been started.
     */
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Views are looked up once per holder and reused across rebinds. Row taps are handled by the
     * listener bindVideoItem sets on rootLayout, not by this holder's empty onClick.
     */
    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View itemView;
        View rootLayout;
        TextView titleView;
        ImageView thumbView;
        View progressContainer;
        ProgressBar progressBar;
        View deleteBackground;
        View sdIcon;
        TextView durationView;
        TextView capacityView;
        TextView formatView;
        TextView dateView;

        public VideoHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            rootLayout = itemView.findViewById(R.id.layout_root);
            titleView = (TextView) itemView.findViewById(R.id.txt_video_title);
            thumbView = (ImageView) itemView.findViewById(R.id.img_video_thumbnail);
            progressContainer = itemView.findViewById(R.id.horizontal_progress_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.horizontal_progress);
            deleteBackground = itemView.findViewById(R.id.delete_thumb_bg);
            sdIcon = itemView.findViewById(R.id.img_sd);
            durationView = (TextView) itemView.findViewById(R.id.txt_video_duration);
            capacityView = (TextView) itemView.findViewById(R.id.txt_video_capacity);
            formatView = (TextView) itemView.findViewById(R.id.txt_video_format);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /******************************************************************* Admob Holder******************************************************/
    class AdmobHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * adView is the ad container that bindAdmobItem hides on each bind and bindAd fills and
         * shows.
         */
        FrameLayout rootLayout;
        NativeAppInstallAdView adView;

        public AdmobHolder(View itemView, int viewType) {
            super(itemView);
            rootLayout = (FrameLayout) itemView.findViewById(R.id.layout_root);
            adView = (NativeAppInstallAdView) itemView.findViewById(R.id.lay_adview);
            DebugLog.logDebug("munx", "AdmobHolder create " + recyclerView.getContext().getClass().getName());
        }

        @Override
        public void onClick(View v) {
        }

        /**
         * Headline, body, icon and call-to-action are each set and then registered with the ad
         * view. setNativeAd comes only after all of them, so the ad is attached with every asset
         * view already known. The icon sits in its own try so a missing icon does not stop the
         * rest of the binding.
         */
        private void bindAd(AdmobHolder holder, NativeAppInstallAd nativeAppInstallAd) {
            NativeAppInstallAdView adView = holder.adView;

            TextView titleTextView = (TextView) adView.findViewById(R.id.tv_title);
            titleTextView.setText(nativeAppInstallAd.getHeadline());
            adView.setHeadlineView(titleTextView);

            TextView descTextView = (TextView) adView.findViewById(R.id.tv_message);
            descTextView.setText(nativeAppInstallAd.getBody());
            adView.setBodyView(descTextView);

            ImageView iconImageView = (ImageView) adView.findViewById(R.id.iv_icon);
            try {
                iconImageView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            } catch (Exception e) {
            }
            adView.setIconView(iconImageView);

            AdChoicesView adChoicesView = (AdChoicesView) adView.findViewById(R.id.ad_choices_container);
            adView.setAdChoicesView(adChoicesView);

            Button button = (Button) adView.findViewById(R.id.native_ad_call_to_action);
            button.setText(nativeAppInstallAd.getCallToAction());
            adView.setCallToActionView(button);

            adView.setNativeAd(nativeAppInstallAd);
            // The view becomes visible only here, after the ad is attached. It was hidden at the
            // start of bindAdmobItem.
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * bindHouseAd checks adContainer for null before each visibility change, so a layout without
     * that view only loses the show or hide step.
     */
    class HouseAdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FrameLayout rootLayout;
        View adContainer;
        TextView titleView;
        View titleButton;

        public HouseAdHolder(View itemView, int viewType) {
            super(itemView);
            rootLayout = (FrameLayout) itemView.findViewById(R.id.layout_root);
            adContainer = itemView.findViewById(R.id.lay_ad);
            titleView = (TextView) itemView.findViewById(R.id.tv_ad_title);
            titleButton = itemView.findViewById(R.id.btn_ad_title);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Holds only the root view; bindEndLogoItem binds nothing to it.
     */
    class EndLogoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View rootView;

        public EndLogoHolder(View itemView, int viewType) {
            super(itemView);
            rootView = itemView.findViewById(R.id.layout_root);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Its view fields are public because the holder is passed to DownloadController.bind, which
     * lives in another package.
     */
    public class FacebookAdHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public View rootLayout;
        public Button callToActionButton;
        public TextView titleView;
        public TextView storeView;
        public ImageView iconView;
        public TextView messageView;
        public MediaView coverView;
        public LinearLayout choicesContainer;
        private Object lock = new Object();

        public FacebookAdHolder(View itemView, int viewType) {
            super(itemView);
            rootView = itemView;
            rootLayout = itemView.findViewById(R.id.lay_root);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            storeView = (TextView) itemView.findViewById(R.id.tv_store);
            iconView = (ImageView) itemView.findViewById(R.id.native_ad_icon);
            callToActionButton = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
            coverView = (MediaView) itemView.findViewById(R.id.iv_cover);
            choicesContainer = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
        }
    }

}
