package com.zenrenor.mpatchandroidapp.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;
import app.network.ServerApiInterface;
import app.measure.ResultCallback;
import app.server.ui.ServerTestItemListener;
import app.util.AppUtils;

import com.zenrenor.mpatchandroidapp.R;

/**
 * Test screen that wires the shared ServerApiInterface to a spinner and shows each result.
 */
public class ServerAPITestView extends Activity implements MessageHandler, View.OnClickListener, ResultCallback {

    /**
     * Context
     */
    public Context 				context 			= null;

    /**
     * Message Handler
     */
    public MessageHandler2			handler				= null;

    /**
     * Back Button 클릭 횟수 (2번 클릭되었을 때 application 종료)
     */
    public int						backPressCount		= 0;

    /**
     * 화면 하단에 appear되는 TOAST 메시지
     */
    public	Toast					toast				= null;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) backPressCount = 0;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Sets the request text.
     * @param text the new request text
     */
    public void setRequestText(String text) {
        TextView request = (TextView)findViewById(R.id.request);
        request.setText(text);
    }

    /**
     * Sets the response text.
     * @param text the new response text
     */
    public void setResponseText(String text) {
        TextView response = (TextView)findViewById(R.id.response);
        response.setText(text);
    }

    @Override
    public void onBackPressed() {
        // The log tag names "MPMainAcivity", not this class.
        Logger.info("MPMainAcivity", "onBackPressed()");

        // Counts presses within the window reset by message 1.
        backPressCount++;

        if (handler != null) {
            // Removing pending message 1 first keeps a single delayed message, so the 1500 ms
            // window restarts on each press.
            handler.removeMessages(1);
            Message m = Message.obtain(handler, 1, null);
            handler.sendMessageDelayed(m, 1500);
        }

        // First press shows the exit toast; the second and later presses perform the normal back
        // action.
        if (backPressCount < 2) {
            // The returned toast is kept so the next call can reuse or replace the one on screen.
            toast = AppUtils.showToast(context, toast, getResources().getString(R.string.app_finish));
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_api_test_view);

        context = getApplicationContext();
        handler = new MessageHandler2(this);

        Spinner spinner = (Spinner) findViewById(R.id.spinner1);

        // Lazily creates the shared singleton with this activity when none exists; an existing
        // instance is reused as is.
        if (ServerApiInterface.instance == null) {
            ServerApiInterface.instance = new ServerApiInterface(this);
        }

        ServerApiInterface api = ServerApiInterface.instance;
        // The listener is overwritten, so only the most recently created screen receives results.
        api.listener = this;

        spinner.setOnItemSelectedListener(new ServerTestItemListener(this, api));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        handler		= null;
        // Fields are cleared before super.onDestroy so they no longer point at the destroyed
        // activity, and the shared client stops reporting to it.
        context 	= null;
        if (ServerApiInterface.instance != null && ServerApiInterface.instance.listener == this)
            ServerApiInterface.instance.listener = null;

        System.gc();

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Result Callback
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResult(int ret, Object obj) {
        setResponseText(ret + ": " + obj);
    }

    @Override
    public void onProgress(int progress, int state) {
        setResponseText(progress + ": failed (" + state + ")");
    }
}
