/*
 * Shows a translucent full-screen dialog with cancel and OK buttons whose text comes from its
 * layout. onCreate inflates the layout, and init attaches one shared click listener to both
 * buttons. That listener reports code 1 for cancel and 3 for OK to the DialogListener, and start
 * and stop are forwarded as well. The dialog never closes itself; the listener decides.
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

public class ApkUpdateDialog
  extends Dialog
{
  public DialogListener listener = null;
  
  public TextView cancelButton = null;
  public TextView okButton = null;

  public DebouncedClickListener clickListener = new DebouncedClickListener(500L) {
    @Override
    public void onDebouncedClick(View v) {

      int id = v.getId();
      Log.i("DialogAPKUpdate", "onClick(), [id:" + id + "]");
      switch (id)
      {
        case R.id.btn_cancel:
        {
          if (listener != null) {
            // Cancel reports code 1; nothing happens without a listener.
            listener.onButtonClick(1);
          }
        }
        break;
        case R.id.btn_ok:
        {
          if (listener != null) {
            // OK reports code 3, distinct from the 2 used by the one-button dialogs.
            listener.onButtonClick(3);
          }
        }
        break;
      }
    }
  };
  
  public void cancel()
  {
    Log.i("DialogAPKUpdate", "cancel()");
    super.cancel();
  }
  
  public void create()
  {
    Log.i("DialogAPKUpdate", "create()");
    super.create();
  }
  
  public void dismiss()
  {
    Log.i("DialogAPKUpdate", "dismiss()");
    super.dismiss();
  }
  
  public void hide()
  {
    Log.i("DialogAPKUpdate", "hide()");
    super.hide();
  }
  
  public ApkUpdateDialog(Context context, DialogListener listener)
  {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    
    this.listener = listener;
  }
  
  /**
   * Neither calls super nor notifies the listener, so the back key is ignored while this dialog is
   * shown.
   */
  public void onBackPressed() {
    Log.i("DialogAPKUpdate", "onBackPressed()");
  }
  

  public void onCreate(Bundle savedInstanceState)
  {
    Log.i("DialogAPKUpdate", "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.popup_apk_update_layout);
    
    init();
  }
  
  private void init() {
    Log.i("DialogAPKUpdate", "init()");

    // Each button is looked up only if unset and gets the listener only if found, so a layout
    // missing one button still wires the other.
    if (cancelButton == null) {
      cancelButton = (TextView)findViewById(R.id.btn_cancel);
    }
    if (cancelButton != null) {
      DebouncedClickListener.setOnClickListeners(clickListener, cancelButton);
    }
    if (okButton == null) {
      okButton = (TextView)findViewById(R.id.btn_ok);
    }
    if (okButton != null)
      DebouncedClickListener.setOnClickListeners(clickListener, okButton);
  }
  
  public void onStart() {
    Log.i("DialogAPKUpdate", "onStart()");
    if (listener != null)
      listener.onStarted();
    super.onStart();
  }
  
  public void onStop() {
    Log.i("DialogAPKUpdate", "onStop()");
    if (listener != null) {
      listener.onStopped();
    }
    super.onStop();
  }
  
  public void show() {
    Log.i("DialogAPKUpdate", "show()");
    super.show();
  }
}
