package tv.pandora.kmpvr.ui;

import android.os.Bundle;
import android.os.Handler;

import tv.pandora.kmpvr.R;

/**
 * Splash screen that MainActivity opens for a result before it loads the media list. It shows the
 * intro layout and finishes with RESULT_OK after a short moment.
 */
public class IntroActivity extends BaseActivity {

    private final Handler handler = new Handler();

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Finishes after one second. onDestroy removes the callback so it never runs for an
        // activity that is already gone.
        handler.postDelayed(finishRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }
}
