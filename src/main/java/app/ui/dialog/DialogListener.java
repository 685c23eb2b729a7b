/*
 * Callbacks the dialogs fire on start, stop, back key and button taps.
 */
package app.ui.dialog;

public abstract interface DialogListener
{
  public abstract int onStarted();
  public abstract int onButtonClick(int buttonId);
  public abstract int onBackPressed();
  public abstract int onStopped();
}
