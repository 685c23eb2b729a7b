/*
 * Shows a scrollable terms text and closes with RESULT_OK only after the user ticks a checkbox.
 * onCreate finds the views, makes the description scroll, sends taps on the accept button and
 * accept text to one debounced listener, and makes the activity the checkbox's change listener.
 * Each change of the box swaps the button background between enabled and disabled images. While
 * the box is unticked, pressing the button does nothing.
 */
package com.zenrenor.mpatchandroidapp.intro;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.DebouncedClickListener;
import app.storage.file.Logger;
import app.storage.file.MessageHandler2;

import com.zenrenor.mpatchandroidapp.R;

public class AcceptanceOfTermsActivity   extends android.app.Activity implements CompoundButton.OnCheckedChangeListener
{

	public static final String TAG=AcceptanceOfTermsActivity.class.getSimpleName();

	public MessageHandler2 handler=null;
	public TextView policyDesc=null;
	public CheckBox policyCheckBox=null;
	public TextView policyAcceptView=null;
	public LinearLayout acceptButtonLayout=null;

	/**
	 * One listener serves both clickable views and tells them apart by view id.
	 */
	public DebouncedClickListener clickListener=new DebouncedClickListener()
	{
		@Override
		public void onDebouncedClick(final View v)
		{

			switch (v.getId())
			{

				// Tapping the accept text toggles the checkbox
				case R.id.privacy_policy_accept:
					if(policyCheckBox!=null)
					{
						// Toggling the box here also fires onCheckedChanged, so the button
						// background follows.
						policyCheckBox.setChecked(!policyCheckBox.isChecked());
					}
					break;
				case R.id.acceptance_of_terms_btn:

					// When unticked, the tap is ignored: no result is set and the activity stays
					// open.
					if (policyCheckBox.isChecked())
					{
						setResult(Activity.RESULT_OK);
						finish();

					}
					break;

			}
		}
	};


	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		final int buttonID=buttonView.getId();

		if(buttonID== R.id.privacy_policy_check)
		{
			if (policyCheckBox != null)
			{
				// Reads the box's state rather than the isChecked argument; they agree because
				// only this box's id passes the check above.
				if (policyCheckBox.isChecked())
				{
					if(acceptButtonLayout!=null)
					{
						acceptButtonLayout.setBackgroundResource(R.mipmap.button_nomal);
					}

				} else
				{
					acceptButtonLayout.setBackgroundResource(R.mipmap.button_disable);
				}
			}
		}
	}


	@Override
    public void onCreate(final Bundle icicle) {
		
		super.onCreate(icicle);
		setContentView(R.layout.acceptance_of_terms_layout);

		getApplicationContext();


		// Each lookup runs only while its field is still null.
		if(this.policyDesc==null)
		{
			this.policyDesc =(TextView)findViewById(R.id.privacy_policy_desc);
		}

		if(acceptButtonLayout==null)
		{
			acceptButtonLayout=( LinearLayout)findViewById(R.id.acceptance_of_terms_btn);
		}

		if(policyCheckBox==null)
		{
			policyCheckBox =(CheckBox)findViewById(R.id.privacy_policy_check);
		}

		if(policyAcceptView==null)
		{
			policyAcceptView =(TextView)findViewById(R.id.privacy_policy_accept);
		}

		if(policyDesc !=null)
		{
			policyDesc.setMovementMethod(new ScrollingMovementMethod());
		}

		DebouncedClickListener.setOnClickListeners(clickListener, acceptButtonLayout);
		DebouncedClickListener.setOnClickListeners(clickListener, policyAcceptView);


		if(policyCheckBox!=null)
		{
			policyCheckBox.setOnCheckedChangeListener(this);
		}

	}
        
    
    
    
    @Override
    public void onDestroy()
    {
		Logger.debug(TAG, "onDestroy()");
		
		// Clears every reference set in onCreate before the superclass finishes tearing down.
		handler=null;
		policyDesc =null;

		acceptButtonLayout=null;
		policyCheckBox=null;
		policyAcceptView=null;
		System.gc();
		super.onDestroy();
	}
    
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause()");


        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume()");
        
		super.onResume();
    }

	@Override
	public void onStart()
	{
		Logger.debug(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		Logger.debug(TAG, "onStop()");
		super.onStop();
	}
}
