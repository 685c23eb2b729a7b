/*
 * Shows a translucent full-screen dialog with a message and one button, using the same layout as
 * the alarm dialog but with caller-supplied text. The caller sets message and buttonText before
 * the dialog is created. onCreate inflates the layout, and init binds the views, attaches the
 * click listener and applies the text once. A button tap reports code 2 to the DialogListener, and
 * the back key, start and stop are forwarded too; clearFields drops the text, view references and
 * listener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.activity.DebouncedClickListener;

import com.zenrenor.mpatchandroidapp.R;

public class OneButtonDialog
        extends Dialog
{
    /** Dialog listener */
    public DialogListener listener = null;

    public TextView okButton = null;
    public TextView messageView = null;
    /**
     * Read only by init, so it must be set before onCreate runs.
     */
    public String message = null;
    public String buttonText = null;

    /**
     * OneButton click listener
     */
    public DebouncedClickListener clickListener = new DebouncedClickListener(500) {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            Log.i("DialogOneButton", "onClick(), [" + "id:" + id + "]");
            switch (id)
            {
                case R.id.id_popup_one_button_btn:
                {
                    // The tap reports code 2 and leaves dismissing to the listener.
                    if (listener != null)
                        listener.onButtonClick(2);
                }
                break;
            }
        }
    };

    public OneButtonDialog(Context context, DialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = listener;
    }

    @Override
    public void cancel() {
        Log.i("DialogOneButton", "cancel()");
        super.cancel();
    }
    @Override
    public void create() {
        Log.i("DialogOneButton", "create()");
        super.create();
    }
    @Override
    public void dismiss() {
        Log.i("DialogOneButton", "dismiss()");
        super.dismiss();
    }
    @Override
    public void hide() {
        Log.i("DialogOneButton", "hide()");
        super.hide();
    }

    @Override
    public void onBackPressed() {
        Log.i("DialogOneButton", "onBackPressed()");
        // Without calling super the back key never cancels the dialog by itself.
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("DialogOneButton", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_one_button_layout);
        init();
    }

    private void init() {
        Log.i("DialogOneButton", "init()");
        // Lookups run only when the field is unset, so references survive a repeated init until
        // clearFields resets them.
        if (okButton == null)
            okButton = (TextView)findViewById(R.id.id_popup_one_button_btn);
        if (messageView == null)
            messageView = (TextView)findViewById(R.id.id_popup_one_button_msg);
        if (okButton != null)
            DebouncedClickListener.setOnClickListeners(clickListener, okButton);
        messageView.setText(message);
        okButton.setText(buttonText);
    }

    /**
     * After this no further events reach a listener, since every callback checks listener for
     * null.
     */
    public void clearFields() {
        message = null;
        buttonText = null;
        okButton = null;
        messageView = null;
        listener = null;
    }

    public void onStart() {
        Log.i("DialogOneButton", "onStart()");
        if (listener != null)
            listener.onStarted();
        super.onStart();
    }

    public void onStop() {
        Log.i("DialogOneButton", "onStop()");
        if (listener != null)
            listener.onStopped();
        super.onStop();
    }

    public void show() {
        Log.i("DialogOneButton", "show()");

        super.show();
    }
}
