/*
 * Each of the four layout views is wired to onClick, which dismisses the dialog and then maps the
 * clicked view's id to the matching listener method. The window style comes from the caller's
 * theme argument.
 */
package tv.pandora.kmpvr.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import tv.pandora.kmpvr.R;

/**
 * Offers the four list orders: A-Z, Z-A, newest and oldest. A choice is reported to the listener
 * and closes the dialog.
 */
public class SortDialog extends Dialog implements View.OnClickListener {

    public interface OnSortSelectedListener {
        void onSortAz();

        void onSortZa();

        void onSortDt();

        void onSortDb();
    }

    private final OnSortSelectedListener listener;

    public SortDialog(Activity activity, int theme, OnSortSelectedListener listener) {
        super(activity, theme);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sort);
        findViewById(R.id.sort_az).setOnClickListener(this);
        findViewById(R.id.sort_za).setOnClickListener(this);
        findViewById(R.id.sort_dt).setOnClickListener(this);
        findViewById(R.id.sort_db).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Closing happens before the null check, so a dialog without a listener still closes on
        // any tap.
        dismiss();
        if (listener == null) {
            return;
        }
        // An id other than the four calls nothing.
        int id = view.getId();
        if (id == R.id.sort_az) {
            listener.onSortAz();
        } else if (id == R.id.sort_za) {
            listener.onSortZa();
        } else if (id == R.id.sort_dt) {
            listener.onSortDt();
        } else if (id == R.id.sort_db) {
            listener.onSortDb();
        }
    }
}
