/*
 * Handler base that holds its target only weakly and routes loader messages to a success or
 * failure callback.
 */
package com.ralnozo.app.data;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class ResponseHandler<ACT> extends Handler {
	
	private WeakReference<ACT> mReference = null;
	
	public ResponseHandler( ACT act ) {
		super();
		mReference = new WeakReference<ACT>( act );
	}
	
	@Override
	public void handleMessage(Message msg) {

		ACT act = get();
		// Once the target has been collected, the message is dropped.
		if( null == act )
			return;
		
		// Any what other than FAILURE counts as success, and obj is cast to LoaderInfo.
		if( msg.what == BaseDataLoader.FAILURE )
			onFailure( act );
		else 
			onSuccess( act, (BaseDataLoader.LoaderInfo) msg.obj  );
	}
	
	public ACT get()
	{
		return mReference.get();
	}
	
	public abstract void onSuccess(  ACT act, BaseDataLoader.LoaderInfo loaderInfo );
	
	public abstract void onFailure( ACT act );
	
}
