/*
 * Shows a list of MediaItem rows mixed with ad rows and an end logo in a RecyclerView.
 * getItemViewType turns each item's type code into a view type, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder sends each holder class to its own bind method.
 * Video rows open ExoActivity on tap, switch to checkboxes in check mode, and offer a popup menu
 * whose choices reach OnItemActionListener as numeric action codes. Ad rows keep their load state
 * on the MediaItem itself (AdData or DownloadController), so a recycled or rebound row picks up
 * that state instead of starting over. The checkMode flag and the items list are shared by every
 * row, and setCheckMode and setAllChecked redraw all of them.
 */
package tv.pandora.kmpvr.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.AdChoicesView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.download.DownloadController;
import tv.pandora.kmpvr.model.AdData;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.ExoActivity;
import tv.pandora.kmpvr.ui.HttpListActivity;
import tv.pandora.kmpvr.ui.MainActivity;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.RotateTransformation;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored by reference at construction, and getItems hands back that same
     * list, so the caller must call a notify method after changing it.
     */
    List<MediaItem> items;
    Activity activity;
    /**
     * Read only for its Context, in bindFacebookHolder and in the AdmobHolder constructor, so it
     * must be non-null before any ad row is created.
     */
    private RecyclerView recyclerView;

    RecyclerView.LayoutManager layoutManager;

    Handler handler = new Handler();

    OnItemActionListener listener;
    /**
     * Compared case-sensitively against "server", "history" and "Favorite" when the option popup
     * is built; the constructor always replaces the "prgid" default.
     */
    private String listType = "prgid";

    public MediaListAdapter(Activity activity, String listType, final List<MediaItem> items, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView) {

        this.listType = listType;
        this.activity = activity;
        this.recyclerView = recyclerView;

        this.items = items;
        this.layoutManager = layoutManager;

    }


    /**
     * Views of one row_item_http_list row. Click, long-click and checkbox listeners are attached
     * anew on every bind in bindVideoHolder, not here.
     */
    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View rootView;
        View layoutRoot;
        TextView titleText;
        ImageView thumbnail;
        TextView urlText;
        View optionButton;
        CheckBox removeCheckBox;
        View deleteThumbBg;

        public VideoHolder(View v, int viewType) {
            super(v);

            rootView = v;
            layoutRoot = v.findViewById(R.id.layout_root);
            titleText = (TextView) v.findViewById(R.id.txt_video_title);
            thumbnail = (ImageView) v.findViewById(R.id.img_video_thumbnail);
            deleteThumbBg = v.findViewById(R.id.delete_thumb_bg);

            urlText = (TextView) v.findViewById(R.id.txt_video_url);
            optionButton = v.findViewById(R.id.lay_option);
            removeCheckBox = (CheckBox) v.findViewById(R.id.cb_remove);


        }


        @Override
        public void onClick(View v) {

        }

    }

    /**
     * True only when the path equals the last played path saved in Prefs. A null or empty saved
     * path gives false, and so does any exception thrown while reading it, so the row is just
     * drawn without the highlight.
     */
    private boolean isCurrentPath(String path) {


        try {
            String lastSavedPath = Prefs.AppSettings.getLastPlayVideo(activity);
            if (!TextUtils.isEmpty(lastSavedPath)) {
                if (lastSavedPath.equals(path)) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }

        return false;
    }


    /**
     * Views of one row_facebook_ad_small row. This adapter only finds the views; they are filled
     * by DownloadController.bind, which receives the whole holder.
     */
    public class FacebookAdHolder extends RecyclerView.ViewHolder {

        public View root;
        public View layoutRoot;
        public TextView messageText;
        public TextView titleText;
        public TextView storeText;
        public ImageView iconImage;
        public Button ctaButton;
        public MediaView mediaView;
        public LinearLayout choicesContainer;
        private Object lock = new Object();


        public FacebookAdHolder(View v, int viewType) {
            super(v);

            this.root = v;
            layoutRoot = v.findViewById(R.id.lay_root);
            messageText = (TextView) v.findViewById(R.id.tv_message);
            titleText = (TextView) v.findViewById(R.id.tv_title);
            storeText = (TextView) v.findViewById(R.id.tv_store);
            iconImage = (ImageView) v.findViewById(R.id.native_ad_icon);
            ctaButton = (Button) v.findViewById(R.id.native_ad_call_to_action);
            mediaView = (MediaView) v.findViewById(R.id.iv_cover);

            choicesContainer = (LinearLayout) v.findViewById(R.id.ad_choices_container);
        }


    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView asks for no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The four special codes 777, 778, 775 and 779 pass through unchanged as view types, and
        // every other code becomes 1. For example, an item of type 0 or 3 gets view type 1, and
        // onCreateViewHolder's final branch builds a VideoHolder for it. These codes must stay in
        // step with onCreateViewHolder.
        if (items.get(position).getType() == 777) {
            return 777;
        } else if (items.get(position).getType() == 778) {
            return 778;
        } else if (items.get(position).getType() == 775) {
            return 775;
        } else if (items.get(position).getType() == 779) {
            return 779;
        }


        return 1;
    }

    private void bindAdmobHolder(final AdmobHolder holder, int position) {

        // The bound position can be past the end if the list shrank before this bind ran, so such
        // binds do nothing.
        if (items == null || items.size() <= position) {
            return;
        }

        final MediaItem adItem = items.get(position);

        // Hidden before anything else, so a recycled holder never shows an earlier ad while this
        // item has none. bindNativeAd makes it visible again once an ad is bound.
        holder.adView.setVisibility(View.GONE);

        // There are three cases. A loaded ad is bound at once. No AdData at all starts a load. An
        // AdData that is not valid means a load is running or has failed, so the row stays hidden.
        if (AdData.isAdReady(adItem.getNativeAd())) {

            holder.bindNativeAd(holder, adItem.getNativeAd().getAppInstallAd());


        } else if (adItem.getNativeAd() == null) {


            DebugLog.logDebug("mun", "load go");
            // Both callbacks capture adItem and not the bind-time position, because the row may
            // have moved by the time the request finishes.
            AdLoader adLoader =
                    AdData.buildLoader(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {

                            DebugLog.logDebug("mun", "onAppInstallAdLoaded");

                            // The callback can arrive after the row has been recycled or removed,
                            // so the requesting item's current position is looked up here instead
                            // of using the bind-time position.
                            if (items.indexOf(adItem) != RecyclerView.NO_POSITION) {
                                // indexOf returns -1 for a missing item, the same value as
                                // RecyclerView.NO_POSITION, which is why the check above works.
                                // indexOf matches by equals, so the first equal item in the list
                                // is the one updated.
                                int currentPosition = items.indexOf(adItem);
                                DebugLog.logDebug("mun", "replce position " + currentPosition);
                                final MediaItem item = items.get(currentPosition);
                                // The type is checked again because an item can change type while
                                // the request is pending.
                                if (item.getType() == 777) {
                                    // The ad is stored on the AdData created when this load
                                    // started, so the next bind finds it through
                                    // adItem.getNativeAd() and passes it to bindNativeAd when
                                    // AdData.isAdReady accepts it.
                                    items.get(currentPosition).getNativeAd().setAppInstallAd(nativeAppInstallAd);

                                    try {

                                        // refresh every admob row
                                        int index = 0;

                                        // Every row of type 777 goes through notifyItemChanged(index), not only
                                        // this one. This runs for each AdMob row in the list, and
                                        // any exception from it is swallowed.
                                        for (MediaItem mediaItem : items) {
                                            if (mediaItem.getType() == 777) {
                                                notifyItemChanged(index);
                                            }

                                            // The index advances for every item, not only AdMob
                                            // ones, so it always equals the adapter position that
                                            // notifyItemChanged expects.
                                            index++;
                                        }


                                    } catch (Exception ex) {

                                    }

                                }

                            } else {
                                DebugLog.logDebug("mun", "onAppInstallAdLoaded none position");
                            }


                        }
                    }, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {

                            // The error code is only logged; the handling below is the same for
                            // every code.
                            DebugLog.logDebug("mun", "onAdFailedToLoad " + errorCode);
                            if (items.indexOf(adItem) != RecyclerView.NO_POSITION) {
                                int currentPosition = items.indexOf(adItem);
                                DebugLog.logDebug("mun", "replce err position " + currentPosition);
                                final MediaItem item = items.get(currentPosition);
                                if (item.getType() == 777) {
                                    try {
                                        // Each cleanup step has its own try block because getNativeAd()
                                        // or getAppInstallAd() may already be null. A failure in one
                                        // step must not skip the later steps.
                                        item.getNativeAd().getAppInstallAd().destroy();
                                    } catch (Exception ex) {

                                    }

                                    try {
                                        item.getNativeAd().setAppInstallAd(null);
                                    } catch (Exception ex) {

                                    }


                                    // The ad data is kept without an ad, so the next bind of
                                    // this row binds nothing and starts no new loader.

                                    try {
                                        int index = 0;

                                        for (MediaItem mediaItem : items) {
                                            if (mediaItem.getType() == 777) {
                                                notifyItemChanged(index);
                                            }

                                            index++;
                                        }


                                    } catch (Exception ex) {

                                    }

                                }

                            } else {
                                DebugLog.logDebug("mun", "onAdFailedToLoad none position");
                            }

                        }
                    });


            // Stored right after the loader is built, so a bind of the same item while the request
            // is pending sees a non-null AdData and does not build a second loader.
            adItem.setNativeAd(new AdData(adLoader));


        }


    }


    /**
     * Each item owns one DownloadController, created on the item's first bind and reused on later
     * binds, which only attach it to whichever holder now shows the item.
     */
    private void bindFacebookHolder(FacebookAdHolder holder, int position) {

        if (items == null || items.size() <= position) {
            return;
        }


        MediaItem item = items.get(position);

        DownloadController downloader = null;
        if (item.getController() == null) {

            //처음 뷰 만들때 비로소 다운로드를 요청한다.
            downloader = new DownloadController(recyclerView.getContext());
            item.setController(downloader);

            downloader.setListener(new DownloadController.DownloadListener() {
                @Override
                public void onDownloadChanged() {

                    // The whole list is redrawn, not one position, because the item may have moved
                    // since this listener was created.
                    notifyDataSetChanged();
                }

                @Override
                public void onDownloadFailed() {


                    // Changing the type turns this row into an AdMob row. After
                    // notifyDataSetChanged, getItemViewType returns 777, onCreateViewHolder builds
                    // an AdmobHolder, and bindAdmobHolder starts a load if the item has no AdData
                    // yet.
                    item.setType(777);


                    try {

                        // Any exception from cancel is swallowed, so the steps that follow always
                        // run.
                        item.getController().cancel();
                    } catch (Exception ex) {

                    }

                    // Cleared so that if this item is ever bound as a 778 row again, the null
                    // check above creates a fresh controller.
                    item.setController(null);


                    notifyDataSetChanged();
                }
            });

            // The bind-time position is passed, so it is only as current as the most recent bind
            // of this row.
            DownloadController.bind(recyclerView.getContext(), downloader, holder, position);


        } else {

            downloader = item.getController();

            DownloadController.bind(recyclerView.getContext(), downloader, holder, position);


        }


    }


    private void bindHouseHolder(final HouseAdHolder holder, int position) {


        // Both click listeners are replaced on every bind, so a recycled holder never keeps a
        // handler from an earlier bind.
        holder.titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (holder.adLayout != null) {
                    holder.adLayout.setVisibility(View.GONE);
                }


                if (activity != null) {
                    // The preference is saved, so later binds of any house row fall into the
                    // hidden branch at the end of this method.
                    Prefs.AppSettings.setAdHouseEnabled(activity, false);
                }


                // Sends a broadcast with this action string, so any receiver registered for it can
                // react to the house ad being turned off.
                activity.sendBroadcast(new Intent("BROADCAST_INTENT_FOLDERLIST_REPLACE"));
            }
        });


        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // The ad URL is read from the static MainActivity.sharedState when the row is
                // clicked, not when it is bound. If the state is null or the URL is empty, the
                // click does nothing.
                if (MainActivity.sharedState != null && !TextUtils.isEmpty(MainActivity.sharedState.getAdUrl())) {


                    try {

                        String url = MainActivity.sharedState.getAdUrl();

                        if (url != null && url.startsWith("intent://")) {


                            Intent intent = null;
                            try {
                                intent = Intent.parseUri(url,
                                        Intent.URI_INTENT_SCHEME);
                                final String pkgName = intent.getPackage();
                                PackageManager packageManager = activity.getPackageManager();
                                // getLaunchIntentForPackage returns null when the package is not
                                // installed or has no launcher activity, which picks the store
                                // branch.
                                Intent appIntent = packageManager.getLaunchIntentForPackage(pkgName);


                                if (appIntent != null) {

                                    activity.startActivity(intent);
                                } else {
                                    Intent market = new Intent(
                                            Intent.ACTION_VIEW);
                                    Uri marketUri = Uri.parse("market://details?id="
                                            + intent.getPackage());
                                    market.setData(marketUri);
                                    activity.startActivity(market);


                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else if (url != null && url.startsWith("market://")) {

                            try {
                                // A parse error here is printed and nothing is started.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    activity.startActivity(intent);
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Any other URL is opened with a plain VIEW intent. If no app can
                            // handle it, the exception is swallowed by the outer catch and the
                            // click does nothing.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent);
                        }


                    } catch (Exception e) {

                    }
                }


            }
        });

        // The row is shown only while house ads are enabled in Prefs and shared state exists. An
        // empty title is written as "" so a recycled view does not keep an earlier title.
        if (Prefs.AppSettings.isAdHouseEnabled(activity) && MainActivity.sharedState != null) {
            if (holder.adLayout != null) {
                holder.adLayout.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(MainActivity.sharedState.getAdTitle())) {
                holder.titleText.setText(MainActivity.sharedState.getAdTitle());
            } else {
                holder.titleText.setText("");
            }

        } else {
            if (holder.adLayout != null) {
                holder.adLayout.setVisibility(View.GONE);
            }

        }


    }

    /**
     * End logo rows carry no item data, so binding leaves the inflated layout as it is.
     */
    private void bindEndLogoHolder(final EndLogoHolder holder, int position) {

    }

    private void bindVideoHolder(final VideoHolder holder, final int position) {


        if (items == null || items.size() <= position) {
            return;
        }
        // The first row gets full top padding and half bottom padding, the last row the reverse,
        // and middle rows half on both sides. With a 16px dimension, two neighbouring rows leave 8
        // + 8 = 16px between them. Positions count every row, ads included. In a one-row list the
        // position 0 branch wins, so the bottom padding is only half.
        final int dimenPadding = (int) activity.getResources().getDimension(R.dimen.media_list_item_padding);
        if (position == 0) {
            holder.layoutRoot.setPadding(0, dimenPadding, 0, dimenPadding / 2);
        } else if (items.size() - 1 == position) {
            holder.layoutRoot.setPadding(0, dimenPadding / 2, 0, dimenPadding);
        } else {
            holder.layoutRoot.setPadding(0, dimenPadding / 2, 0, dimenPadding / 2);
        }


        final MediaItem item = items.get(position);

        // Padding is applied before this null check, so even a null item's row keeps correct
        // spacing.
        if (item == null) {
            return;
        }

        holder.titleText.setText(item.getTitle());

        // The row whose path was played last is drawn bold in the focus colour. Both branches set
        // the typeface and colour so a recycled view never keeps the other style.
        if (isCurrentPath(item.getPath())) {
            holder.titleText.setTypeface(null, Typeface.BOLD);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.color_select_focus_txt_title));

        } else {
            holder.titleText.setTypeface(null, Typeface.NORMAL);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.color_select_txt_title));
        }


        holder.urlText.setText(item.getPath());



        // Check mode swaps the option button for the checkbox on every row. setCheckMode triggers
        // a full redraw so all rows switch together.
        if (checkMode) {
            holder.removeCheckBox.setVisibility(View.VISIBLE);
            holder.optionButton.setVisibility(View.GONE);
        } else {
            holder.removeCheckBox.setVisibility(View.GONE);
            holder.optionButton.setVisibility(View.VISIBLE);
        }

        // The listener left over from the recycled holder is removed before the checked state is
        // set, so it cannot write this state into the previous item.
        holder.removeCheckBox.setOnCheckedChangeListener(null);
        holder.removeCheckBox.setChecked(item.isSelected());
        holder.removeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                item.setSelected(isChecked);
            }
        });


        // A random colour is set first so a recycled view never shows the previous item's
        // thumbnail while Glide loads. Glide replaces it on success, or with img_common_noimg on
        // error.
        holder.thumbnail.setImageDrawable(randomPlaceholder());
        if (!TextUtils.isEmpty(item.getThumbnail())) {


            Glide.with(activity)
                    .load(item.getThumbnail())
                    .error(R.drawable.img_common_noimg)
                    .transform(new RotateTransformation(activity, item.getRotation()))
                    .into(holder.thumbnail);

        } else {
            holder.thumbnail.setImageResource(R.drawable.img_common_noimg);
        }


        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Outside check mode a tap starts ExoActivity with the item's path as its data,
                // using REQUEST_PLAY so the result comes back to the hosting activity, and then
                // tells the listener. In check mode a tap only flips the checkbox, whose listener
                // writes item.setSelected.
                if (!checkMode) {


                    Intent intent = new Intent(activity, ExoActivity.class);
                    intent.setData(Uri.parse(item.getPath()));
                    activity.startActivityForResult(intent, HttpListActivity.REQUEST_PLAY);



                    if (listener != null) {
                        // position and item are captured when the row is bound, so position is
                        // only as current as the last bind.
                        listener.onItemClick(position, item);
                    }

                } else {
                    holder.removeCheckBox.setChecked(!holder.removeCheckBox.isChecked());
                }


            }
        });
        holder.layoutRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onItemLongClick(position, item);
                }
                // Returning false leaves the long press unconsumed, so Android also delivers the
                // normal click when the finger lifts.
                return false;
            }
        });


        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                PopupMenuAdapter adapter = null;


                // The menu labels depend on listType: server, history and Favorite lists each use
                // their own string array.
                if (listType.equals("server")) {


                    adapter = new PopupMenuAdapter(activity, activity.getResources().getStringArray(R.array
                            .url_row_option_server));
                } else if (listType.equals("history")) {


                    adapter = new PopupMenuAdapter(activity, activity.getResources().getStringArray(R.array
                            .url_row_option_history));
                } else if (listType.equals("Favorite")) {

                    adapter = new PopupMenuAdapter(activity, activity.getResources().getStringArray(R.array
                            .url_row_option_favorite));
                }


                final ListPopupWindow menu = new ListPopupWindow(activity);
                menu.setAnchorView(holder.optionButton);
                menu.setModal(true);
                // The popup is as wide as its widest label, measured by
                // PopupMenuAdapter.measureWidth, so no label is cut off.
                menu.setWidth(adapter.measureWidth());
                menu.setAdapter(adapter);
                menu.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_popup_white_background));
                menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view,

                                            int pos, long id) {


                        // Menu rows map to action codes. Row 0 always sends 1. Row 1 sends 3 for
                        // Favorite and 2 otherwise. Row 2 sends 4 for server, 3 for history and
                        // nothing for Favorite. Code 3 therefore means different rows in Favorite
                        // and history lists, so a listener must read it together with the list
                        // type.
                        switch (pos) {

                            case 0:

                                if (listener != null) {
                                    listener.onItemAction(1, position, item);
                                }

                                break;
                            case 1:
                                if (listType.equals("Favorite")) {


                                    if (listener != null) {
                                        listener.onItemAction(3, position, item);
                                    }
                                } else {

                                    if (listener != null) {
                                        listener.onItemAction(2, position, item);
                                    }

                                }

                                break;
                            case 2:

                                if (listType.equals("Favorite")) {


                                } else if (listType.equals("server")) {
                                    if (listener != null) {
                                        listener.onItemAction(4, position, item);
                                    }
                                } else if (listType.equals("history")) {
                                    if (listener != null) {
                                        listener.onItemAction(3, position, item);
                                    }
                                }

                                break;


                            default:
                                break;


                        }

                        // The popup closes after any pick, including one that sends no action.
                        menu.dismiss();


                    }

                });

                menu.show();


            }
        });


    }


    /**
     * Receives row events from video rows. action carries the menu codes assigned in the option
     * popup, and position is the bind-time adapter position.
     */
    public static interface OnItemActionListener {

        public void onItemAction(int action, int position, MediaItem item);

        public void onItemClick(int position, MediaItem item);

        public void onItemLongClick(int position, MediaItem item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Each special view type inflates its own layout and holder. Every other value, including
        // 1, inflates a video row.
        if (viewType == 777) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_admob_native, parent, false);
            return new AdmobHolder(v, viewType);
        } else if (viewType == 778) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_facebook_ad_small, parent, false);
            return new FacebookAdHolder(v, viewType);

        } else if (viewType == 775) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_house_ad, parent, false);
            return new HouseAdHolder(v, viewType);

        } else if (viewType == 779) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_end_logo, parent, false);
            return new EndLogoHolder(v, viewType);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_http_list, parent, false);


            return new VideoHolder(v, viewType);

        }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Dispatch is by holder class. The final branch casts to VideoHolder, which holds because
        // onCreateViewHolder builds a VideoHolder for every view type it does not handle
        // separately.
        if (holder instanceof AdmobHolder) {
            bindAdmobHolder((AdmobHolder) holder, position);

        } else if (holder instanceof FacebookAdHolder) {
            bindFacebookHolder((FacebookAdHolder) holder, position);
        } else if (holder instanceof HouseAdHolder) {

            bindHouseHolder((HouseAdHolder) holder, position);

        } else if (holder instanceof EndLogoHolder) {

            bindEndLogoHolder((EndLogoHolder) holder, position);

        } else {
            bindVideoHolder((VideoHolder) holder, position);
        }
    }


    /**
     * Views of one row_admob_native row. The ad view starts hidden on each bind and becomes
     * visible only inside bindNativeAd.
     */
    class AdmobHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        NativeAppInstallAdView adView;
        FrameLayout layoutRoot;

        public AdmobHolder(View v, int viewType) {
            super(v);

            layoutRoot = (FrameLayout) v.findViewById(R.id.layout_root);
            adView = (NativeAppInstallAdView) v.findViewById(R.id.lay_adview);

            // The RecyclerView's context is read here, so the adapter must have a non-null
            // RecyclerView before the first AdMob row is created.
            DebugLog.logDebug("munx", "AdmobHolder create " + recyclerView.getContext().getClass().getName());

        }

        @Override
        public void onClick(View v) {

        }

        /**
         * Fills each asset view from the ad and registers it with NativeAppInstallAdView, then
         * calls setNativeAd last, after all asset views are registered.
         */
        private void bindNativeAd(
                AdmobHolder holder,
                NativeAppInstallAd nativeAppInstallAd) {

            // Get the app install ad view.
            NativeAppInstallAdView adView =
                    holder.adView;

            TextView headline = (TextView) adView.findViewById(R.id.tv_title);
            headline.setText(nativeAppInstallAd.getHeadline());
            adView.setHeadlineView(headline);

            TextView body = (TextView) adView.findViewById(R.id.tv_message);
            body.setText(nativeAppInstallAd.getBody());
            adView.setBodyView(body);

            ImageView iconView = (ImageView) adView.findViewById(R.id.iv_icon);


            try {
                // An ad without an icon, or one whose icon drawable cannot be read, leaves the
                // icon view as it was instead of failing the whole bind.
                iconView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            } catch (Exception ex) {

            }
            adView.setIconView(iconView);


            AdChoicesView adChoicesView = (AdChoicesView)adView.findViewById(
                    R.id.ad_choices_container);

            adView.setAdChoicesView(adChoicesView);


            Button callToActionView = (Button) adView.findViewById(R.id.native_ad_call_to_action);
            callToActionView.setText(nativeAppInstallAd.getCallToAction());
            adView.setCallToActionView(callToActionView);


            adView.setNativeAd(nativeAppInstallAd);


            // This undoes the GONE set at the start of bindAdmobHolder.
            adView.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Views of one row_house_ad row. adLayout is null-checked wherever it is used, so a layout
     * without lay_ad still binds.
     */
    class HouseAdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View adLayout;
        TextView titleText;
        View titleButton;

        FrameLayout layoutRoot;


        public HouseAdHolder(View v, int viewType) {
            super(v);

            layoutRoot = (FrameLayout) v.findViewById(R.id.layout_root);

            adLayout = v.findViewById(R.id.lay_ad);


            titleText = (TextView) v.findViewById(R.id.tv_ad_title);
            titleButton = v.findViewById(R.id.btn_ad_title);

        }

        @Override
        public void onClick(View v) {

        }

    }


    /**
     * Views of one row_end_logo row. bindEndLogoHolder does not change them.
     */
    class EndLogoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View layoutRoot;


        public EndLogoHolder(View v, int viewType) {
            super(v);
            this.layoutRoot = v.findViewById(R.id.layout_root);


        }

        @Override
        public void onClick(View v) {

        }
    }


    /**
     * May be null; every call site checks for null before calling it.
     */
    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Read by bindVideoHolder on every bind and by each row's click handler when the row is
     * tapped.
     */
    private boolean checkMode = false;

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        // All rows are redrawn because each bound row shows either the checkbox or the option
        // button, depending on this flag.
        notifyDataSetChanged();
    }


    /**
     * Sets the selected state of every item in doInBackground, then calls notifyDataSetChanged in
     * onPostExecute on the main thread, so each rebound checkbox reads the new state through
     * item.isSelected().
     */
    public void setAllChecked(final boolean checked) {


        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {


                try {
                    for (MediaItem item : items) {
                        item.setSelected(checked);
                    }
                } catch (Exception ex) {

                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);


                notifyDataSetChanged();

            }
        }.execute();


    }


    /**
     * Returns the same list the adapter draws from, not a copy.
     */
    public List<MediaItem> getItems() {
        return items;
    }

    /**
     * Supplies the option popup's labels and measures the widest of them. Each row is one TextView
     * filled from the label list.
     */
    public class PopupMenuAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;


        List<String> labels;


        /**
         * Builds and measures each row with unspecified width and height, reusing one view per
         * view type, and returns the largest measured width. For rows measuring 120 and 180 pixels
         * it returns 180. An empty adapter returns 0, and the parent frame is only created once
         * there is a row to measure.
         */
        private int measureMaxWidth(ListAdapter adapter) {
            int maxWidth = 0;
            View itemView = null;
            FrameLayout fakeParent = null;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            int count = adapter.getCount();
            int type = 0;
            for (int i = 0; i < count; i++) {
                int positionType = adapter.getItemViewType(i);
                if (positionType != type) {
                    // Reset the item view. We don't reuse between different item types
                    itemView = null;
                    type = positionType;
                }

                if (fakeParent == null) {
                    // Create a fake parent for measuring
                    fakeParent = new FrameLayout(activity);
                }

                itemView = adapter.getView(i, itemView, fakeParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);

                int itemWidth = itemView.getMeasuredWidth();
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }

            return maxWidth;
        }

        public int measureWidth() {
            return measureMaxWidth(this);

        }


        class LabelHolder {
            TextView label;


            LabelHolder(View v) {
                label = (TextView) v.findViewById(R.id.tv_text);
            }


        }

        public PopupMenuAdapter(Context context,
                                String[] labelArray) {
            this.context = context;

            // labels stays null for an empty array, which getCount turns into a count of 0.
            for (String label : labelArray) {
                if (labels == null) {
                    labels = new ArrayList<>();
                }
                labels.add(label);
            }


            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        }


        @Override
        public int getCount() {

            if (labels != null) {
                return labels.size();
            } else {
                return 0;
            }


        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated only when no view is offered for reuse, and its LabelHolder is
            // kept in the tag so reused rows skip findViewById.
            final LabelHolder holder;
            if (convertView == null) {


                convertView = inflater.inflate(R.layout.popupwindow_menu_url, null);

                holder = new LabelHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LabelHolder) convertView.getTag();
            }


            // A position past the end of the list leaves the reused view's old text in place.
            if (labels != null && labels.size() > position) {
                holder.label.setText(labels.get(position));
            }


            return convertView;
        }

        /**
         * Builds drop-down rows the same way getView builds normal rows.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final LabelHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.popupwindow_menu_url, null);

                holder = new LabelHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LabelHolder) convertView.getTag();
            }

            if (labels != null && labels.size() > position) {
                holder.label.setText(labels.get(position));
            }


            return convertView;


        }


    }


    /**
     * Picks one of the shared placeholder drawables at random, with an index from 0 to length - 1,
     * which is 0 to 7 for eight colours. A new Random is made on each call, and the same drawable
     * object can end up on several rows at once.
     */
    public ColorDrawable randomPlaceholder() {

        Random random = new Random();
        int index = random.nextInt(placeholderColors.length);
        return placeholderColors[index];


    }

    /**
     * Eight fixed colours, made once per adapter, for randomPlaceholder to choose from.
     */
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

}
