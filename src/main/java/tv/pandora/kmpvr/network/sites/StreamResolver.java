/*
 * Turns a media url into a playable stream by choosing a site-specific parser and reporting the
 * result through a ResolveCallback. The constructor stores the url and callback. resolve() first
 * checks the scheme, then asks each parser's static extractor whether it recognizes the url. It
 * then either answers at once or starts an AsyncTask: the task's background step calls the chosen
 * parser, and its onPostExecute step hands the result to the callback on the main thread. The
 * running task is kept in currentTask so cancel() can stop it. Each resolve call ends in at most
 * one callback.
 */
package tv.pandora.kmpvr.network.sites;

import android.os.AsyncTask;
import android.text.TextUtils;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.util.DebugLog;

public class StreamResolver {

    /**
     * Fixed at construction; read by resolve(), again inside every task's background and
     * post-execute steps, and passed back to onUnsupported and onFailed.
     */
    private String url;

    /**
     * Holds only the task started by the latest resolve() call. It stays null when resolve()
     * answered at once, and then cancel() does nothing. A second resolve() overwrites it, so
     * cancel() then reaches only the newer task.
     */
    private AsyncTask currentTask;


    public static boolean isSupportedUrl(String url){
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mms://") || url.startsWith("rtsp://") || url.startsWith("rtmp://");
    }

    /**
     * Once an AsyncTask is cancelled the framework runs onCancelled instead of onPostExecute, so
     * no callback fires for that task. Any exception thrown while cancelling is swallowed.
     */
    public void cancel(){
        try{
            if(currentTask!=null) {
                currentTask.cancel(true);
            }
        }
        catch (Exception ignore){

        }
    }

    /**
     * Chooses one outcome in a fixed order: unsupported scheme, then a DailymotionUrlParser match,
     * then QqVideoParser, YoukuParser, TudouParser, VimeoParser, NaverTvParser, NaverSportsParser,
     * and last VideoUrlParser. A supported url that none of them recognizes goes to
     * RedirectResolver. All eight extractors run on every call, even though only the first match
     * in this order is used.
     */
    public void resolve() {
        // onUnsupported is the only call that passes true then false as the two flags; every other
        // outcome passes false then true.
        if(!isSupportedUrl(url)){
            if(callback !=null){
                callback.onUnsupported(url, true, false);
            }
            return;
        }
        String youtubeId = VideoUrlParser.extractVideoId(url);
        String vimeoId = VimeoParser.extractVimeoId(url);
        String youkuId = YoukuParser.extractYoukuId(url);
        String tudouId = TudouParser.extractTudouId(url);
        String qqId = QqVideoParser.extractVid(url);
        String dailyId = DailymotionUrlParser.extractVideoId(url);
        String naverTvId = NaverTvParser.extractVideoId(url);
        String naverSportsId = NaverSportsParser.extractVideoId(url);
        // Each extractor returns null for a url it does not recognize, so any non-null id sends
        // the url into the site branches below.
        if (youtubeId != null || vimeoId != null || youkuId != null | qqId!=null  || dailyId!=null || tudouId!=null || naverTvId!=null || naverSportsId!=null) {
            // A url recognized by DailymotionUrlParser is reported as failed straight away, with
            // no background work and no task stored.
            if(dailyId!=null){
                if(callback == null){
                    return;
                }
                callback.onFailed(url, false, true);
                return;
            }
            else if(qqId!=null) {
                // The network call runs in doInBackground on the shared thread-pool executor, so
                // separate resolvers can fetch in parallel. The Boolean argument given to
                // executeOnExecutor is never read by doInBackground.
                AsyncTask task = new AsyncTask<Boolean, Boolean, MediaMeta>() {
                    @Override
                    protected MediaMeta doInBackground(Boolean... params) {
                        MediaMeta mediaMeta = null;
                        // Any exception from the parser is swallowed and leaves mediaMeta null,
                        // which onPostExecute then reports as onFailed.
                        try {
                            mediaMeta = (new QqVideoParser(url)).resolveDownloadLink();
                        } catch (Exception ignore) {

                        }
                        return mediaMeta;
                    }

                    @Override
                    protected void onPostExecute(MediaMeta mediaMeta) {
                        super.onPostExecute(mediaMeta);
                        // A null result, or one whose url is null or empty, counts as failure;
                        // only a result with a non-empty url reaches onResolved.
                        if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                            if(callback!=null){
                                callback.onFailed(url, false, true);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResolved(mediaMeta, false, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                // The reference is kept only so cancel() can reach this task.
                currentTask = task;
            }
            else if(youkuId!=null){
                // Same flow as the QqVideoParser branch, with YoukuParser.fetchVideo() supplying
                // the result.
                AsyncTask task =  new AsyncTask<Boolean, Boolean, MediaMeta>() {
                    @Override
                    protected MediaMeta doInBackground(Boolean... params) {
                        MediaMeta mediaMeta = null;
                        try {
                            mediaMeta = (new YoukuParser(url)).fetchVideo();
                        } catch (Exception ignore) {

                        }
                        return mediaMeta;
                    }

                    @Override
                    protected void onPostExecute(MediaMeta mediaMeta) {
                        super.onPostExecute(mediaMeta);
                        if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                            if(callback!=null){
                                callback.onFailed(url, false, true);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResolved(mediaMeta, false, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                currentTask = task;
            }
            else if(tudouId!=null){
                // Same flow, with TudouParser.fetchVideo() supplying the result.
                AsyncTask task =  new AsyncTask<Boolean, Boolean, MediaMeta>() {
                    @Override
                    protected MediaMeta doInBackground(Boolean... params) {
                        MediaMeta mediaMeta = null;
                        try {
                            mediaMeta = (new TudouParser(url)).fetchVideo();
                        } catch (Exception ignore) {

                        }
                        return mediaMeta;
                    }

                    @Override
                    protected void onPostExecute(MediaMeta mediaMeta) {
                        super.onPostExecute(mediaMeta);
                        if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                            if(callback!=null){
                                callback.onFailed(url, false, true);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResolved(mediaMeta, false, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                currentTask = task;
            }
            else if(vimeoId!=null){
                // Same flow, with VimeoParser.fetchVideo() supplying the result.
                AsyncTask task =  new AsyncTask<Boolean, Boolean, MediaMeta>() {
                    @Override
                    protected MediaMeta doInBackground(Boolean... params) {
                        MediaMeta mediaMeta = null;
                        try {
                            mediaMeta = (new VimeoParser(url)).fetchVideo();
                        } catch (Exception ignore) {

                        }
                        return mediaMeta;
                    }

                    @Override
                    protected void onPostExecute(MediaMeta mediaMeta) {
                        super.onPostExecute(mediaMeta);
                        if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                            if(callback!=null){
                                callback.onFailed(url, false, true);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResolved(mediaMeta, false, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                currentTask = task;
            }
            else if (naverTvId!=null){

                // Same flow, with NaverTvParser.resolveDownloadLink() supplying the result.
                AsyncTask task = new AsyncTask<Boolean, Boolean, MediaMeta>() {
                    @Override
                    protected MediaMeta doInBackground(Boolean... params) {
                        MediaMeta mediaMeta = null;
                        try {
                            mediaMeta = (new NaverTvParser(url)).resolveDownloadLink();
                        } catch (Exception ignore) {

                        }
                        return mediaMeta;
                    }

                    @Override
                    protected void onPostExecute(MediaMeta mediaMeta) {
                        super.onPostExecute(mediaMeta);
                        if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                            if(callback!=null){
                                callback.onFailed(url, false, true);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResolved(mediaMeta, false, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                currentTask = task;
            }
            else if (naverSportsId!=null){

                // Same flow, with NaverSportsParser.resolveDownloadLink() supplying the result.
                AsyncTask task = new AsyncTask<Boolean, Boolean, MediaMeta>() {
                    @Override
                    protected MediaMeta doInBackground(Boolean... params) {
                        MediaMeta mediaMeta = null;
                        try {
                            mediaMeta = (new NaverSportsParser(url)).resolveDownloadLink();
                        } catch (Exception ignore) {

                        }
                        return mediaMeta;
                    }

                    @Override
                    protected void onPostExecute(MediaMeta mediaMeta) {
                        super.onPostExecute(mediaMeta);
                        if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                            if(callback!=null){
                                callback.onFailed(url, false, true);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResolved(mediaMeta, false, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                currentTask = task;
            }
            else {
                // Reached only when VideoUrlParser alone recognized the url, since every other id
                // was ruled out above. Such urls are reported as failed without any fetch.
                if (youtubeId != null) {
                    if(callback == null){
                        return;
                    }
                    callback.onFailed(url, false, true);
                }
                return;
            }
        }
        else {
            // Fallback for every supported url that no extractor recognized, including rtsp, rtmp
            // and mms urls. Unlike the site branches, exceptions from RedirectResolver.resolve()
            // are logged through DebugLog. The result is judged by the same empty-url rule.
            AsyncTask task = new AsyncTask<Boolean, Boolean, MediaMeta>() {
                @Override
                protected MediaMeta doInBackground(Boolean... params) {
                    MediaMeta mediaMeta = null;
                    try {
                        mediaMeta = (new RedirectResolver(url)).resolve();
                    } catch (Exception e) {
                        DebugLog.logDebug("munxxx", e.toString());
                    }
                    return mediaMeta;
                }

                @Override
                protected void onPostExecute(MediaMeta mediaMeta) {
                    super.onPostExecute(mediaMeta);
                    if(mediaMeta == null || TextUtils.isEmpty(mediaMeta.getUrl())){
                        if(callback!=null){
                            callback.onFailed(url, false, true);
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onResolved(mediaMeta, false, true);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            currentTask = task;
        }
    }

    /**
     * May be null; every call site checks it, so a resolver without a callback still runs its task
     * but reports nothing.
     */
    private ResolveCallback callback;

    /**
     * Only stores its arguments; no work starts until resolve() is called.
     */
    public StreamResolver(String url, ResolveCallback callback){
        this.url = url;
        this.callback = callback;
    }


    /**
     * onResolved and task-driven onFailed arrive on the main thread from onPostExecute.
     * onUnsupported and the immediate onFailed cases arrive synchronously, on the thread that
     * called resolve().
     */
    public interface ResolveCallback{
        void onUnsupported(String url, boolean notYoutube, boolean notDailyMotion);
        void onResolved(MediaMeta mediaMeta, boolean notYoutube, boolean notDailyMotion);
        void onFailed(String url, boolean notYoutube, boolean notDailyMotion);
    }

}
