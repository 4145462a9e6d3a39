/*
 * The constructors store the two string resources and the listener. onCreate binds them to the
 * layout's text views and hooks both buttons to onClick, which maps the clicked id to onConfirm or
 * onCancel.
 */
package tv.pandora.kmpvr.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import tv.pandora.kmpvr.R;

/**
 * Asks to confirm an action: a title and a message resource with OK and Cancel. Either button
 * closes the dialog and reports to the listener.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    private final int title;
    private final int message;
    private final DialogListener listener;

    public ConfirmDialog(Activity activity, int title, int message, DialogListener listener) {
        // The short form makes the dialog cancelable, so back or an outside touch can close it
        // without calling either listener method.
        this(activity, true, title, message, listener);
    }

    public ConfirmDialog(Activity activity, boolean cancelable, int title, int message, DialogListener listener) {
        super(activity, R.style.TransparentDialog);
        setCancelable(cancelable);
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dismissing comes first, so the dialog closes even with no listener; any view other than
        // btn_ok counts as cancel.
        dismiss();
        if (listener == null) {
            return;
        }
        if (view.getId() == R.id.btn_ok) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }
}
