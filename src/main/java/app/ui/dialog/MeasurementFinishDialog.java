/*
 * Shows a translucent full-screen dialog with a message, one text button and an exit icon. The
 * caller sets message and buttonText before the dialog is first shown, since init copies them into
 * the views once during onCreate and later changes are not applied. Taps on the button report code
 * 2 and taps on the exit icon report code 1 to the DialogListener. The back key, start and stop
 * are forwarded too, and the dialog never dismisses itself.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.activity.DebouncedClickListener;

import com.zenrenor.mpatchandroidapp.R;

public class MeasurementFinishDialog
        extends Dialog
{
    /** Dialog listener */
    public DialogListener listener = null;

    public TextView okButton = null;
    public TextView messageView = null;
    public ImageView exitIcon = null;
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
                    // The text button reports code 2; with no listener the tap is ignored.
                    if (listener != null)
                        listener.onButtonClick(2);
                }
                break;
                // The exit icon reports code 1, the same code the update dialog uses for cancel.
                case R.id.exit: {
                    if (listener != null)
                        listener.onButtonClick(1);
                }
                break;
            }
        }
    };

    public MeasurementFinishDialog(Context context, DialogListener listener) {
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
        // Does not call super, so the back key cancels nothing; the listener decides.
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("DialogOneButton", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.measurement_finish_dig_layout);
        init();
    }

    private void init() {
        Log.i("DialogOneButton", "init()");
        if (okButton == null)
            okButton = (TextView)findViewById(R.id.id_popup_one_button_btn);
        if (messageView == null)
            messageView = (TextView)findViewById(R.id.id_popup_one_button_msg);
        // Each view is looked up only when unset, and only found views receive the click listener.
        if (exitIcon == null)
            exitIcon = (ImageView)findViewById(R.id.exit);
        if (okButton != null)
            DebouncedClickListener.setOnClickListeners(clickListener, okButton);
        if (exitIcon != null)
            DebouncedClickListener.setOnClickListeners(clickListener, exitIcon);
        // Applied once here; assigning message or buttonText after the dialog is created has no
        // visible effect.
        messageView.setText(message);
        okButton.setText(buttonText);
    }

    public void onStart() {
        Log.i("DialogOneButton", "onStart()");
        // The listener is told before Dialog's own onStart, and likewise before onStop.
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
