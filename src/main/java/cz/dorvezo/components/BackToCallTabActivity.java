/*
 * Same back-to-call behaviour as the list activity, but for a tab host that can hold several such
 * views, one per tab. Each view is registered through addBackToCallView. Every repository change
 * updates the label and visibility of all registered views. The requested screen orientation
 * follows ControlsActivity.getRotationMode on create and on each resume.
 */
package cz.dorvezo.components;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone.Softphone.CallRepositoryListener;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ControlsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BackToCallTabActivity extends TabActivity implements OnClickListener,CallRepositoryListener{
	private List<View> mBackToCallViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list exists from onCreate onward, so addBackToCallView may only be called after
		// super.onCreate has run.
		if (mBackToCallViews == null){
			mBackToCallViews = new ArrayList<View>();
			setRequestedOrientation(ControlsActivity.getRotationMode());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		addBackToCallView( findViewById(R.id.back_to_call));
	}
	
	/**
	 * Null views are ignored, so a tab layout without R.id.back_to_call adds nothing. Each added
	 * view gets this activity as its click listener.
	 */
	public void addBackToCallView(View backToCallButton) {
		if (backToCallButton!=null){
			mBackToCallViews.add(backToCallButton);
			backToCallButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied again on each resume so that a rotation setting changed elsewhere takes effect
		// when the user returns.
		setRequestedOrientation(ControlsActivity.getRotationMode());
		onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
		Softphone.setCallRepositoryListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Softphone.setCallRepositoryListener(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_to_call) {
			Util.cancelAllTransfers();
			startActivity(new Intent(this, CallActivity.class));
		}
	}

	@Override
	public void onCallRepositoryChanged(int nonTerminalCallCount) {
		int visibility = (nonTerminalCallCount > 0) ? View.VISIBLE : View.GONE;
		boolean isTransfer = Util.getFirstCallBeeingTransfered() != null;
		// A transfer takes precedence over a forward: isForward is true only when no transfer
		// exists. The label order is therefore cancel_transfer, then cancel_forward, then
		// back_to_call.
		boolean isForward = !isTransfer&&Util.getFirstCallBeeingForwarded() != null;
		for(View v : mBackToCallViews){
			// A failed cast skips only the text; visibility below is still applied to that view.
			try{
				TextView text=(TextView)v;
				text.setText(isTransfer?R.string.cancel_transfer:(isForward?R.string.cancel_forward:R.string.back_to_call));
			}catch(ClassCastException e){
			}
			
			v.setVisibility(visibility);
		}
	}

	@Override
	protected void onDestroy() {
		mBackToCallViews= null;
		super.onDestroy();
	}

}
