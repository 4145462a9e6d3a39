/*
 * Gives every screen a task uid and a receiver for one finish action, so that a screen can close
 * all others. onCreate fills taskUid and registers finishReceiver. sendFinishBroadcast sends the
 * sender's uid, so only screens holding a different uid finish. setupToolbar installs a Toolbar as
 * the support action bar, and setAppBarExpanded animates the app bar whose id is appbar.
 */
package tv.pandora.kmpvr.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.analytics.AnalyticsLogger;

/**
 * Base for the app's screens: sets up the toolbar, logs analytics on create, and finishes when
 * another screen sends the finish broadcast.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set at the end of onCreate and null before it.
     */
    protected Activity activity;

    protected Toolbar toolbar;


    protected ActionBar actionBar;


    /**
     * A null toolbar returns null and leaves toolbar and actionBar unchanged, so callers must
     * check the result.
     */
    protected ActionBar setupToolbar(Toolbar toolbar) {
        if(toolbar == null) {
            return null;
        }
        this.toolbar = toolbar;


        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();


        return actionBar;
    }

    public void setAppBarExpanded(boolean expanded) {
        // The layout must contain a view with id appbar, because the result is used without a null
        // check.
        AppBarLayout appbar = (AppBarLayout)findViewById(R.id.appbar);

        if (expanded) {
            appbar.setExpanded(true, true);
        } else {
            appbar.setExpanded(false, true);
        }
    }

    final String finishAction = "kmpvr.finish.action";
    final String playerFinishAction = "kmpvr.Player.finish.action";
    final String httpFinishAction = "kmpvr.Http.finish.action";
    /**
     * Empty until onCreate replaces it. A subclass that sets it before super.onCreate keeps its
     * own value.
     */
    protected String taskUid = "";
    /**
     * Any screen whose uid differs from this one finishes. The sender keeps running, because its
     * own receiver sees an equal uid.
     */
    protected void sendFinishBroadcast() {
        Intent intent = new Intent(finishAction);
        intent.putExtra("uid", taskUid);
        sendBroadcast(intent);
    }

    // Finishes this activity when another screen broadcasts the finish action
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, a missing uid or a different uid each finish the activity. Only an
            // exact uid match keeps it open.
            if (intent == null) {
                finish();
            } else if (intent.getStringExtra("uid") == null) {
                finish();
            } else if (!taskUid.equals(intent.getStringExtra("uid"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsLogger.logActivityStart(this);

        // The value is the task id plus the current millis, such as "42_" followed by the time.
        // This keeps two screens in the same task apart when they are created at different
        // moments.
        if (TextUtils.isEmpty(taskUid)) {
            taskUid = getTaskId() + "_" + System.currentTimeMillis();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(finishAction);
        // From Android 13 on a receiver states whether other apps may reach it; a target of 34
        // or more throws without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }

        // Runs after the receiver is registered. Code that reads activity during super.onCreate
        // therefore sees null.
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any failure to unregister is ignored, for example if registration in onCreate never
        // happened.
        try { unregisterReceiver(finishReceiver); } catch(Exception e){}
    }
}
